/*
 * Wraps the server event service calls in Task objects, which the caller must start with exec,
 * execAsync or execParallel. Each task looks up ServerEventService from servicesFactory when it
 * runs, not when it is created. The three fetch tasks post an ActionEvent before returning their
 * result; the event carries the task's tag, its extras and that result, so bus subscribers such as
 * the printer feature receive the data. The two send tasks post nothing and return null. Service
 * failures reach the caller through Task as ErrorInfo, not as exceptions.
 */
package nl.miribex.mpos.action;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.zalteto.epos.services.ServerEventService;
import com.zalteto.epos.services.data.IncomingPopupMessage;
import com.zalteto.epos.services.data.RawPrintData;
import com.zalteto.epos.services.data.ServerNotification;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import nl.miribex.mpos.eventbus.ActionEvent;

@SuppressLint("StaticFieldLeak")
public class ServerEventAction extends BaseAction {

    public static final String EXTRA_POPUP_MESSAGE = "ExtraPopupMessage";
    public static final String EXTRA_ACTION_NOTIFICATIONS = "EXTRA_ACTION_NOTIFICATIONS";

    public ServerEventAction() {
    }

    public Task<IncomingPopupMessage> getIncomingPopupMessage(final UUID transactionId) {
        return new Task<IncomingPopupMessage>(taskDispatcher(), "Get incoming popup message") {
            @Override
            protected IncomingPopupMessage execute() throws Exception {
                final ServerEventService service = servicesFactory.get(ServerEventService.class);
                IncomingPopupMessage data = service.getIncomingPopupMessage(transactionId);
                // The event reuses the task's tag and extras, so whatever the caller set with
                // setTag or setExtra comes back to subscribers next to the result. Under execAsync
                // this post runs on the background thread.
                postEvent(new ActionEvent(getTag(), getExtras()).putExtra(EXTRA_POPUP_MESSAGE, data));
                return data;
            }
        };
    }

    public Task<List<ServerNotification>> getNotifications(final UUID transactionId) {
        return new Task<List<ServerNotification>>(taskDispatcher(), "Get server notifications") {
            @Override
            protected List<ServerNotification> execute() throws Exception {
                final ServerEventService service = servicesFactory.get(ServerEventService.class);
                List<ServerNotification> data = service.getNotifications(transactionId);
                Bundle extras = ensureExtras(getExtras());
                // The cast throws ClassCastException if the returned list type is not
                // Serializable. Task turns that into a CRITICAL ErrorInfo, and nothing is posted.
                extras.putSerializable(EXTRA_ACTION_NOTIFICATIONS, (Serializable) data);
                postEvent(new ActionEvent(getTag(), extras));
                return data;
            }
        };

    }

    public Task<RawPrintData> getRAWDataToPrint(final UUID transactionId) {
        return new Task<RawPrintData>(taskDispatcher(), "Get RAW data to print") {
            @Override
            protected RawPrintData execute() throws Exception {
                final ServerEventService service = servicesFactory.get(ServerEventService.class);
                RawPrintData data = service.getRAWDataToPrint(transactionId);
                // The "RAWData" key is the one SunmiPrinterFeature reads back when this task is
                // started with the tag RAWPrintData.
                postEvent(new ActionEvent(getTag(), getExtras()).putExtra("RAWData", data));
                return data;
            }
        };
    }

    public Task<Void> sendSSEResults(final UUID transactionId, final String messageTag, final String status, final int returnCode, final String returnMessage) {
        return new Task<Void>(taskDispatcher(), "Send SSE event execution status") {
            @Override
            protected Void execute() throws Exception {
                final ServerEventService service = servicesFactory.get(ServerEventService.class);
                // Reports the outcome of handling a server event. Nothing is posted, so callers
                // learn only about failures, through the task dispatcher.
                service.sendSSEResults(transactionId, messageTag, status, returnCode, returnMessage);
                return null;
            }
        };
    }

    public Task<Void> checkSSEConnection(){
        return new Task<Void>(taskDispatcher(), "SSE Ping. Check connection status") {
            @Override
            protected Void execute() throws Exception {
                final ServerEventService service = servicesFactory.get(ServerEventService.class);
                service.checkSSEConnection();
                return null;
            }
        };
    }
}
