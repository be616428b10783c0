/*
 * Handles taps on the app's notifications. onReceive accepts only the app-scoped click action,
 * cancels the tapped notification, then routes by NotifyData type: if AppManager reports a current
 * activity it navigates straight to the target with ARouter, otherwise it stores a scheme URL as
 * pending and starts the launch route. Type 6 first collapses the status bar and accepts a friend
 * request in the background, opening the private conversation only once that call succeeds.
 * Unknown types just start the launch route.
 */
package vchat.common.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;
import com.kevin.core.app.AppManager;
import com.kevin.core.app.KlCore;
import com.kevin.core.utils.LogUtil;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

import vchat.common.analytics.Analytics;
import vchat.common.constant.Values;
import vchat.common.entity.NotifyData;
import vchat.common.entity.response.AcceptFriendResponse;
import vchat.common.manager.SchemeManager;
import vchat.common.mvp.IExec;
import vchat.common.mvp.LocaleException;
import vchat.common.mvp.RxTools2Kt;
import vchat.common.provider.ProviderFactory;
import vchat.common.util.NotificationUtil;

public class HellowMessageReceiver extends BroadcastReceiver {

    /**
     * Prefixed with the package name so the action is unique to this app; computed when the class
     * loads, so KlCore's application context must already be available.
     */
    public static final String ACTION_NOTIFY_CLICK = KlCore.getAppContext().getPackageName() + ".intent.notifyclick";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ACTION_NOTIFY_CLICK)) {
            LogUtil.log("app_receiver", "收到点击消息的广播");
            // The payload carries the notification id, type, ids and route used by every branch
            // below.
            NotifyData data = intent.getParcelableExtra("MESSAGE_RECEIVE_DATA");
            LogUtil.log("app_receiver", data.toString());
            NotificationUtil.getInstance().cancelNotification(data.getNtfyId());
            // Decides between in-app navigation and a cold start through the launch route.
            Activity activity = AppManager.getInstance().getCurrentActivity();
            switch (data.getType()) {
                case 1:
                    // Only this branch reports the generic notifyclick event.
                    reportNotifyClick(data);
                    if (activity == null) {
                        openSchemeOrLaunch(SchemeManager.getInstance().privateConversationUrl(data.getRongyId()));
                    } else {
                        Postcard card = ARouter.getInstance().build("/message/conversation/detail");
                        card.withString("targetId", data.getRongyId());
                        card.withInt("type", Values.CONVERSATION_PRIVATE);
                        card.navigation(activity);
                    }

                    break;
                case 2:

                    if (activity == null) {
                        openSchemeOrLaunch(SchemeManager.getInstance().groupConversationUrl(data.getRongyId()));
                    } else {
                        Postcard card = ARouter.getInstance().build("/message/groupconversation/detail");
                        card.withString("targetId", data.getRongyId());
                        card.navigation(activity);
                    }


                    break;
                case 3://点击好友通知
                    if (activity == null) {
                        openSchemeOrLaunch(SchemeManager.getInstance().contactDetailUrl(String.valueOf(data.getUserId())));
                    } else {
                        Postcard card = ARouter.getInstance().build("/contacts/detail");
                        card.withLong("user_id", data.getUserId());
                        card.navigation();
                    }
                    break;
                case 4:
                    //系统通知
                    try {
                        // Tracked under sysnoti_click with the message type as a string; the route
                        // is opened even if tracking throws.
                        int messageType = data.getMessageType();
                        HashMap<String, String> params = new HashMap<>();
                        params.put("type", String.valueOf(messageType));
                        Analytics.getInstance().trackClickWithParams("sysnoti_click", params);
                    } catch (Exception ex) {
                        // analytics failures are ignored
                    }
                    if (activity == null) {
                        openSchemeOrLaunch(data.getRoute());
                    } else {
                        // With an activity present the route opens directly; otherwise it waits as
                        // the pending URL.
                        SchemeManager.getInstance().openUrl(activity, data.getRoute());
                    }

                    break;
                case 6:
                    collapseStatusBar(context);
                    openConversation(data, activity);
                    break;
                // Any other type, such as 5, launches the app with no pending URL.
                default:
                    openSchemeOrLaunch(null);
                    break;
            }
        }
    }

    /**
     * Accepts the friend request from this notification's user, passing 10 as the source, before
     * opening the chat; activity is the one captured when the broadcast arrived. If the accept
     * call fails, onError does nothing and no conversation opens.
     */
    private void openConversation(final NotifyData data, final Activity activity) {
        RxTools2Kt.execAsync(new IExec<AcceptFriendResponse>() {
            @Override
            public AcceptFriendResponse doInBackground() throws Exception {
                return ProviderFactory.getInstance().getFriendProvider().acceptFriend(data.getUserId(), 10);
            }

            @Override
            public void onSuccess(AcceptFriendResponse acceptFriendResponse) {

                if (activity == null) {
                    String url = SchemeManager.getInstance().privateConversationUrl(data.getRongyId());
                    openSchemeOrLaunch(url);
                } else {
                    Postcard card = ARouter.getInstance().build("/message/conversation/detail");
                    card.withString("targetId", data.getRongyId());
                    card.withInt("type", Values.CONVERSATION_PRIVATE);
                    card.navigation(activity);
                }


            }

            @Override
            public void onError(@NotNull LocaleException e) {

            }
        });
    }

    /**
     * The status bar service is not in the public SDK, so its collapse method is found by
     * reflection: collapse up to API 16 and collapsePanels after. Any failure is only printed, and
     * the caller goes on to open the conversation.
     */
    private void collapseStatusBar(Context context) {
        try {
            Object statusBarManager = context.getSystemService("statusbar");
            Method collapse;
            if (Build.VERSION.SDK_INT <= 16) {

                collapse = statusBarManager.getClass().getMethod("collapse");
            } else {
                collapse = statusBarManager.getClass().getMethod("collapsePanels");
            }
            collapse.invoke(statusBarManager);
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }


    private void reportNotifyClick(NotifyData data) {

        // Unlike the system-notification branch, values go in without being converted to strings.
        HashMap props = new HashMap<>();
        props.put("type", data.getMessageType());
        props.put("msgid", data.getMessageId());
        props.put("fromuid", data.getUserId());

        Analytics.getInstance().trackClickWithParams("notifyclick", props);

    }

    /**
     * A null or empty URL, as passed by the default branch, skips the pending step and only starts
     * the launch route.
     */
    private void openSchemeOrLaunch(String url) {
        if (!TextUtils.isEmpty(url)) {
            // keep the url pending, then start from the launch route
            SchemeManager.getInstance().setPendingUrl(url);
        }

        ARouter.getInstance().build("/app/launch").navigation();


    }
}
