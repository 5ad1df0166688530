/*
 * What the presenter needs from its dialog: redraws from a message and countdown, button events,
 * dismissal, the argument bundle and tag returned with the result, and popups.
 */
package nl.miribex.mpos.ui.eft;

import android.os.Bundle;

import com.zalteto.epos.services.data.EFTClientMessage;

import io.reactivex.Observable;

import nl.miribex.mpos.data.Event;

/**
 * MVP View interface for the EFT Payment
 */
interface EFTPaymentView {
    void updateUI(EFTClientMessage message, int timeoutCounter);
    Observable<Event<String>> getUIEvents();
    void dismiss();
    Bundle getArguments();
    String getTag();
    void showPopupMessage(String message);
    void showPopupMessage(int stringResId);
    void setCameraScanCode(String code);
}
