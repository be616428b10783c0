/* Stand-in for the in-house inno request-sealing library (not served; the real one is native), written
 * from its callers (ParamsUtils, PCWebInterface): there is no cipher, so secureSo returns the UTF-8
 * bytes of the data unchanged. The callers Base64 them, so the "params" field the back end receives
 * is plain Base64 JSON. */
package com.inno.innosecure;

import android.content.Context;

import java.nio.charset.StandardCharsets;

public final class InnoSecureUtils {

    private InnoSecureUtils() {
    }

    public static byte[] secureSo(Context context, String data, String key) {
        return data == null ? new byte[0] : data.getBytes(StandardCharsets.UTF_8);
    }
}
