/*
 * Presenter for the web screen. On each resume it subscribes to the view's UI events and pushes
 * the title from the arguments. On pause it disposes that subscription. The start URL from the
 * arguments is loaded only once per presenter instance.
 */
package nl.miribex.mpos.ui.webview;

import android.os.Bundle;

import io.reactivex.disposables.Disposable;

import nl.miribex.mpos.R;
import nl.miribex.mpos.data.Event;
import nl.miribex.mpos.ui.base.BaseActivityPresenter;

import org.apache.commons.lang3.StringUtils;

public class WebViewPresenter extends BaseActivityPresenter {

    private Disposable disposable;
    private String externalLink;
    private boolean startupUrlLoaded;

    public WebViewPresenter(Bundle args, WebViewView view) {
        super(args, view);
    }

    @Override
    public void onResume() {
        // A new subscription is made on every resume and disposed in onPause, so events are
        // handled only while the screen is in the foreground.
        disposable = getView().getUIEvents().subscribe(this::handleUIEvents);
        setScreenTitle();
        // The startup URL is loaded only on the first resume, so later resumes keep the current page.
        if (!startupUrlLoaded) {
            startupUrlLoaded = true;
            loadStartupUrl();
        }
    }

    @Override
    public void onPause() {
        if (disposable != null) {
            disposable.dispose();
        }
    }

    @Override
    public WebViewView getView() {
        return (WebViewView) super.getView();
    }

    /**
     * All three back ids behave the same: go back one page if the WebView has history, otherwise
     * leave the screen.
     */
    private void handleUIEvents(Event<Void> event) {
        switch (event.id) {
            case R.id.action_go_back:
            case R.id.action_system_back:
            case R.id.action_toolbar_back:
                if (getView().hasBackHistory()) {
                    getView().gotoPreviousPage();
                } else {
                    getView().goBack();
                }
                break;
        }
    }

    private void loadStartupUrl() {
        String url = getStringArg(WebViewActivity.TAG_WEB_VIEW_URL);
        if (StringUtils.isNotBlank(url)) {
            getView().loadUrl(StringUtils.prependIfMissing(url, "http://", "http", "https"));
        }
    }

    private void setScreenTitle() {
        getView().setScreenTitle(getStringArg(WebViewActivity.TAG_WEB_VIEW_TITLE));
    }
}
