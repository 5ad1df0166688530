/*
 * MainPresenter runs the main screen. It reacts to lifecycle calls from its view, to Otto bus
 * events and to menu or action clicks, and it chooses which screen fragment the view shows.
 * onCreate keeps the launch extras. onResume registers on the bus, checks the inactivity logoff
 * and picks the first screen from saved state or a startup code. onPause clears every Rx
 * subscription held in composite and unregisters. Protected actions go from a permission lookup,
 * through an optional pincode dialog and onDialogResult, to an async check by code whose reply
 * comes back as an ActionEvent. The idle timestamp, the open dialog count and the pause timestamp
 * are shared state that together drive automatic logout.
 */
package nl.miribex.mpos.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zalteto.epos.services.AreaService;
import com.zalteto.epos.services.PaymentService;
import com.zalteto.epos.services.ServicesFactory;
import com.zalteto.epos.services.data.ActiveShift;
import com.zalteto.epos.services.data.AreaItem;
import com.zalteto.epos.services.data.EFTDevice;
import com.zalteto.epos.services.data.ErrorInfo;
import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.PaymentMethod;
import com.zalteto.epos.services.data.Session;
import com.zalteto.epos.services.utils.RxUtils;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import hu.akarnokd.rxjava2.consumers.MaybeConsumers;
import hu.akarnokd.rxjava2.consumers.ObservableConsumers;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.action.LoginAction;
import nl.miribex.mpos.action.MenuAction;
import nl.miribex.mpos.action.PaymentAction;
import nl.miribex.mpos.data.ChildDialogResult;
import nl.miribex.mpos.data.DialogResult;
import nl.miribex.mpos.data.SelectableOrderData;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.eventbus.ActionEvent;
import nl.miribex.mpos.eventbus.BarcodeScanEvent;
import nl.miribex.mpos.eventbus.CardSwipeEvent;
import nl.miribex.mpos.eventbus.DataReceivedEvent;
import nl.miribex.mpos.eventbus.ResponseErrorEvent;
import nl.miribex.mpos.ui.ActivityPresenter;
import nl.miribex.mpos.ui.HasPresenter;
import nl.miribex.mpos.ui.OnActionClickListener;
import nl.miribex.mpos.ui.WorkspaceFragment;
import nl.miribex.mpos.ui.accountDetails.AccountDetailsFragment;
import nl.miribex.mpos.ui.area.AreaFragment;
import nl.miribex.mpos.ui.common.RxDialogChoice;
import nl.miribex.mpos.ui.customers.CustomerAccountsFragment;
import nl.miribex.mpos.ui.menu.MenuFragment;
import nl.miribex.mpos.ui.order.OrderFragment;
import nl.miribex.mpos.ui.payment.PaymentFragment;
import nl.miribex.mpos.ui.paysplit.PaySplitFragment;
import nl.miribex.mpos.ui.receipt.ReceiptFragment;
import nl.miribex.mpos.ui.salesChannels.SalesChannelsFragment;
import nl.miribex.mpos.ui.search.SearchFragment;
import nl.miribex.mpos.ui.settings.SettingsActivity;
import nl.miribex.mpos.ui.shift.ActiveShiftsFragment;
import nl.miribex.mpos.ui.stock.StockEditorFragment;
import nl.miribex.mpos.ui.unexpectedPayments.UnexpectedPaymentFragment;
import nl.miribex.mpos.ui.webview.WebViewActivity;
import nl.miribex.mpos.utils.UiUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Scoped as a singleton, so within one object graph the same instance is reused, and its flags and
 * counters carry over across every pause and resume of the screen.
 */
@Singleton
public class MainPresenter extends ActivityPresenter implements NavigationController, OnActionClickListener, DialogResult<Bundle>, ChildDialogResult<Bundle> {

    // Application actions
    public static final String ACTION_LOGOUT = "MainLogout";
    /**
     * Tag put on the printable reports request that execNavDrawerAction sends from the navigation
     * drawer.
     */
    public static final String ACTION_PRINTABLE_REPORTS = "MainPrintableReports";
    /**
     * Tag of the app settings permission check by code; onActionEvent matches the reply by this
     * tag and reads the boolean result from its extras.
     */
    public static final String ACTION_CHECK_PERMISSION_BY_CODE = "CheckPermissionByCode";
    public static final String ACTION_START_AUTO_LOGOUT = "StartAutoLogout";
    /**
     * Event tags for dialogs: each attach adds one to dialogAttached and each detach takes one
     * away, so the inactivity filter does not fire while the count is not zero.
     */
    public static final String ACTION_DIALOG_ATTACHED = "DialogAttached";
    public static final String ACTION_DIALOG_DETACHED = "DialogDetached";
    public static final String ROOT = "Root";
    /**
     * Key in the reply extras that holds the boolean result of a permission check by code.
     */
    public static final String TAG_CHECK_PERMISSION_BY_CODE = "CheckPermissionByCodeResponseResult";
    /**
     * Key for the server update flag; it is put into the dialog extras before the pincode dialog,
     * so it can be read again with the permission reply.
     */
    public final static String TAG_SHOW_SERVER_UPDATE = "ShowServerUpdate";
    /**
     * Key in the reply extras for the manager code that was entered; the code is passed on to the
     * screen that was unlocked.
     */
    public final static String TAG_MANAGER_CODE = "ManagerCode";
    /**
     * Dialog target tags that onDialogResult maps to follow-up actions; the unexpected payments
     * and sales channels tags are also set on their permission requests, so each reply reaches
     * onActionEvent under the same string.
     */
    private final static String DIALOG_MANAGER_SHOW_SETTINGS = "MainDlgManagerShowSettings";
    public final static String DIALOG_MANAGER_UNEXPECTED_PAYMENTS = "MainDlgManagerUnexpectedPayments";
    private final static String DIALOG_MANAGER_SHIFT_MANAGEMENT = "MainDlgManagerShiftManagement";
    public final static String DIALOG_MANAGER_SALES_CHANNELS = "MainDlgManagerSalesChannels";

