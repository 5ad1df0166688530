/*
 * Sends each request through OkHttp with at most Config.HTTP_RETRY_COUNT attempts and retries only
 * on 408. A 404 to a server-type lookup whose URL contains the older path name is retried against
 * a fixed alternative path on the same host. If that attempt answers 200, the new path is saved in
 * Settings. Every other status ends the loop at once.
 */
package nl.miribex.mpos;

import java.io.IOException;

import nl.miribex.mpos.data.Settings;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

final class RetryInterceptor implements Interceptor {
    private static final int TAG_DONT_CARE = 0;
    private static final int TAG_MIGRATE_FUTUREPOS_TO_BOOQ = 1;

    private final Settings settings;

    RetryInterceptor(Settings settings) {
        this.settings = settings;
    }

    @Override public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        Response response = null;
        // Limit total number of tries
        int migrateFuturePOSToBooQ = TAG_DONT_CARE;
        // With a count of 2 the loop runs twice, so two 408 replies return the second 408. A
        // redirected lookup gets exactly one try at the new URL.
        int tries = Config.HTTP_RETRY_COUNT;
        while (tries-- > 0) {
            // Closes the previous attempt's response before proceeding again, so its connection is
            // released.
            if (response != null) {
                response.close();
            }
            response = chain.proceed(request);
            int code = response.code();
            switch (code) {
                case 200:
                    if (migrateFuturePOSToBooQ == TAG_MIGRATE_FUTUREPOS_TO_BOOQ) {
                        settings.setString(Settings.Meta.SERVER_PATH, "booq");
                    }
                    return response;

                case 404:
                    // Try to migrate older FuturePOS versions to BooQ
                    String url = request.url().toString();
                    if (StringUtils.contains(url, "getServerType") && StringUtils.contains(url, "futurepos")) {
                        HttpUrl httpUrl = request.url();
                        migrateFuturePOSToBooQ = TAG_MIGRATE_FUTUREPOS_TO_BOOQ;
                        Request.Builder requestBuilder = request.newBuilder();
                        HttpUrl.Builder newUrl = new HttpUrl.Builder();
                        // The new URL keeps scheme, host, port and query but replaces the whole
                        // original path with two fixed segments.
                        newUrl.scheme(httpUrl.scheme()).host(httpUrl.host()).port(httpUrl.port());
                        newUrl.addPathSegment("booq").addPathSegment("app").query(httpUrl.query());
                        requestBuilder.url(newUrl.build());
                        request = requestBuilder.build();
                        continue;
                    }
                    return response;

                case 408:
                    // Continue - try again
                    break;

                default:
                    // We're done on most error and success states so get out of here
                    return response;
            }
        }
        return response;
    }
}
