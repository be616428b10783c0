package vchat.common.web;

import android.webkit.WebView;

/**
 * Told once the delegate's WebView exists and its page load was started.
 */
public interface IWebviewInit {
    void onWebViewInit(WebView webView);
}