    /**
     * Collaborators set once by the constructor; onResume checks mSession for null and logs out
     * instead of building any screen.
     */
    private final MainView mView;
    private final ActionFactory actionFactory;
    private final ServicesFactory servicesFactory;
    private final Bus mEventBus;
    private final Session mSession;
    private final Settings mSettings;

    /**
     * Holds the inactivity interval and the service subscriptions started while resumed; clear()
     * in onPause disposes them and leaves the container usable for the next onResume.
     */
    private final CompositeDisposable composite = new CompositeDisposable();
    /**
     * Launch extras from onCreate, never null after it; consumed entries are removed so a later
     * resume does not apply them again.
     */
    private Bundle mArguments;
    /**
     * Set on the first onPause and never reset here, so after any pause the startup code is no
     * longer acted on.
     */
    private boolean mPaused;
    /**
     * True when the activity was recreated from saved instance state; like mPaused, it stops the
     * startup screen from being shown.
     */
    private boolean mRestarted;
    /**
     * Pending delayed logout from startDelayedLogout; it is not added to composite, so onPause
     * does not cancel it, while onUserInteraction or a new startDelayedLogout call does.
     */
    private Disposable logoutDelay;
    /**
     * SystemClock.elapsedRealtime of the last touch, resume or dialog detach; the inactivity
     * filter measures idle time from this value.
     */
    private long lastUserInteractionTimestamp;
    /**
     * Makes sure the back key logout path in onActionClick starts only once; nothing here resets
     * it.
     */
    private boolean mLogoutStarted;
    private int dialogAttached = 0; // track all dialogs that are attached, so the auto logoff can account for this
    /**
     * elapsedRealtime at the last onPause when inactivity logoff is on and no order is active,
     * otherwise 0; onResume compares it with the current time and then sets it back to 0.
     */
    private long inactivityTimeout;
    /**
     * Set through setNFCIntentScanned so that the next onResume skips the startup screen; onCreate
     * and onResume both clear it.
     */
    private boolean nfcIntentScanned;

    /**
     * Built by the Dagger adapter, which then injects the ActivityPresenter members into the new
     * instance.
     */
    @Inject
    public MainPresenter(final MainView view,
                         ActionFactory actionFactory,
                         ServicesFactory servicesFactory,
                         Bus eventBus,
                         Session session,
                         Settings settings) {
        super(view);
        this.mView = view;
        this.actionFactory = actionFactory;
        this.servicesFactory = servicesFactory;
        this.mEventBus = eventBus;
        this.mSession = session;
        this.mSettings = settings;
    }

    /**
     * If extras is null an empty bundle is used, so the later containsKey, getInt and remove calls
     * in onResume need no null checks.
     */
    public void onCreate(Bundle savedInstanceState, Bundle extras) {
        mArguments = extras != null ? extras : new Bundle();
        if (savedInstanceState != null) {
            mRestarted = true;
            mView.onRestoreInstanceState(savedInstanceState);
        }
        nfcIntentScanned = false;
    }

