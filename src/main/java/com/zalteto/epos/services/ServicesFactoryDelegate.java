/*
 * Forwards each ServicesFactory call to a concrete factory chosen by asking the server its type:
 * Winsale for that answer, FuturePos for any other. The choice is cached in a volatile field. get
 * fills it, and obtain and updateSessionInfo read it. A null session clears it, so the next get
 * asks the server again.
 */
package com.zalteto.epos.services;

import com.zalteto.epos.services.base.BaseService;
import com.zalteto.epos.services.data.ErrorInfo;
import com.zalteto.epos.services.data.ErrorStatus;
import com.zalteto.epos.services.data.Session;
import com.zalteto.epos.services.futurepos.FuturePosServicesFactory;
import com.zalteto.epos.services.winsale.WinsaleServicesFactory;

import io.reactivex.Maybe;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

public class ServicesFactoryDelegate extends BaseService implements ServicesFactory {

    /**
     * Volatile so that a thread reading it without the lock sees a fully built factory.
     */
    private volatile ServicesFactory delegate = null;

    public ServicesFactoryDelegate(OkHttpClient client, ServicesModel model) {
        super(client, model);
    }

    @Override
    public <T extends RestService> T get(Class<T> serviceClass) throws ServiceLayerException {
        ServicesFactory delegate = this.delegate;
        if (delegate == null) {
            // Rechecks under a lock on the class object, which all instances share, so only one
            // thread runs autodetect. If autodetect throws, the field stays null and the next call
            // retries.
            synchronized (ServicesFactoryDelegate.class) {
                delegate = this.delegate;
                if (delegate == null) {
                    delegate = autodetect();
                    this.delegate = delegate;
                }
            }
        }
        return delegate.get(serviceClass);
    }

    @Override
    public <T extends RestService> Maybe<T> obtain(Class<T> serviceClass) {
        ServicesFactory delegate = this.delegate;
        if (delegate != null)
            return delegate.obtain(serviceClass);
        // Before detection, get runs only when the Maybe is subscribed; RxJava delivers any
        // exception it throws to the subscriber as onError.
        return Maybe.create(e -> e.onSuccess(get(serviceClass)));
    }

    @Override
    public void updateSessionInfo(Session session) {
        ServicesFactory delegate = this.delegate;
        if (delegate != null)
            delegate.updateSessionInfo(session);
        // The old factory receives the null session first, then is dropped.
        if (session == null) {
            this.delegate = null;
        }
    }

    private ServicesFactory autodetect() throws ServiceLayerException {
        Request request = newQuery("app")
                .append("request", "getServerType")
                .build();
        try {
            JSONObject response = getJSONObject(request);
            switch (Session.ServerId.from(response.getString("servertype"))) {
                case Winsale:
                    return new WinsaleServicesFactory(client, model);
                default:
                    return new FuturePosServicesFactory(client, model);
            }
        } catch (ServiceLayerException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceLayerException(new ErrorInfo.Builder(ErrorStatus.ERROR)
                    .request(request)
                    .messageId(R.string.msg_incorrect_server_config)
                    .extraDetails("Service auto detection is failed. " + e.getMessage())
                    .build());
        }
    }
}
