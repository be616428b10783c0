/*
 * Concrete web fragment that acts as its own WebView initializer and as the listener for both the
 * page client and the chrome client. It wraps the WebView in a WebviewContainer that getLayout
 * builds lazily, and it loads the start URL through the Router in initView. Load callbacks become
 * container state: a start clears the error flag, an offline error shows the error view with a
 * retry that reloads, and a finish shows content only if no error was flagged. Page titles are
 * shown unless an error is flagged, in which case the title is blanked.
 */
package vchat.common.web.fragment;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.stetho.common.LogUtil;
import com.kevin.core.utils.SLHashMap;

import java.util.HashMap;

import vchat.common.web.IWebViewInitializer;
import vchat.common.web.IWebviewInit;
import vchat.common.web.WebViewInitializer;
import vchat.common.web.chromeclient.WebChromeClientImpl;
import vchat.common.web.client.WebViewClientImpl;
import vchat.common.web.route.RouteKeys;
import vchat.common.web.route.Router;

public class WebDelegateImpl extends WebDelegate {
    WebviewContainer container = null;
    WebChromeClientImpl chromeClient;
    IWebviewInit initCallback = null;

    /**
     * Arguments go into a Bundle under the RouteKeys names that WebDelegate.onCreate reads back;
     * cookies may be null.
     */
    public static WebDelegateImpl newInstance(String url, String defaultTitle, @Nullable SLHashMap cookies, String ua) {
        final Bundle args = new Bundle();
        args.putString(RouteKeys.URL.name(), url);
        args.putString(RouteKeys.DEFAULT_TITLE.name(), defaultTitle);
        args.putString(RouteKeys.USERAGENT.name(), ua);
        args.putSerializable(RouteKeys.COOKIES.name(), cookies);
        WebDelegateImpl delegate = new WebDelegateImpl();
        delegate.setArguments(args);
        return delegate;
    }

    @Override
    public Object getLayout() {
        // The container is created on the first call and reused after that, so repeated calls from
        // BaseDelegate return the same View.
        ensureContainer();
        return container;
    }

    @Override
    public void showError() {
        if (null != container) {
            //设置网络错误的时候是true
            container.setError(true);
            container.showErrorView();
            container.refresh();
            setContainerTitle("");
            // On retry, the container is reset and the page reloaded, and the reload is then
            // flagged as coming from the error view.
            container.setWebErrerReloadListener(new WebErrorView.IErrorView() {
                @Override
                public void onRetry() {
                    container.reset();
                    reloadWebView();
                    //表示是点击重试过来的这个错误
                    container.setReloadingFromError(true);
                }
            });
        }
    }

    public void reloadWebView() {
        // Nothing is reloaded while getWebView returns null, and the call throws if the WebView
        // has already been destroyed.
        WebView webView = getWebView();
        if (null != webView) {
            webView.reload();
        }
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState, @NonNull View v) {
        if (getUrl() != null) {
            Router.getInstance().loadPage(this, getUrl());
        }
        // The callback fires only if it was set before the view is created, and only while the
        // WebView is ready.
        if (initCallback != null) {
            if (getWebView() != null) {
                initCallback.onWebViewInit(getWebView());
            }
        }
    }

    public void setLeftClickListener(View.OnClickListener listener) {
        if (null != container) {
            container.setLeftClickListener(listener);
        }
    }


    public void setContainerTitle(String title) {
        if (null != container) {
            container.setTitleText(title);
        }
    }

    public void setInitCallback(IWebviewInit initCallback) {
        this.initCallback = initCallback;
    }

    @Override
    public WebView setupWebView(WebView webView) {
        new WebViewInitializer().init(webView);
        return webView;
    }

    @Override
    public void initParams(HashMap<String, Object> cookies) {

    }

    @Override
    public IWebViewInitializer getInitializer() {
        // Returning this makes createWebView use this class's initWebView, setupWebView and client
        // factories.
        return this;
    }

    @Override
    public WebView initWebView(WebView webView, String ua) {
        WebSettings webSettings = webView.getSettings();
        String mWebViewUserAgent = webSettings.getUserAgentString();
        // ua is appended straight onto the default user agent with no separator, so any space must
        // be part of ua.
        webSettings.setUserAgentString(mWebViewUserAgent + ua);
        return webView;
    }

    @Override
    public WebViewClient getWebViewClient() {
        WebViewClientImpl client = new WebViewClientImpl(getActivity(), this);
        client.setWebClient(this);
        return client;
    }

    @Override
    public WebChromeClient getWebChromeClient() {
        // The created chrome client is kept for getChromeClient, which returns null until
        // createWebView has run.
        chromeClient = new WebChromeClientImpl(this, this);
        return chromeClient;
    }

    public void loadUrl(String url) {
        WebView webView = getWebView();
        if (null != webView) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onProgress(int newProgress) {
        LogUtil.d("onLoadPageProgress");
        if (null != container) {
            container.setProgress(newProgress);
        }
    }

    @Override
    public void onPageLoadEnd() {
        LogUtil.d("onPageLoadEnd");
        if (null != container) {
            container.onLoadFinished();
            // The flag set by showError lasts until the next onPageLoadStart; while it is set, the
            // title is blanked instead of the content being shown.
            if (!container.isError()) {
                if (container.shouldShowContent()) {
                    container.showContent();
                }
            } else {
                container.setTitleText("");
            }
        }
    }

    @Override
    public void onTitleReceived(String title) {
        // container is null-checked here, like the other callbacks.
        if (null != container && container.isError()) {
            //设置为空白
            setContainerTitle("");
        } else {
            setContainerTitle(title);
        }
    }

    @Override
    public void onPageLoadStart() {
        LogUtil.d("onPageLoadStart");
        // Each new load starts as not in error, and showError sets the flag again if the load
        // fails while offline.
        if (null != container) {
            //开始默认是我们设置的false
            container.setError(false);
            container.onLoadStarted();
        }
    }


    @Override
    public void resetContainer() {
        if (container != null) {
            container.reset();
        }
    }

    @Override
    public void refreshContainer() {
        if (container != null) {
            container.refresh();
        }
    }

    public WebChromeClientImpl getChromeClient() {
        return chromeClient;
    }

    /**
     * Once released, the container is dropped, so the next getLayout builds a new one, and the
     * container setters do nothing until then.
     */
    public void releaseContainer() {
        if (container != null) {
            container.release();
        }
        container = null;
    }

    /**
     * 可能在第一次初始化的时候container是空的
     */
    private void ensureContainer() {
        if (null == container) {
            container = new WebviewContainer(getContext());
            container.initViews();
            container.initDefaults();
            // Relies on the WebView built in onCreate: getWebView throws if it is missing and
            // gives null if it is not ready.
            container.attachWebView(getWebView());
            container.setTitleText(getDefaultTitle());
        }
    }
}
