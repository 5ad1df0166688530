/*
 * Creates and caches the Winsale implementations of the service interfaces. get maps a requested
 * interface to a Winsale class by name, builds it by reflection with the shared HTTP client, model
 * and JSON parser, and keeps it for later calls; obtain wraps the same lookup in an RxJava Maybe.
 * updateSessionInfo swaps the parser for the session locale and clears the cache, so services
 * requested afterwards use the new parser.
 */
package com.zalteto.epos.services.winsale;

import com.zalteto.epos.services.R;
import com.zalteto.epos.services.RestService;
import com.zalteto.epos.services.ServiceLayerException;
import com.zalteto.epos.services.ServicesFactory;
import com.zalteto.epos.services.ServicesModel;
import com.zalteto.epos.services.data.ErrorInfo;
import com.zalteto.epos.services.data.ErrorStatus;
import com.zalteto.epos.services.data.Session;
import com.zalteto.epos.services.futurepos.JSONParser;

import io.reactivex.Maybe;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * Implementation of the services factory for Winsale.
 */
public class WinsaleServicesFactory implements ServicesFactory {
    private final OkHttpClient httpClient;
    private final ServicesModel model;
    /**
     * Not final, because a session with a locale replaces it.
     */
    private JSONParser parser;
    /**
     * Keyed by the requested interface, not the Winsale class, so repeated get calls for one
     * interface return the same instance.
     */
    private Map<Class<? extends RestService>, RestService> mServices;

    public WinsaleServicesFactory(OkHttpClient httpClient, ServicesModel model) {
        this.mServices = new HashMap<>(5);
        this.httpClient = httpClient;
        this.model = model;
        // Until a session with a locale arrives, parsing uses US locale.
        this.parser = new JSONParser(Locale.US);
    }

    @Override
    public <T extends RestService> T get(Class<T> clazz)
            throws ServiceLayerException {
        //noinspection unchecked
        T service = (T) mServices.get(clazz);

        // Only a missing entry is created; later calls reuse the cached one.
        if (service == null) {
            // The Winsale class name is "Winsale" plus the interface's simple name: asking for an
            // interface named PaymentService loads
            // com.zalteto.epos.services.winsale.WinsalePaymentService.
            try {
                // get Service class name
                @SuppressWarnings("unchecked")
                Class<T> serviceClass = (Class<T>) Class.forName("com.zalteto.epos.services.winsale.Winsale"
                        + clazz.getName().substring(clazz.getName().lastIndexOf('.') + 1));
                // Each implementation needs a public constructor taking exactly an OkHttpClient, a
                // ServicesModel and a JSONParser, in that order.
                Constructor<?> constructor = serviceClass.getConstructor(OkHttpClient.class, ServicesModel.class, JSONParser.class);
                //noinspection unchecked
                service = (T) constructor.newInstance(httpClient, model, parser);

                mServices.put(clazz, service);

            } catch (Exception e) {
                // Any failure, such as a missing class, a missing constructor or a constructor
                // that throws, becomes a CRITICAL error naming the exception type.
                throw new ServiceLayerException(
                        new ErrorInfo.Builder(ErrorStatus.CRITICAL)
                                .messageId(R.string.msg_unexpected_error)
                                .extraDetails("Failed to create service " + e.getClass().getSimpleName() + " " + e.getMessage())
                                .build()
                );
            }
        }

        return service;
    }

    @Override
    public <T extends RestService> Maybe<T> obtain(Class<T> clazz) {
        try {
            // Creation runs right away, not when subscribed, and a failure is delivered as the
            // Maybe's error.
            return Maybe.just(get(clazz));
        } catch (ServiceLayerException e) {
            return Maybe.error(e);
        }
    }

    @Override
    public void updateSessionInfo(Session sessionInfo) {
        // A null session or locale keeps the current parser, but the cache is still cleared.
        if (sessionInfo != null && sessionInfo.locale() != null) {
            this.parser = new JSONParser(sessionInfo.locale());
        }
        // Instances already handed out keep the old parser; only services fetched after this call
        // get the new one.
        this.mServices.clear();
    }
}
