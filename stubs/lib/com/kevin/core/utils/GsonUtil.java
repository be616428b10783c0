/* Stand-in for the maker's in-house library com.kevin.core (not served): GsonUtil turns objects to
 * JSON and back with one shared Gson; fromJson gives null for empty or malformed input. */
package com.kevin.core.utils;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public final class GsonUtil {

    private static final Gson GSON = new Gson();

    private GsonUtil() {
    }

    public static String toJson(Object o) {
        return GSON.toJson(o);
    }

    public static String ObjectToString(Object o) {
        return GSON.toJson(o);
    }

    public static <T> T fromJson(String json, Class<T> cls) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return GSON.fromJson(json, cls);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static <T> T fromJson(String json, Type type) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static <T> T StringToObject(String json, Class<T> cls) {
        return fromJson(json, cls);
    }
}
