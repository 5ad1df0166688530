/*
 * Checks that QueryBuilder, wrapping an HttpUrl.Builder and a device id, builds OkHttp requests
 * whose query encodes each value type its own way and whose headers appear only when set.
 */
package com.zalteto.epos.services.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import info.javaperformance.money.MoneyFactory;

import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.Request;

import org.junit.Test;

public class QueryBuilderTest {

    private static QueryBuilder query(String deviceId) {
        // Port 1 is only part of the URL; the requests are built but never sent.
        return new QueryBuilder(HttpUrl.get("http://127.0.0.1:1/pm").newBuilder(), deviceId);
    }

    @Test
    public void encodesEachValueTypeItsOwnWay() throws Exception {
        Request request = query(null)
                .append("pre", "a%20b")                       // already encoded: kept as is
                .append("empty", "")                          // empty string: left out
                .append("m", MoneyFactory.fromUnits(1250, 2)) // money: plain decimal text
                .append("neg", MoneyFactory.fromString("-0.50"))
                .append("n", 7L)
                .append("u", (UUID) null)                     // null UUID: empty value
                .appendWhen(false, "skip", 1)
                .encodeAndAppend("q", "a b&c")                // form-encoded, then encoded again
                .build();

        // For "q", form-encoding "a b&c" gives a+b%26c, and encoding again gives a%2Bb%2526c;
        // HttpUrl decodes once and URLDecoder decodes the rest.
        assertEquals("pre=a%20b&m=12.5&neg=-0.5&n=7&u=&q=a%2Bb%2526c", request.url().encodedQuery());
        assertEquals("a b&c", java.net.URLDecoder.decode(request.url().queryParameter("q"), "UTF-8"));
        assertEquals("GET", request.method());
        // With a null device id, no uuid header is added.
        assertNull(request.header("X-booq-uuid"));
    }

    @Test
    public void sendsHeadersAndBodyOnlyWhenSet() {
        Request request = query("dev-1")
                .setPIN("4321")
                .appendPath("pos/api")
                .addBody("POST", okhttp3.RequestBody.create(null, "{}"))
                .build();

        // appendPath adds its segments after the /pm already in the base URL.
        assertEquals("/pm/pos/api", request.url().encodedPath());
        assertEquals("POST", request.method());
        // The device id goes in X-booq-uuid and the PIN set by setPIN in X-booq-manager.
        assertEquals("dev-1", request.header("X-booq-uuid"));
        assertEquals("4321", request.header("X-booq-manager"));
        assertEquals("MIRIBEX", request.header("User-Agent"));
    }
}
