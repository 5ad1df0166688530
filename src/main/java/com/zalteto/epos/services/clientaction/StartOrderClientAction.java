/*
 * Builds a LOYALTY_START_ORDER action from a JSON array of parameter objects, taking the integer
 * "fid" and "oid" values and turning each into a UUID through ServicesUtils.toUuid.
 */
package com.zalteto.epos.services.clientaction;

import com.zalteto.epos.services.utils.ServicesUtils;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartOrderClientAction implements ClientAction {
	private UUID facilityId;
	private UUID orderId;

	public StartOrderClientAction(final JSONArray params) throws JSONException {
		if (params == null) {
			throw new JSONException("ClientAction parameters cannot be null");
		}

		// Every element must be a JSON object; a later element carrying the same key overwrites
		// the value read from an earlier one.
		for (int i = 0; i < params.length(); i++) {
			final JSONObject p = params.getJSONObject(i);

			if (p.has("fid")) {
				facilityId = ServicesUtils.toUuid(p.getInt("fid"));
			}
			if (p.has("oid")) {
				orderId = ServicesUtils.toUuid(p.getInt("oid"));
			}
		}

		// Both ids are required, so an empty array or one lacking either key is rejected here.
		if (facilityId == null || orderId == null) {
			throw new JSONException("ClientAction parameters are missed");
		}
	}

	@Override
	public ID getId() {
		return ID.LOYALTY_START_ORDER;
	}

	public UUID getAreaId() {
		return facilityId;
	}

	public UUID getOrderId() {
		return orderId;
	}
}
