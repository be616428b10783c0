package vchat.common.web;

import android.content.Context;

import vchat.common.web.view.WebActivity;

/**
 * Opens a web page of the app in WebActivity, under the given title.
 */
public class WebUtil {

    public static void openWeb(Context context, String title, String url) {
        WebActivity.startWithTitle(context, url, title, true);
    }
}
