/*
 * Reads a LOYALTY_SWIPE_CARD action's optional message and two integer ids from a JSON object;
 * nothing is required beyond the object being non-null.
 */
package com.zalteto.epos.services.clientaction;

import org.json.JSONException;
import org.json.JSONObject;

public class SwipeCardClientAction implements ClientAction {
	private final String textMessage;
	private final int dialogId;
	private final int dismissActionId;

	public SwipeCardClientAction(final JSONObject params) throws JSONException {
		if (params == null) {
			throw new JSONException("SwipeCardClientAction parameters cannot be null");
		}

		// A missing "msg" leaves the text null, and a missing or non-numeric "di" or "bi" falls
		// back to 0.
		textMessage = params.optString("msg", null);
		dialogId = params.optInt("di", 0);
		dismissActionId = params.optInt("bi", 0);
	}

	@Override
	public ID getId() {
		return ID.LOYALTY_SWIPE_CARD;
	}

	public int getDialogId() {
		return dialogId;
	}

	public int getDismissActionId() {
		return dismissActionId;
	}

	public String getTextMessage() {
		return textMessage;
	}
}
