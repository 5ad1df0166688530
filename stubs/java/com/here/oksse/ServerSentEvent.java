/*
 * Stand-in for the OkSse library's ServerSentEvent (com.here.oksse, not served on Maven Central):
 * the connection handle and its listener.
 */
package com.here.oksse;

import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

public interface ServerSentEvent {

    Request request();

    void setTimeout(long timeout, TimeUnit unit);

    /** Cancels the connection; the listener's onClosed follows on the reader thread. */
    void close();

    interface Listener {
        void onOpen(ServerSentEvent sse, Response response);

        void onMessage(ServerSentEvent sse, String id, String event, String message);

        void onComment(ServerSentEvent sse, String comment);

        /** @return true to accept the retry time the server sent */
        boolean onRetryTime(ServerSentEvent sse, long milliseconds);

        /** @return true to connect again after the failure */
        boolean onRetryError(ServerSentEvent sse, Throwable throwable, Response response);

        void onClosed(ServerSentEvent sse);

        /** @return the request for the next attempt, or null to stop retrying */
        Request onPreRetry(ServerSentEvent sse, Request originalRequest);
    }
}
