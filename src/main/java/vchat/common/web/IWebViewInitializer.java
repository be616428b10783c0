/*
 * Contract for preparing a WebView: set it up for a URL, supply its page and chrome clients, apply
 * further setup to a given view, and accept a map of named parameters.
 */
package vchat.common.web;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

public interface IWebViewInitializer {
    WebView initWebView(WebView webView,String url);

    WebViewClient getWebViewClient();

    WebChromeClient getWebChromeClient();

    WebView setupWebView(WebView webView);

    void initParams(HashMap<String, Object> params);
}
