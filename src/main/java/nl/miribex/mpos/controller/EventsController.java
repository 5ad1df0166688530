/*
 * Routes server-sent events and internal bus events to device actions. The constructor registers
 * on the Otto bus, installs a process-wide RxJava error handler, and subscribes to SSEController's
 * event stream, where each action name is mapped to an EventProcessor that may confirm receipt to
 * the server, run an action and repost the event on the bus. UserLogin and UserLogout bus events
 * start and stop the SSE connection and decide whether popup messages are shown. A LOGOUT_401
 * event starts a logout marked with the 401 extra, and a UserLogout event carrying that extra is
 * escalated as MainLogout.
 */
package nl.miribex.mpos.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.zalteto.epos.services.data.IncomingPopupMessage;
import com.zalteto.epos.services.data.ServerSideEvent;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import io.reactivex.exceptions.OnErrorNotImplementedException;
import io.reactivex.plugins.RxJavaPlugins;

import javax.inject.Inject;
import javax.inject.Singleton;

import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.action.LoginAction;
import nl.miribex.mpos.action.MenuAction;
import nl.miribex.mpos.action.ServerEventAction;
import nl.miribex.mpos.action.SunmiPrinterFeature;
import nl.miribex.mpos.eventbus.ActionEvent;
import nl.miribex.mpos.eventbus.PopupMessageEvent;
import nl.miribex.mpos.ui.Notification;
import nl.miribex.mpos.utils.UiUtils;

@Singleton
public class EventsController {
    /**
     * Extra key written in logout() and read back from UserLogout events in onActionEvent(); both
     * places must use the same key.
     */
    private static final String TAG_LOGOUT_401 = "LoggedOut401";
    private final Context mContext;
    private final ActionFactory actionFactory;
    private final Bus bus;
    private final SSEController sseController;
    /**
     * Set and cleared only by UserLogin and UserLogout bus events; dispatchServerPopupMessage()
     * drops every message while it is false.
     */
    private boolean hasLoggedIn;

    /**
     * Events Controller
     * Handles and processes all kind of events from/to the server,
     * controls the device behavior.
     *
     * @param ctx           the Context
     * @param bus           the internal event Bus
     * @param actionFactory the Action factory
     * @param sseController the server-sent events controller
     */
    @SuppressLint("CheckResult")
    @Inject
    public EventsController(Context ctx, Bus bus, ActionFactory actionFactory, SSEController sseController) {
        mContext = ctx;
        this.actionFactory = actionFactory;
        this.bus = bus;
        this.sseController = sseController;

        // Registering makes onActionEvent() and onPopupMessageEvent() receive bus events from
        // construction on.
        bus.register(this);

        //  Catch the unhandled rxJava2 exception
        RxJavaPlugins.setErrorHandler(throwable -> {
            // Setting this handler replaces any earlier one for the whole process, so
            // undeliverable Rx errors are logged and printed instead of reaching the default
            // handler.
            Log.e("EventsController", "Intercepted the RxJava " + throwable.getClass().getSimpleName());
            // Ensure, we print the unwrapped exception if it is first-level
            if (throwable instanceof OnErrorNotImplementedException && throwable.getCause() != null)
                throwable = throwable.getCause();
            // An OnErrorNotImplementedException wraps an error from a subscriber without an error
            // consumer, such as the subscribe() below, so its cause is printed instead.
            throwable.printStackTrace();
        });

        // Actions that match no case, including HEARTBEAT, are dropped.
        sseController.getServerSideEvents()
                .subscribe(event -> {
                    switch (event.action()) {
                        // PAYMENT, STOCK_UPDATE and TAPINFO are confirmed to the server with an OK
                        // result and then reposted on the bus as the ServerSideEvent itself.
                        case "PAYMENT":
                            new EventProcessor()
                                    .withConfirmation("EFT event is confirmed")
                                    .withInternalEvent()
                                    .execute(event);
                            break;
                        // A server-initiated logout sends no confirmation; it posts a
                        // ServerForceLogout action event instead.
                        case "LOGOUT":
                            new EventProcessor()
                                    .withAction(() -> bus.post(new ActionEvent("ServerForceLogout")))
                                    .execute(event);
                            break;
                        // SSEController emits LOGOUT_401 itself after an unauthorised response,
                        // using a random transaction id, so no confirmation is sent back.
                        case "LOGOUT_401":
                            new EventProcessor()
                                    .withAction(this::logout)
                                    .execute(event);
                            break;
                        // The transaction id serves both as the request argument and as an extra
                        // on the menu action.
                        case "MENU_UPDATE":
                            new EventProcessor()
                                    .withConfirmation("Menu update is confirmed")
                                    .withAction(() -> actionFactory.get(MenuAction.class)
                                            .getUpdateMenuIDsList(event.transactionId())
                                            .setTag(event.action())
                                            .setExtra("transactionId", event.transactionId())
                                            .execAsync())
                                    .execute(event);
                            break;
                        case "NOTIFY":
                            new EventProcessor()
                                    .withConfirmation("Notification is confirmed")
                                    .withAction(() -> actionFactory.get(ServerEventAction.class)
                                            .getNotifications(event.transactionId())
                                            .setTag("NOTIFY")
                                            .execAsync())
                                    .execute(event);
                            break;
                        case "PRINT":
                            new EventProcessor()
                                    .withAction(() -> {
                                        // Without the printer feature the server gets a CANCEL
                                        // result with CODE_DEVICE_NOT_PRESENT in place of any
                                        // confirmation. Otherwise the event is posted to the bus
                                        // and no result is sent from here.
                                        if (actionFactory.getFeature(SunmiPrinterFeature.class) != null)
                                            bus.post(event);
                                        else
                                            actionFactory.get(ServerEventAction.class)
                                                    .sendSSEResults(event.transactionId(), event.action(), "CANCEL", ServerSideEvent.CODE_DEVICE_NOT_PRESENT, "The printer is unavailable or switched off")
                                                    .execAsync();
                                    })
                                    .execute(event);
                            break;
                        // The tag matches the ServerPopupMessage case in onActionEvent(), which
                        // reads the fetched message from the ExtraPopupMessage extra.
                        case "SERVER_MESSAGE":
                            new EventProcessor()
                                    .withConfirmation("Message event is confirmed")
                                    .withAction(() -> actionFactory.get(ServerEventAction.class)
                                            .getIncomingPopupMessage(event.transactionId())
                                            .setTag("ServerPopupMessage")
                                            .execAsync())
                                    .execute(event);
                            break;
                        case "STOCK_UPDATE":
                            new EventProcessor()
                                    .withConfirmation("Stock update is confirmed")
                                    .withInternalEvent()
                                    .execute(event);
                            break;
                        case "TAPINFO":
                            new EventProcessor()
                                    .withConfirmation("Tap updateTap is confirmed")
                                    .withInternalEvent()
                                    .execute(event);
                            break;
                        // SSE_PING is only reposted on the bus, with no confirmation.
                        case "SSE_PING":
                            new EventProcessor()
                                    .withInternalEvent()
                                    .execute(event);
                            break;
                    }
                });
    }

