/*
 * Winsale's menu service, which is the FuturePos menu service as is, built from the shared HTTP
 * client, services model and parser.
 */
package com.zalteto.epos.services.winsale;

import com.zalteto.epos.services.ServicesModel;
import com.zalteto.epos.services.futurepos.FuturePosMenuService;
import com.zalteto.epos.services.futurepos.JSONParser;

import okhttp3.OkHttpClient;

public class WinsaleMenuService extends FuturePosMenuService {
    public WinsaleMenuService(OkHttpClient httpClient, ServicesModel model, JSONParser parser) {
        super(httpClient, model, parser);
    }
}
