/*
 * Reports page views, clicks, shows, receives, snaps and ad events to the DataTracker pipeline,
 * sends every kind except page shows and hides to MobclickAgent as well, and records errors in
 * Crashlytics. Shown activities are kept in an insertion-ordered set of Page entries: its last
 * entry names the current page stamped on events, and all entries joined by slashes form the path
 * sent with each page show and hide. Every tracker event is built by newInnoEvent and sent through
 * sendTrackerEvent, which adds the server time. login and logout toggle a user id that blocks
 * re-login, is copied into ad reports, and starts or stops the heartbeat timer.
 */
package vchat.common.analytics

import android.app.Activity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jifen.platform.datatracker.DataTracker
import com.kevin.core.app.KlCore
import com.kevin.core.http.net.ServerTimeManager
import com.kevin.core.utils.LogUtil
import com.umeng.analytics.MobclickAgent
import retrofit2.Call
import vchat.common.manager.HeartBeatReportManager
import vchat.common.manager.UserManager
import vchat.common.manager.VipManager
import vchat.common.mvp.IExec
import vchat.common.mvp.LocaleException
import vchat.common.mvp.execute
import vchat.common.util.ChannelUtil
import vchat.common.util.DeviceInfoUtil

class Analytics private constructor() : IAnalytics {
    companion object {
        @JvmStatic
        val instance: Analytics by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { Analytics() }
        /**
         * Resolved through Router on the first postJsonSync call, not when the class loads.
         */
        private val service: IAnalyticsService by lazy { Router.getService(IAnalyticsService::class.java) }
    }

    /**
     * Zero means no user: login only takes effect while it is zero, and logout sets it back to
     * zero.
     */
    private var userId: Long = 0L
    private var initialized = false

    /**
     * Insertion order makes the last element the most recently added page still present. Adding a
     * page whose activity is already in the set leaves its position unchanged.
     */
    private val pageStack = LinkedHashSet<Page>()

    // A page is identified by the hash code of its activity instance
    class Page(activity: Activity, name: String) {
        // Captured once, so equality and hashing follow the activity instance, not the display
        // name.
        private val hashCode = activity.hashCode()
        // With no annotation name, the last dot-separated segment of localClassName is used; for
        // example, "ui.chat.ChatActivity" gives "ChatActivity".
        private val name = if (name.isEmpty()) {
            val className = activity.localClassName
            val splits = className.split(".")
            if (splits.isEmpty()) {
                activity.localClassName
            } else {
                splits[splits.size - 1]
            }
        } else {
            name
        }

        fun getName(): String {
            return name
        }

        override fun equals(other: Any?): Boolean {
            return when {
                this === other -> true
                other == null || javaClass != other.javaClass -> false
                else -> hashCode == other.hashCode()
            }
        }

        override fun hashCode(): Int {
            return hashCode
        }
    }

    private fun getCurrentPageName(): String {
        // "Unknown" is stamped on events fired while no page is in the set.
        return pageStack.lastOrNull()?.getName() ?: "Unknown"
    }

    private fun getTopPageNameOrNull(): String? {
        return pageStack.lastOrNull()?.getName()
    }

    private fun showPage(activity: Activity?, extra: HashMap<String, String>?) {
        if (null == activity) return

        val pageAnnotation = activity.javaClass.getAnnotation(IPage::class.java)
        val name = pageAnnotation?.name ?: ""
        val page = Page(activity, name)
        // Read before the add, so the refer page is whatever was on top before this activity
        // appeared.
        val previousPage = getTopPageNameOrNull()
        pageStack.add(page)

        val event = this.newInnoEvent()
        event.setPage(page.getName())
        previousPage?.run {
            event.setReferPage(this)
        }
        val eventParam = HashMap<String, String>()
        // Computed after the add, so the path ends with this page, for example
        // "MainActivity/ChatActivity".
        val path = getPagePath()
        eventParam["path"] = path
        // Extras are merged after the path, so an extra keyed "path" replaces the computed one.
        if (null != extra) {
            eventParam.putAll(extra)
        }

        event.setActionPageShow()
        sendTrackerEvent(event, eventParam)
        LogUtil.trace("devtrace", activity.localClassName + " " + activity.hashCode() + " " + path)
    }