    /**
     * Generic internal event being posted to the ActionBus.
     *
     * @param ev the ActionEvent object
     * @see Bus
     */
    @Subscribe
    public void onActionEvent(ActionEvent ev) {
        // Tags other than these three are ignored.
        switch (ev.tag()) {
            case "UserLogin":
                // A repeated UserLogin does not reconnect, because start() ignores calls while it
                // is already started.
                hasLoggedIn = true;
                sseController.start();
                break;
            case "UserLogout":
                hasLoggedIn = false;
                sseController.stop();
                // Only a logout carrying the TAG_LOGOUT_401 extra, as set by logout(), escalates
                // to MainLogout; other logouts just stop the SSE connection.
                if (ev.extraBoolean(TAG_LOGOUT_401)) {
                    bus.post(new ActionEvent("MainLogout"));
                }
                break;
            case "ServerPopupMessage":
                // A missing extra gives null and is skipped; the cast expects the
                // ExtraPopupMessage value to be an IncomingPopupMessage.
                IncomingPopupMessage message = (IncomingPopupMessage) ev.extraSerializable("ExtraPopupMessage");
                if (message != null) dispatchServerPopupMessage(message);
                break;
        }
    }

    @Subscribe
    public void onPopupMessageEvent(PopupMessageEvent ev) {
        UiUtils.showToast(mContext, ev.getMessageText());
    }

    @SuppressLint("SwitchIntDef")
    private void dispatchServerPopupMessage(IncomingPopupMessage message) {
        // Messages arriving while logged out are dropped. Types 1 and 2 are posted to the bus as
        // the message object, type 3 becomes a system notification with the message text, and any
        // other type is ignored.
        if (hasLoggedIn) switch (message.type) {
            case 1:
            case 2:
                bus.post(message);
                break;
            case 3:
                UiUtils.showNotification(mContext, Notification.INCOMING_TEXT_MESSAGE, message.text);
                break;
        }
    }

    private void logout() {
        // The extra lets onActionEvent() recognise the resulting UserLogout as a 401 logout.
        actionFactory.get(LoginAction.class).logout(false, false, "")
                .setExtra(TAG_LOGOUT_401, true)
                .execAsync();
    }

    @SuppressLint("CheckResult")
    private class EventProcessor {
        private String confirmReason;
        private Runnable action;
        private boolean postInternalEvent;

        EventProcessor() {
        }

        EventProcessor withConfirmation(String reason) {
            this.confirmReason = reason;
            return this;
        }

        EventProcessor withAction(Runnable action) {
            this.action = action;
            return this;
        }


        EventProcessor withInternalEvent() {
            this.postInternalEvent = true;
            return this;
        }

        /**
         * Steps run in a fixed order: the OK confirmation to the server, then the custom action,
         * then reposting the event on the bus. Each step is skipped when its builder method was
         * not called, so for MENU_UPDATE the confirmation request is queued before the menu
         * request.
         */
        void execute(ServerSideEvent event) {
            if (confirmReason != null) {
                actionFactory.get(ServerEventAction.class)
                        .sendSSEResults(event.transactionId(), event.action(), "OK", ServerSideEvent.CODE_OK, confirmReason)
                        .execAsync();
            }

            if (action != null) action.run();

            if (postInternalEvent) bus.post(event);
        }
    }
}
