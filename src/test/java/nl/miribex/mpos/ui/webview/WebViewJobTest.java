/*
 * Launches the web-view activity with a title and an address, then checks the URL it loaded and
 * its toolbar title. It then passes a made-up failed load to the view's client and checks that the
 * error description appears in a snackbar. Finally it presses Back after the start-up delay and
 * expects the activity to finish.
 */
package nl.miribex.mpos.ui.webview;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;

import nl.miribex.mpos.R;

import static nl.miribex.mpos.Start.launch;
import static nl.miribex.mpos.Start.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A web link opens in the app's web view, a failed load says why, Back with no page history closes it. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class WebViewJobTest {

    @Test
    public void opensPageAndGoesBack() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra(WebViewActivity.TAG_WEB_VIEW_TITLE, "Tutorials")
                .putExtra(WebViewActivity.TAG_WEB_VIEW_URL, "127.0.0.1:8080/help");
        WebViewActivity a = (WebViewActivity) launch(i);
        WebView web = a.findViewById(R.id.web_view);
        assertEquals("http://127.0.0.1:8080/help", shadowOf(web).getLastLoadedUrl());
        assertEquals("Tutorials", ((Toolbar) a.findViewById(R.id.web_toolbar)).getTitle().toString());

        // A failed load shows the error's description.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) ->
                        method.getName().equals("getUrl") ? Uri.parse("http://127.0.0.1:8080/help")
                                : method.getReturnType() == boolean.class ? (Object) method.getName().equals("isForMainFrame") : null);
        // The proxied request returns the same page from getUrl and answers true only for
        // isForMainFrame, with null for other methods. The error is therefore a main-frame failure
        // of the page just loaded.
        shadowOf(web).getWebViewClient().onReceivedError(web, request, new WebResourceError() {
            @Override
            public int getErrorCode() {
                // A host-lookup failure code, paired with its network description below.
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                // The snackbar must show exactly this description text.
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        // The snackbar's text view comes from the design support library and may appear only after
        // the main looper runs.
        assertTrue(waitFor(() -> a.findViewById(android.support.design.R.id.snackbar_text) != null, 2_000));
        TextView message = a.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("net::ERR_NAME_NOT_RESOLVED", message.getText().toString());

        // UI events are taken 350 ms after the screen starts.
        waitFor(() -> false, 400);
        a.onBackPressed();
        // Finishing may follow Back only after queued work, so it is polled for up to 2 s instead
        // of asserted at once.
        assertTrue(waitFor(a::isFinishing, 2_000));
    }
}
