package vchat.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.kevin.core.app.KlCore;
import com.kevin.core.utils.LogUtil;

import vchat.common.util.NotificationUtil;

/**
 * Told when the user swipes one of the app's notifications away: that notification's unread
 * count is cleared, so the launcher badge no longer counts it.
 */
public class HellowMessageDeleteReceiver extends BroadcastReceiver {

    /**
     * Carries the package name, like HellowMessageReceiver.ACTION_NOTIFY_CLICK, so only this
     * app's own delete intents match.
     */
    public static final String ACTION_NOTIFY_DELETE = KlCore.getAppContext().getPackageName() + ".intent.notifydelete";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action delivered here is ignored.
        if (ACTION_NOTIFY_DELETE.equals(intent.getAction())) {
            // The notification id comes from the MESSAGE_DELETE_DATA extra. It is null when the
            // intent lacks that extra, and it is passed on unchanged.
            String notifyId = intent.getStringExtra("MESSAGE_DELETE_DATA");
            LogUtil.log("app_receiver", "notification deleted: " + notifyId);
            NotificationUtil.getInstance().markAsRead(notifyId);
        }
    }
}
