/*
 * Stand-in for the OkSse library (com.here.oksse, not served on Maven Central): creates
 * ServerSentEvent connections that hand on to okhttp-sse of the okhttp version on the class path.
 */
package com.here.oksse;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class OkSse {
    private final OkHttpClient client;

    public OkSse() {
        // a stream stays open: no read timeout
        this(new OkHttpClient.Builder().readTimeout(0, TimeUnit.SECONDS).build());
    }

    public OkSse(OkHttpClient client) {
        this.client = client;
    }

    public ServerSentEvent newServerSentEvent(Request request, ServerSentEvent.Listener listener) {
        RealServerSentEvent sse = new RealServerSentEvent(client, request, listener);
        sse.connect();
        return sse;
    }
}
