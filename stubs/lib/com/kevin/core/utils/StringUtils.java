/* Stand-in for the maker's in-house library com.kevin.core (not served): StringUtils.encode
 * URL-encodes text (UTF-8). */
package com.kevin.core.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class StringUtils {

    private StringUtils() {
    }

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }
}
