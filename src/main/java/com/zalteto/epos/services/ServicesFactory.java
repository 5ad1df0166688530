/*
 * Returns RestService implementations by class, directly through get or as an RxJava Maybe, and
 * receives session updates.
 */
package com.zalteto.epos.services;

import com.zalteto.epos.services.data.Session;

import io.reactivex.Maybe;

public interface ServicesFactory {

    void updateSessionInfo(Session session);

    <T extends RestService> T get(Class<T> serviceClass) throws ServiceLayerException;

    <T extends RestService> Maybe<T> obtain(Class<T> serviceClass);
}
