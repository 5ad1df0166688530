/*
 * Holds fixed defaults: the EUR currency code and its Currency instance, connect and read timeouts
 * of 5 and 10, and the user agent.
 */
package com.zalteto.epos.services;

import java.util.Currency;

public class ServicesConfig {

    public static final String DEFAULT_CURRENCY_CODE = "EUR";
    public static final Currency DEFAULT_CURRENCY = Currency.getInstance(DEFAULT_CURRENCY_CODE);

    public static final int CONNECTION_TIMEOUT = 5;
    public static final int DATA_READ_TIMEOUT = 10;

    public static final String USER_AGENT = "MIRIBEX";


}
