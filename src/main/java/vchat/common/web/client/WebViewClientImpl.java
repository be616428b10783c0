package vchat.common.web.client;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.kevin.core.app.AppManager;
import com.kevin.core.http.utils.NetWorkUtil;
import com.kevin.core.utils.LogUtil;

import java.util.List;

import vchat.common.R;
import vchat.common.util.ResUtil;
import vchat.common.web.fragment.WebDelegate;
import vchat.common.web.route.Router;

public class WebViewClientImpl extends WebViewClient {
    private IWebClient webClient = null;
    private final WebDelegate delegate;
    /**
     * Used for the network check and for resolving and starting external intents; WebDelegateImpl
     * passes its host activity here.
     */
    private Context context;

    public WebViewClientImpl(Context context, WebDelegate delegate) {
        this.context = context;
        this.delegate = delegate;
    }

    public void setWebClient(IWebClient webClient) {
        this.webClient = webClient;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        LogUtil.debug("app_web", "onPageFinished");
        if (webClient != null) {
            webClient.onPageLoadEnd();
        }
    }

    @Override
    public void onPageStarted(WebView webView, String url, android.graphics.Bitmap favicon) {
        super.onPageStarted(webView, url, favicon);
        LogUtil.debug("app_web", "onPageStarted url:" + url);
        if (webClient != null) {
            webClient.onPageLoadStart();
        }
    }

    @Override
    public void onReceivedError(WebView webWiew, WebResourceRequest webRequest, WebResourceError webError) {
        super.onReceivedError(webWiew, webRequest, webError);
        LogUtil.debug("app_web", "onReceivedError error  web url:" + webWiew.getUrl());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LogUtil.debug("app_web", "error request url:" + webRequest.getUrl().toString());
            if (webRequest != null && webRequest.getUrl() != null) {
                final String getUrl = webRequest.getUrl().toString();
                // Failures of requests whose URL contains either of these two prefixes are dropped
                // here, so they never reach the network check or showError.
                if (!TextUtils.isEmpty(getUrl) && (getUrl.contains("https://pages.example/") || getUrl.contains("http://collector.example:8887"))) {
                    return;
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LogUtil.debug("app_web", "errorcode:" + webError.getErrorCode() + " errorDescpt:" + webError.getDescription().toString());
        }
        // While the network is available an error is only logged; the listener's error view
        // appears only when the device is offline.
        if (!NetWorkUtil.isNetworkAvailable(context)) {
            if (webClient != null) {
                webClient.showError();
            }
        }
    }

    @Override
    public void onReceivedHttpError(WebView webWiew, WebResourceRequest webRequest, WebResourceResponse webError) {
        super.onReceivedHttpError(webWiew, webRequest, webError);
        LogUtil.debug("app_web", "onReceivedHttpError");
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        LogUtil.debug("app_web", "onReceivedSslError:" + error);
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        LogUtil.debug("app_web", "onPageStarted url:" + url);
        if (!url.startsWith("http") && !url.startsWith("file:///") && !url.startsWith("local:///")) {
            LogUtil.info("app_web", "url:" + url);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // When no activity can take the intent nothing is started, but true is still returned
            // so the WebView does not try to load the unknown scheme either.
            boolean canHandle = activities.size() > 0;
            if (canHandle) {
                context.startActivity(intent);
                // Runs only after a successful hand-off to another app.
                AppManager.getInstance().finishCurrentActivity();
            }
            return true;
        } else if (url.startsWith("local:///")) {
            return Router.getInstance().handleUrl(delegate, url);
        }
        return false;
    }
}
