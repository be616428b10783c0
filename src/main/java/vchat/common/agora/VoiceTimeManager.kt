/*
 * Singleton that loads the voice room's daily open window from the server and reports whether the
 * current moment falls inside it. fetchTimeObj makes the request, wraps the response in a TimeObj
 * and caches it. refreshTimeObj first posts VoiceTimeEvent(1) and then runs fetchTimeObj through
 * execute. On success, if the room is open, it offers the TimeObj to the weakly held listeners,
 * newest first, until one returns true. TimeObj anchors the server time to elapsedRealtime, so
 * later reads advance without depending on the device clock.
 */
package vchat.common.agora

import android.content.Context
import android.os.SystemClock
import com.google.gson.annotations.SerializedName
import com.kevin.core.http.net.IOriginal
import com.kevin.core.http.net.RestClient
import com.kevin.core.utils.LogUtil
import com.kevin.core.utils.ThreadChecker
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import org.greenrobot.eventbus.EventBus
import vchat.common.manager.LocalH5Provider
import vchat.common.mvp.IExec
import vchat.common.mvp.LocaleException
import vchat.common.mvp.execute

class VoiceTimeManager private constructor() {

    companion object {
        @JvmStatic
        val instance: VoiceTimeManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            VoiceTimeManager()
        }
    }

    /**
     * Weak references mean registering does not keep a listener alive; cleared entries yield null
     * and are skipped in onSuccess. Add and remove call ThreadChecker.check before touching the
     * list.
     */
    private val listeners = ArrayList<WeakReference<VoiceTimeListener>>()
    private var currentTimeObj: TimeObj? = null

    class TimeObj(res: Res) {
        /**
         * currentMillis is the server time plus the time elapsed since construction; e.g.
         * time=1000 s read 5 s later gives 1,005,000 ms.
         */
        private val startRealtime = SystemClock.elapsedRealtime()
        /**
         * Start and end arrive in seconds and are compared with currentMillis taken modulo one
         * day, so they act as offsets within a day.
         */
        private val roomStartMillis = res.data.roomStartTime * 1000L
        private val roomEndMillis = res.data.roomEndTime * 1000L
        private val notifyMillis = res.time * 1000L

        /** 动画文件地址 */
        val cartoonFileUrl = res.data.cartoonFileUrl
        /** 推荐入口 */
        val recommendEntrance = res.data.recommendEntrance

        private val currentMillis: Long get() = notifyMillis + (SystemClock.elapsedRealtime() - startRealtime)

        companion object {
            private val formatLazy = lazy {
                SimpleDateFormat()
            }

            private val format by formatLazy

            // Splits milliseconds into unpadded h:m:s; e.g. 3,725,000 ms is 3725 s, which gives
            // "1:2:5".
            fun formatDuration(millis: Long): String {
                val epochSec = millis / 1000
                val hour = epochSec / 3600
                val hourLeft = epochSec % 3600
                val min = hourLeft / 60
                val sec = hourLeft % 60
                return "$hour:$min:$sec"
            }
        }

        init {
            // Each construction, and therefore each fetchTimeObj, logs the window and the current
            // time.
            logTimeWindow()
        }

        /** 当前时间点距离房间变化的时间间隔(毫秒) */
        fun getMillisUntilChange(): Long {
            val startMillis = roomStartMillis
            val endMillis = roomEndMillis
            val everyDayMillis = 24 * 3600 * 1000L
            // Reduces the current time to an offset within the day before comparing it with the
            // window bounds.
            val millis = currentMillis % everyDayMillis
            // For a same-day window of 8h–20h: at 6h it returns 2h until opening, at 10h 10h until
            // closing, and at 21h 24h−(21h−8h)=11h until the next opening.
            return if (endMillis >= startMillis) {
                if (millis < startMillis) {
                    startMillis - millis
                } else if (millis > endMillis) {
                    everyDayMillis - (millis - startMillis)
                } else {
                    endMillis - millis
                }
            } else {
                // For a window crossing midnight, e.g. 22h–2h: at 1h it returns 1h until closing,
                // at 10h 12h until opening, and at 23h 24h−23h+2h=3h until closing.
                if (millis < startMillis) {
                    if (millis <= endMillis) {
                        endMillis - millis
                    } else {
                        startMillis - millis
                    }
                } else {
                    everyDayMillis - millis + endMillis
                }
            }
        }

        /** 切换房间完整周期的百分比 */
        val progress: Float
            get() {
                val start = roomStartMillis
                val end = roomEndMillis
                // Computes the length of the closed part of the day. For 8h–20h this is
                // 24h−12h=12h; for 22h–2h the end becomes 26h, so it is 24h−4h=20h.
                val fullPeriodDuration = 1000L * 3600 * 24 - ((if (end > start) end else end + 1000 * 3600 * 24) - start)
                // Inside the window this is 1.0. Otherwise it is the time left until opening
                // divided by the closed length; e.g. at 6h with 8h–20h it is 2/12≈0.17.
                return if (isInRoomTime) 1.0f else (getMillisUntilChange() / fullPeriodDuration.toDouble()).toFloat()
            }

        /** 当前时间点是否在房间内 */
        val isInRoomTime: Boolean
            get() {
                val startTime = roomStartMillis
                val endTime = roomEndMillis
                val currentTime = currentMillis % (1000 * 3600 * 24)
                // A same-day window includes both of its bounds, while a window crossing midnight
                // excludes both; with 22h–2h, 23h and 1h count as inside and 10h does not.
                return if (endTime >= startTime) {
                    startTime <= currentTime && endTime >= currentTime
                } else {
                    endTime > currentTime || startTime < currentTime
                }
            }

        /** Opens the game page the server recommends while the rooms are closed. */
        fun jumpToGame(context: Context) {
            // A null or empty entrance falls back to the game center with an empty argument; both
            // paths pass "voice_tab".
            if (recommendEntrance.isNullOrEmpty()) {
                LocalH5Provider.getInstance().openGameCenter(context, "", "voice_tab")
            } else {
                LocalH5Provider.getInstance().openUrl(context, recommendEntrance, "voice_tab")
            }
        }

        fun logTimeWindow() {
            LogUtil.log("jdoe", "start[${formatDuration(roomStartMillis)}] end[${formatDuration(roomEndMillis)}] cur[${format.format(Date(currentMillis))}]")
        }
    }

    /**
     * time is the server's current time in seconds and seeds TimeObj's clock; data supplies the
     * window and the links.
     */
    data class Res(
        @SerializedName("data")
        val data: Data,
        @SerializedName("time")
        val time: Long
    ) : IOriginal

    data class Data(
        @SerializedName("room_start_time")
        val roomStartTime: Int,
        @SerializedName("room_end_time")
        val roomEndTime: Int,
        @SerializedName("room_notify_time")
        val roomNotifyTime: Int,
        @SerializedName("cartoon_file_url")
        val cartoonFileUrl: String,
        @SerializedName("recommend_entrance")
        val recommendEntrance: String,
        @SerializedName("distance_room_notice")
        val distanceRoomNotice: Int
    )

    interface VoiceTimeListener {

        /** Returning true stops notifying the remaining listeners */
        fun onTimeObjCheck(timeObj: TimeObj): Boolean
    }

    fun addVoiceTimeListener(listener: VoiceTimeListener) {
        LogUtil.log("jdoe", "[addVoiceTimeListener]")
        ThreadChecker.check()
        listeners.add(WeakReference(listener))
    }

    fun removeVoiceTimeListener(listener: VoiceTimeListener) {
        LogUtil.log("jdoe", "[removeVoiceTimeListener]")
        ThreadChecker.check()
        // Scans every reference and keeps the last one whose referent equals the listener, so a
        // listener added twice loses only its later entry per call.
        val rem = listeners.fold(null as WeakReference<VoiceTimeListener>?) { result, ref ->
            if (ref.get() == listener) ref else result
        }
        if (rem != null) listeners.remove(rem)
    }

    fun fetchTimeObj(): TimeObj {
        val res = RestClient.builder().apply {
            url("/xchat/voiceRoom/voiceRoomApi/GetConfig")
        }.build(Res::class.java).execute() as Res
        // The cache changes only after the request returns; if it throws, currentTimeObj keeps its
        // previous value.
        return TimeObj(res).also {
            currentTimeObj = it
        }
    }

    /**
     * Null until a fetch has completed.
     */
    fun getTimeObj(): TimeObj? {
        return currentTimeObj
    }


    protected fun finalize() {
        LogUtil.log("jdoe", "finalize$this")
    }

    fun refreshTimeObj() {
        // Posted before the fetch begins, whatever the fetch's outcome; onServerNotifyClose posts
        // 0 instead.
        EventBus.getDefault().post(VoiceTimeEvent(1))
        execute(object : IExec<TimeObj> {
            override fun doInBackground(): TimeObj {
                return fetchTimeObj()
            }

            override fun onSuccess(e: TimeObj) {
                if (e.isInRoomTime) {
                    // Walks backwards so the most recently added listeners are asked first.
                    // getOrNull returns null for an index that is no longer in range, and in that
                    // case nothing is called for it. When the room is closed, no listener is
                    // asked.
                    for (i in listeners.indices.reversed()) {
                        if (listeners.getOrNull(i)?.get()?.onTimeObjCheck(e) == true) {
                            break
                        }
                    }
                }
            }

            // Failures are ignored, which leaves the cached TimeObj unchanged.
            override fun onError(error: LocaleException) {

            }

        })


    }


    /**
     * Makes no request; it only posts VoiceTimeEvent(0).
     */
    fun onServerNotifyClose() {
        LogUtil.log("jdoe", "onServerNotifyClose")
        EventBus.getDefault().post(VoiceTimeEvent(0))
    }


}
