/*
 * Winsale's login service, which reuses the FuturePos login flow unchanged except that it tags the
 * session it works with as a Winsale server.
 */
package com.zalteto.epos.services.winsale;

import com.zalteto.epos.services.ServicesModel;
import com.zalteto.epos.services.data.Session;
import com.zalteto.epos.services.futurepos.FuturePosLoginService;
import com.zalteto.epos.services.futurepos.JSONParser;

import okhttp3.OkHttpClient;

public class WinsaleLoginService extends FuturePosLoginService {

    public WinsaleLoginService(OkHttpClient httpClient, ServicesModel model, JSONParser parser) {
        super(httpClient, model, parser);
        // Set after the superclass constructor runs, so this replaces whatever server id the
        // FuturePos base may have assigned.
        mServerId = Session.ServerId.Winsale;
    }
}
