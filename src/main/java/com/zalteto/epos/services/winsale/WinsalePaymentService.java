/*
 * Adapts the FuturePos payment service to Winsale's "pm" endpoint: each override builds a query
 * with an action code in "a", fetches a JSON object through the base class and turns it into a
 * result with the shared parser. Cash actions are not offered: setting one always fails and the
 * list is always empty. JSON errors are rethrown as ServiceLayerException carrying the request, so
 * callers see one exception type whatever went wrong.
 */
package com.zalteto.epos.services.winsale;

import com.zalteto.epos.services.R;
import com.zalteto.epos.services.ServiceLayerException;
import com.zalteto.epos.services.ServicesModel;
import com.zalteto.epos.services.clientaction.ClientAction;
import com.zalteto.epos.services.data.CashAction;
import com.zalteto.epos.services.data.EFTClientMessage;
import com.zalteto.epos.services.data.ErrorInfo;
import com.zalteto.epos.services.data.ErrorStatus;
import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.futurepos.FuturePosPaymentService;
import com.zalteto.epos.services.futurepos.JSONParser;
import com.zalteto.epos.services.utils.QueryBuilder;
import com.zalteto.epos.services.winsale.data.ClientInfo;
import com.zalteto.epos.services.winsale.data.ClientInfoImpl;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WinsalePaymentService extends FuturePosPaymentService {

    public WinsalePaymentService(OkHttpClient httpClient, ServicesModel model,
                                 JSONParser parser) {
        super(httpClient, model, parser);
    }

    @Override
    public OrderData setCashAction(CashAction action, String payInfo)
            throws ServiceLayerException {
        // Raised with WARNING status rather than an error, so callers can treat the call as
        // unavailable instead of as a failure.
        throw new ServiceLayerException(
                new ErrorInfo.Builder(ErrorStatus.WARNING)
                        .messageId(R.string.msg_method_not_supported)
                        .extraDetails("Method cashAction(CashAction,String) is not supported")
                        .build()
        );
    }

    @Override
    public List<CashAction> getCashActions() throws ServiceLayerException {
        // An empty list, not an exception, so a screen that lists cash actions simply shows none.
        return Collections.emptyList();
    }

    @Override
    public ClientInfo getClientInfo(String clientId) throws ServiceLayerException {
        // Action code 811; the query carries no client id, so the server answers for its own
        // current client.
        Request request = newQuery("pm")
                .append("a", "811")
                .build();
        JSONObject json = getJSONObject(request);

        try {
            return new ClientInfoImpl(json);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public EFTClientMessage getClientMessage(UUID transactionId) throws ServiceLayerException {
        // Action code 310 fetches the pending terminal message.
        Request request = newQuery("pm")
                .append("a", "310")
                .build();
        JSONObject json = getJSONObject(request);

        try {
            return mParser.parseClientMessageData(json);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public List<ClientAction> sendCardSwipe(String track1, String track2, int cardSwipeType)
            throws ServiceLayerException {
        // Action code 810 with the swipe type in "t"; the raw card tracks are added below.
        QueryBuilder qb = newQuery("pm")
                .append("a", "810")
                .append("t", cardSwipeType);

        // The tracks are free text (a track 1 holds '^'), so they are encoded. Null or empty tracks
        // are left out of the query rather than sent blank.
        try {
            qb.encodeAndAppend("tr1", track1)
                    .encodeAndAppend("tr2", track2);
        } catch (UnsupportedEncodingException uee) {
            // Encoding failure is reported at INFO status with the encoder's message in the extra
            // details.
            throw new ServiceLayerException(new ErrorInfo.Builder(ErrorStatus.INFO)
                    .messageId(R.string.msg_unexpected_error)
                    .extraDetails("Failed to encode string value. " + uee.getMessage())
                    .build());
        }

        Request request = qb.build();
        JSONObject jsonObject = getJSONObject(request);

        try {
            // The server returns the follow-up client actions in the "ra" array; a missing "ra" is
            // a JSONException and becomes a ServiceLayerException.
            JSONArray actionsArray = jsonObject.getJSONArray("ra");
            return mParser.parseClientActions(actionsArray);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public OrderData sendClientAction(UUID transactionId, UUID actionId, UUID choiceId)
            throws ServiceLayerException {
        // Action code 812. Only the low 64 bits of each UUID are sent, so ids must be unique in
        // those bits; a UUID built from a long in its low half goes back to that long.
        Request request = newQuery("pm")
                .append("a", "812")
                .append("di", actionId.getLeastSignificantBits())
                .append("bi", choiceId.getLeastSignificantBits())
                .build();
        JSONObject json = getJSONObject(request);
        try {
            return mParser.parsePaymentData(json);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        } catch (IllegalStateException e) {
            ErrorInfo errorInfo = new ErrorInfo.Builder(ErrorStatus.ERROR)
                    .request(request)
                    .message(e.getMessage())
                    .build();
            throw new ServiceLayerException(errorInfo);
        }
    }
}
