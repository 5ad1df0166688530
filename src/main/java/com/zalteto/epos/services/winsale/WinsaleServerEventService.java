/*
 * Polls the Winsale server for notifications about a transaction and parses the reply as a stream.
 * getNotifications sends action 600 with the operation id and "NOTIFY" to the "pm" endpoint, and
 * the base class runs the request and hands the response reader to NotificationsReader. That
 * reader walks the JSON top-down: the "msgs" array gives one ServerNotification per element, and
 * each nested "actions" array gives NotificationAction objects.
 */
package com.zalteto.epos.services.winsale;

import android.util.JsonReader;

import com.zalteto.epos.services.ServiceLayerException;
import com.zalteto.epos.services.ServicesModel;
import com.zalteto.epos.services.data.NotificationAction;
import com.zalteto.epos.services.data.ServerNotification;
import com.zalteto.epos.services.futurepos.FuturePosReaderTask;
import com.zalteto.epos.services.futurepos.FuturePosServerEventService;
import com.zalteto.epos.services.futurepos.JSONParser;
import com.zalteto.epos.services.utils.ServicesUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class WinsaleServerEventService extends FuturePosServerEventService {

    public WinsaleServerEventService(OkHttpClient httpClient, ServicesModel model,
                                     JSONParser parser) {
        super(httpClient, model, parser);
    }

    @Override
    public List<ServerNotification> getNotifications(UUID transactionId)
            throws ServiceLayerException {
        Request request = newQuery("pm")
                .append("a", "600")
                .append("operation_id", ServicesUtils.toId(transactionId))
                .append("action", "NOTIFY")
                .build();
        // The reader task gets the raw response, so the body is streamed instead of loaded into a
        // JSONObject.
        return performTask(request, new NotificationsReader());
    }

    /**
     * The reader keeps no state of its own; each call to execute builds a fresh result list.
     */
    private static class NotificationsReader extends FuturePosReaderTask<List<ServerNotification>> {
        @Override
        public List<ServerNotification> execute(Reader reader) throws Exception {
            JsonReader rd = new JsonReader(reader);
            List<ServerNotification> notifications = new ArrayList<>();
            // The finally block closes the JsonReader, and with it the response reader, even when
            // parsing throws.
            try {
                rd.beginObject();
                while (rd.hasNext()) {
                    String name = rd.nextName();
                    // A switch on a null String throws NullPointerException, so a null name is
                    // mapped to "" and goes to the default branch.
                    switch (name == null ? "" : name) {

                        // Only "msgs" is read; if it is absent, the result is an empty list, not
                        // an error.
                        case "msgs":
                            rd.beginArray();
                            while (rd.hasNext()) {
                                notifications.add(readServerNotification(rd));
                            }
                            rd.endArray();
                            break;
                        // Unknown keys are skipped whole, nested objects included, so the reader
                        // stays at the next name and new server fields do no harm.
                        default:
                            rd.skipValue();
                    }
                }
                rd.endObject();
            } finally {
                rd.close();
            }

            return notifications;
        }

        /**
         * Expects the reader to be positioned at the start of one notification object and leaves
         * it just after that object's end.
         */
        public ServerNotification readServerNotification(JsonReader rd) throws Exception {
            ServerNotification.Builder builder = new ServerNotification.Builder();
            rd.beginObject();
            while (rd.hasNext()) {
                String name = rd.nextName();
                switch (name == null ? "" : name) {
                    case "title":
                        builder.title(rd.nextString());
                        break;
                    case "text":
                        builder.text(rd.nextString());
                        break;
                    case "icon":
                        builder.icon(rd.nextString());
                        break;
                    case "group":
                        builder.group(rd.nextString());
                        break;
                    // A single "action" string and an "actions" array both go to the builder's
                    // action method, so one notification can carry a default action as well as a
                    // list of choices.
                    case "action":
                        builder.action(rd.nextString());
                        break;
                    case "actions":
                        rd.beginArray();
                        while (rd.hasNext()) {
                            builder.action(readNotificationAction(rd));
                        }
                        rd.endArray();
                        break;
                    default:
                        rd.skipValue();
                }
            }
            rd.endObject();
            return builder.build();
        }

        /**
         * Reads one action object with only string fields; anything else inside it is skipped.
         */
        private NotificationAction readNotificationAction(JsonReader rd) throws IOException {
            NotificationAction.Builder builder = new NotificationAction.Builder();
            rd.beginObject();
            while (rd.hasNext()) {
                String name = rd.nextName();
                switch (name == null ? "" : name) {
                    case "title":
                        builder.title(rd.nextString());
                        break;
                    case "icon":
                        builder.icon(rd.nextString());
                        break;
                    case "action":
                        builder.action(rd.nextString());
                        break;
                    default:
                        rd.skipValue();
                }
            }
            rd.endObject();
            return builder.build();
        }
    }
}
