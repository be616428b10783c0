/*
 * Hosts a web page in a fragment and bridges it to native work: saving images, uploading media and
 * Google Play billing. It is opened either by startWithTitle with a bundle or by a scheme URI
 * whose url query parameter names the page. onCreate2 reads the page address, settles a user tag,
 * then adds a WebDelegateImpl fragment. Results from WebPresenter and PayPresenter arrive through
 * the View callbacks and are sent to the page as JSON strings via delegate.callJsFunction, either
 * to fixed functions (mediaResSet, payCallBackMsg) or to the callback name the page supplied.
 * EventBus registration in onCreate2 is paired with unregistering in onDestroy.
 */
package vchat.common.web.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import com.innotech.deercommon.utils.StatusBarUtil;
import com.kevin.core.permission.IPermissionFailed;
import com.kevin.core.permission.IPermissionSuccess;
import com.kevin.core.permission.PermissionManager;
import com.kevin.core.utils.GsonUtil;
import com.kevin.core.utils.LogUtil;
import com.kevin.core.utils.SLHashMap;

import java.util.List;

import me.jessyan.autosize.internal.CancelAdapt;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import vchat.common.R;
import vchat.common.ad.interstitial.BaseWebAdActivity;
import vchat.common.call.CallPresenter;
import vchat.common.event.ErrorPageEvent;
import vchat.common.event.WebCloseEvent;
import vchat.common.manager.SchemeManager;
import vchat.common.manager.UserManager;
import vchat.common.pay.GooglePayContract;
import vchat.common.pay.PayPresenter;
import vchat.common.web.IWebviewInit;
import vchat.common.web.constant.WebConstant;
import vchat.common.web.event.EventManager;
import vchat.common.web.fragment.WebDelegateImpl;
import vchat.common.web.presenter.WebContract;
import vchat.common.web.presenter.WebPresenter;

