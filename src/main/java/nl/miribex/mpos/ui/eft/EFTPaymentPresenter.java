/*
 * Drives the EFT payment dialog. It registers the requested operation with the server, fetches
 * client messages, shows them through the view, and sends back the user's choice or a scanned card
 * ID, ending the dialog with a result code. onResume subscribes to view events and the bus, starts
 * a one-second countdown on mHandler and pings the SSE connection. The ping's reply triggers
 * registration, and later PAYMENT events trigger getClientMessage. The countdown,
 * mLastReceivedMessage and the sent and registered flags are shared by all handlers and saved
 * across recreation; onPause undoes what onResume set up.
 */
package nl.miribex.mpos.ui.eft;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zalteto.epos.services.data.AreaItem;
import com.zalteto.epos.services.data.CashAction;
import com.zalteto.epos.services.data.EFTClientMessage;
import com.zalteto.epos.services.data.EFTDevice;
import com.zalteto.epos.services.data.ErrorStatus;
import com.zalteto.epos.services.data.PaymentMethod;
import com.zalteto.epos.services.data.ServerSideEvent;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import hu.akarnokd.rxjava2.consumers.SingleConsumers;

import info.javaperformance.money.Money;
import info.javaperformance.money.MoneyFactory;

import io.reactivex.disposables.CompositeDisposable;

import java.util.UUID;

import javax.inject.Inject;

import nl.miribex.mpos.Config;
import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.action.OrderAction;
import nl.miribex.mpos.action.PaymentAction;
import nl.miribex.mpos.action.ServerEventAction;
import nl.miribex.mpos.controller.SSEController;
import nl.miribex.mpos.data.DialogResult;
import nl.miribex.mpos.data.RequestWrapper;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.eventbus.ActionEvent;
import nl.miribex.mpos.eventbus.BarcodeScanEvent;
import nl.miribex.mpos.eventbus.EFTClientMessageEvent;
import nl.miribex.mpos.eventbus.NFCScanEvent;
import nl.miribex.mpos.eventbus.ResponseErrorEvent;
import nl.miribex.mpos.utils.SystemUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * MVP Presenter for EFT payment
 */
@SuppressLint("CheckResult")
public class EFTPaymentPresenter {

    /**
     * Message code for a countdown tick, and the only what-value the handler acts on.
     */
    private static final int HANDLER_1SEC_TIMEOUT = 1;
    private static final String STATE_LAST_MESSAGE = "StateLastMessage";
    private static final String STATE_TIMEOUT_COUNTER = "StateTimeoutCounter";
    private static final String STATE_ACTION_ALREADY_SENT = "StateActionSent";
    private static final String STATE_EFT_REGISTERED = "StateEFTRegistered";
    /**
     * Extra key under which requests carry this presenter's creation time, so that error events
     * can be matched to requests sent by this presenter.
     */
    private static final String TAG_TRANSACTION_TIMESTAMP = "Timestamp";

    private static final String ACTION_GET_CLIENT_MESSAGE = "ActionGetClientMsg";
    private static final String ACTION_EFT_SEND = "ActionEFTSend";

    private static final boolean DEBUG = false;
    private static final String TAG = "EFTDialog";
    private final EFTPaymentView mView;
    private final DialogResult mCallback;
    private final ActionFactory mActionFactory;
    private final Bus mEventBus;
    private final Settings settings;
    private final SSEController sseController;
    /**
     * Latest client message from the server; it is null until the first one arrives. Its
     * requestKind decides whether input is sent as a card ID or as an action choice.
     */
    private EFTClientMessage mLastReceivedMessage;
    /**
     * True from sending a choice or card ID until an error for that request or a new message with
     * actions arrives; while it is true, button presses only show a popup.
     */
    private boolean mActionAlreadySent;
    /**
     * Set once the SSE ping has been answered or a reconnect succeeded; it guards
     * registerEFTAction against registering the operation again.
     */
    private boolean mEFTRegistered;
    /**
     * Fixed for the presenter's lifetime and not written by onSaveState, so a recreated presenter
     * gets a new stamp.
     */
    private final long timestamp = System.currentTimeMillis();
    /**
     * Holds the view-event and reconnect subscriptions; it is cleared in onPause and filled again
     * in onResume.
     */
    private final CompositeDisposable composite = new CompositeDisposable();