    private fun hidePage(activity: Activity?) {
        if (null == activity) return

        val pageAnnotation = activity.javaClass.getAnnotation(IPage::class.java)
        val name = pageAnnotation?.name ?: ""
        val page = Page(activity, name)
        // Removed before the path is built, so the hide event's path no longer contains the hidden
        // page.
        pageStack.remove(page)

        val path = getPagePath()

        val event = this.newInnoEvent()
        event.setPage(page.getName())
        event.setActionPageHide()

        val eventParam = HashMap<String, String>()
        eventParam["path"] = path
        sendTrackerEvent(event, eventParam)
        LogUtil.trace("devtrace", activity.localClassName + " " + activity.hashCode() + " " + path)
    }

    /**
     * Joins names in insertion order with "/" and no trailing separator; an empty set yields an
     * empty string.
     */
    fun getPagePath(): String {
        val builder = StringBuilder()
        val iterator = pageStack.iterator()
        var index = 0
        while (iterator.hasNext()) {
            builder.append(iterator.next().getName())
            if (index < pageStack.size - 1) {
                builder.append("/")
            }
            index++
        }
        return builder.toString()
    }

    private fun newInnoEvent(): DataTracker.InnoDataTrackerRequest {
        val event = DataTracker.newEvent()
        event.setPlatform("android")
        event.setTopic("data_tracker")
        return event
    }

    private fun sendTrackerEvent(request: DataTracker.InnoDataTrackerRequest, eventParamsMap: HashMap<String, String>?) {
        // Copies the caller's map, so the caller's map is never modified; a null map yields only
        // the time field.
        val params = HashMap<String, String>()
        eventParamsMap?.let {
            params.putAll(eventParamsMap)
        }
        val timeManager = ServerTimeManager.getInstance()
        val time = timeManager.getServerTimeString()
        // Written last, so it overwrites any caller-supplied event_server_time value.
        params["event_server_time"] = time
        request.setExtra(params)
        request.track()
    }

    /**
     * Activities whose IPage annotation sets ignoreAuto are skipped here; onPageShow and
     * onPageHide skip this check, so such activities can still report manually.
     */
    fun autoShowPage(activity: Activity?) {
        if (null != activity) {
            activity.javaClass.getAnnotation(IPage::class.java)?.run {
                if (this.ignoreAuto) {
                    return@autoShowPage
                }
            }
            showPage(activity, null)
        }
    }

    fun autoHidePage(activity: Activity?) {
        if (null != activity) {
            activity.javaClass.getAnnotation(IPage::class.java)?.run {
                if (this.ignoreAuto) {
                    return@autoHidePage
                }
            }
            hidePage(activity)
        }
    }

    fun onPageShow(activity: Activity?, extra: HashMap<String, String>?) {
        showPage(activity, extra)
    }

    fun onPageHide(activity: Activity?) {
        hidePage(activity)
    }

    fun trackReceive(eventCode: String, data: HashMap<String, String>?) {
        val pageName = getCurrentPageName()
        val event = this.newInnoEvent()
        event.setPage(pageName)
        event.setAction("receive")
        event.setEventId(eventCode)
        // The same possibly-null map goes to both trackers; a MobclickAgent exception is sent to
        // Crashlytics instead of reaching the caller.
        this.sendTrackerEvent(event, data)

        try {
            MobclickAgent.onEvent(KlCore.getContext(), eventCode, data)
        } catch (e: Exception) {
            recordException2(e)
        }
    }

    fun trackEvent(eventNo: String, action: String, data: Map<String, String>?) {
        // Copies the read-only Map into a HashMap, which both sendTrackerEvent and MobclickAgent
        // receive.
        val eventParam = HashMap<String, String>()
        if (null != data) {
            eventParam.putAll(data)
        }

        val pageName = getCurrentPageName()

        val event = this.newInnoEvent()
        event.setEventId(eventNo.toString())
        event.setPage(pageName)
        event.setAction(action)

        this.sendTrackerEvent(event, eventParam)

        try {
            MobclickAgent.onEvent(KlCore.getContext(), eventNo, eventParam)
        } catch (e: Exception) {
            recordException2(e)
        }
    }

    override fun isLoggedIn(): Boolean {
        // Only positive ids count as logged in.
        return userId > 0
    }

