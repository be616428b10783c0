package vchat.common.greendao.im.base;

import android.util.Log;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JSON helpers shared by the IM message beans: the payload of every bean is one JSON object, and
 * nested app objects (users, gifts, lists) go through Gson inside it.
 */
public final class ImJson {
    private static final String TAG = "ImJson";
    private static final Gson GSON = new Gson();

    private ImJson() {
    }

    public static byte[] toBytes(JSONObject jsonObject) {
        // UTF-8 here matches parse, so non-ASCII text round-trips.
        return jsonObject.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Null or malformed data gives an empty object, so a bean decoded from it keeps its Java
     * defaults; the error is only logged.
     */
    public static JSONObject parse(byte[] data) {
        if (data == null) {
            return new JSONObject();
        }
        try {
            // Top-level text that is not a JSON object, such as an array, also throws and gives an
            // empty object.
            return new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            Log.e(TAG, "cannot parse message payload", e);
            return new JSONObject();
        }
    }

    /**
     * Writes value as a nested JSON value (object or array) built by Gson; a null value leaves the
     * key out.
     */
    public static void putObject(JSONObject jsonObject, String key, Object value) {
        if (value == null) {
            return;
        }
        try {
            // Gson's text is re-tokenized so the value nests as a JSON object or array, not an
            // escaped string: a list with one item goes in as
            // [{"module_type":1,"reward_count":3}].
            jsonObject.put(key, new JSONTokener(GSON.toJson(value)).nextValue());
        } catch (JSONException e) {
            Log.e(TAG, "cannot encode " + key, e);
        }
    }

    /**
     * Reads a nested value written by putObject; a missing or null key, or one Gson cannot read,
     * gives null.
     */
    public static <T> T getObject(JSONObject jsonObject, String key, Type type) {
        // Returns before Gson sees JSONObject.NULL.
        if (!jsonObject.has(key) || jsonObject.isNull(key)) {
            return null;
        }
        try {
            // A value of the wrong shape, such as a plain string where an object is expected,
            // makes Gson throw; that is caught below.
            return GSON.fromJson(jsonObject.opt(key).toString(), type);
        } catch (RuntimeException e) {
            Log.e(TAG, "cannot decode " + key, e);
            return null;
        }
    }

    /** A string field as written by JSONObject.put; absent or null keys give null, not "null". */
    public static String getString(JSONObject jsonObject, String key) {
        if (!jsonObject.has(key) || jsonObject.isNull(key)) {
            return null;
        }
        // Non-string values come back as their text: a number 5 gives "5".
        return jsonObject.optString(key);
    }
}
