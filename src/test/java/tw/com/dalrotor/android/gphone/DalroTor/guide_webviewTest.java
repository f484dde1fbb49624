/*
 * Checks that guide_webview loads the URL passed in the myUrl extra with JavaScript and zoom on,
 * keeps followed links inside its own view, and finishes when button1 is clicked.
 */
package tw.com.dalrotor.android.gphone.DalroTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class guide_webviewTest {

    @Test
    public void showsMyUrlKeepsLinksInTheViewAndCloses() throws Exception {
        // Nothing has to listen at this local address, because the shadow web view only records
        // the URL.
        String page = "http://127.0.0.1:18080/guide.html";
        guide_webview activity = Host.start(new Intent(Host.app(), guide_webview.class).putExtra("myUrl", page));
        WebView web = activity.findViewById(R.id.webView1);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().supportZoom());

        // The link is consumed and then loaded in the same view, not handed to another app.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:18080/step2.html"));
        assertEquals("http://127.0.0.1:18080/step2.html", shadowOf(web).getLastLoadedUrl());

        activity.findViewById(R.id.button1).performClick();
        assertTrue(activity.isFinishing());
    }
}
