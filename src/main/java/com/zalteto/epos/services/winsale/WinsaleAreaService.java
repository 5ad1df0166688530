/*
 * Winsale's area service, which reuses the FuturePos area service unchanged and passes the HTTP
 * client, services model and JSON parser straight to it.
 */
package com.zalteto.epos.services.winsale;

import com.zalteto.epos.services.ServicesModel;
import com.zalteto.epos.services.futurepos.FuturePosAreaService;
import com.zalteto.epos.services.futurepos.JSONParser;

import okhttp3.OkHttpClient;

public class WinsaleAreaService extends FuturePosAreaService {
    public WinsaleAreaService(OkHttpClient httpClient, ServicesModel model, JSONParser parser) {
        super(httpClient, model, parser);
    }
}
