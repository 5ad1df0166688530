/*
 * Web-page operations the presenter needs beyond those of BaseActivityView.
 */
package nl.miribex.mpos.ui.webview;

import nl.miribex.mpos.ui.base.BaseActivityView;

interface WebViewView extends BaseActivityView {

    boolean hasBackHistory();

    void gotoPreviousPage();

    void loadUrl(String url);
}
