package com.zalteto.epos.services;

/**
 * Project common interface service
 */
public interface RestService {

    /**
     * Shared tag names, visible through every service interface that extends this one.
     */
    String TAG_ORDER_DATA = "OrderData";
    String TAG_TEXT_MESSAGE = "TextMessage";
}
