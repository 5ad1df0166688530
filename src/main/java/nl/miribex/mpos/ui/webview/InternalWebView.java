/*
 * Wraps a fragment as a workspace view and lets callers show or hide the toolbar back buttons
 * through the base class.
 */
package nl.miribex.mpos.ui.webview;

import android.support.v4.app.Fragment;

import nl.miribex.mpos.ui.WorkspaceView;
import nl.miribex.mpos.ui.main.MainView;

public class InternalWebView extends WorkspaceView {

    public InternalWebView(Fragment f, MainView mainView) {
        super(f, mainView);
        f.getView();
    }

    public void showBackButtons(boolean show) {
        showToolbarBackButtons(show);
    }
}
