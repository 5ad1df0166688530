package nl.miribex.mpos.ui.base;

import android.support.design.widget.Snackbar;
import android.view.View;

import io.reactivex.Observable;

import nl.miribex.mpos.data.Event;

/**
 * Operations a presenter may ask of its screen. BaseActivity implements all of them.
 */
public interface BaseActivityView {

    // Fragment container view
    View getContentView();

    // Stream of posted UI events
    Observable<Event> getUIEvents();

    // Close our activity
    void goBack();

    // Set the top title
    void setScreenTitle(CharSequence title);

    // Show alert message at the bottom of the screen
    void showMessage(String msg);

    // Show Snackbar with callback, action button and duration
    void showSnackbar(String msg, Snackbar.Callback callback, String actionTitle, View.OnClickListener listener, int duration);

    // Show progress bar
    void showProgressBar(boolean enable);
}
