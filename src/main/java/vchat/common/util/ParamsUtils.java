/*
 * Builds the request parameter maps for the HTTP layer through IEncrypt. getCommonParams gathers
 * token, app, device, locale and user fields. encrypt replaces a caller's map with one "params"
 * entry: the map is serialized to JSON by the shared Gson, passed through InnoSecureUtils.secureSo
 * and Base64-encoded. The static initializer creates that Gson and fills the language table before
 * any method can run. Locale lookup first picks a ServerLanguage by language code, and its
 * optional country table can override that entry's default number.
 */
package vchat.common.util;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.appsflyer.AppsFlyerLib;
import com.blankj.utilcode.util.DeviceUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.inno.innosdk.pb.InnoMain;
import com.inno.innosecure.InnoSecureUtils;
import com.kevin.core.app.KlCore;
import com.kevin.core.http.net.IEncrypt;
import com.kevin.core.utils.LogUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import vchat.common.R;
import vchat.common.entity.response.UserInfo;
import vchat.common.http.HttpHelper;
import vchat.common.manager.UserManager;

public class ParamsUtils implements IEncrypt {
    private static final Map<String, ServerLanguage> serverLanguages = new HashMap<>();
    private static Gson gson;

    /**
     * HTML escaping is disabled on gson, so characters such as < or = stay literal in the JSON.
     * NO_WRAP keeps the Base64 text on one line. Any exception gives "", so the request still
     * carries a "params" key, just with an empty value.
     */
    private static String encodeParams(Context context, Map<String, Object> params) {
        String result;
        try {
            result = Base64.encodeToString(InnoSecureUtils.secureSo(context,
                    gson.toJson(params),
                    "vchat.faceme"), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    /**
     * Returns the same map reference unchanged, so a null argument comes back as null.
     */
    @Deprecated
    public static Map<String, Object> passThrough(@Nullable Map<String, Object> params) {
        return params;
    }

    /**
     * The returned map holds only the encoded string, so the caller's keys reach the server only
     * inside that blob.
     */
    private Map<String, Object> wrapParams(@Nullable Map<String, Object> params) {
        Map<String, Object> data = new WeakHashMap<>();
        data.put("params", encodeParams(KlCore.getContext(), params));
        return data;
    }

    //获得服务端的语言值
    public static int getServerLanguageId(Locale locale) {
        ServerLanguage sl = serverLanguages.get(locale.getLanguage().toLowerCase());
        if (sl != null) {
            return sl.getCountryValue(locale.getCountry().toLowerCase());
        }
        return 0;
    }

    @Override
    public Map<String, Object> getCommonParams() {
        // Calls before the try are outside it, so an exception there propagates to the caller.
        // Inside the try, a throw stops adding later keys and the partly filled map is returned as
        // is. "platform" is always 1.
        Map<String, Object> data = new WeakHashMap<>();
        data.put("token", HttpHelper.getToken());
        data.put("platform", 1);
        data.put("version", DeviceInfoUtil.getVersionName(KlCore.getContext()));
        data.put("appflyer_id", AppsFlyerLib.getInstance().getAppsFlyerUID(KlCore.getContext()));
        data.put("app_key", ChannelUtil.getAppKey(KlCore.getContext()));
        data.put("package_name", KlCore.getContext().getPackageName());
        try {
            data.put("imei", DeviceInfoUtil.getImei(KlCore.getContext()));
            Locale locale = KlCore.getContext().getResources().getConfiguration().locale;
            data.put("lan", getServerLanguageId(locale));
            data.put("brand", DeviceUtils.getManufacturer());
            data.put("model", Build.MODEL);
            data.put("mac", DeviceUtils.getMacAddress());
            data.put("osversioncode", Build.VERSION.SDK_INT);
            data.put("osversion", Build.VERSION.RELEASE);
            data.put("tk", InnoMain.loadInfo(KlCore.getContext()));
            UserInfo user = UserManager.getInstance().getUser();
            // "uid" is only sent for a logged-in user, and "global_nation" falls back to 0 when
            // there is none.
            if (null != user) {
                data.put("uid", user.userId);
                data.put("global_nation", user.nation);
            } else {
                data.put("global_nation", 0);
            }
        } catch (Exception e) {
        }
        return data;
    }

    @Override
    public Map<String, Object> encrypt(Map<String, Object> params) {
        return wrapParams(params);
    }

    static {
        int i = R.drawable.bg_c426a31;
        int i1 = R.drawable.bg_a82ac04;
        int i2 = R.drawable.bg_f8bf7d3;
        LogUtil.info("aaaaa", " " + i + " " + i1 + "   " + i2);
        // encodeParams dereferences gson without a check, so it relies on this static block having
        // run first.
        gson = new GsonBuilder().disableHtmlEscaping().create();

        // With region, i.e., en-US, en-GB
        // Without region, i.e., es, fr
        // Add all supported locales here, the default value is 0.
        serverLanguages.put("en", new ServerLanguage(0));
        serverLanguages.put("in", new ServerLanguage(1));

        //9 印度  10泰国  11阿拉伯
        serverLanguages.put("hi", new ServerLanguage(9));
        serverLanguages.put("th", new ServerLanguage(10));
        serverLanguages.put("ar", new ServerLanguage(11));
    }

    /**
     * Maps one language to a default server number plus optional per-country overrides.
     */
    private static final class ServerLanguage {
        private int defaultValue;
        private Map<String, Integer> countryValues;

        @SafeVarargs
            // Add region code values.
        ServerLanguage(int defaultValue, Pair<String, Integer>... countryValues) {
            this.defaultValue = defaultValue;
            // A varargs call with no pairs passes an empty array, not null, so every entry built
            // in the static block gets an empty map here rather than a null one.
            if (countryValues != null) {
                this.countryValues = new HashMap<>();
                for (Pair<String, Integer> pair : countryValues) {
                    this.countryValues.put(pair.first, pair.second);
                }
            }
        }

        /**
         * Returns the override for countryCode if one exists, otherwise the default. Since no
         * entry above supplies pairs, every lookup currently ends at defaultValue.
         */
        int getCountryValue(String countryCode) {
            if (countryValues != null) {
                Integer countryValue = countryValues.get(countryCode);
                if (countryValue != null) {
                    return countryValue;
                }
            }
            return defaultValue;
        }
    }
}
