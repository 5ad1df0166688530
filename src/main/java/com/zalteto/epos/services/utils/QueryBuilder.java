/*
 * Collects query parameters, optional headers, a request body with its method, and tags, then
 * turns them into an OkHttp Request. Parameters are written straight into the HttpUrl.Builder
 * handed to the constructor, and every setter returns this so calls can be chained. build() adds
 * the fixed User-Agent, the device-id and PIN headers only when they are non-empty, and a body
 * only for PUT, POST or PATCH.
 */
package com.zalteto.epos.services.utils;

import info.javaperformance.money.Money;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.commons.lang3.StringUtils;

public class QueryBuilder {
    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
    private final List<Object> tags = new ArrayList<>();
    /**
     * The caller's builder is changed in place by every append, so the same builder should not be
     * reused for another query.
     */
    private final HttpUrl.Builder urlBuilder;
    private String PIN;
    private String deviceId;
    private String method;
    private RequestBody requestBody;

    public QueryBuilder(HttpUrl.Builder urlBuilder) {
        this.urlBuilder = urlBuilder;
    }

    public QueryBuilder(HttpUrl.Builder urlBuilder, String deviceId) {
        this.urlBuilder = urlBuilder;
        this.deviceId = deviceId;
    }

    public Request build() {
        final Request.Builder rb = new Request.Builder();
        rb.url(urlBuilder.build());
        final Request.Builder rbh = rb.header("User-Agent", "MIRIBEX");
        if (StringUtils.isNotEmpty(deviceId)) {
            rbh.header("X-booq-uuid", deviceId);
        }
        if (StringUtils.isNotEmpty(PIN)) {
            rbh.header("X-booq-manager", PIN);
        }
        // The body is attached only when both it and a method are set, and only for PUT, POST or
        // PATCH. Any other method string, or a missing body, leaves the request as OkHttp's
        // default GET.
        if (requestBody != null && StringUtils.isNotEmpty(method)) {
            switch (method) {
                case "PUT":
                    rbh.put(requestBody);
                    break;

                case "POST":
                    rbh.post(requestBody);
                    break;

                case "PATCH":
                    rbh.patch(requestBody);
                    break;
            }
        }
        if (!tags.isEmpty()) {
            for (Object tag : tags) {
                rbh.tag(tag);
            }
        }
        return rbh.build();
    }

    public QueryBuilder addBody(String method, RequestBody requestBody) {
        this.method = method;
        this.requestBody = requestBody;
        return this;
    }

    public QueryBuilder setPIN(String PIN) {
        this.PIN = PIN;
        return this;
    }

    public QueryBuilder addTag(final Object tag) {
        this.tags.add(tag);
        return this;
    }

    /**
     * Uses the encoded variant, so the value must already be percent-encoded; null or empty values
     * add no parameter.
     */
    public QueryBuilder append(String name, String value) {
        if (StringUtils.isNotEmpty(value)) {
            this.urlBuilder.addEncodedQueryParameter(name, value);
        }
        return this;
    }

    /**
     * Unlike the String overload, OkHttp encodes this value itself; a null amount adds nothing.
     */
    public QueryBuilder append(String name, Money value) {
        if (value != null) {
            this.urlBuilder.addQueryParameter(name, value.toString());
        }
        return this;
    }

    /**
     * The boolean, int and long overloads always add the parameter, including for false or 0.
     */
    public QueryBuilder append(String name, boolean value) {
        this.urlBuilder.addQueryParameter(name, String.valueOf(value));
        return this;
    }

    public QueryBuilder append(String name, int value) {
        this.urlBuilder.addQueryParameter(name, String.valueOf(value));
        return this;
    }

    public QueryBuilder append(String name, long value) {
        this.urlBuilder.addQueryParameter(name, String.valueOf(value));
        return this;
    }

    /**
     * A null UUID still adds the parameter, with an empty value.
     */
    public QueryBuilder append(String name, UUID value) {
        this.urlBuilder.addQueryParameter(name, value != null ? value.toString() : "");
        return this;
    }

    public QueryBuilder appendWhen(boolean condition, String name, boolean value) {
        if (condition) {
            this.urlBuilder.addQueryParameter(name, String.valueOf(value));
        }
        return this;
    }

    public QueryBuilder appendWhen(boolean condition, String name, int value) {
        if (condition) {
            this.urlBuilder.addQueryParameter(name, String.valueOf(value));
        }
        return this;
    }

    public QueryBuilder appendWhen(boolean condition, String name, long value) {
        if (condition) {
            this.urlBuilder.addQueryParameter(name, String.valueOf(value));
        }
        return this;
    }

    /**
     * Like append(String, String), the value must already be encoded and is dropped when empty,
     * even if the condition holds.
     */
    public QueryBuilder appendWhen(boolean condition, String name, String value) {
        if (condition && StringUtils.isNotEmpty(value)) {
            this.urlBuilder.addEncodedQueryParameter(name, value);
        }
        return this;
    }

    /**
     * The value is encoded twice: first by URLEncoder as UTF-8 form data, then by OkHttp's own
     * query encoding in addQueryParameter.
     */
    public QueryBuilder encodeAndAppend(String name, String value) throws UnsupportedEncodingException {
        if (StringUtils.isNotEmpty(value)) {
            this.urlBuilder.addQueryParameter(name, URLEncoder.encode(value, "UTF-8"));
        }
        return this;
    }

    /**
     * addPathSegments splits on '/', so "a/b" adds two segments.
     */
    public QueryBuilder appendPath(String path) {
        this.urlBuilder.addPathSegments(path);
        return this;
    }
}
