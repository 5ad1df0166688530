package nl.miribex.mpos.ui.webview;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import nl.miribex.mpos.R;

import static nl.miribex.mpos.Start.launch;
import static nl.miribex.mpos.Start.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J34: a web link opens in the app's web view; Back with no page history closes it. */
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

        // UI events are taken 350 ms after the screen starts.
        waitFor(() -> false, 400);
        a.onBackPressed();
        assertTrue(waitFor(a::isFinishing, 2_000));
    }
}