    public void onResume() {
        // Registration comes before the session check, so the presenter stays registered on the
        // logout path as well until onPause unregisters it.
        mEventBus.register(this);

        // With no session there is nothing to show; logout(true, ...) asks the server to log off,
        // clears the in-memory settings and ends this resume.
        if (mSession == null) {
            logout(true, null);
            return;
        }

        // Resuming counts as user interaction, so idle time for the new interval starts at zero.
        lastUserInteractionTimestamp = SystemClock.elapsedRealtime();

        // Track the elapsed time, so that time spent in the background also counts towards the auto logoff
        if (mSettings.getBoolean(Settings.Meta.INACTIVITY_LOGOFF_ENABLED)) {
            // A value above 0 means the screen was paused with no active order. Both values are
            // elapsedRealtime milliseconds, put in Date only for the arithmetic: paused at
            // 1,000,000 ms with a 300 s delay gives a limit of 1,300,000 ms, so a resume at
            // 1,400,000 ms logs out and returns, and a resume at 1,200,000 ms clears the timestamp
            // and carries on.
            if (inactivityTimeout > 0) {
                Date logoutTs = DateUtils.addSeconds(new Date(inactivityTimeout), mSettings.getInt(Settings.Meta.INACTIVITY_LOGOFF_DELAY));
                Date nowTs = new Date(lastUserInteractionTimestamp);
                if (nowTs.after(logoutTs)) {
                    logout(true, mView.getString(R.string.msg_inactivity_logoff));
                    return;
                }
                inactivityTimeout = 0;
            }
            if (inactivityTimeout == 0) {
                // Started once a pause timestamp has been checked. Every second it logs off once idle
                // time exceeds the delay (300 s means 300000 ms), but only while no active order
                // exists and no dialog is attached. Because it is tied to composite, onPause stops
                // it.
                ObservableConsumers.subscribeAutoDispose(Observable.interval(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                    .filter(aLong -> (SystemClock.elapsedRealtime() - lastUserInteractionTimestamp) > (mSettings.getInt(Settings.Meta.INACTIVITY_LOGOFF_DELAY) * 1000)
                        && !hasActiveOrder()
                        && (dialogAttached == 0)
                    )
                    .observeOn(AndroidSchedulers.mainThread()),
                    composite, timer -> {
                        // Runs on each tick that passes the filter; only clearing composite stops
                        // the interval.
                        logout(true, mView.getString(R.string.msg_inactivity_logoff));
                    });
            }
        }

        // Either restore to a saved state, or show the requested initial screen
        if (mArguments.containsKey("WorkspaceState")) {
            // Saved workspace state is used ahead of any startup code, and it is removed once
            // applied so a later resume keeps the current screen.
            Workspace.State ss = mArguments.getParcelable("WorkspaceState");
            goToSavedState(ss);
            mArguments.remove("WorkspaceState");
        } else if (!mRestarted && !mPaused && !nfcIntentScanned) {
            int startupCode = mArguments.getInt(MainActivity.TAG_STARTUP_CODE);
            // A missing key reads as 0, which shows nothing here; both keys are removed before
            // navigating so the code is applied only once.
            if (startupCode > 0) {
                OrderData initialOrderData = (OrderData)mArguments.getSerializable(MainActivity.TAG_STARTUP_ORDER);
                mArguments.remove(MainActivity.TAG_STARTUP_CODE);
                mArguments.remove(MainActivity.TAG_STARTUP_ORDER);
                showInitialScreen(startupCode, initialOrderData);
            }
        }
        // Cleared after use so that only the resume right after an NFC scan is affected.
        nfcIntentScanned = false;
    }

    public void onPause() {
        // Clearing composite first disposes the inactivity interval and any pending area lookups,
        // so no callback reaches the view while the screen is paused.
        composite.clear();
        mEventBus.unregister(this);
        mPaused = true;
        if (mSettings.getBoolean(Settings.Meta.INACTIVITY_LOGOFF_ENABLED)) {
            // With an active order 0 is stored, so the next resume skips the background check;
            // otherwise the pause time is kept so time spent in the background counts as idle
            // time.
            inactivityTimeout = hasActiveOrder() ? 0 : SystemClock.elapsedRealtime();
        }
    }

    public void onSaveState(Bundle outState) {
        mView.onSaveInstanceState(outState);
    }

    @Subscribe
    public void onActionEvent(ActionEvent event) {
        // Events are matched by tag; a tag that matches none of the branches is ignored.
        if (StringUtils.equals(event.tag(), ACTION_LOGOUT)) {
            logout(false, null);
        } else if (StringUtils.equals(event.tag(), "ServerForceLogout")) {
            // A server-forced logout uses the asynchronous server logoff, while ACTION_LOGOUT runs
            // the local logout synchronously.
            logout(true, null);
        } else if (StringUtils.equals(event.tag(), ACTION_CHECK_PERMISSION_BY_CODE)) {
            // Reply to the app settings check: the settings screen opens in either case, and the
            // result only decides whether manager settings are shown.
            boolean showManagerSettings = event.extras().getBoolean(TAG_CHECK_PERMISSION_BY_CODE);
            boolean showServerUpdate = event.extras().getBoolean(TAG_SHOW_SERVER_UPDATE);
            goToSettingsScreen(showManagerSettings, showServerUpdate);
        } else if (StringUtils.equals(event.tag(), DIALOG_MANAGER_UNEXPECTED_PAYMENTS)) {
            // Reply to the unexpected payments check: on success the entered code is passed to the
            // screen; on failure a snackbar reports missing rights.
            if(event.extras().getBoolean(TAG_CHECK_PERMISSION_BY_CODE)){
                String pinCode = getString(event.extras(), TAG_MANAGER_CODE);
                unexpectedPayments(false, pinCode);
            }else{
                mView.showSnackbar(R.string.msg_insufficient_rights, null);
            }
        } else if (StringUtils.equals(event.tag(), DIALOG_MANAGER_SALES_CHANNELS)) {
            // Same handling as the unexpected payments reply, but for the sales channels screen.
            if(event.extras().getBoolean(TAG_CHECK_PERMISSION_BY_CODE)){
                String pinCode = getString(event.extras(), TAG_MANAGER_CODE);
                manageSalesChannels(false, pinCode);
            }else{
                mView.showSnackbar(R.string.msg_insufficient_rights, null);
            }
        } else if (StringUtils.equals(event.tag(), ACTION_DIALOG_ATTACHED)) {
            dialogAttached++;
        } else if (StringUtils.equals(event.tag(), ACTION_DIALOG_DETACHED)) {
            // Closing a dialog counts as interaction, so idle time starts again after the dialog
            // is dismissed.
            lastUserInteractionTimestamp = SystemClock.elapsedRealtime();
            dialogAttached--;
        }

    }

    @Subscribe
    public void onBarcodeScanEvent(final BarcodeScanEvent ev) {
        // Scans are forwarded as card swipes only for the server id checked here; a non-zero
        // status asks the user to scan again.
        if (mSession.serverId() == Session.ServerId.Winsale) {
            if (ev.status == 0) {
                actionFactory.get(PaymentAction.class)
                        .sendCardSwipe(ev.barcodeType, ev.barcodeValue)
                        .execAsync();
            } else {
                mView.showCardSwipeDialog(mView.getString(R.string.hc_dialog_scan_barcode_again), -1, -1);
            }
        }

        // In debug mode the raw scan values are shown, whatever the server.
        if (mSettings.getBoolean(Settings.Meta.DEBUG_MODE)) {
            mView.showMessage("Barcode scan event\n" + ev.barcodeType + "\n" + ev.barcodeValue);
        }
    }

    @Subscribe
    public void onCardSwipeEvent(final CardSwipeEvent ev) {
        // Same flow as the barcode scan: status 0 sends both card tracks to the payment action,
        // and any other status asks for a new swipe.
        if (mSession.serverId() == Session.ServerId.Winsale) {
            if (ev.getStatus() == 0) {
                String cardTrack1 = ev.getCardTrack1();
                String cardTrack2 = ev.getCardTrack2();
                actionFactory.get(PaymentAction.class)
                    .sendCardSwipe(cardTrack1, cardTrack2)
                    .execAsync();
            } else {
                mView.showCardSwipeDialog(mView.getString(R.string.hc_dialog_swipe_card_again), -1, -1);
            }
        }

        if (mSettings.getBoolean(Settings.Meta.DEBUG_MODE)) {
            mView.showMessage("Card swipe event\n" + ev.getCardTrack1() + "\n" + ev.getCardTrack2());
        }
    }

    @Subscribe
    public void onDataReceived(DataReceivedEvent<List<ActiveShift>> ev) {
        // The pin code entered for shift management can travel in the event extras; it is passed
        // on as it is, or as null when there are no extras.
        String pinCode = null;
        if(ev.getExtras()!=null){
            pinCode = ev.getExtras().getString("ShiftPinCode");
        }
        Fragment f = mView.getScreenFragment();
        // Otto dispatches by raw event class, so every DataReceivedEvent arrives here whatever its
        // data type; only the ActionGetActiveShifts tag set in manageActiveShifts marks the data
        // as a shift list, and the list opens only over a workspace screen.
        if (f instanceof WorkspaceFragment && ev.getTag().equals("ActionGetActiveShifts")) {
            goToActiveShiftsScreen(((WorkspaceFragment) f).getWorkspace(), ev.getData(), pinCode);
        }
    }

    @Subscribe
    public void onResponseErrorEvent(final ResponseErrorEvent ev) {
        // A failed logout request still leads to a local logout.
        if (StringUtils.equals(ev.tag(), ACTION_LOGOUT)) {
            logout(false, null);
        } else {
            ErrorInfo ei = ev.errorInfo();
            // The status chooses the UI: INFO shows a toast, WARNING, ERROR and CRITICAL show a
            // snackbar, and POPUP_MSG shows a popup; a status not listed shows nothing.
            switch (ei.errorStatus()) {
                case INFO: {
                    String msg;
                    // A non-zero string resource id is used before the plain message text.
                    if (ei.messageResId() != 0) {
                        msg = getView().getString(ei.messageResId());
                    } else {
                        msg = ei.message();
                    }
                    UiUtils.showToast(mView.getActivity(), msg);
                    break;
                }
                case WARNING:
                case ERROR:
                case CRITICAL: {
                    // In debug mode the snackbar gets a details action that opens the full
                    // response; otherwise it has no action.
                    boolean isDebug = mSettings.getBoolean(Settings.Meta.DEBUG_MODE);
                    String msg;
                    if (ei.messageResId() != 0) {
                        msg = getView().getString(ei.messageResId());
                    } else {
                        msg = ei.message();
                    }
                    mView.showSnackbar(msg,
                        new Snackbar.Callback() {
                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {
                                // When the error asks for the activity stack to be cleared, any
                                // dismissal other than tapping the details action logs out
                                // locally.
                                if (ev.isClearActivityStack() && event != DISMISS_EVENT_ACTION) {
                                    actionFactory.get(LoginAction.class)
                                            .logout(false, true, null)
                                            .exec();
                                }
                            }
                        },
                        isDebug ? mView.getString(R.string.common_msg_details) : null,
                        isDebug ? v -> mView.showResponseDetailsDialog(ev) : null,
                        0
                        );

                    break;
                }
                case POPUP_MSG: {
                    mView.showErrorPopupMsg(ev.errorInfo());
                    break;
                }
            }
        }
    }

    @Override
    public boolean onActionClick(int menuItem, int position, int leftRightAction, Object actionData) {
        // Back pressed while the error keeper asks for logoff starts one logout, after the warning
        // snackbar is dismissed; the click is then reported as handled.
        if (menuItem == R.id.action_system_back && actionFactory.errorKeeper().shouldLogoff() && !mLogoutStarted) {
            mLogoutStarted = true;
            mView.showSnackbar(R.string.msg_failed_auto_logoff, new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    logout(false, null);
                }
            });
        } else {
            Fragment f = mView.getScreenFragment();
            // Otherwise the current screen's presenter gets the click first, and the drawer
            // handler runs only if it declines; that handler returns true for every id.
            return (f != null && f instanceof HasPresenter && ((HasPresenter) f).getPresenter().onActionClick(menuItem, position, leftRightAction, actionData)) ||
                    execNavDrawerAction(menuItem, leftRightAction);
        }
        return true;
    }

    @Override
    public void onDialogResult(String targetTag, int resultCode, Bundle extras) {
        // Only OK results from the manager pincode dialogs are handled here, with the entered code
        // under CalcString in extras; any other tag or result falls through to the screen's
        // presenter.
        if (resultCode == Activity.RESULT_OK) {
            int action = -1;
            switch (targetTag) {
                case DIALOG_MANAGER_SHOW_SETTINGS:
                    action = 0;
                    break;
                case DIALOG_MANAGER_SHIFT_MANAGEMENT:
                    action = 1;
                    break;
                case DIALOG_MANAGER_UNEXPECTED_PAYMENTS:
                    action = 2;
                    break;
                case DIALOG_MANAGER_SALES_CHANNELS:
                    action = 3;
                    break;
            }
            // Settings, unexpected payments and sales channels are checked on the server by code
            // and answered through an ActionEvent; shift management sends the code directly with
            // the shift request.
            if(action==0){
                String pinCode = getString(extras, "CalcString");
                // The dialog extras are passed on so that TAG_SHOW_SERVER_UPDATE, stored before
                // the pincode dialog, can be read from the reply in onActionEvent.
                actionFactory.get(LoginAction.class)
                        .checkPermissionByCode(Session.Permission.APP_SETTINGS, pinCode)
                        .setTag(ACTION_CHECK_PERMISSION_BY_CODE)
                        .setExtras(extras)
                        .execAsync();
                return;
            }else if(action==1){
                String pinCode = getString(extras, "CalcString");
                manageActiveShifts(false, pinCode);
                return;
            }else if(action==2){
                String pinCode = getString(extras, "CalcString");
                actionFactory.get(LoginAction.class)
                        .checkPermissionByCode(Session.Permission.UNEXPECTED_PAYMENTS, pinCode)
                        .setTag(DIALOG_MANAGER_UNEXPECTED_PAYMENTS)
                        .setExtras(extras)
                        .execAsync();
                return;
            }else if(action==3){
                String pinCode = getString(extras, "CalcString");
                actionFactory.get(LoginAction.class)
                        .checkPermissionByCode(Session.Permission.SELF_SERVICE_STATUS, pinCode)
                        .setTag(DIALOG_MANAGER_SALES_CHANNELS)
                        .setExtras(extras)
                        .execAsync();
                return;
            }

        }

        // Results not handled above go to the screen presenter; without one, a snackbar shows the
        // unknown tag.
        Fragment f = mView.getScreenFragment();
        if (f != null && f instanceof HasPresenter) {
            ((HasPresenter) f).getPresenter().onDialogResult(targetTag, resultCode, extras);
        } else {
            mView.showSnackbar("Unknown DialogResult tag '" + targetTag + "'", null);
        }

    }

    // Track user interaction for AutoLogoff feature
    public void onUserInteraction() {
        // Any touch resets idle time and cancels a pending delayed logout.
        lastUserInteractionTimestamp = SystemClock.elapsedRealtime();
        if (logoutDelay != null && !logoutDelay.isDisposed()) {
            logoutDelay.dispose();
            logoutDelay = null;
        }
    }

    // NavigationController
    @Override
    public void goToAreaScreen(Workspace workspace) {
        // Goes up one level: the new area is the current area's parent, with the session root as
        // its parent, and the order and the closed-order flag are cleared.
        AreaItem parentArea = new AreaItem.Builder()
                .id(workspace.area().parentId())
                .parentId(mSession.rootAreaId())
                .build();

        showAreaScreen(workspace.newBuilder()
                .area(parentArea)
                .clearOrder()
                .set(Workspace.WorkspaceFlag.SHOW_CLOSED_ORDER, false)
                .build());
    }

    @Override
    public void goToMenuScreen(Workspace workspace) {
        // Menu, order, payment, pay split and receipt screens keep the display on; area, stock
        // editor and shift screens turn that off.
        mView.keepScreenOn(true);
        mView.switchScreenFragment(MenuFragment.newInstance(workspace));
    }

    @Override
    public void goToOrderScreen(Workspace workspace) {
        mView.keepScreenOn(true);
        mView.switchScreenFragment(OrderFragment.newInstance(workspace));
    }

    @Override
    public void goToPaymentScreen(Workspace workspace) {
        mView.keepScreenOn(true);
        mView.switchScreenFragment(PaymentFragment.newInstance(workspace));
    }

    @Override
    public void goToPaySplitScreen(Workspace workspace) {
        mView.keepScreenOn(true);
        mView.switchScreenFragment(PaySplitFragment.newInstance(workspace));
    }

    @Override
    public void goToReceiptScreen(Workspace workspace, String returnScreen) {
        mView.keepScreenOn(true);
        mView.switchScreenFragment(ReceiptFragment.newInstance(workspace, returnScreen));
    }

    @Override
    public void goToWebViewScreen(Workspace workspace, String title, String url) {
        // The web view opens on top of this activity with request code 0; the main activity stays
        // open.
        Activity act = mView.getActivity();
        Intent intent = new Intent(act, WebViewActivity.class);
        intent.putExtra("WebViewTitle", title);
        intent.putExtra("WebViewUrl", url);
        ((FragmentActivity)act).startActivityForResult(intent, 0);
    }

    @Override
    public void goToRootScreen() {
        // The root area lookup runs through applyMaybeSchedulers and is tied to composite, so a
        // pause before it completes drops the navigation; in POS mode the menu opens instead of
        // the area screen.
        MaybeConsumers.subscribeAutoDispose(
                servicesFactory.obtain(AreaService.class)
                        .map(service -> service.findArea(mSession.rootAreaId(), mSession.rootAreaId()))
                        .compose(RxUtils.applyMaybeSchedulers()),
                composite, areaItem -> {
                    Workspace ws = new Workspace.Builder(mSession, mSettings).area(areaItem).build();
                    if (mSession.isPosMode()) {
                        goToMenuScreen(ws);
                    } else {
                        showAreaScreen(ws);
                    }
                });
    }

    @Override
    public void goToSavedState(Workspace.State ss) {
        // Screen names are fragment simple names. The stock editor is checked first; no order id
        // or the area name gives the area screen, menu and pay split reopen as they were, and
        // order or payment both reopen the order screen. For example, PaymentFragment with an
        // order id opens the order screen, and an unknown name switches nothing.
        if (ss != null) {
            Workspace ws = newWorkspace()
                    .area(ss.area())
                    .orderId(ss.orderId())
                    .order(ss.order())
                    .flags(ss.flags())
                    .build();

            String activeScreen = ss.screenName();
            mView.getScreenFragment();
            if (StringUtils.equals(activeScreen, StockEditorFragment.class.getSimpleName())) {
                goToStockEditor(ws);
            } else if (ws.orderId() == null || StringUtils.equals(activeScreen, AreaFragment.class.getSimpleName())) {
                showAreaScreen(ws);
            } else if (StringUtils.equals(activeScreen, MenuFragment.class.getSimpleName())) {
                goToMenuScreen(ws);
            } else if (StringUtils.equals(activeScreen, PaySplitFragment.class.getSimpleName())) {
                goToPaySplitScreen(ws);
            } else if (StringUtils.equalsAny(activeScreen, OrderFragment.class.getSimpleName(), PaymentFragment.class.getSimpleName())) {
                goToOrderScreen(ws);
            }

        } else {
            // Without saved state the root screen is shown.
            goToRootScreen();
        }
    }

    public void showMessagesDialog(Workspace workspace) {
    }

    // Menu related
    @Override
    public void goToSettingsScreen(boolean withManagerSettings, boolean withServerUpdate) {
        // Settings replace this activity: the current screen state goes along under
        // WorkspaceState, the key onResume reads when restoring a screen, and this activity then
        // finishes.
        Activity act = mView.getActivity();

        Intent intent = new Intent(act, SettingsActivity.class);
        intent.putExtra("Caller", act.getClass().getName());
        intent.putExtra("ManagerSettings", withManagerSettings);
        intent.putExtra("WorkspaceState", getScreenState());
        intent.putExtra("ServerUpdate", withServerUpdate);

        act.startActivity(intent);
        act.finish();
    }

    @Override
    public void goToStockEditor(Workspace workspace) {
        // The stock editor does not keep the display on.
        mView.keepScreenOn(false);
        mView.switchScreenFragment(StockEditorFragment.newInstance(workspace));
    }

    @Override
    public void goToActiveShiftsScreen(final Workspace workspace, List<ActiveShift> shifts, String pincode){
        mView.keepScreenOn(false);
        mView.switchScreenFragment(ActiveShiftsFragment.newInstance(workspace, shifts, pincode));
    }

    @Override
    public boolean execNavDrawerAction(int action, int leftRightAction) {
        // Delegates with null extras; the settings case creates its own bundle when one is needed.
        return execNavDrawerAction(action, leftRightAction, null);
    }

    @Override
    public boolean execNavDrawerAction(int action, int leftRightAction, Bundle extras) {
        // Each known id runs its action; the method returns true for every id, unknown ones
        // included.
        switch (action) {
            case R.id.action_toolbar_home:
                mView.openNavDrawer();
                break;
            case R.id.menu_app_goto_area:
                goToRootScreen();
                break;
            case R.id.menu_app_logoff:
                logout(true, null);
                break;
            case R.id.menu_app_print_report:
                actionFactory.get(LoginAction.class)
                        .getPrintableReports()
                        .setTag(ACTION_PRINTABLE_REPORTS)
                        .execAsync();
                break;
            case R.id.menu_app_settings:
                boolean withManagerSettings = false;
                boolean withServerUpdate = false;
                // YES opens manager settings directly, and ASK_CODE first shows the pincode dialog
                // with the server update flag in extras; any other value opens plain settings.
                if(mSession.permission(Session.Permission.APP_SETTINGS)==Session.PermissionValue.YES){
                    withManagerSettings = true;
                }
                // Server update is offered only on a long tap and only when the settings flag says
                // an update is available.
                if(leftRightAction==OnActionClickListener.LONG_TAP&&mSettings.getBoolean(Settings.Meta.SERVER_UPDATE_AVAILABLE)){
                    withServerUpdate = true;
                }
                if(mSession.permission(Session.Permission.APP_SETTINGS)==Session.PermissionValue.ASK_CODE){
                    if(extras==null){
                        extras = new Bundle();
                    }
                    extras.putBoolean(TAG_SHOW_SERVER_UPDATE, withServerUpdate);
                    mView.showPincodeDialog(DIALOG_MANAGER_SHOW_SETTINGS, extras);
                    return true;
                }
                goToSettingsScreen(withManagerSettings, withServerUpdate);
                break;
            case R.id.menu_app_order_search:
                searchOrder(extras);
                break;
            case R.id.menu_app_customer_accounts:
                manageCustomerAccounts();
                break;
            case R.id.menu_app_unexpected_payments:
                // YES opens the screen at once and ASK_CODE shows the pincode dialog first; any
                // other permission value does nothing.
                Session.PermissionValue permissionValue = mSession.permission(Session.Permission.UNEXPECTED_PAYMENTS);
                switch (permissionValue){
                    case YES:
                        unexpectedPayments(false, null);
                        break;
                    case ASK_CODE:
                        unexpectedPayments(true, null);
                        break;
                }
                break;
            case R.id.menu_app_stock_editor:
                // The stock editor opens only over a screen that holds a workspace.
                Fragment f = mView.getScreenFragment();
                if (f instanceof WorkspaceFragment) {
                    goToStockEditor(((WorkspaceFragment)f).getWorkspace());
                }
                break;
            case R.id.menu_app_shift_management:
                // Same permission switch as unexpected payments, for the shift list.
                permissionValue = mSession.permission(Session.Permission.SHIFT_MANAGEMENT);
                switch (permissionValue){
                    case YES:
                        manageActiveShifts(false, null);
                        break;
                    case ASK_CODE:
                        manageActiveShifts(true, null);
                        break;
                }
                break;
            case R.id.menu_app_messages:
                f = mView.getScreenFragment();
                if (f instanceof WorkspaceFragment) {
                    showMessagesDialog(((WorkspaceFragment)f).getWorkspace());
                }
                break;
            case R.id.menu_app_sales_channels:
                // Same permission switch again, for the sales channels screen.
                permissionValue = mSession.permission(Session.Permission.SELF_SERVICE_STATUS);
                switch (permissionValue){
                    case YES:
                        manageSalesChannels(false, null);
                        break;
                    case ASK_CODE:
                        manageSalesChannels(true, null);
                        break;
                }
                break;
            case R.id.menu_app_eft_devices:
                selectEftDevice();
                break;
            case R.id.menu_end_current_shift:
                endShift();
                break;
        }
        return true;
    }

    // Retrieves list of EFT devices, which are associated by methods
    // Filters the methods, which are not supporting EFT device override.
    // If there are no methods left, show a message.
    // If there is only one method left, return it.
    // If there are more methods, show dialog to choose one of them
    private void selectEftDevice() {
        // The two service calls are zipped, so the device dialog appears only when a method was
        // chosen and the devices were loaded; an empty method result ends the chain with nothing
        // more shown.
        MaybeConsumers.subscribeAutoDispose(
                servicesFactory.obtain(PaymentService.class)
                        .flatMap(service -> Maybe.zip(
                                Maybe.just(service)
                                        .map(serv -> serv.getPaymentMethods(null))
                                        .compose(RxUtils.applyMaybeSchedulers())
                                        .flatMap(methods -> selectPaymentMethod(methods)),
                                Maybe.just(service)
                                        .map(serv -> serv.getEFTDevices())
                                        .compose(RxUtils.applyMaybeSchedulers()),
                                (a, b) -> new Object[] { a, b }))
                        .flatMap(data -> {
                            PaymentMethod method = (PaymentMethod)data[0];
                            List<EFTDevice> devices = (List<EFTDevice>)data[1];
                            // The stored device is looked up with the method id as key, and the
                            // dialog preselects it.
                            UUID selectedDevice = EFTDevice.stringToUUID(mSettings.getKeyValueString(Settings.Meta.EFT_DEVICE, method.id().toString()));
                            return mView.showSelectEFTDeviceDialog(method, devices, selectedDevice);
                        }),
                composite, data -> {
                    // The choice is saved under the method id, replacing any device stored before
                    // for that method.
                    mSettings.setKeyValuePair(Settings.Meta.EFT_DEVICE, data.method.id().toString(), EFTDevice.UUIDToString(data.device.id));
                    mView.showSnackbar(String.format(mView.getString(R.string.msg_eft_device_selected), data.device.title, data.method.title()), null);
                },
                throwable -> mEventBus.post(new ResponseErrorEvent("Get EFT devices", throwable)));
    }

    private Maybe<PaymentMethod> selectPaymentMethod(List<PaymentMethod> inputMethods) {
        List<PaymentMethod> methods = new ArrayList<>();
        // Only methods that support a device override are offered.
        for (PaymentMethod p : inputMethods) {
            if (p.supportsDeviceOverride()) {
                methods.add(p);
            }
        }

        // No method gives a snackbar and an empty Maybe; one method is used without a dialog; two
        // or more show a choice dialog.
        if (methods.size() == 0) {
            mView.showSnackbar(R.string.msg_eft_no_methods, null);
            return Maybe.empty();
        } else if (methods.size() == 1) {
            return Maybe.just(methods.get(0));
        } else {
            return mView.showSelectPaymentMethodDialog(methods);
        }
    }

    // Clears logged-on user session
    @Override
    public void logout(boolean serverLogoff, String msg) {
        // With serverLogoff the logoff runs asynchronously, tagged ACTION_LOGOUT so a failed reply
        // comes back to onResponseErrorEvent and logs out locally; otherwise it runs
        // synchronously.
        if (serverLogoff) {
            actionFactory.get(LoginAction.class).logout(true, true, msg)
                    .setTag(ACTION_LOGOUT)
                    .execAsync();
        } else {
            actionFactory.get(LoginAction.class).logout(false, true, msg).exec();
        }

        // In-memory settings are cleared right after the logout is started, without waiting for an
        // asynchronous reply.
        mSettings.clearInMemorySettings();
    }

    // Logs out after the configured auto logoff delay
    @Override
    public void startDelayedLogout(String msg) {
        // Only one delayed logout is pending at a time; with AUTO_LOGOFF_DELAY at 30, logout runs
        // 30 s later unless onUserInteraction disposes it.
        if (logoutDelay != null) {
            logoutDelay.dispose();
        }
        logoutDelay = Observable.timer(mSettings.getInt(Settings.Meta.AUTO_LOGOFF_DELAY), TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> logout(true, msg));
    }

    // Creates a new Workspace builder for the current session
    @Override
    public Workspace.Builder newWorkspace() {
        return new Workspace.Builder(mSession, mSettings);
    }

    public void setNFCIntentScanned() {
        nfcIntentScanned = true;
    }

    // Private methods
    private void endShift(){
        // The shift is ended only on a positive answer; a negative answer or dismissal does
        // nothing.
        MaybeConsumers.subscribeAutoDispose(mView.showConfirmEndCurrentShift(), composite, choice -> {
            if (choice == RxDialogChoice.POSITIVE) {
                actionFactory.get(LoginAction.class)
                        .endCurrentShift()
                        .execAsync();
            }
        });
    }

    private Workspace.State getScreenState() {
        // Screens without a workspace give null, which is then sent as the WorkspaceState extra.
        Fragment f = mView.getScreenFragment();
        if (f instanceof WorkspaceFragment) {
            return ((WorkspaceFragment)f).getSavedState();
        }
        return null;
    }

    private boolean hasActiveOrder() {
        // Only a workspace screen can hold an active order; any other screen counts as having
        // none, which lets the inactivity timer log out.
        Fragment f = mView.getScreenFragment();
        if (f instanceof WorkspaceFragment) {
            SelectableOrderData od = ((WorkspaceFragment)f).getWorkspace().order();
            // Active means the order has attribute(OrderData.HAS_MODIFIED) set or its payment has started.
            return od != null && ((od.data().attribute(OrderData.HAS_MODIFIED)) || od.data().isPaymentStarted());
        }
        return false;
    }

    /**
     * With checkCode the pincode dialog comes first and onDialogResult calls back with checkCode
     * false; the shift list then arrives as a DataReceivedEvent tagged ActionGetActiveShifts.
     */
    private void manageActiveShifts(boolean checkCode, String pinCode){
        if(checkCode){
            mView.showPincodeDialog(DIALOG_MANAGER_SHIFT_MANAGEMENT, null);
        }else{
            actionFactory.get(MenuAction.class)
                    .getActiveShifts(pinCode)
                    .setTag("ActionGetActiveShifts")
                    .execAsync();
        }
    }

    @Override
    public void manageCustomerAccounts() {
        // The customer accounts screen is built from the workspace of the current screen fragment.
        Fragment f = mView.getScreenFragment();
        mView.switchScreenFragment(CustomerAccountsFragment.newInstance(((WorkspaceFragment)f).getWorkspace()));
    }

    public void manageSalesChannels(boolean checkCode, String pinCode) {
        // With checkCode the pincode dialog comes first; otherwise the code, when given, is passed
        // as PINCODE in the fragment's extras.
        if(checkCode){
            mView.showPincodeDialog(DIALOG_MANAGER_SALES_CHANNELS, null);
        }else {
            Fragment f = mView.getScreenFragment();
            Bundle b = new Bundle();
            if (pinCode != null) {
                b.putString("PINCODE", pinCode);
            }
            mView.switchScreenFragment(SalesChannelsFragment.newInstance(((WorkspaceFragment) f).getWorkspace(), b));
        }
    }

    private void searchOrder(Bundle extras) {
        // The extras from the drawer call are handed to the search screen as they are, possibly
        // null.
        Fragment f = mView.getScreenFragment();
        mView.switchScreenFragment(SearchFragment.newInstance(((WorkspaceFragment)f).getWorkspace(), extras));
    }

    @Override
    public void goToAccountDetails(Bundle extras) {
        Fragment f = mView.getScreenFragment();
        mView.switchScreenFragment(AccountDetailsFragment.newInstance(((WorkspaceFragment)f).getWorkspace(), extras));
    }

    private void unexpectedPayments(boolean checkCode, String pinCode){
        // Same two-step flow as sales channels: pincode dialog first, or open the screen with the
        // code under PINCODE.
        if(checkCode){
            mView.showPincodeDialog(DIALOG_MANAGER_UNEXPECTED_PAYMENTS, null);
        }else{
            Fragment f = mView.getScreenFragment();
            Bundle b = new Bundle();
            if(pinCode!=null){
                b.putString("PINCODE", pinCode);
            }
            mView.switchScreenFragment(UnexpectedPaymentFragment.newInstance(((WorkspaceFragment) f).getWorkspace(), b));
        }
    }

    private void showAreaScreen(Workspace ws) {
        // The area screen does not keep the display on.
        mView.keepScreenOn(false);
        mView.switchScreenFragment(AreaFragment.newInstance(ws));
    }

    // initCode: 1 = area screen, 2 = menu screen, 3 = payment screen
    private void showInitialScreen(int initCode, OrderData initialOrderData) {
        // Normal flow, or a missing active area or order id, falls back to the root screen; the
        // active order and active payment codes both look up the active area first.
        if (initCode == MainActivity.STARTUP_NORMAL_FLOW || mSession.activeAreaId() == null || mSession.activeOrderId() == null) {
            goToRootScreen();
        } else if (initCode == MainActivity.STARTUP_ACTIVE_ORDER) {
            MaybeConsumers.subscribeAutoDispose(
                    servicesFactory.obtain(AreaService.class)
                            .map(service -> service.findArea(mSession.activeAreaId(), mSession.rootAreaId()))
                            .compose(RxUtils.applyMaybeSchedulers()),
                    composite, areaItem -> {
                        // In POS mode the menu opens with no order id; otherwise it continues the
                        // session's active order.
                        Workspace ws = new Workspace.Builder(mSession, mSettings)
                                .area(areaItem)
                                .orderId(mSession.isPosMode() ? null : mSession.activeOrderId())
                                .build();

                        goToMenuScreen(ws);
                    });
        } else if (initCode == MainActivity.STARTUP_ACTIVE_PAYMENT) {
            MaybeConsumers.subscribeAutoDispose(
                    servicesFactory.obtain(AreaService.class)
                            .map(service -> service.findArea(mSession.activeAreaId(), mSession.rootAreaId()))
                            .compose(RxUtils.applyMaybeSchedulers()),
                    composite, areaItem -> {
                        // The payment screen gets both the active order id and the order data
                        // passed in at startup.
                        Workspace ws = new Workspace.Builder(mSession, mSettings)
                                .area(areaItem)
                                .orderId(mSession.activeOrderId())
                                .orderData(initialOrderData)
                                .build();

                        goToPaymentScreen(ws);
                    });

        }
    }
}
