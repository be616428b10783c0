package vchat.common.web.route;

import android.text.TextUtils;
import android.webkit.WebView;

import com.kevin.core.utils.LogUtil;

import vchat.common.web.fragment.WebDelegate;

/**
 * Loads addresses into a delegate's WebView. "local:///path" names a file on the device (a
 * downloaded page package) and is loaded as "file:///path"; anything else is loaded as given.
 */
public class Router {
    private static final String LOCAL_SCHEME = "local:///";

    private static final Router instance = new Router();

    private Router() {
    }

    public static Router getInstance() {
        return instance;
    }

    public void loadPage(WebDelegate delegate, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (url.startsWith(LOCAL_SCHEME)) {
            handleUrl(delegate, url);
            return;
        }
        WebView webView = delegate.getWebView();
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * True when the url was taken over here (a local page), so the WebView must not load it itself.
     */
    public boolean handleUrl(WebDelegate delegate, String url) {
        if (url == null || !url.startsWith(LOCAL_SCHEME)) {
            return false;
        }
        String fileUrl = "file:///" + url.substring(LOCAL_SCHEME.length());
        LogUtil.debug("app_web", "local page:" + fileUrl);
        WebView webView = delegate.getWebView();
        if (webView != null) {
            webView.loadUrl(fileUrl);
        }
        return true;
    }
}
