/* Stand-in for the in-house jifen data tracker (not served), written from its one caller
 * (vchat/common/analytics/Analytics.kt). The member names are descriptive ones chosen for this
 * stand-in (the published ones are obfuscated). An event is built field by field and track() writes
 * it to logcat once init has run; nothing is kept or sent anywhere. */
package com.jifen.platform.datatracker;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DataTracker {

    /** What the app hands to init (vchat's DataTrackerProvider implements it). */
    public interface Provider {
    }

    private static final String TAG = "DataTracker";
    private static volatile boolean initialized;

    private DataTracker() {
    }

    public static void init(Context context, Provider provider) {
        initialized = context != null && provider != null;
    }

    public static InnoDataTrackerRequest newEvent() {
        return new InnoDataTrackerRequest();
    }

    public static final class InnoDataTrackerRequest {
        private static final String ACTION_PAGE_SHOW = "page_show";
        private static final String ACTION_PAGE_HIDE = "page_hide";

        private final Map<String, Object> fields = new LinkedHashMap<>();

        InnoDataTrackerRequest() {
        }

        public InnoDataTrackerRequest setPlatform(String platform) {
            fields.put("platform", platform);
            return this;
        }

        public InnoDataTrackerRequest setTopic(String topic) {
            fields.put("topic", topic);
            return this;
        }

        public InnoDataTrackerRequest setPage(String page) {
            fields.put("page", page);
            return this;
        }

        public InnoDataTrackerRequest setReferPage(String referPage) {
            fields.put("refer_page", referPage);
            return this;
        }

        public InnoDataTrackerRequest setAction(String action) {
            fields.put("action", action);
            return this;
        }

        public InnoDataTrackerRequest setActionPageShow() {
            return setAction(ACTION_PAGE_SHOW);
        }

        public InnoDataTrackerRequest setActionPageHide() {
            return setAction(ACTION_PAGE_HIDE);
        }

        public InnoDataTrackerRequest setEventId(String eventId) {
            fields.put("event", eventId);
            return this;
        }

        public InnoDataTrackerRequest setExtra(Map<String, String> extra) {
            fields.put("extra", extra == null ? null : new LinkedHashMap<>(extra));
            return this;
        }

        public void track() {
            if (!initialized) {
                return;
            }
            fields.put("client_time", System.currentTimeMillis());
            Log.d(TAG, fields.toString());
        }
    }
}