    override fun login(uid: Long) {
        // A second login is ignored, even with a different uid, until logout resets the id to
        // zero.
        if (userId != 0L) {
            return
        }
        userId = uid
        LogUtil.setUserId(userId)
        HeartBeatReportManager.instance.startReportTimer()
        UserManager.getInstance().refreshUserInfoAsync()
        // The MobclickAgent and Crashlytics sign-ins run through execute; their exceptions are
        // recorded rather than thrown.
        execute(object : IExec<Long> {
            override fun onError(e: LocaleException) {
                recordException2(e)
            }

            override fun doInBackground(): Long? {
                LogUtil.trace("devtrace", "")
                try {
                    val uid = uid.toString()
                    MobclickAgent.onProfileSignIn(uid)
                    FirebaseCrashlytics.getInstance().setUserId(uid)
                } catch (e: Exception) {
                    recordException2(e)
                }
                return null
            }

            override fun onSuccess(result: Long?) {

            }
        }, Analytics::class.java)

        // Only used in the trace line below.
        val channel = DeviceInfoUtil.h(KlCore.getContext())
        LogUtil.trace("devtrace", "login <$userId> $channel")
    }

    fun logout() {
        val logoutUid = userId
        // Cleared before the check, so a repeated logout returns early without resetting VIP state
        // or stopping the heartbeat again.
        userId = 0
        if (logoutUid == 0L) {
            return
        }
        VipManager.getInstance().reset()
        HeartBeatReportManager.instance.stopReportTimer()
        // Sign-off runs through execute; any exception inside it is dropped without being
        // recorded.
        execute(object : IExec<Void> {
            override fun onError(e: LocaleException) {
                recordException2(e)
            }

            override fun doInBackground(): Void? {
                LogUtil.trace("devtrace", "")
                try {
                    MobclickAgent.onProfileSignOff()
                    val uid = ""
                    FirebaseCrashlytics.getInstance().setUserId(uid)
                } catch (e: Exception) {

                }
                return null
            }

            override fun onSuccess(result: Void?) {

            }
        }, Analytics::class.java)
        LogUtil.trace("devtrace", "logout <$logoutUid>")
    }

    fun init() {
        this.initialized = true
        // The channel is handed to AppUtil before DataTracker.init runs with a new
        // DataTrackerProvider.
        val cid = ChannelUtil.b(KlCore.getContext())
        com.jifen.framework.core.utils.AppUtil.setChannel(null, cid)
        val provider = DataTrackerProvider()
        DataTracker.init(KlCore.getContext(), provider)
    }

    fun setCrashKey(key: String?, value: String?) {
        // Ignores null keys or values; Crashlytics failures are swallowed, so this never throws.
        if (null == key || null == value) {
            return
        }
        try {
            FirebaseCrashlytics.getInstance().setCustomKey(key, value)
        } catch (e: Throwable) {
            // do nothing
        }
    }

    fun trackClickWithParams(eventCode: String, params: HashMap<String, String>?) {
        // Uses the current top page, the same as trackClick.
        trackClickOnPage(eventCode, null, params)
    }

    fun trackClick(eventCode: String) {
        trackClickOnPage(eventCode, null, null)
    }

    fun trackShow(eventCode: String) {
        trackShowWithParams(eventCode, null)
    }

    fun trackShowWithParams(eventCode: String, params: HashMap<String, String>?) {
        // Goes through trackEvent, so its params are copied before sending.
        trackEvent(eventCode, "show", params)
    }

    fun trackClickOnPage(eventCode: String, alternativePageName: String?, params: HashMap<String, String>?) {
        // A given page name overrides the current top page, for clicks credited to another screen.
        val pageName = alternativePageName ?: getCurrentPageName()

        val event = this.newInnoEvent()
        event.setPage(pageName)
        event.setAction("click")
        event.setEventId(eventCode)

        this.sendTrackerEvent(event, params)
        try {
            MobclickAgent.onEvent(KlCore.getContext(), eventCode, params)
        } catch (e: Exception) {
            recordException2(e)
        }
    }

