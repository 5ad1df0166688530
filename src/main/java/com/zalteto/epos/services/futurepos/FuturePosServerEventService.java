/*
 * Fetches and reports server-sent-event session work over the server's "pm" endpoint. Each request
 * method sets an "a" code: 9000 fetches a popup message or print job, 9001 reports the outcome,
 * 9002 checks the connection. Where a session applies, its numeric id comes from
 * ServicesUtils.toId. Replies are read by JsonReader-based tasks that the inherited performTask
 * runs, and requests without a reply go through requestVoid. After a print job is fetched, its
 * logo is downloaded again when the cached file's modification time differs from the server's.
 */
package com.zalteto.epos.services.futurepos;

import android.util.JsonReader;
import android.util.JsonToken;

import com.zalteto.epos.services.R;
import com.zalteto.epos.services.ServerEventService;
import com.zalteto.epos.services.ServiceLayerException;
import com.zalteto.epos.services.ServicesModel;
import com.zalteto.epos.services.base.BaseService;
import com.zalteto.epos.services.data.ErrorInfo;
import com.zalteto.epos.services.data.ErrorStatus;
import com.zalteto.epos.services.data.IncomingPopupMessage;
import com.zalteto.epos.services.data.RawPrintData;
import com.zalteto.epos.services.data.ServerNotification;
import com.zalteto.epos.services.utils.QueryBuilder;
import com.zalteto.epos.services.utils.ServicesUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.UUID;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;

public class FuturePosServerEventService extends BaseService implements ServerEventService {
    /**
     * The JSONParser argument is not used here; it is accepted because the factory looks up
     * exactly this (OkHttpClient, ServicesModel, JSONParser) constructor by reflection.
     */
    public FuturePosServerEventService(OkHttpClient httpClient, ServicesModel model, JSONParser parser) {
        super(httpClient, model);
    }

    @Override
    public IncomingPopupMessage getIncomingPopupMessage(UUID sseSessionID) throws ServiceLayerException {
        // operation_id carries only the low 64 bits of the session UUID as a decimal string, or
        // "0" for a null session.
        final QueryBuilder queryBuilder = newQuery("pm")
                .append("a", "9000")
                .append("operation_id", ServicesUtils.toId(sseSessionID))
                .append("action", "SERVER_MESSAGE");

        return performTask(queryBuilder.build(), new FuturePosReaderTask<IncomingPopupMessage>() {
            @Override
            public IncomingPopupMessage execute(Reader reader) throws Exception {
                final IncomingPopupMessage.Builder dst = new IncomingPopupMessage.Builder();

                // The reply's fields may sit at the top level or inside a "data"/"dataJson"
                // object, and all of them are read by this one loop.
                try (JsonReader r = new JsonReader(reader)) {
                    r.beginObject();
                    // Counts the "data"/"dataJson" objects that have been entered but not yet
                    // closed, so the closing loops never call endObject on the root object.
                    int depth = 0;
                    while (r.hasNext()) {
                        String fieldName = StringUtils.defaultString(r.nextName());
                        switch (fieldName) {
                            case "type":
                                dst.type(r.nextString());
                                // After a string value, this closes every nested object that ends
                                // right there, so parsing goes on at the enclosing level.
                                while (depth > 0 && r.peek().toString().equals("END_OBJECT")) {
                                    r.endObject();
                                    depth--;
                                }
                                break;

                            case "message":
                                dst.text(r.nextString());
                                while (depth > 0 && r.peek().toString().equals("END_OBJECT")) {
                                    r.endObject();
                                    depth--;
                                }
                                break;

                            // Instead of recursing, the nested object is opened and its fields are
                            // read by the same loop. For example,
                            // {"data":{"type":"X","message":"Hi"}} enters data (depth 1), reads
                            // type, then reads message, sees END_OBJECT, closes data (depth 0) and
                            // leaves the loop.
                            case "dataJson":
                            case "data":
                                r.beginObject();
                                depth++;
                                break;

                            default:
                                r.skipValue();
                                break;
                        }
                    }
                    // Closes the root object, which the depth counter never includes.
                    r.endObject();
                }

                return dst.build();
            }
        });
    }

    @Override
    public List<ServerNotification> getNotifications(UUID sseSessionID) throws ServiceLayerException {
        // Always fails with a WARNING-level error, so callers must treat notification listing as
        // unsupported for this server.
        throw new ServiceLayerException(new ErrorInfo.Builder(ErrorStatus.WARNING)
                .messageId(R.string.msg_method_not_supported)
                .extraDetails("Method getNotifications(UUID) is not supported")
                .build());
    }

