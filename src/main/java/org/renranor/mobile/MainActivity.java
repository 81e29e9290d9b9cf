package org.renranor.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;

/**
 * The launcher screen: a WebView showing the page bundled in the APK's assets, on the one URL that
 * UpdateBridge answers. UpdateApplication attaches the bridge when the WebView is added.
 */
public final class MainActivity extends Activity {
    static final String APP_PAGE = "https://appassets.androidplatform.net/app/index.html";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                    WebResourceRequest request) {
                if (!APP_PAGE.equals(request.getUrl().toString())) return null;
                try {
                    return new WebResourceResponse("text/html", "utf-8",
                            getAssets().open("app/index.html"));
                } catch (IOException ignored) {
                    return null;
                }
            }
        });
        setContentView(webView);
        webView.loadUrl(APP_PAGE);
    }
}