    /**
     * Seconds left in the countdown; -1 means the timer is stopped, and startTimer only starts it
     * at 60 from that state, otherwise it resumes ticking a positive count.
     */
    private int mTimeoutCounter = -1;

    @Inject
    public EFTPaymentPresenter(EFTPaymentView view, ActionFactory af, Bus bus, Settings settings, SSEController sseController, DialogResult callback) {
        mView = view;
        mActionFactory = af;
        mEventBus = bus;
        this.settings = settings;
        this.sseController = sseController;
        this.mCallback = callback;
    }

    /**
     * Paired with onPause, which removes the view-event subscription, the bus registration and the
     * timer ticks added here.
     */
    public void onResume() {
        // this disposable will dispose automatically when presenter's onPause method is called
        composite.add(mView.getUIEvents().subscribe(event -> {
            // bottom dialog buttons listener
            if (mActionFactory.hasRunningTask(ACTION_EFT_SEND)) {
                // A send still running under the ACTION_EFT_SEND tag blocks further input, and
                // this check comes before the sent flag.
                mView.showPopupMessage(R.string.msg_task_in_progress);
            } else if (mActionAlreadySent) {
                mView.showPopupMessage(R.string.msg_action_already_sent);
            } else {
                // The camera button only posts a CameraScanCode action on the bus and sends
                // nothing to the server.
                if (event.id == (R.id.action_camera_scan)) {
                    // do an ActionEvent
                    mEventBus.post(new ActionEvent("CameraScanCode"));
                } else {
                    // card or action ?
                    EFTClientMessage.ClientMessageAction act = null;
                    // Non-negative ids index the actions of the last message, so id 1 picks the
                    // second action; negative ids carry no action.
                    if (event.id >= 0) {
                        act = mLastReceivedMessage.actions().get(event.id);
                    }
                    // Card requests send the event's data as the card ID, together with the chosen
                    // action's id if there is one. Other requests send only the action id.
                    if (mLastReceivedMessage.requestKind().equals("card")) {

                        sendCardID(event.data, act != null ? act.getId() : null);
                     } else { // default process for payment methods

                        UUID orderId = (UUID) mView.getArguments().getSerializable("SelOrderId");
                        // The flag is set before the request goes out, so presses during the send
                        // are refused.
                        mActionAlreadySent = true;
                        // The tag lets onResponseErrorEvent clear the sent flag on failure, and
                        // the timestamp extra ties the error to this presenter.
                        mActionFactory.get(PaymentAction.class).sendClientAction(orderId, mLastReceivedMessage.messageId(), act.getId())
                                .setTag(ACTION_EFT_SEND)
                                .setExtra(TAG_TRANSACTION_TIMESTAMP, timestamp)
                                .execAsync();
                    }
                }
            }
        }));

        // Registered after the view subscription, so bus events reach the Subscribe handlers only
        // while resumed.
        mEventBus.register(this);
        // Starts at 60 only if the counter is -1; a positive counter, restored or paused, resumes
        // ticking from its value.
        startTimer();

            // send ping request to check SSE connection
            startCheckSSEConnectionStatus();

    }

        /**
         * Asks the SSE controller to reconnect. On success the EFT operation is registered and
         * marked as registered; on failure the dialog is dismissed without calling the result
         * callback. The subscription lives in composite, so onPause disposes it.
         */
        private void reconnect() {
            SingleConsumers.subscribeAutoDispose(sseController.reconnect(), composite, result -> {
                if (result) {
                    registerEFTAction();
                    mEFTRegistered = true;

                } else {
                    mView.dismiss();
                }

            });
        }

    /**
     * The reply to this ping comes back as an SSE_PING server event, handled in onServerSideEvent.
     * Without a reply, registration waits for the countdown to reach Config.SSE_MAX_PING_TIMEOUT,
     * which triggers a reconnect.
     */
    private void startCheckSSEConnectionStatus() {
        // send ping request so that the result is received through SSE connection
        mActionFactory.get(ServerEventAction.class).checkSSEConnection().setTag("SSE_PING").execAsync();
    }

