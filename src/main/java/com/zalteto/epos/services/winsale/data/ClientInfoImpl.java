package com.zalteto.epos.services.winsale.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ClientInfo read from the Winsale "pm?a=811" answer:
 * {"di": dialog id, "t": title, "ph": Base64 photo, "m": extra message,
 *  "l": [{"n": label, "v": value}, ...], "b": [{"i": button id, "v": button text}, ...]}.
 * The dialog id is required; every other field may be left out.
 */
public class ClientInfoImpl implements ClientInfo {
    private final int dialogId;
    private final String title;
    private final String photoBase64;
    private final String extraMessage;
    private final ArrayList<NameValuePair> infoLines = new ArrayList<>();
    private final ArrayList<IdValuePair> actions = new ArrayList<>();

    public ClientInfoImpl(JSONObject json) throws JSONException {
        dialogId = json.getInt("di");
        title = json.optString("t");
        photoBase64 = json.optString("ph", null);
        extraMessage = json.optString("m");
        JSONArray lines = json.optJSONArray("l");
        for (int i = 0; lines != null && i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            infoLines.add(new NameValuePair(line.optString("n"), line.optString("v")));
        }
        JSONArray buttons = json.optJSONArray("b");
        for (int i = 0; buttons != null && i < buttons.length(); i++) {
            JSONObject button = buttons.getJSONObject(i);
            actions.add(new IdValuePair(button.getInt("i"), button.optString("v")));
        }
    }

    @Override
    public int getDialogId() {
        return dialogId;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getPhotoBase64() {
        return photoBase64;
    }

    @Override
    public List<NameValuePair> getInfoLines() {
        return infoLines;
    }

    @Override
    public String getExtraMessage() {
        return extraMessage;
    }

    @Override
    public List<IdValuePair> getActions() {
        return actions;
    }
}
