/*
 * Supplies host values to services: timeouts, cache directory, strings by int id, device id,
 * server URL builder and file checks.
 */
package com.zalteto.epos.services;

import java.io.File;

import okhttp3.HttpUrl;

public interface ServicesModel {

    int getConnectTimeout();

    int getDataReadTimeout();

    File getCacheDir();

    String getString(int id);

    String getDeviceId();

    HttpUrl.Builder getServerUrl();

    boolean isFileExists(String fileName);
}