    /**
     * Dropping every pending tick freezes the countdown at its current value, so startTimer can
     * resume it later. clear is used rather than dispose so the composite stays usable for the
     * next onResume.
     */
    public void onPause() {
        // stop handler callbacks
        mHandler.removeCallbacksAndMessages(null);
        mEventBus.unregister(this);

        composite.clear();
    }

    public void onSaveState(android.os.Bundle outState) {
        // The counter is saved as it is, so -1 restores a stopped timer and a positive value
        // resumes ticking after onResume.
        outState.putSerializable(STATE_LAST_MESSAGE, mLastReceivedMessage);
        outState.putInt(STATE_TIMEOUT_COUNTER, mTimeoutCounter);
        outState.putBoolean(STATE_ACTION_ALREADY_SENT, mActionAlreadySent);
        outState.putBoolean(STATE_EFT_REGISTERED, mEFTRegistered);
    }

    /**
     * Missing keys read as 0 or false, so a bundle without the counter restores 0, which
     * startTimer leaves stopped. The view is redrawn right away from the restored message.
     */
    public void onRestoreState(android.os.Bundle savedState) {
        mLastReceivedMessage = (EFTClientMessage) savedState.getSerializable(STATE_LAST_MESSAGE);
        mTimeoutCounter = savedState.getInt(STATE_TIMEOUT_COUNTER);
        mActionAlreadySent = savedState.getBoolean(STATE_ACTION_ALREADY_SENT);
        mEFTRegistered = savedState.getBoolean(STATE_EFT_REGISTERED);
        mView.updateUI(mLastReceivedMessage, mTimeoutCounter);
    }

    @Subscribe
    public void onBarcodeScanEvent(BarcodeScanEvent ev) {
        // Only successful scans of type KEYDOWN with a non-blank value are used, and sendCardID
        // still drops the code unless a card request is pending.
        boolean scanSuccess = ev.status == 0;
        if (scanSuccess && "KEYDOWN".equals(ev.barcodeType)) {
            String code = ev.barcodeValue;
            if (StringUtils.isNotBlank(ev.barcodeValue)) {
                sendCardID(code, null);
            }
        }
    }

    @Subscribe
    public void onEFTClientMessageEvent(EFTClientMessageEvent ev) {
        // Final statuses end the dialog: FAILED and CANCELLED give code 1, and SUCCESS gives code
        // 0. Any other status updates state only when the message reports changed data.
        switch (ev.data.status()) {
            case FAILED:
            case CANCELLED:
                returnDialogChoice(1);
                break;

            case SUCCESS:
                returnDialogChoice(0);
                break;

            default:
                if (ev.data.hasDataUpdated()) {
                    // only reset if ActionAlreadySent if request has actions
                    if (ev.data.actions() != null && ev.data.actions().size() > 0) {
                        // A message without actions leaves the flag set, so input stays blocked
                        // until a message with actions arrives.
                        mActionAlreadySent = false;
                    }


                    // Once SSE is judged not working, the first message or one with a new
                    // messageId triggers a reconnect whose result is ignored. It also restarts the
                    // countdown from its maximum, but only if the countdown is running.
                    if (noSSE ) {
                        // only reconnect SSE if there was none established
                        // or if current SSE connection is for an old messageId

                            if(mLastReceivedMessage == null
                                    || (!mLastReceivedMessage.messageId().equals(ev.data.messageId()))) {
                                // then reconnect
                                    SingleConsumers.subscribeAutoDispose(sseController.reconnect(), composite, result -> {

                                        // nothing to do with the result here
                                    });

                                // reset 60 seconds left
                                resetTimer();
                            }
                    }

                    // Stored before the card check, so that stopTimer and updateUI see the new
                    // message.
                    mLastReceivedMessage = ev.data;

                    // stop the timeout timer while waiting for a card
                    if (mLastReceivedMessage.requestKind().equals("card")) {
                        // The counter stays at -1 until sendCardID starts it again, so a card
                        // request never times out while it waits for a scan.
                        stopTimer();
                    }

                    // While the countdown is stopped, -1 is passed as the counter.
                    mView.updateUI(mLastReceivedMessage, mTimeoutCounter);
                }
        }
    }

