/*
 * Event carrying the intent received for an NFC scan, passed through unchanged.
 */
package nl.miribex.mpos.eventbus;

import android.content.Intent;

public class NFCScanEvent {

    private Intent nfcIntent;

    public NFCScanEvent(Intent data){

        nfcIntent = data;
    }

    public Intent getNfcIntent() {

        return nfcIntent;
    }
}
