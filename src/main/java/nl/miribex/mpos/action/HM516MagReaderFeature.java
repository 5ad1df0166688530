/*
 * Feature that switches a magnetic stripe reader to broadcast output and turns its broadcasts into
 * CardSwipeEvents. start asks the reader for broadcast feedback and registers a receiver for the
 * feedback action. The receiver decrypts both encrypted tracks with a key built from the received
 * key tail and posts the plain tracks on the event bus. stop switches the reader back to key-event
 * output and unregisters the receiver. The started flag keeps repeated start calls from
 * registering the receiver twice.
 */
package nl.miribex.mpos.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import nl.miribex.mpos.eventbus.CardSwipeEvent;
import nl.miribex.mpos.utils.DesUtils;

public class HM516MagReaderFeature extends Feature {

    private boolean started;

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("com.hs.pos.android.msr.ACTION_MSR_FEEDBACK")) {
                Bundle result = intent.getExtras();
                String enKeyTail = result.getString("EncryptKeyTail");
                String enTrack1 = result.getString("EncryptedTrack1");
                String enTrack2 = result.getString("EncryptedTrack2");

                // The DES key is the prefix "hsprekey" + "KeyTail".(Example: keyTail = "1051", so the
                // key is "hsprekey1051")
                DesUtils du = new DesUtils("hsprekey" + enKeyTail);

                // A failure on either track produces one error event, so subscribers never get a
                // swipe with only one track decoded.
                try {
                    String track1 = du.decrypt(enTrack1);
                    String track2 = du.decrypt(enTrack2);
                    postEvent(new CardSwipeEvent(track1, track2));
                } catch (Exception e) {
                    Log.e("HM516MagReaderFeature", "Could not decrypt card swipe track data", e);
                    postEvent(new CardSwipeEvent(CardSwipeEvent.STATUS_ERROR));
                }
            }
        }
    };

    @Override
    protected void start() {
        if (!started) {
            switchInputType("BROADCAST");

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.hs.pos.android.msr.ACTION_MSR_FEEDBACK");
            getContext().registerReceiver(broadcastReceiver, intentFilter);
            started = true;
        }
    }

    @Override
    protected void stop() {
        switchInputType("KEYEVENT");
        getContext().unregisterReceiver(broadcastReceiver);
        started = false;
    }

    @Override
    protected boolean isStarted() {
        return started;
    }

    /**
     * Works by broadcast only: sendBroadcast returns without any confirmation that the reader
     * changed its output mode.
     */
    private void switchInputType(String feedback) {

        Bundle myExtras = new Bundle();
        myExtras.putString("MSR_FEEDBACK_TYPE", feedback);
        Intent intent = new Intent();
        intent.setAction("com.hs.pos.android.msr.ACTION_MSR_SET_FEEDBACK_TYPE");
        intent.putExtras(myExtras);
        getContext().sendBroadcast(intent);
    }
}