    @Subscribe
    public void onNFCScanEvent(NFCScanEvent event) {
        // A null payload means nothing could be decoded, and the tap is ignored.
        String payload = SystemUtils.decodeNfcIntent(event.getNfcIntent());
        if (payload != null) {
            sendCardID(payload, null);
        }
    }

    @Subscribe
    public void onResponseErrorEvent(ResponseErrorEvent ev) {

        // Errors without extras cannot be matched and are ignored. A missing timestamp reads as 0,
        // so such an error passes only with a DENY status; DENY errors are handled whatever their
        // stamp.
        Bundle extras = ev.extras();
        if (extras == null) {
            return;
        }
        long ts = extras.getLong(TAG_TRANSACTION_TIMESTAMP);
        if (ts == timestamp || ev.errorInfo().errorStatus() == ErrorStatus.DENY) {

            // A client-message fetch that failed on I/O is retried at once; other fetch errors
            // show a popup and end the dialog with code 1. A failed choice send only unblocks
            // input, and a failed payment registration ends with code 1. Errors with any other tag
            // are ignored.
            switch (ev.tag()) {
                case ACTION_GET_CLIENT_MESSAGE:
                    if (ev.errorInfo().isIOException()) {
                        // try again
                        getClientMessage();
                    } else {
                        if (ev.errorInfo().messageResId() != 0) {
                            mView.showPopupMessage(ev.errorInfo().messageResId());
                        } else {
                            mView.showPopupMessage(ev.errorInfo().message());
                        }
                        returnDialogChoice(1);
                    }
                    break;

                case ACTION_EFT_SEND:
                    mActionAlreadySent = false;
                    break;

                case "PayOrder":
                    // payment registration failed, abort
                    returnDialogChoice(1);
            }

        }
    }


    /**
     * Handles server-sent event
     *
     * @param ev Server side event
     */
    @Subscribe
    public void onServerSideEvent(ServerSideEvent ev) {
        // PAYMENT shows the SSE stream works, so noSSE is cleared, the countdown is reset if
        // running and the client message is fetched. SSE_PING registers the operation the first
        // time and fetches the message after that. Both SSE_PING paths leave mEFTRegistered true,
        // and other actions are ignored.
        switch (ev.action()) {
            case "PAYMENT":
                // SSE connection is working
                noSSE = false;
                // => reset timer so that we know there is a SSE connection still active
                resetTimer();
                getClientMessage();
                break;
            case "SSE_PING":
                if (!mEFTRegistered) {
                    registerEFTAction();
                } else {
                    // pinging OK means that EFT may have occured
                    getClientMessage();
                }
                mEFTRegistered = true;
        }

    }

    /**
     * Failures of this fetch return to onResponseErrorEvent under the ACTION_GET_CLIENT_MESSAGE
     * tag, where an I/O error calls this method again.
     */
    private void getClientMessage() {
        UUID orderId = (UUID) mView.getArguments().getSerializable("SelOrderId");
        mActionFactory.get(PaymentAction.class)
                .getClientMessage(orderId)
                .setTag(ACTION_GET_CLIENT_MESSAGE)
                .setExtra(TAG_TRANSACTION_TIMESTAMP, timestamp)
                .execAsync();
    }