    @Override
    public RawPrintData getRAWDataToPrint(final UUID sseSessionID) throws ServiceLayerException {
        final QueryBuilder queryBuilder = newQuery("pm")
                .append("a", "9000")
                .append("operation_id", ServicesUtils.toId(sseSessionID))
                .append("action", "PRINT");

        final RawPrintData result = performTask(queryBuilder.build(), new RAWPrintDataReaderTask());
        if (StringUtils.isNotEmpty(result.logoName)) {
            final File cacheDir = new File(getCacheDir(), ".");
            final File logoFile = new File(getCacheDir(), result.logoName);
            // Both conditions are needed before downloading. The logo name resolved under the
            // cache directory must stay inside it (a name such as "../x" fails), and the local
            // file's modification time must differ from the server's timestamp. A missing file
            // reports 0, so it is fetched unless the server also sends 0.
            if (isInDirectory(cacheDir, logoFile) && logoFile.lastModified() != result.logoTimestamp) {
                downloadResource(result.logoName, result.logoTimestamp, "LOGO");
            }
        }
        return result;
    }

    @Override
    public void sendSSEResults(UUID sseSessionID, String action, String status, int code, String reason) throws ServiceLayerException {
        // Null or empty action, status and reason are left out of the query, because
        // append(String, String) skips them; code is always sent.
        QueryBuilder queryBuilder = newQuery("pm")
                .append("a", "9001")
                .append("operation_id", ServicesUtils.toId(sseSessionID))
                .append("action", action)
                .append("status", status)
                .append("code", code)
                .append("reason", reason);

        requestVoid(queryBuilder.build());
    }

    /**
     * Compares canonical paths, so "." and ".." segments and symbolic links are resolved before
     * the prefix test; any I/O failure during resolution counts as outside.
     */
    private static boolean isInDirectory(File dir, File file) {
        try {
            final String base = dir.getCanonicalPath();
            // The trailing separator keeps a sibling such as "/cache2/x" from matching the
            // directory "/cache".
            final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void checkSSEConnection() throws ServiceLayerException {
        // Sends only the code 9002, with no session id; requestVoid surfaces any failure.
        final QueryBuilder queryBuilder = newQuery("pm")
                .append("a", "9002");

        requestVoid(queryBuilder.build());
    }

    /**
     * Reads a print reply: logo settings from top-level fields, and the printable bytes from the
     * "dataJson" array inside "data".
     */
    private static class RAWPrintDataReaderTask extends FuturePosReaderTask<RawPrintData> {
        @Override
        public RawPrintData execute(Reader reader) throws Exception {
            final RawPrintData.Builder dst = new RawPrintData.Builder();
            ByteArrayOutputStream rawData = null;

            try (JsonReader r = new JsonReader(reader)) {
                r.beginObject();
                while (r.hasNext()) {
                    final String fieldName = StringUtils.defaultString(r.nextName());
                    switch (fieldName) {
                        case "data":
                            r.beginObject();
                            while (r.hasNext()) {
                                final String name = r.nextName();
                                // A null or absent "dataJson" leaves rawData unset, which ends up
                                // as an empty byte array below.
                                if ("dataJson".equals(name) && r.peek() != JsonToken.NULL) {
                                    rawData = readRawDataArray(r);
                                } else {
                                    r.skipValue();
                                }
                            }
                            r.endObject();
                            break;
                        case "logoName":
                            dst.logoName(r.nextString());
                            break;
                        case "fileLastModified":
                            dst.logoTimestamp(r.nextLong());
                            break;
                        case "logoTop":
                            dst.logoOnTop(r.nextBoolean());
                            break;
                        case "logoBottom":
                            dst.logoOnBottom(r.nextBoolean());
                            break;
                        default:
                            r.skipValue();
                            break;
                    }
                }
                r.endObject();
            }

            dst.rawData(rawData != null ? rawData.toByteArray() : new byte[0]);
            return dst.build();
        }

        /**
         * Each JSON number becomes one byte, and ByteArrayOutputStream.write keeps only its low 8
         * bits, so 65 stays 65 and 300 is stored as 44.
         */
        private ByteArrayOutputStream readRawDataArray(final JsonReader r) throws IOException {
            final ByteArrayOutputStream dstData = new ByteArrayOutputStream();
            r.beginArray();
            while (r.hasNext()) {
                dstData.write(r.nextInt());
            }
            r.endArray();

            return dstData;
        }
    }
}
