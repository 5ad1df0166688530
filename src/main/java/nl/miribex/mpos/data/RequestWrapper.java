/*
 * Wraps an OkHttp Request in a type marked Serializable; request() returns the same Request it was
 * given.
 */
package nl.miribex.mpos.data;

import java.io.Serializable;

import okhttp3.Request;

public class RequestWrapper implements Serializable {
    private final Request request;

    public RequestWrapper(Request request) {
        this.request = request;
    }

    public Request request() {
        return request;
    }
}
