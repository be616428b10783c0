/*
 * Fragment base that owns one WebView and the calls from native code into the page. onCreate reads
 * the URL, titles, user agent and cookies from the arguments. It then builds the WebView through
 * the initializer from getInitializer, installs its clients and exposes PCWebInterface to scripts
 * as "qchat". Because the WebView exists before the view is created, subclasses can attach it in
 * getLayout; it is destroyed in onDestroy. The webViewReady flag makes getWebView return null once
 * the view is torn down, and the JS helpers escape each argument into a single-quoted string.
 */
package vchat.common.web.fragment;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.kevin.core.utils.SLHashMap;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Objects;

import vchat.common.web.IWebViewInitializer;
import vchat.common.web.LollipopFixedWebView;
import vchat.common.web.PCWebInterface;
import vchat.common.web.chromeclient.IWebChromeClient;
import vchat.common.web.client.IWebClient;
import vchat.common.web.route.RouteKeys;

public abstract class WebDelegate extends BaseDelegate implements IWebViewInitializer, IWebChromeClient, IWebClient {
    private WebView webView = null;
    private final ReferenceQueue<WebView> queue = new ReferenceQueue<>();
    private String url = null;
    private String defaultTitle = "";
    private boolean webViewReady = false;
    String userAgent = "";
    HashMap<String, Object> cookies;
    String title = null;

    @SuppressLint("JavascriptInterface")
    private void createWebView() {
        //已有的webview不复用，直接销毁
        if (null != webView) {
            //清空 前面先removeAllviews
            webView.removeAllViews();
            webView.destroy();
        } else {
            final IWebViewInitializer iWebViewInitializer = getInitializer();
            Objects.requireNonNull(iWebViewInitializer, "Initializer is null!");

            WeakReference<WebView> weakReference = new WeakReference<>(new LollipopFixedWebView(getContext()), queue);
            webView = weakReference.get();
            // -1 is MATCH_PARENT for both width and height.
            webView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            // The initializer steps run in order: initParams with the cookies, initWebView with
            // the user agent, then setupWebView. Only after that are the clients and the
            // JavaScript interface installed.
            iWebViewInitializer.initParams(cookies);
            WebView webView = this.webView;
            iWebViewInitializer.initWebView(webView, userAgent);
            iWebViewInitializer.setupWebView(webView);
            this.webView = webView;

            webView.setWebViewClient(iWebViewInitializer.getWebViewClient());
            webView.setWebChromeClient(iWebViewInitializer.getWebChromeClient());
            //设置一个给h5调用的暴露接口
            webView.addJavascriptInterface(PCWebInterface.create(this), "qchat");

            // webViewReady becomes true only here and is cleared in onDestroyView.
            webViewReady = true;
        }
    }

    public String getTitle() {
        return title;
    }

    public String getDefaultTitle() {
        return defaultTitle;
    }

    public String getUrl() {
        // Throws NullPointerException, rather than returning null, when the arguments held no URL.
        Objects.requireNonNull(url, "WebView url IS NULL!");
        return url;
    }

    public void evaluateJs(String script) {
        if (webView == null) {
            return;
        }
        // On API 19 and above the script runs directly and its result is ignored; older systems
        // load it as a javascript: URL, which is why callers add that prefix.
        if (Build.VERSION.SDK_INT >= 19) {
            webView.evaluateJavascript(script, null);
        } else {
            webView.loadUrl(script);
        }
    }

    public WebView getWebView() {
        // Throws when no WebView exists (before onCreate or after onDestroy), but returns null
        // while one exists and is not ready, so callers must handle both cases.
        Objects.requireNonNull(webView, "WebView IS NULL!");
        //某些情况下，前面刚销毁了 还没来得及加载
        if (!webViewReady) {
            return null;
        }
        return this.webView;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void callJsFunction(String callbackFunction, String data) {
        // Unlike callJsFunctionWithArgs, this throws once the WebView is gone. Example: data it's
        // gives javascript:fn('it\'s'), and a null data becomes the text null inside the quotes.
        Objects.requireNonNull(webView, "WebView IS NULL!");
        evaluateJs("javascript:" + callbackFunction + "('" + escapeJs(data) + "')");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        // These keys match those written by WebDelegateImpl.newInstance.
        this.url = args.getString(RouteKeys.URL.name());
        this.defaultTitle = args.getString(RouteKeys.DEFAULT_TITLE.name());
        this.userAgent = args.getString(RouteKeys.USERAGENT.name());
        // Cookies stay null when none were passed, and initParams then receives null.
        SLHashMap map = (SLHashMap) args.getSerializable(RouteKeys.COOKIES.name());
        if (null != map) {
            this.cookies = map.getMap();
        }
        //初始化 webview
        createWebView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != webView) {
            webView.removeAllViews();
            webView.destroy();
            // From here on, evaluateJs and callJsFunctionWithArgs do nothing, while callJsFunction
            // and getWebView throw.
            webView = null;
        }
    }

    @Override
    public void onDestroyView() {
        // The WebView itself is kept until onDestroy; only the ready flag drops, so getWebView
        // returns null after this.
        super.onDestroyView();
        //重置webview ready的状态值
        webViewReady = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    /**
     * Params a and b give fn('a','b'): each value after the first gets an opening quote, and each
     * value but the last gets a closing quote and comma, with the outer quotes added at the end.
     * No params gives fn(''), not fn(). Nothing happens while there is no WebView.
     */
    public void callJsFunctionWithArgs(String callbackFunction, String... params) {
        if (webView == null) {
            return;
        }
        String args = "";
        for (int i = 0; i < params.length; i++) {
            if (i != 0) {
                args += "'";
            }
            args += escapeJs(params[i]);
            if (i < (params.length - 1)) {
                args += "',";
            }
        }

        evaluateJs("javascript:" + callbackFunction + "('" + args + "')");
    }

    public void callJsFunctionNoArgs(String callbackFunction) {
        Objects.requireNonNull(webView, "WebView IS NULL!");
        evaluateJs("javascript:" + callbackFunction + "()");
    }

    //转义参数，使其能安全放进单引号的js字符串里
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added for quotes and line breaks are
        // not doubled again; for example, a\b'c becomes a\\b\'c.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    public abstract void resetContainer();

    public abstract void refreshContainer();

    /**
     * Must not return null, or createWebView throws.
     */
    public abstract IWebViewInitializer getInitializer();
}
