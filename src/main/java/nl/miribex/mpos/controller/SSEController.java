package nl.miribex.mpos.controller;

import android.annotation.SuppressLint;

import com.zalteto.epos.services.data.ServerSideEvent;
import com.zalteto.epos.services.utils.ServicesUtils;
import com.jakewharton.rxrelay2.PublishRelay;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import nl.miribex.mpos.Config;
import nl.miribex.mpos.data.Settings;

import okhttp3.HttpUrl;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server-Sent-Event controller
 *
 */
@Singleton
public class SSEController {
    private static final String TAG = "SSEController";
    private static final boolean DEBUG = false;
    // the default watchdog timer interval when HEARTBEAT interval is unavailable
    private static final int DEFAULT_WATCHDOG_INTERVAL = 60;
    // the gap added to the server HEARTBEAT interval
    private static final int WATCHDOG_GAP_INTERVAL = 5;
    // the watchdog HEARTBEAT timer interval when connection has started or restarted
    private static final int RESTART_WATCHDOG_INTERVAL = 10;
    // the timeout of the reconnection
    private static final int RECONNECT_TIMEOUT_INTERVAL = 1;

    private final Settings settings;
    /**
     * This is the requested state. Connectivity changes only stop or start the connection while it
     * is true.
     */
    private boolean started;
    private final RxSSEWrapper sseWrapper = new RxSSEWrapper();
    private final WatchdogTimer watchdog = new WatchdogTimer();
    private final PublishRelay<ServerSideEvent> eventsRelay = PublishRelay.create();

    /**
     * The SSE controller manager
     *
     * @param cc       the connectivity controller
     * @param settings the app settings
     */
    @SuppressLint({"CheckResult", "SwitchIntDef"})
    @Inject
    public SSEController(ConnectivityController cc, Settings settings) {
        this.settings = settings;

        // The relay replays its current state on subscribe, but the filter drops it because
        // started is still false here.
        cc.getConnectivityEvents()
                .filter(event -> started)
                .subscribe(event -> {
                    if (event.connected()) internalStart(); else internalStop();
                });

        sseWrapper.events().subscribe(event -> {
            boolean startEvent = false;

            // Comments and retries rearm the watchdog with the default interval. Open and close
            // events leave it unchanged.
            switch (event.what) {
                case RxSSEWrapper.SSEStateEvent.SSE_COMMENT:
                    startEvent = true;
                    break;
                case RxSSEWrapper.SSEStateEvent.SSE_MESSAGE:
                    try {
                        JSONObject json = new JSONObject(event.message);
                        String action = StringUtils.defaultString(json.optString("action"));
                        // A missing or non-numeric operation_id throws, which drops the whole
                        // message, including HEARTBEAT handling.
                        UUID transactionId = ServicesUtils.toUuid(json.getLong("operation_id"));
                        // Every parsed message, HEARTBEAT included, is published before the
                        // watchdog is handled. reconnect() depends on seeing HEARTBEAT here.
                        eventsRelay.accept(new ServerSideEvent(action, transactionId));
                        if (StringUtils.equals(action, "HEARTBEAT")) {
                            int heartbeat = json.optInt("heartbeat", DEFAULT_WATCHDOG_INTERVAL);
                            // A heartbeat of zero or less disables the watchdog until the next
                            // restart.
                            if (heartbeat > 0) {
                                // add the heartbeat interval gap in seconds just in case with fine interval
                                watchdog.restart(heartbeat + WATCHDOG_GAP_INTERVAL);
                            } else {
                                watchdog.stop();
                            }
                        }
                    } catch (JSONException e) {
                        // malformed messages are ignored
                    }
                    break;
                case RxSSEWrapper.SSEStateEvent.SSE_RETRY:
                    startEvent = true;
                    break;
                case RxSSEWrapper.SSEStateEvent.SSE_UNAUTHORISED_ERROR:
                    // Handle the unauthorized error
                    internalStop();
                    eventsRelay.accept(new ServerSideEvent("LOGOUT_401", UUID.randomUUID()));
                    break;
            }

            if (startEvent) watchdog.restart(DEFAULT_WATCHDOG_INTERVAL);
        });

        // handle this watchdog error event
        watchdog.events().subscribe(reason -> {
            synchronized (SSEController.this) {
                if (!started) return;
                // re-start the SSE connection
                internalStop();
                // The old connection is stopped first, because connect() does nothing while a
                // connection is held.
                internalStart();
            }
        });
    }

    /**
     * The server side event observable
     *
     * @return the Observable with the server side events
     */
    public Observable<ServerSideEvent> getServerSideEvents() {
        return eventsRelay;
    }

    /**
     * Start the SSE controller
     * Calls while already started are ignored.
     */
    public synchronized void start() {
        if (!started) {
            started = true;
            internalStart();
        }
    }

    /**
     * Stop the SSE controller
     * Stop listening and releases the SSE controller.
     */
    public synchronized void stop() {
        if (started) {
            started = false;
            internalStop();
        }
    }

    /**
     * Emits true if a HEARTBEAT arrives within 1 second after a forced restart. Emits false on
     * timeout, error or an empty stream. Each subscription forces its own restart.
     */
    public Single<Boolean> reconnect() {
        // create the observable operator
        return getServerSideEvents()
                .filter(serverSideEvent -> StringUtils.equals(serverSideEvent.action(), "HEARTBEAT"))
                .map(serverSideEvent -> true)
                .take(1)
                .timeout(RECONNECT_TIMEOUT_INTERVAL, TimeUnit.SECONDS)
                .doOnSubscribe(disposable -> {
                    // restart the SSE connection
                    internalStop(); // just in case
                    internalStart();
                })
                .onErrorReturnItem(false)
                .single(false);
    }

    // Internal start of the SSE controller
    private void internalStart() {
        // The resulting URL is the server URL plus /SSEServlet?uid=<device uuid>.
        HttpUrl.Builder builder = settings.getServerUrl();
        builder.addPathSegment(Config.SSE_SERVLET_PATH);
        builder.addQueryParameter("uid", settings.getString(Settings.Meta.DEVICE_UUID));
        String sseUrl = builder.build().toString();
        sseWrapper.connect(sseUrl);
        // The short interval gets a connection that stays silent restarted quickly.
        watchdog.restart(RESTART_WATCHDOG_INTERVAL);
    }

    // Internal stop of the SSE controller
    private void internalStop() {
        // Stop the watchdog
        watchdog.stop();
        sseWrapper.disconnect();
    }
}
