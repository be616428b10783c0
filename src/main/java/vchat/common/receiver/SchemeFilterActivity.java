package vchat.common.receiver;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.android.arouter.launcher.ARouter;
import com.kevin.core.http.net.RestClient;
import com.kevin.core.utils.LogUtil;

import vchat.common.constant.Values;
import vchat.common.manager.SchemeManager;
import vchat.common.web.view.WebActivity;

/**
 * Opens the app's deep links (SchemeManager's URLs, the scheme in the manifest's SCHEME
 * meta-data): a private or group chat, a user's profile, the main page (kept pending for it) or a
 * web page; anything else opens the app from its launch screen. It shows nothing itself.
 */
public class SchemeFilterActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = SchemeManager.getInstance().getIntentData(getIntent());
        if (uri != null) {
            dispatch(uri);
        }
        // finish runs whether or not a link was found, so this activity never stays open.
        finish();
    }

    private void dispatch(Uri uri) {
        // A link with no path matches no branch and opens the launch screen.
        String path = uri.getPath() == null ? "" : uri.getPath();
        LogUtil.debug("alex_scheme", "deep link: " + uri);
        String targetId = SchemeManager.getInstance().getQueryParam(uri, "targetId");
        // Only the end of the path is compared, so any prefix is accepted. A chat link with an
        // empty targetId matches no branch and opens the launch screen.
        if (path.endsWith("/privateconversation") && !TextUtils.isEmpty(targetId)) {
            ARouter.getInstance().build("/message/conversation/detail")
                    .withString("targetId", targetId)
                    .withInt("type", Values.CONVERSATION_PRIVATE)
                    .navigation(this);
        } else if (path.endsWith("/groupconversation") && !TextUtils.isEmpty(targetId)) {
            ARouter.getInstance().build("/message/groupconversation/detail")
                    .withString("targetId", targetId)
                    .navigation(this);
        } else if (path.endsWith("/contactdetail")) {
            // A missing or non-numeric userId opens the profile of user 0.
            long userId = parseLong(SchemeManager.getInstance().getQueryParam(uri, "userId"));
            ARouter.getInstance().build("/contacts/detail")
                    .withLong("user_id", userId)
                    .navigation(this);
        } else if (path.endsWith("/mainpage")) {
            // The link is stored before navigating, so it is already pending when the home page
            // starts.
            SchemeManager.getInstance().setPendingUrl(uri.toString());
            ARouter.getInstance().build("/app/home").navigation(this);
        } else if (path.endsWith("/web") && !TextUtils.isEmpty(SchemeManager.getInstance().getQueryParam(uri, "url"))) {
            // Only the back end's own pages open in the app, where they get the token and the
            // qchat bridge; any other address opens in the browser.
            Uri page = Uri.parse(SchemeManager.getInstance().getQueryParam(uri, "url"));
            String base = RestClient.getBaseUrl();
            // The host must match the base URL's host, ignoring case. A backslash anywhere in the
            // page, a page without a host, or no base URL all send the page to the browser.
            if (base == null || page.getHost() == null || page.toString().contains("\\")
                    || !page.getHost().equalsIgnoreCase(Uri.parse(base).getHost())) {
                SchemeManager.getInstance().openUrl(this, page.toString());
                return;
            }
            Intent web = new Intent(Intent.ACTION_VIEW, uri);
            web.setClass(this, WebActivity.class);
            startActivity(web);
        } else {
            ARouter.getInstance().build("/app/launch").navigation(this);
        }
    }

    /**
     * Long.parseLong throws NumberFormatException for null or non-numeric text. Both cases become
     * 0.
     */
    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (RuntimeException e) {
            return 0L;
        }
    }
}
