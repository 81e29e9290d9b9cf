/*
 * Checks, on Robolectric, that the package's launch intent opens MainActivity under
 * UpdateApplication, with its WebView on APP_PAGE and a bridge already attached. It then adds a
 * second WebView to the content view and expects the bridge on it as well, though the test
 * attaches nothing itself. Finally it calls the WebView client directly. The page URL must be
 * answered with the bundled index.html byte for byte, while another path on the same host gets
 * null, so WebView loads that one itself.
 */
package org.renranor.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Builds a main-frame GET request with no headers; MainActivity's client reads only getUrl,
     * comparing its string form with APP_PAGE.
     */
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void launcherShowsTheAppPageWithTheBridge() throws Exception {
        Page page = Page.launch();
        assertTrue(page.activity instanceof MainActivity);
        assertTrue(page.activity.getApplication() instanceof UpdateApplication);
        WebView webView = page.webView;
        assertEquals(MainActivity.APP_PAGE, webView.getUrl());
        assertNotNull(page.bridge);

        ViewGroup content = page.activity.findViewById(android.R.id.content);
        WebView added = new WebView(page.activity);
        content.addView(added);
        assertNotNull(shadowOf(added).getJavascriptInterface("ShitiUpdate"));

        WebResourceResponse served = shadowOf(webView).getWebViewClient()
                .shouldInterceptRequest(webView, get(MainActivity.APP_PAGE));
        // The body must equal the asset file read from the source tree, a path relative to the
        // working directory.
        try (InputStream in = served.getData()) {
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/app/index.html")),
                    in.readAllBytes());
        }
        // Same host, other path: the client must not intercept it.
        assertNull(shadowOf(webView).getWebViewClient()
                .shouldInterceptRequest(webView, get("https://appassets.androidplatform.net/x")));
    }
}