public class WebActivity extends BaseWebAdActivity<WebPresenter> implements
        WebContract.View, GooglePayContract.View, CancelAdapt {

    /**
     * Delegates with an empty title and the title flag set to true.
     */
    public static void start(Context context, String url) {
        startWithTitle(context, url, "", true);
    }

    String url = null;
    String title = "";
    SLHashMap extras = null;
    WebDelegateImpl delegate;
    String userTag;

    /**
     * Everything goes into a nested Bundle stored under KEY_BUNDLE, which onCreate2 reads back.
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the screen.
     */
    public static void startWithTitle(Context context, String url,
            String title, boolean isShowTitle) {
        Intent intent = new Intent();
        intent.setClass(context, WebActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(WebConstant.KEY_URL, url);
        bundle.putString("key_defaultwebtitle", title);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(WebConstant.KEY_BUNDLE, bundle);
        context.startActivity(intent);
    }

    /**
     * The extra presenters are registered before the base init. This is what lets
     * getExtendPresenter(PayPresenter.class) find the pay presenter later in pay and onResume.
     */
    @Override
    protected void onPrePresenterInit() {
        registerExtendPresenter(new PayPresenter());
        registerExtendPresenter(new CallPresenter());
        super.onPrePresenterInit();
    }

    @Override
    @Nullable
    protected WebPresenter createPresenter() {
        return new WebPresenter();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_web;
    }

    @Override
    protected void onCreate2(Bundle savedInstanceState) {
        super.onCreate2(savedInstanceState);
        ButterKnife.bind(this);
        EventBus.getDefault().register(this);
        // A scheme URI takes precedence over the bundle. In that case extras and userTag stay null
        // and only url is set.
        Uri uri = SchemeManager.getInstance().getIntentData(getIntent());
        if (uri != null) {
            url = SchemeManager.getInstance().getQueryParam(uri, "url");
        } else {
            Bundle bundle = getIntent().getBundleExtra(WebConstant.KEY_BUNDLE);
            if (null != bundle) {
                url = bundle.getString(WebConstant.KEY_URL);
                bundle.getBoolean(WebConstant.KEY_SHOW_TITLE, true);
                extras = (SLHashMap) bundle.getSerializable(WebConstant.KEY_EXTRAS);
                userTag = bundle.getString(WebConstant.KEY_USER_TAG);
            }
        }
        // When no tag was passed, it falls back to " hellow" plus "/" and the user id if logged
        // in. For example, user id 42 gives " hellow/42". Both forms keep the leading space.
        if (TextUtils.isEmpty(userTag)){
            if (UserManager.getInstance().isLoggedIn()){
                userTag = " hellow/"+UserManager.getInstance().getUser().userId;
            }else {
                userTag = " hellow";
            }
        }
        // Runs last, because the fragment is built from url, title, extras and userTag as they
        // stand at this point.
        addWebFragment();
    }
    @Override
    public void onMediaResCleared() {
        // An upload failure is reported with the same mediaResSet function used for success, but
        // with an empty argument.
        if (delegate!=null){
            delegate.callJsFunction("mediaResSet","");
        }
    }

    @Override
    public void onDownloadSuccess(String callback,String path) {
        LogUtil.debug("casey_web", "download success:" + path + " callback:"
                + callback);
        // The page receives {"code":0} on success. onDownloadFailed sends {"code":1} to the same
        // callback name.
        JSONObject json = new JSONObject();
        try {
            json.put("code", 0);

            String result = json.toString();

            LogUtil.debug("casey_web", "json:"
                    + json.toString());
            delegate.callJsFunction(callback, result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMediaUploaded(String remoteUrl, String localUrl, int type) {
        LogUtil.debug("casey_web", "media upload url:"+remoteUrl+"\nlocal path:"+localUrl+"\ntype:"+type);
        JSONObject json = new JSONObject();
        try{
            // For type 2, the payload is {"remote":remote path,"loc":local path,"type":"2"}, with
            // type sent as a string.
            json.put("remote",remoteUrl);
            json.put("loc",localUrl);
            json.put("type",type+"");
            if (delegate!=null){
                delegate.callJsFunction("mediaResSet",json.toString());
            }
        }catch (JSONException e){
            e.printStackTrace();
            delegate.callJsFunction("mediaResSet","");
        }

    }

    @Override
    public void onDownloadFailed(String callback) {
        LogUtil.debug("casey_web", "download failed callback:" + callback);
        JSONObject json = new JSONObject();
        try {
            json.put("code", 1);

            String result = json.toString();

            LogUtil.debug("casey_web", "json:"
                    + json.toString());
            if (delegate!=null)
            delegate.callJsFunction(callback, result);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The result comes back through onMediaUploaded on success or onMediaResCleared on failure.
     */
    public void requestMediaUpload(String url,int type){
        presenter.uploadMedia(url, type);
    }
    /**
     * The page's callback always gets an answer. Granting storage permission starts the download,
     * and denial sends the same code 1 reply as a failed download.
     */
    public void saveImageWithPermission(String imgUrl, String callback) {
        PermissionManager.requestPermission(this, new IPermissionSuccess() {
            @Override
            public void onSuccess() {
                presenter.downloadImage(imgUrl,callback);
            }
        }, new IPermissionFailed() {
            @Override
            public void onFailed(List<String> deniedList) {
                onDownloadFailed(callback);
            }
        }, "android.permission.WRITE_EXTERNAL_STORAGE");

    }
    public void addWebFragment() {
        FrameLayout container = (FrameLayout) findViewById(R.id.fragment_container);
        // The container is emptied before the new fragment is added.
        container.removeAllViews();
        // The current user's token is appended as the URL fragment, so "page" with token abc
        // becomes "page#abc". This relies on UserManager returning a user. Each call appends to
        // the already-modified url.
        url = url + "#" + UserManager.getInstance().getUser().token;
        delegate = WebDelegateImpl.newInstance(url,
                title, extras,userTag);
        // The back handler is attached only once the WebView exists, through WebviewInit.
        delegate.setInitCallback(new WebviewInit());
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        transaction.add(R.id.fragment_container, delegate);
        transaction.commit();
    }
    //处理返回事件
    public void handleBackPress() {
        // The delegate's title is tested for the back-event marker. If the title is empty, the
        // WebView's own history is used instead.
        String url = delegate.getTitle();
        if (!TextUtils.isEmpty(url)){
            if (isBackEventUrl(url)) {
                // The page handles back itself through its JavaScript backevent function.
                delegate.callJsFunctionNoArgs("backevent");
            }else {
                delegate.loadUrl(url);
            }
        }else {
            goBackOrFinish();
        }
    }

    @Override
    public void hideLoading() {

    }

    /**
     * This is a plain substring test, so the marker matches anywhere in the string.
     */
    protected boolean isBackEventUrl(String url) {
        if (url.contains("intercept:///backevent")) {
            return true;
        }
        return false;
    }

    /**
     * The activity steps back through WebView history if possible, and finishes when there is no
     * history or no WebView.
     */
    public void goBackOrFinish() {
        WebView webView =delegate.getWebView();
        if(null!=webView){
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        }else{
            finish();
        }

    }

    /**
     * Called by the delegate when its WebView is ready. It resets the container and routes the
     * toolbar's left button through the same back logic as the system back key.
     */
    class WebviewInit implements IWebviewInit {
        @Override
        public void onWebViewInit(WebView webView) {
            delegate.resetContainer();
            delegate.setLeftClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleBackPress();
                }
            });
            // Posting defers the log until after layout, so width and height are measured values
            // rather than zero.
            delegate.getWebView().post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.info("casey_web","webview w:"+delegate.getWebView().getWidth()+" h:"+delegate.getWebView().getHeight());
                }
            });
        }
    }

    @Override
    protected int getStatusBarHeight() {
        // The WebView's vertical offset is added to the system status bar height. This needs
        // delegate and its WebView to exist when the base class asks.
        return StatusBarUtil.getStatusBarHeight(this) + (int)delegate.getWebView().getY();
    }

    @Override
    protected boolean shouldUseLightStatusBar() {
        return true;
    }

    @Override
    public void onPaySuccess(String orderId) {
        LogUtil.error("casey_web","用户取消支付");
        if (delegate!=null){
            JSONObject object = new JSONObject();
            try{
                object.put("code",1);
                object.put("msg",getString(R.string.canceled));
                delegate.callJsFunction("payCallBackMsg",object.toString());
            }catch (JSONException e){
                e.printStackTrace();
            }
        }


    }

    @Override
    public void showPayFailure(String orderId, int code, String msg, PayPresenter.FailRes failRes) {
        // The failure object is serialized with Gson and passed to payCallBackMsg unchanged. Any
        // exception from the call is caught and printed.
        String s = GsonUtil.toJson(failRes);
        LogUtil.error("casey_web","谷歌支付失败=》code:"+code+" msg:"+s);
        if (delegate!=null){
            try{
                delegate.callJsFunction("payCallBackMsg",s);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * The billing flow runs on the registered PayPresenter, with this activity passed in. The
     * results come back through onConsumeSuccess, showPayFailure and onPaySuccess.
     */
    public void pay(String productSn, String extraParam, int num, int receiver, Double price, String txn){
        ((PayPresenter)getExtendPresenter(PayPresenter.class)).launchTypeBilling(productSn,extraParam,num,receiver,price,txn, this);

    }

    @Override
    public void onConsumeSuccess(String orderId) {
        LogUtil.error("casey_web","谷歌支付成功");
        if (delegate!=null){
            JSONObject object = new JSONObject();
            try{
                // A completed purchase is reported to payCallBackMsg as {"code":0}.
                object.put("code",0);
                delegate.callJsFunction("payCallBackMsg",object.toString());
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result goes first to EventManager with the delegate, then to the chrome client when
        // one exists.
        EventManager.getInstance().onActivityResult(delegate, requestCode, resultCode, data);
        if (delegate.getChromeClient()!=null){
            delegate.getChromeClient().handleActivityResult(requestCode,resultCode,data);
        }
    }

    @Override
    protected void onDestroy() {
        if (delegate!=null){
            // The fragment container is released before unregistering. WebCloseEvent is then
            // posted so other subscribers learn the screen closed.
            delegate.releaseContainer();
        }
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().post(new WebCloseEvent());
        super.onDestroy();

    }

    @Override
    public void onBackPressed() {
        // The system back key takes the same path as the toolbar button.
        handleBackPress();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ErrorPageEvent event) {
        // Web error events are only logged here.
        LogUtil.error("casey_web","web error");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);



    }

    @Override
    protected void onResume() {
        super.onResume();
        // noOp is called on each resume only when a PayPresenter is registered.
        if (getExtendPresenter(PayPresenter.class)!=null){
            ((PayPresenter)getExtendPresenter(PayPresenter.class)).noOp();
        }
    }
}
