package nl.miribex.mpos.controller;

import com.here.oksse.OkSse;
import com.here.oksse.ServerSentEvent;
import com.jakewharton.rxrelay2.PublishRelay;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * Observable interface wrapper for OkSSE Library.
 * Uses delegated listener to notify the connection state.
 *
 */
public class RxSSEWrapper {
    /**
     * PublishRelay does not replay, so state events emitted before a subscription are lost.
     */
    private final PublishRelay<SSEStateEvent> eventsRelay = PublishRelay.create();
    /**
     * Holds the current connection, or null when none exists. connect() only opens a new one while
     * this is null.
     */
    private final AtomicReference<ServerSentEvent> sseInstance = new AtomicReference<>();

    private final ServerSentEvent.Listener listener = new ServerSentEvent.Listener() {
        @Override
        public void onOpen(ServerSentEvent sse, Response response) {
            eventsRelay.accept(new SSEStateEvent(sse, SSEStateEvent.SSE_OPEN));
        }

        @Override
        public void onMessage(ServerSentEvent sse, String id, String event, String message) {
            eventsRelay.accept(new SSEStateEvent(sse, SSEStateEvent.SSE_MESSAGE, message));
        }

        @Override
        public void onComment(ServerSentEvent sse, String comment) {
            eventsRelay.accept(new SSEStateEvent(sse, SSEStateEvent.SSE_COMMENT, comment));
        }

        @Override
        public boolean onRetryTime(ServerSentEvent sse, long milliseconds) {
            // here is the default behavior of the interface (or replace it with the specific behavior)
            return true;
        }

        // Always returns true, so the library keeps retrying. A 401 is reported as
        // SSE_UNAUTHORISED_ERROR and anything else as SSE_RETRY, e.g. "Retry, reason is 503
        // Service Unavailable".
        @Override
        public boolean onRetryError(ServerSentEvent sse, Throwable throwable, Response response) {
            // report Unauthorised errors separately, always keep retrying
            if (response != null) {
                String message = String.format(Locale.US, "%d %s", response.code(), response.message());
                if (response.code() != 401) {
                    eventsRelay.accept(new SSEStateEvent(sse, SSEStateEvent.SSE_RETRY, "Retry, reason is " + message));
                } else {
                    eventsRelay.accept(new SSEStateEvent(sse, SSEStateEvent.SSE_UNAUTHORISED_ERROR, message));
                }
            } else {
                // Falls back to the exception class name when there is no message, e.g. "Retry,
                // reason is SocketTimeoutException".
                String message = StringUtils.defaultString(throwable.getMessage(), throwable.getClass().getSimpleName());
                eventsRelay.accept(new SSEStateEvent(sse, SSEStateEvent.SSE_RETRY, "Retry, reason is " + message));
            }
            return true;
        }

        @Override
        public void onClosed(ServerSentEvent sse) {
            eventsRelay.accept(new SSEStateEvent(sse, SSEStateEvent.SSE_CLOSED));
            // Clears the reference only while it is still this connection: disconnect() has
            // already cleared it, and a new connection may hold it by now.
            sseInstance.compareAndSet(sse, null);
        }

        @Override
        public Request onPreRetry(ServerSentEvent sse, Request originalRequest) {
            // here is the default behavior of the interface (or replace it with the specific behavior)
            return originalRequest;
        }
    };

    /**
     * Create a new SSE connection.
     * If SSE instance is exists then does nothing.
     *
     * @param url the server api url to connect
     */
    public void connect(String url) {
        // Ignored while a connection exists.
        if (sseInstance.get() == null) {
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            Request request = builder.build();
            sseInstance.set(new OkSse().newServerSentEvent(request, listener));
        }
    }

    /**
     * Disconnect existed SSE connection.
     */
    public void disconnect() {
        // cleared here, because onClosed comes later on the reader thread, so that a connect()
        // right after this opens a new connection
        ServerSentEvent sse = sseInstance.getAndSet(null);
        if (sse != null) sse.close();
    }

    /**
     * Returns the observable SSE state events.
     * All events are passing on main thread.
     *
     * @return the Observable with SSEEvent object
     */
    public Observable<SSEStateEvent> events() {
        // Listener callbacks arrive on library threads. observeOn moves delivery to the main
        // thread, so subscribers run there.
        return eventsRelay.observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Observable SSE Event wrapper class.
     */
    public static class SSEStateEvent {
        /**
         * Values for the what field.
         */
        static final int SSE_OPEN = 1;
        static final int SSE_RETRY = 2;
        static final int SSE_CLOSED = 3;
        static final int SSE_MESSAGE = 4;
        static final int SSE_COMMENT = 5;
        static final int SSE_UNAUTHORISED_ERROR = 6;
        @What
        public final int what;

        private final ServerSentEvent sse;
        public final String message;

        SSEStateEvent(ServerSentEvent sse, @What int eventWhat) {
            // An empty message is used instead of null for state-only events.
            this(sse, eventWhat, "");
        }

        SSEStateEvent(ServerSentEvent sse, @What int eventWhat, String message) {
            this.sse = sse;
            this.what = eventWhat;
            this.message = message;
        }

        @Override
        public String toString() {
            // sse must be non-null. Every listener callback passes its own instance.
            return "SSEEvent{" +
                    "hash='0x" + Integer.toHexString(sse.hashCode()) + '\'' +
                    ", what=" + what +
                    ", message='" + message + '\'' +
                    '}';
        }

        @Retention(RetentionPolicy.SOURCE)
        @interface What {
        }
    }
}
