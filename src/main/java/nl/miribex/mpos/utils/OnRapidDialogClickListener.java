package nl.miribex.mpos.utils;

import android.content.DialogInterface;

import nl.miribex.mpos.Config;

/**
 * Avoids double activation when the button is clicked very fast (i.e. in less than
 * 350 ms detect this event as double clicked and discard it)
 */
public abstract class OnRapidDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Starts at 0, so the first click is always accepted. One time is shared by all buttons of the
     * dialog.
     */
    private long mLastClickTime;

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        long time = mLastClickTime;
        // The time is refreshed even on ignored clicks, so repeated fast clicks stay ignored until
        // a 350 ms pause.
        mLastClickTime = System.currentTimeMillis();

        if ((mLastClickTime - time) < Config.RAPID_CLICK_CANCELER) {
            // Too fast: ignore
            return;
        }

        onSingleClick(dialog, which);
    }

    /**
     * Each call makes a new wrapper with its own timer. Reuse one wrapper to debounce clicks
     * across buttons.
     */
    public static DialogInterface.OnClickListener wrap(final DialogInterface.OnClickListener
																   listener) {
        return new OnRapidDialogClickListener() {
             public void onSingleClick(final DialogInterface dialog, final int which) {
				 listener.onClick(dialog, which);
			 }
		};
    }

    // This gets called if the user is not clicking too fast
    public abstract void onSingleClick(DialogInterface dialog, int which);
}
