package vchat.common.share;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import vchat.common.R;
import vchat.common.analytics.Analytics;
import vchat.common.entity.response.ConfigInfo;
import vchat.common.entity.response.ShareInfo;
import vchat.common.manager.ConfigManager;

/**
 * Invites friends through the system share sheet, with the "default" share line of the app's
 * config (its text and download link). The share is reported to Analytics when it starts and,
 * for a share started for a result (request code REQUEST_SHARE), when it comes back.
 */
public final class ShareHelper {

    public static final int REQUEST_SHARE = 4132;

    private ShareHelper() {
    }

    /**
     * Opens the share sheet; with forResult the activity gets REQUEST_SHARE back. from and page
     * name where the share was started, for Analytics.
     */
    public static void startShare(Activity activity, boolean forResult, String from, String page) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, shareText(activity));
        // A null title leaves the chooser's title to the system.
        Intent chooser = Intent.createChooser(send, null);
        if (forResult) {
            activity.startActivityForResult(chooser, REQUEST_SHARE);
        } else {
            activity.startActivity(chooser);
        }
        // share_start is tracked right after launch, whether or not the user goes on to share.
        track("share_start", from, page, null);
    }

    public static void reportShareResult(boolean success, String from, String page) {
        track("share_result", from, page, success ? "1" : "0");
    }

    private static String shareText(Activity activity) {
        ShareInfo.BaseShare line = null;
        ConfigInfo config = ConfigManager.getInstance().getConfig();
        if (config != null && config.share != null && config.share.list != null) {
            for (ShareInfo.BaseShare share : config.share.list) {
                // The first line is used unless a line named "default" appears; the last "default"
                // wins. For example, [a, default, b] gives default, and [a, b] gives a.
                if (line == null || "default".equals(share.lineName)) {
                    line = share;
                }
            }
        }
        if (line == null) {
            // No config line at all gives the built-in text with an empty link.
            return activity.getString(R.string.groupchat_share_text, "");
        }
        // Without a description, the built-in text carries the link. With one, the description is
        // used, followed by the link when there is one.
        if (TextUtils.isEmpty(line.desc)) {
            return activity.getString(R.string.groupchat_share_text, line.link == null ? "" : line.link);
        }
        return TextUtils.isEmpty(line.link) ? line.desc : line.desc + " " + line.link;
    }

    private static void track(String action, String from, String page, String result) {
        Map<String, String> data = new HashMap<>();
        // A null from is stored as it is. result is left out when null, so share_start carries
        // none.
        data.put("from", from);
        if (result != null) {
            data.put("result", result);
        }
        Analytics.getInstance().trackEvent(page, action, data);
    }
}
