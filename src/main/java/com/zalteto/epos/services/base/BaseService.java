/*
 * Provides a base for services that call the server with the shared OkHttpClient and ServicesModel
 * and turn the replies into JSON, streams or cached files. Every request goes through requestData,
 * which uses a copy of the client with per-request timeouts and throws ServiceLayerException for
 * any status other than 200 or 204. The JSON helpers then look for an "e" error object in the body
 * and throw from it. The performTask variants pass the open body to a task callback and close the
 * response afterwards. The download methods copy the body into the model's cache directory and
 * reject names that resolve outside it.
 */
package com.zalteto.epos.services.base;

import android.util.JsonReader;

import com.zalteto.epos.services.R;
import com.zalteto.epos.services.ServiceLayerException;
import com.zalteto.epos.services.ServicesModel;
import com.zalteto.epos.services.data.ErrorInfo;
import com.zalteto.epos.services.data.ErrorStatus;
import com.zalteto.epos.services.utils.QueryBuilder;
import com.zalteto.epos.services.utils.ServicesUtils;
import com.zalteto.epos.services.utils.tags.RequestConnectionTimeout;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class BaseService {
    protected static final String TYPE_QR = "QR";
    protected static final String TYPE_LOGO = "LOGO";

    protected final int CUSTOMER_ACCOUNTS_TIMEOUT_IN_SECONDS = 31;

    /**
     * Base client; requestData never calls it directly but derives a copy from it with the
     * timeouts for each request.
     */
    protected final OkHttpClient client;
    protected final ServicesModel model;

    public BaseService(OkHttpClient client, ServicesModel model) {
        this.client = client;
        this.model = model;
    }

    /**
     * Same as the protected overload, but no imageType parameter is sent.
     */
    public File downloadResource(String name, long timestamp) throws ServiceLayerException {
        return downloadResource(name, timestamp, null);
    }

    /**
     * Builds a "resources" query that drops the name and imageType parameters when they are null.
     * Streams the body into the cache through performTask, which closes the response. A timestamp
     * above 0 becomes the file's last-modified time; 0 or less keeps the write time.
     */
    protected File downloadResource(String name, long timestamp,
                                    @ResourceType String resourceType) throws ServiceLayerException {
        final Request request = newQuery("resources")
                .appendWhen(name != null, "name", name)
                .appendWhen(resourceType != null, "imageType", resourceType)
                .build();

        return performTask(request, new SourceTask<File>() {
            @Override
            public File execute(Source source) throws Exception {
                // With no name in the query, the file is still stored under the fixed name
                // "name.png", so repeated nameless downloads overwrite each other.
                String cached = name;
                if (cached == null) {
                    cached = "name.png";
                }
                try {
                    File file = resolveCacheFile(cached);
                    try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                        sink.writeAll(source);
                    }

                    if (timestamp > 0L) {
                        file.setLastModified(timestamp);
                    }

                    return file;
                } catch (Exception e) {
                    throw new ServiceLayerException(request, ErrorStatus.ERROR, R.string.msg_network_error,
                            "Can't download a resource '" + name + "'");
                }
            }
        });
    }

    /**
     * Like downloadResource, but name is always appended and requestData is called directly. A
     * ServiceLayerException from requestData passes through unchanged. An IOException, including
     * an invalid name, becomes the network error, and anything else is wrapped with the request.
     */
    protected File downloadFile(String name, long timestamp,
                                @ResourceType String resourceType) throws ServiceLayerException {
        final Request request = newQuery("resources")
                .append("name", name)
                .appendWhen(resourceType != null, "imageType", resourceType)
                .build();

        // Try-with-resources closes the response only after the whole body has been copied.
        try (final Response response = requestData(request)) {
            final File file = resolveCacheFile(name);
            try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                sink.writeAll(response.body().source());
            }

            if (timestamp > 0L) {
                file.setLastModified(timestamp);
            }

            return file;
        } catch (ServiceLayerException ex) {
            throw ex;
        } catch(IOException ex){
            throw new ServiceLayerException(request, ErrorStatus.ERROR, R.string.msg_network_error,
                    "Can't download a resource '" + name + "'");
        }catch (Exception ex) {
            throw new ServiceLayerException(request, ex);
        }
    }

    protected File getCacheDir() {
        return model.getCacheDir();
    }

    /**
     * Rejects names that escape the cache directory by comparing canonical paths. Example: with
     * the cache at /data/cache, "../x" resolves to /data/x, which does not start with
     * "/data/cache/", so it throws. Adding the trailing separator stops /data/cacheOther/x from
     * matching. A null directory falls back to the working directory.
     */
    private File resolveCacheFile(String name) throws IOException {
        File dir = getCacheDir();
        File file = new File(dir, name);
        String base = (dir != null ? dir : new File("")).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid resource name '" + name + "'");
        }
        return file;
    }

    /**
     * Drops the response headers and keeps only the parsed array.
     */
    protected JSONArray getJSONArray(Request request) throws ServiceLayerException {
        ResponseData<JSONArray> response = getJSONArrayHeaders(request);
        return response.body;
    }

    /**
     * On 200 with an empty body it throws INFO. A body starting with "[" is parsed as an array.
     * Any other body is parsed as an object whose "e" entry supplies the message ("t") and status
     * ("s"); without "e" it throws WARNING. The outer catch wraps every exception thrown here,
     * including these, in a new ServiceLayerException(request, e).
     */
    protected ResponseData<JSONArray> getJSONArrayHeaders(Request request) throws ServiceLayerException {
        try (Response response = requestData(request)) {
            Headers headers = response.headers();
            String body = "";

            if (response.code() == 200) {
                body = response.body().string();

                if (body.length() <= 0) {
                    throw new ServiceLayerException(new ErrorInfo.Builder(ErrorStatus.INFO)
                            .request(response.request())
                            .response(response.code(), response.message())
                            .messageId(R.string.msg_unexpected_error)
                            .extraDetails("Server returned no data instead of response")
                            .build());
                }
            } else {
                // Reached only for 204, because requestData throws for every other non-200 code.
                // The body stays empty and falls into the empty-body WARNING below.
                response.close();
            }
            if (StringUtils.isEmpty(body)) {
                throw new ServiceLayerException(new ErrorInfo.Builder(ErrorStatus.WARNING)
                        .request(request)
                        .messageId(R.string.msg_unexpected_error)
                        .extraDetails("Server returned no data instead of response")
                        .build()
                );
            } else if (body.startsWith("[")) {
                // The check is on the first character, so leading whitespace before "[" sends the
                // body down the object branch.
                return new ResponseData<>(new JSONArray(body), headers);
            } else {
                JSONObject obj = new JSONObject(body);
                JSONObject error = obj.optJSONObject("e");
                if (error != null) {
                    String text = error.optString("t", "");
                    String status = error.optString("s", "");
                    throw new ServiceLayerException(new ErrorInfo.Builder(ServicesUtils.getErrorStatus(status))
                            .request(request)
                            .message(text)
                            .build()
                    );
                } else {
                    throw new ServiceLayerException(new ErrorInfo.Builder(ErrorStatus.WARNING)
                            .request(request)
                            .messageId(R.string.msg_unexpected_error)
                            .extraDetails("Server did not return any message")
                            .build()
                    );
                }
            }
        } catch (Exception e) {
            throw new ServiceLayerException(request, e);
        }
    }

    /**
     * Drops the response headers and keeps only the parsed object.
     */
    protected JSONObject getJSONObject(Request request) throws ServiceLayerException {
        ResponseData<JSONObject> response = getJSONObjectHeaders(request);
        return response.body;
    }

    /**
     * On 200, a non-empty body is parsed and checked for an "e" error before it is returned, and
     * an empty body throws INFO. ServiceLayerException is rethrown unchanged, and other exceptions
     * are wrapped with the request.
     */
    protected ResponseData<JSONObject> getJSONObjectHeaders(Request request) throws ServiceLayerException {
        try (Response response = requestData(request)) {
            Headers headers = response.headers();
            String body = "";

            if (response.code() == 200) {
                body = response.body().string();

                if (body.length() > 0) {
                    JSONObject obj = new JSONObject(body);
                    goToFuturePosErrorMessage(request, obj);
                    return new ResponseData<>(obj, headers);
                } else {
                    throw new ServiceLayerException(new ErrorInfo.Builder(ErrorStatus.INFO)
                            .request(response.request())
                            .response(response.code(), response.message())
                            .messageId(R.string.msg_unexpected_error)
                            .extraDetails("Server returned no data instead of response")
                            .build());
                }
            } else {
                response.close();
            }
            // Reached only for 204 with an empty body. Parsing "" throws JSONException, which the
            // generic catch wraps.
            JSONObject obj = new JSONObject(body);
            goToFuturePosErrorMessage(request, obj);
            return new ResponseData<>(obj, headers);
        } catch (ServiceLayerException ex) {
            throw ex;
        } catch (Exception e) {
            throw new ServiceLayerException(request, e);
        }
    }

    protected String getString(int resId) {
        return model.getString(resId);
    }

    /**
     * Uses the resource string as a String.format pattern in the default locale, so the argument
     * count and types must match its placeholders.
     */
    protected String getString(int resId, Object... formatArgs) {
        String format = getString(resId);
        return String.format(format, formatArgs);
    }

    /**
     * Mutates the builder from getServerUrl, so each call relies on getting its own builder.
     * addPathSegments splits the resource on slashes, and the device id is added as the "uid"
     * query parameter.
     */
    protected QueryBuilder newQuery(String resource) {
        HttpUrl.Builder builder = model.getServerUrl();
        builder.addPathSegments(resource);
        builder.addQueryParameter("uid", model.getDeviceId());
        return new QueryBuilder(builder);
    }

    /**
     * Adds the path segments "pos" and "api" and hands the device id to QueryBuilder rather than
     * adding a "uid" parameter here.
     */
    protected QueryBuilder newApiQuery() {
        HttpUrl.Builder builder = model.getServerUrl();
        builder.addPathSegments("pos");
        builder.addPathSegments("api");
        String uid = model.getDeviceId();
        return new QueryBuilder(builder, uid);
    }

    /**
     * Reads the whole body as one JSONObject and throws on an "e" error before the task runs. An
     * empty 204 body fails to parse and is wrapped. A ServiceLayerException from the task passes
     * through, other exceptions are wrapped, and the response is closed in finally.
     */
    protected <V> V performTask(Request request, JSONObjectTask<V> task) throws ServiceLayerException {
        Response response = null;

        try {
            response = requestData(request);
            JSONObject json = new JSONObject(response.body().string());
            goToFuturePosErrorMessage(request, json);
            return task.execute(json);
        } catch (ServiceLayerException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ServiceLayerException(request, ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Hands the task the body as a character stream with no "e" check. The task must finish
     * reading before it returns, since the finally block closes the response.
     */
    protected <V> V performTask(Request request, ReaderTask<V> task) throws ServiceLayerException {
        Response response = null;

        try {
            response = requestData(request);
            return task.execute(response.body().charStream());
        } catch (ServiceLayerException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ServiceLayerException(request, ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Same contract as the reader variant, but the task gets the raw byte source, which is closed
     * after it returns.
     */
    protected <V> V performTask(Request request, SourceTask<V> task) throws ServiceLayerException {
        Response response = null;

        try {
            response = requestData(request);
            return task.execute(response.body().source());
        } catch (ServiceLayerException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ServiceLayerException(request, ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Accepts an empty body, as from a 204. A non-empty body must parse as a JSON object with no
     * "e" entry, or a ServiceLayerException is thrown.
     */
    protected void requestVoid(Request request) throws ServiceLayerException {
        try (Response response = requestData(request)) {
            String string = response.body().string();
            if (!string.equals("")) {
                JSONObject json = new JSONObject(string);
                goToFuturePosErrorMessage(request, json);
            }
        } catch (ServiceLayerException ex) {
            throw ex;
        } catch (Exception e) {
            throw new ServiceLayerException(request, e);
        }
    }

    /**
     * Returns the response still open on 200 or 204, and the caller must close it. For 400 it
     * throws WARNING with msg_error_400. Any other code throws WARNING with the unexpected-error
     * message. In both error cases the body text goes into extraDetails.
     */
    protected Response requestData(Request request) throws IOException, ServiceLayerException {
        int connectTimeout = model.getConnectTimeout();
        int dataReadTimeout = model.getDataReadTimeout();

        // A RequestConnectionTimeout tag replaces both the connect and read timeouts with one
        // value; for example a tag time of 31 gives 31 seconds for each.
        if(request.tag() != null && request.tag() instanceof RequestConnectionTimeout) {
            RequestConnectionTimeout requestConnectionTimeout = (RequestConnectionTimeout) request.tag();
            if(requestConnectionTimeout != null) {
                connectTimeout = requestConnectionTimeout.getTime();
                dataReadTimeout = requestConnectionTimeout.getTime();
            }
        }
        // newBuilder gives a client that shares the base client's connection pool and
        // configuration, so only the timeouts differ.
        OkHttpClient.Builder builder = client.newBuilder();
        builder.connectTimeout(connectTimeout, TimeUnit.SECONDS);
        builder.readTimeout(dataReadTimeout, TimeUnit.SECONDS);
        OkHttpClient newClient = builder.build();

        Response response = newClient.newCall(request).execute();
        int code = response.code();

        if (code == 200 || code == 204) {
            return response;
        } else if (code == 400) {
            String message = response.message();
            String body = response.body().string();
            throw new ServiceLayerException(new ErrorInfo.Builder(ErrorStatus.WARNING)
                    .request(request)
                    .response(response.code(), message)
                    .messageId(R.string.msg_error_400)
                    .extraDetails(body)
                    .build());
        } else {
            String message = response.message();
            String body = response.body().string();
            throw new ServiceLayerException(new ErrorInfo.Builder(ErrorStatus.WARNING)
                    .request(request)
                    .response(response.code(), message)
                    .messageId(R.string.msg_unexpected_error)
                    .extraDetails(body)
                    .build());
        }
    }

    /**
     * Throws a future POS error if one is found.
     *
     * @param request the request the response belongs to
     * @param root the JSONObject that can contain the nested error
     *
     * @throws ServiceLayerException if an error was found.
     */
    private static void goToFuturePosErrorMessage(Request request, JSONObject root)
            throws ServiceLayerException {
        // A missing "e" object returns normally, and only a present one throws. Its status comes
        // from the "s" string.
        JSONObject error = root.optJSONObject("e");
        if (error != null) {
            String message = error.optString("t", "");
            ErrorStatus status = ServicesUtils.getErrorStatus(error.optString("s", ""));

            // Pop-up errors carry "title" and the text and background colours from the object.
            // optInt yields 0 for a missing colour, and no request is attached to these errors.
            if (status == ErrorStatus.POPUP_MSG) {
                String title = error.optString("title");
                int textColor = error.optInt("textColor");
                int backColor = error.optInt("backColor");

                throw new ServiceLayerException(new ErrorInfo.Builder(status)
                        .message(message)
                        .title(title)
                        .textColor(textColor)
                        .backgroundColor(backColor)
                        .build());
            } else
                throw new ServiceLayerException(new ErrorInfo.Builder(status)
                        .request(request)
                        .message(message)
                        .build());
        }
    }

    /**
     * Expects the reader to be positioned at the start of an error object. It collects "t" and
     * "s", skips other keys, and always throws once the object has been read. A blank message
     * gives a generic WARNING; otherwise the status comes from "s".
     */
    private static void goToFuturePosErrorMessage(JsonReader reader)
            throws IOException, ServiceLayerException {
        String message = null;
        String status = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            if ("t".equals(name)) {
                message = reader.nextString();
            } else if ("s".equals(name)) {
                status = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        if (StringUtils.isBlank(message)) {
            throw new ServiceLayerException(new ErrorInfo.Builder(ErrorStatus.WARNING)
                    .messageId(R.string.msg_unexpected_error)
                    .extraDetails("Server did not return any message")
                    .build()
            );
        } else {
            throw new ServiceLayerException(new ErrorInfo.Builder(ServicesUtils.getErrorStatus(status))
                    .message(message)
                    .build()
            );
        }
    }

    /**
     * Pairs a parsed body with the response headers. As a non-static inner class with a private
     * constructor, only BaseService code creates instances, and each one holds a reference to its
     * service.
     */
    public class ResponseData<T> {

        public final T body;
        public final Headers headers;

        private ResponseData(T body, Headers headers) {
            this.body = body;
            this.headers = headers;
        }
    }

    /**
     * Source retention means the annotation is dropped at compile time, so it does no check on
     * resourceType values at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface ResourceType {}
}