    fun reportAdRequest(posId: Int, resourceId: String?, type: String?) {
        val data: MutableMap<String, String> = HashMap()
        data["id"] = posId.toString()
        // For a null resourceId, Kotlin's toString on a nullable yields the literal text "null".
        data["key"] = resourceId.toString()
        data["type"] = type.toString()
        // Records 0 while no user is logged in.
        data["uid"] = userId.toString()
        trackEvent("ad_app_request", "ad", data)
    }

    fun reportAdRequestFail(posId: Int, resourceId: String?, failReason: Int, failMessage: String?, type: String?) {
        val data: MutableMap<String, String> = HashMap()
        data["id"] = posId.toString()
        data["key"] = resourceId.toString()
        data["fail_reason"] = failReason.toString()
        // A null failMessage is sent as an empty string, while a null type becomes "null".
        data["fail_message"] = failMessage.orEmpty()
        data["type"] = type.toString()
        data["uid"] = userId.toString()
        trackEvent("ad_app_request_fail", "ad", data)
    }

    fun reportAdImpression(posId: Int, adKey: String, type: String) {
        val data: MutableMap<String, String> = HashMap()
        data["id"] = posId.toString()
        // Both arguments are non-null, so toString returns them unchanged.
        data["key"] = adKey.toString()
        data["type"] = type.toString()
        data["uid"] = userId.toString()
        trackEvent("Ad_Impression", "ad", data)
    }

    fun reportAdClick(posId: Int, adKey: String, type: String) {
        val data: MutableMap<String, String> = HashMap()
        data["id"] = posId.toString()
        data["key"] = adKey.toString()
        data["type"] = type.toString()
        data["uid"] = userId.toString()
        trackEvent("Ad_Click", "ad", data)
    }

    fun reportAdLoadTimeout(posId: Int, resourceId: String?, type: String) {
        val data: MutableMap<String, String> = HashMap()
        data["id"] = posId.toString()
        // resourceId is nullable here and in reportAdFinish, so it may be sent as "null".
        data["key"] = resourceId.toString()
        data["type"] = type.toString()
        data["uid"] = userId.toString()
        trackEvent("Ad_load_timeout", "ad", data)
    }

    fun reportAdFinish(posId: Int, resourceId: String?, type: String) {
        val data: MutableMap<String, String> = HashMap()
        data["id"] = posId.toString()
        data["key"] = resourceId.toString()
        data["type"] = type.toString()
        data["uid"] = userId.toString()
        trackEvent("Ad_finish", "ad", data)
    }

    fun reportAdPlatformRequestFail(posId: Int, adKey: String, failReason: Int, failMessage: String?, type: String) {
        val data: MutableMap<String, String> = HashMap()
        data["id"] = posId.toString()
        // adKey and type are non-null and stored directly, without toString.
        data["key"] = adKey
        data["fail_reason"] = failReason.toString()
        data["fail_message"] = failMessage.orEmpty()
        data["type"] = type
        data["uid"] = userId.toString()
        trackEvent("ad_platform_request_fail", "ad", data)
    }

    fun reportAdPlatformRequest(posId: Int, adKey: String, type: String) {
        val data: MutableMap<String, String> = HashMap()
        data["id"] = posId.toString()
        data["key"] = adKey
        data["type"] = type
        data["uid"] = userId.toString()
        trackEvent("ad_platform_request", "ad", data)
    }

    /**
     * Catches any Throwable, so error reporting never throws back into the tracking methods that
     * call it.
     */
    fun recordException2(throwable: Throwable) {
        try {
            FirebaseCrashlytics.getInstance().recordException(throwable)
        } catch (e: Throwable) {
            // do nothing
        }
    }

    fun trackSnap(eventCode: String, params: HashMap<String, String>?) {
        val pageName = getCurrentPageName()
        val event = this.newInnoEvent()
        event.setPage(pageName)

        event.setAction("snap")
        // Same flow as clicks but with action "snap", always credited to the current top page.
        event.setEventId(eventCode.toString())

        this.sendTrackerEvent(event, params)
        try {
            MobclickAgent.onEvent(KlCore.getContext(), eventCode, params)
        } catch (e: Exception) {
            recordException2(e)
        }
    }

    fun postJsonSync(url: String, headers: Map<String, String>, params: String): Call<String> {
        // Returns the Retrofit Call unexecuted; the caller must execute or enqueue it.
        return service.postJsonSync(url, headers, params)
    }
}
