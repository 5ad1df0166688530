/*
 * Hands out service implementations on demand and caches one instance per requested interface. The
 * implementation class is found by name: "FuturePos" plus the interface's simple name, in this
 * package. It is built through a constructor taking the shared HTTP client, model and the current
 * JSONParser. A session update swaps the parser for one using the session locale and drops the
 * cache, so services created afterwards use the new parser.
 */
package com.zalteto.epos.services.futurepos;

import com.zalteto.epos.services.R;
import com.zalteto.epos.services.RestService;
import com.zalteto.epos.services.ServiceLayerException;
import com.zalteto.epos.services.ServicesFactory;
import com.zalteto.epos.services.ServicesModel;
import com.zalteto.epos.services.data.ErrorInfo;
import com.zalteto.epos.services.data.ErrorStatus;
import com.zalteto.epos.services.data.Session;

import io.reactivex.Maybe;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.OkHttpClient;

public class FuturePosServicesFactory implements ServicesFactory {
    private final OkHttpClient httpClient;
    private final ServicesModel model;
    private JSONParser parser;
    /**
     * Cache keyed by the requested interface class, not by the implementation class; it is emptied
     * by updateSessionInfo.
     */
    private Map<Class<? extends RestService>, RestService> services = new HashMap<>(6);

    public FuturePosServicesFactory(OkHttpClient httpClient, ServicesModel model) {
        this.httpClient = httpClient;
        this.model = model;
        // US formatting is used until a session with a locale arrives.
        this.parser = new JSONParser(Locale.US);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends RestService> T get(Class<T> cls) throws ServiceLayerException {
        T service = (T) services.get(cls);
        if (service == null) {
            try {
                final String className = cls.getName();
                // For example, a request for com.zalteto.epos.services.ServerEventService loads
                // com.zalteto.epos.services.futurepos.FuturePosServerEventService.
                final Class<T> serviceClass = (Class<T>) Class.forName("com.zalteto.epos.services.futurepos.FuturePos" +
                        className.substring(className.lastIndexOf('.') + 1));
                final Constructor<?> constructor = serviceClass.getConstructor(OkHttpClient.class, ServicesModel.class, JSONParser.class);
                service = (T) constructor.newInstance(httpClient, model, parser);
                services.put(cls, service);
            } catch (Exception e) {
                throw new ServiceLayerException(new ErrorInfo.Builder(ErrorStatus.CRITICAL)
                        .messageId(R.string.msg_unexpected_error)
                        .extraDetails("Failed to create service " + e.getClass().getSimpleName() + " " + e.getMessage())
                        .build());
            }
        }
        return service;
    }

    @Override
    public <T extends RestService> Maybe<T> obtain(Class<T> cls) {
        try {
            return Maybe.just(get(cls));
        } catch (ServiceLayerException e) {
            return Maybe.error(e);
        }
    }

    @Override
    public void updateSessionInfo(Session session) {
        if (session != null && session.locale() != null) {
            parser = new JSONParser(session.locale());
        }
        // The cache is cleared even when the session or its locale is null, so every service is
        // rebuilt on its next request.
        services.clear();
    }
}
