/*
 * Pairs each of the two app themes with three style resource ids, one for activities, one for
 * dialog-like windows and one for fullscreen dialogs; the getters hand these ids out and isLight
 * tells which constant it is.
 */
package nl.miribex.mpos.data;

import nl.miribex.mpos.R;

public enum AppTheme {
    Dark(
            R.style.FuturePos_Dark_NoActionBar,
            R.style.FuturePos_Dark_Transparent,
            R.style.MyFullscreenDialogDark
    ),
    Light(
            R.style.FuturePos_Light_NoActionBar,
            R.style.FuturePos_Light_Transparent,
            R.style.MyFullscreenDialogLight
    );

    private final int mActivityThemeId;
    private final int mDialogTheme;
    private final int mDialogFullscreenTheme;

    /**
     * Takes the ids in the order activity, dialog-like, fullscreen dialog, which is the order each
     * constant above passes its styles.
     */
    AppTheme(int activityTheme, int dialogLoadTheme, int dialogFullscreenTheme) {
        this.mActivityThemeId = activityTheme;
        this.mDialogTheme = dialogLoadTheme;
        this.mDialogFullscreenTheme = dialogFullscreenTheme;
    }

    public int getActivityThemeId() {
        return mActivityThemeId;
    }
    public int getDialogLikeThemeId() {
        return mDialogTheme;
    }
    public int getDialogFullscreenTheme() {
        return mDialogFullscreenTheme;
    }
    public boolean isLight() {
        return this == Light;
    }
}