    /**
     * Registers the EFT function given in the dialog arguments, unless already registered
     */
    private void registerEFTAction() {
        if (mEFTRegistered) {
            return;
        }
        Bundle data = mView.getArguments();

        // The EFTFunction argument picks what to register: TOP_UP a cash action, TOP_UP_COMMIT an
        // order commit, RETRY a repeat of a stored order request, and any other value a payment.
        // Without the argument nothing is registered, yet callers still mark the operation as
        // registered.
        EFTPaymentDialog.EFTFunctions function = (EFTPaymentDialog.EFTFunctions) data.getSerializable("EFTFunction");
        if (function == null) {
            return;
        }

        switch (function) {
            case TOP_UP:
                registerCashAction();
                break;
            case TOP_UP_COMMIT:
                registerCommit(data.getBoolean("EFTCommitBeforePay"));
                break;
            case RETRY:
                RequestWrapper requestWrapper = (RequestWrapper) data.getSerializable("RequestWrapper");
                String pincode = data.getString("Pincode");
                // An absent SelActionTag becomes an empty tag, and all dialog arguments are passed
                // on so the retried request carries the same extras.
                String tag = StringUtils.defaultString(data.getString("SelActionTag"));
                mActionFactory.get(OrderAction.class).retryOrderDataRequest(requestWrapper.request(), pincode)
                        .setTag(tag)
                        .setExtras(data) // pass all extras again
                        .execAsync();
                break;
            default:
                registerPayment();
                break;

        }

    }

    /**
     * Builds the payment request from the dialog arguments. Amounts and the tip are parsed from
     * strings, and the EFT device is the one stored in settings under the payment method's id.
     */
    private void registerPayment() {
        Bundle data = mView.getArguments();
        AreaItem area = (AreaItem) data.getSerializable("SelArea");
        UUID orderId = (UUID) data.getSerializable("SelOrderId");
        PaymentMethod method = (PaymentMethod) data.getSerializable("PaymentMethod");
        Money inputValue = MoneyFactory.fromString(data.getString("InputToPay"));
        Money amountToPay = MoneyFactory.fromString(data.getString("AmountToPay"));
        boolean paymentStarted = data.getBoolean("PaymentStarted");
        boolean showConsolidated = data.getBoolean("ShowConsolidated");
        String relationId = data.getString("RelationId");

        Money tip = MoneyFactory.fromString(data.getString("TIP"));
        boolean provisional = data.getBoolean("PROVISIONAL");

        // EFT device configured for this payment method
        UUID eftDeviceId = EFTDevice.stringToUUID(settings.getKeyValueString(Settings.Meta.EFT_DEVICE, method.id().toString()));

        // Tagged PayOrder, so a failed registration ends the dialog with code 1 in
        // onResponseErrorEvent.
        mActionFactory.get(PaymentAction.class).registerPayment(area.id(), orderId, method, eftDeviceId,
                inputValue, amountToPay, paymentStarted, showConsolidated, relationId, tip, provisional)
                .setTag("PayOrder")
                .setExtra(TAG_TRANSACTION_TIMESTAMP, timestamp)
                .setExtras(data)
                .execAsync();


    }

    private void registerCashAction() {
        Bundle data = mView.getArguments();
        CashAction action = (CashAction) data.getSerializable("CashAction");
        String pincode = data.getString("Pincode");

        // Without a CashAction argument, no request is sent.
        if (action != null) {
            mActionFactory.get(PaymentAction.class).setCashAction(action, pincode)
                    .setTag("CashActionOnline")
                    .execAsync();
        }
    }

    private void registerCommit(boolean beforePay) {
        UUID orderId = (UUID) mView.getArguments().getSerializable("SelOrderId");
        // Unlike payment requests, this request carries no timestamp extra, and its tag has no
        // case in onResponseErrorEvent.
        mActionFactory.get(OrderAction.class).commitOrder(orderId, false, false, beforePay)
                .setTag("CommitInEFT")
                .execAsync();
    }

    /**
     * Result codes are 0 for success, 1 for failed, cancelled or error, and 2 for an expired
     * countdown. The code and an empty text are written into the dialog's own argument bundle,
     * which goes to the callback with the view's tag as a positive-button result.
     */
    private void returnDialogChoice(int code) {
        mView.dismiss();
        Bundle data = mView.getArguments();
        data.putInt("EFTResultCode", code);
        data.putString("EFTTextMessage", "");
        mCallback.onDialogResult(mView.getTag(), Dialog.BUTTON_POSITIVE, data);
    }

