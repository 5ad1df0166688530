/*
 * Stand-in for the OkSse library (com.here.oksse, not served on Maven Central): a ServerSentEvent
 * on an okhttp-sse EventSource, with OkSse's retry loop (retry time from the stream, default 3 s).
 */
package com.here.oksse;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;
import okhttp3.sse.EventSources;

class RealServerSentEvent implements ServerSentEvent {
    private final OkHttpClient baseClient;
    private final Listener listener;
    private volatile OkHttpClient client;
    private volatile Request request;
    private volatile EventSource eventSource;
    private volatile boolean closed;
    /**
     * Stays at 3000. okhttp-sse passes on neither comments nor retry fields, so onComment and
     * onRetryTime are never called here, unlike OkSse, which reports both.
     */
    private volatile long retryMs = 3000;

    RealServerSentEvent(OkHttpClient client, Request request, Listener listener) {
        this.baseClient = client;
        this.client = client;
        this.request = request;
        this.listener = listener;
    }

    void connect() {
        eventSource = EventSources.createFactory(client).newEventSource(request, new EventSourceListener() {
            @Override
            public void onOpen(EventSource es, Response response) {
                listener.onOpen(RealServerSentEvent.this, response);
            }

            @Override
            public void onEvent(EventSource es, String id, String type, String data) {
                listener.onMessage(RealServerSentEvent.this, id, type, data);
            }

            @Override
            public void onClosed(EventSource es) {
                // the server ended the stream: connect again like after a failure
                retryOrClose(new java.io.EOFException("stream ended"), null);
            }

            @Override
            public void onFailure(EventSource es, Throwable t, Response response) {
                // a refused response (401, 503...) comes without a throwable: OkSse reports it as one
                retryOrClose(t != null || response == null ? t : new java.io.IOException(response.message()), response);
            }
        });
        if (closed) {
            // closed while a retry was connecting
            eventSource.cancel();
        }
    }

    private void retryOrClose(Throwable t, Response response) {
        if (!closed && t != null && listener.onRetryError(this, t, response)) {
            try {
                Thread.sleep(retryMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            Request next = closed ? null : listener.onPreRetry(this, request);
            if (next != null) {
                request = next;
                connect();
                return;
            }
        }
        listener.onClosed(this);
    }

    @Override
    public Request request() {
        return request;
    }

    @Override
    public void setTimeout(long timeout, TimeUnit unit) {
        client = baseClient.newBuilder().readTimeout(timeout, unit).build();
    }

    @Override
    public void close() {
        closed = true;
        EventSource es = eventSource;
        if (es != null) es.cancel();
    }
}
