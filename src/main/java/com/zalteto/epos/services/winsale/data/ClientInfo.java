package com.zalteto.epos.services.winsale.data;

import java.io.Serializable;
import java.util.List;

/**
 * Loyalty client details that the Winsale server shows in a dialog, with the buttons the user may
 * answer with.
 */
public interface ClientInfo extends Serializable {
    /** Id of the server dialog, sent back with the chosen action. */
    int getDialogId();

    String getTitle();

    /** Base64-encoded photo, or null. */
    String getPhotoBase64();

    List<NameValuePair> getInfoLines();

    String getExtraMessage();

    /** The dialog's buttons: the id to send back, and the button text. */
    List<IdValuePair> getActions();
}