    // Handler to run auto-cancellation
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Each tick lowers the counter by one, for example from 3 to 2, and schedules the next
            // tick a second later unless the counter reached 0. A stopped (-1) or finished (0)
            // counter ignores stray ticks. The Handler is built without a Looper, so it runs on
            // the thread that created the presenter.
            if (msg.what == HANDLER_1SEC_TIMEOUT && mTimeoutCounter > 0) {
                mTimeoutCounter--;
                if (mTimeoutCounter == 0) {
                    // timed out, abort
                    returnDialogChoice(2);
                } else if (mTimeoutCounter == Config.SSE_MAX_PING_TIMEOUT && !mEFTRegistered) {
                    // try to reconnect
                    reconnect();
                    // At Config.SSE_MAX_PING_TIMEOUT with nothing registered yet, the SSE
                    // connection is rebuilt, and a successful reconnect registers the operation.
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(HANDLER_1SEC_TIMEOUT), 1000);
                } else{
                    // At Config.EFT_IDLE_TIMER_THRESHOLD, SSE is taken to be down. noSSE makes
                    // later client messages with a new id trigger a reconnect, and the message is
                    // fetched directly; the view is not updated on that tick.
                    if (mTimeoutCounter == Config.EFT_IDLE_TIMER_THRESHOLD) {
                        // SSE connection does not work for some reason
                        noSSE = true;

                        // try get client message now since there is a chance
                        // that we missed the message
                        getClientMessage();
                    }else {
                        mView.updateUI(mLastReceivedMessage, mTimeoutCounter);
                    }

                    // continue decrementing
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(HANDLER_1SEC_TIMEOUT), 1000);
                }
            }
            // Returning false lets the Handler also run its own handleMessage, which does nothing
            // because it is not overridden.
            return false;       // signals "not handled"
        }
    });

    /*
    * Set flag when PING request takes too long to response
     */
    private boolean noSSE;

    /**
     * Only a running countdown goes back to Config.EFT_MAX_IDLE_TIMEOUT. A stopped (-1) or
     * finished (0) counter is left as it is, so a reset never starts the timer.
     */
    private void resetTimer() {
        if (mTimeoutCounter > 0) {
            mTimeoutCounter = Config.EFT_MAX_IDLE_TIMEOUT;
        }
    }

    /**
     * From -1 the countdown starts at its maximum. A positive counter gets a tick only if none is
     * pending, so repeated calls never make it drop twice per second. At 0 the method does
     * nothing.
     */
    private void startTimer() {
        if (mTimeoutCounter == -1) {
            mTimeoutCounter = Config.EFT_MAX_IDLE_TIMEOUT;
            mHandler.sendMessageDelayed(mHandler.obtainMessage(HANDLER_1SEC_TIMEOUT), 1000);
        } else if (mTimeoutCounter > 0 && !mHandler.hasMessages(HANDLER_1SEC_TIMEOUT)) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(HANDLER_1SEC_TIMEOUT), 1000);
        }
    }


    private void stopTimer() {
        // This also turns a finished 0 into -1, so a later startTimer begins a new full countdown.
        if (mTimeoutCounter >= 0) {
            mTimeoutCounter = -1;
            mHandler.removeMessages(HANDLER_1SEC_TIMEOUT);
        }
    }

    /**
     * Ignored unless the last message is a card request, so scans that arrive before one, or
     * during other requests, are dropped. act is the chosen action id, or null for scanner and NFC
     * input.
     */
    private void sendCardID(String cardID, UUID act) {
        if (mLastReceivedMessage != null && mLastReceivedMessage.requestKind().equals("card")) {
            // Timer needs to be started when cardID is being submitted
            // since we might have stopped the timer when we first received a card request
            startTimer();
            UUID orderId = (UUID) mView.getArguments().getSerializable("SelOrderId");
            // A failure tagged ACTION_EFT_SEND clears this flag again in onResponseErrorEvent.
            mActionAlreadySent = true;
            mActionFactory.get(PaymentAction.class).sendClientActionCardID(orderId,
                    mLastReceivedMessage.messageId(), act, cardID)
                    .setTag(ACTION_EFT_SEND)
                    .setExtra(TAG_TRANSACTION_TIMESTAMP, timestamp)
                    .execAsync();
        }
    }

}
