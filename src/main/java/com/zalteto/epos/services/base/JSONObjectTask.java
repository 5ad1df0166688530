/*
 * Callback that turns a parsed JSON response body into a result.
 */
package com.zalteto.epos.services.base;

import org.json.JSONObject;

public interface JSONObjectTask<V> {

    V execute(JSONObject data) throws Exception;
}
