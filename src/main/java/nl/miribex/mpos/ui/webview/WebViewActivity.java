/*
 * Activity that shows a URL in a WebView under a toolbar. It extends the application graph with
 * WebViewModule, which hands the activity itself to the graph as the WebViewView and builds the
 * presenter from the launch intent's extras. Toolbar menu clicks and navigation clicks are posted
 * as UI events for the presenter to handle. The presenter then calls back into loadUrl,
 * gotoPreviousPage and setScreenTitle. The WebViewClient shows the progress bar while a page loads
 * and hides it when the load finishes or fails.
 */
package nl.miribex.mpos.ui.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dagger.ObjectGraph;
import dagger.Provides;

import javax.inject.Inject;
import javax.inject.Singleton;

import nl.miribex.mpos.Injector;
import nl.miribex.mpos.POSApp;
import nl.miribex.mpos.R;
import nl.miribex.mpos.controller.SessionHelper;
import nl.miribex.mpos.data.Event;
import nl.miribex.mpos.ui.base.BaseActivity;
import nl.miribex.mpos.utils.SystemUtils;

public class WebViewActivity extends BaseActivity implements WebViewView {

    @Inject
    WebViewPresenter presenter;

    private WebView webView;

    private Toolbar toolbar;

    /**
     * Keys for the intent extras that WebViewPresenter reads to get the start URL and the toolbar
     * title.
     */
    public static final String TAG_WEB_VIEW_URL = "WebViewUrl";
    public static final String TAG_WEB_VIEW_TITLE = "WebViewTitle";

    @Override
    protected ObjectGraph buildObjectGraph() {
        return Injector.getApplicationGraph().plus(new WebViewModule(this));
    }

    @Override
    public Object getPresenter() {
        return presenter;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped with the session locale before super, so resources this
        // activity loads resolve in that locale.
        super.attachBaseContext(SystemUtils.updateLocale(base, SessionHelper.INSTANCE.getLocale()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so the layout inflates
        // with the app's chosen theme.
        setTheme(((POSApp)getApplication()).getAppTheme().getActivityThemeId());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_viewer);

        // Setup Toolbar
        toolbar = (Toolbar) findViewById(R.id.web_toolbar);
        toolbar.inflateMenu(R.menu.menu_screen_web_view);
        // The menu item id becomes the event id. This lets the presenter match on ids such as
        // action_go_back.
        toolbar.setOnMenuItemClickListener(v -> {
            postUIEvent(new Event<>(v.getItemId()));
            return true; // indicate event is consumed
        });
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // The navigation arrow posts action_toolbar_back, which the presenter handles like the
        // other back ids: it steps back in page history first.
        toolbar.setNavigationOnClickListener(v -> postUIEvent(new Event<>(R.id.action_toolbar_back)));

        webView = (WebView)findViewById(R.id.web_view);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showProgressBar(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                showProgressBar(false);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                showProgressBar(false);
                // Loading stops on error, so the progress bar is hidden before the error
                // description is shown.
                showMessage(error.getDescription().toString());
            }
        });
        // JavaScript and DOM storage are turned on so that pages which depend on scripts or web
        // storage work inside the view.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
    }

    @Override
    public boolean hasBackHistory() {
        // The presenter checks this to decide whether back stays in page history or leaves the
        // screen.
        return webView.canGoBack();
    }

    @Override
    public void gotoPreviousPage() {
        webView.goBack();
    }

    @Override
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public void setScreenTitle(CharSequence title) {
        toolbar.setTitle(title);
    }

    @dagger.Module(injects = WebViewActivity.class, library = true)
    static class WebViewModule {
        private final WebViewActivity activity;

        WebViewModule(WebViewActivity act) {
            activity = act;
        }

        @Provides @Singleton
        WebViewView provideView() { return activity; }

        @Provides @Singleton
        WebViewPresenter providePresenter() { return new WebViewPresenter(activity.getIntent().getExtras(), activity); }
    }
}
