/*
 * Prompts the user to turn on this app's notifications, driven by tab switches in the main screen.
 * onTabChange is the only public entry point. Its first call in a process always runs a check.
 * After that, only a switch to tab index 3 runs a check, and it does so once, when the chat
 * provider reports any message. Each check records an analytics click for the current notification
 * state. When notifications are off and a current activity exists, it shows a TipsDialog whose
 * confirm button opens the system notification settings. The single instance comes from a
 * synchronized lazy property.
 */
package vchat.common.manager

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View

import androidx.core.app.NotificationManagerCompat

import com.blankj.utilcode.util.SPUtils
import com.kevin.core.app.AppManager
import com.kevin.core.app.KlCore
import com.kevin.core.utils.LogUtil

import vchat.common.R
import vchat.common.analytics.Analytics
import vchat.common.provider.ProviderFactory
import vchat.common.widget.dialog.DialogBtnListener
import vchat.common.widget.dialog.TipsDialog

class NotificationPermisChecker private constructor() {

    /**
     * Held in memory only, so it is true again in each new process, while the message-tab flag in
     * SPUtils persists across launches.
     */
    private var firstTab = true

    companion object {
        @JvmStatic
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            NotificationPermisChecker()
        }
    }

    /**
     * Uses whatever activity AppManager reports as current; if that is null, doCheck only records
     * analytics and shows nothing.
     */
    private fun checkAndShowDialog() {
        doCheck(AppManager.getInstance().currentActivity, 0)
    }

    /**
     * The SPUtils flag is set before the check runs, so this path prompts at most once per saved
     * preferences, even if the dialog is dismissed. While there are no messages the flag stays
     * unset, so later switches to tab 3 check again.
     */
    private fun checkMessageTab() {
        val hasNewMsg = hasMessages()
        LogUtil.debug("zhangsan", "message = $hasNewMsg")
        if (hasNewMsg) {
            val sp = SPUtils.getInstance()
            val hint = sp.getBoolean("checkForMessageTabWhenSomeMessages", false)
            LogUtil.debug("zhangsan", "checked = $hint")
            if (!hint) {
                sp.put("checkForMessageTabWhenSomeMessages", true)
                doCheck(AppManager.getInstance().currentActivity, 0)
            }
        }
    }

    /**
     * Analytics are recorded on every call, with one id when notifications are enabled and another
     * when they are not. tips == 0 selects the default title; any other value is used as a string
     * resource id. Returns true only when the dialog was shown.
     */
    private fun doCheck(activity: Activity?, tips: Int): Boolean {
        val context = KlCore.getApplicationContext()
        val enabled = areNotificationsEnabled(context)
        LogUtil.debug("zhangsan", "doCheck $enabled ${activity != null}")
        val noticeId = if (enabled) "503" else "502"
        Analytics.instance.trackClick(noticeId)
        if (!enabled && activity != null) {
            LogUtil.debug("zhangsan", activity.toString())
            showDialog(tips, activity)
            return true
        }
        return false
    }

    /**
     * Any exception counts as disabled, which leads to the dialog being shown rather than skipped.
     */
    private fun areNotificationsEnabled(context: Context): Boolean {
        return try {
            val notificationCompat = NotificationManagerCompat.from(context)
            notificationCompat.areNotificationsEnabled()
        } catch (e: Exception) {
            false
        }
    }

    private fun showDialog(tips: Int, activity: Activity) {
        LogUtil.debug("zhangsan", "show dialog $tips $activity")
        val builder = TipsDialog.builder()
        builder.setTitle(activity.getString(if (tips == 0) R.string.turn_on_notification else tips))
            .setContent(KlCore.getApplicationContext().getString(R.string.turn_on_notification_tips))
            .setConfirmText(KlCore.getApplicationContext().getString(R.string.contacts_permiss_dialog_btn))
            .setCancelable(true)
            .setCancelListener(null)
        builder.setConfirmListener(object : DialogBtnListener<TipsDialog> {
            override fun onClick(dialog: TipsDialog?, id: View?): Boolean {
                openNotificationSettings(activity)
                return false
            }
        })
        builder.build(activity)
            .show()
    }

    private fun hasMessages(): Boolean {
        val chat = ProviderFactory.getInstance().getChatProvider();
        return chat.hasAnyMessage();
    }

    /**
     * SDK 26 and up opens the app notification settings with the package extra. SDK 21 to 25 uses
     * the same action with app_package and app_uid extras. SDK 19 and 20 open the app details
     * page. Below 19 nothing is started.
     */
    private fun openNotificationSettings(context: Context) {
        if (Build.VERSION.SDK_INT >= 26) {
            val intent = Intent()
            //android 8.0引导
            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
            intent.putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
            intent.putExtra("android.provider.extra.CHANNEL_ID", context.applicationInfo.uid)
            context.startActivity(intent)
        } else if (Build.VERSION.SDK_INT >= 21) {
            //android 5.0-7.0
            val intent = Intent()
            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
            intent.putExtra("app_package", context.applicationContext.packageName)
            intent.putExtra("app_uid", context.applicationInfo.uid)
            context.startActivity(intent)
        } else if (Build.VERSION.SDK_INT >= 19) {
            val intent = Intent()
            intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
            intent.addCategory("android.intent.category.DEFAULT")
            intent.data = Uri.parse("package:" + context.applicationContext.packageName)
            context.startActivity(intent)
        }
    }

    /**
     * old is only logged. The first call checks whatever tab is passed, even 3, and that path
     * ignores the message-tab flag.
     */
    fun onTabChange(tab: Int, old: Int) {
        LogUtil.debug("zhangsan", "tabChange $tab $old $firstTab")
        if (firstTab) {
            checkAndShowDialog()
            firstTab = false
        } else if (tab == 3) {
            checkMessageTab()
        }
    }

}
