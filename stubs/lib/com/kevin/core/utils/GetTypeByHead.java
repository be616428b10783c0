/* Stand-in for the maker's in-house library com.kevin.core (not served): GetTypeByHead tells an
 * image file's real type from its first bytes (GIF, PNG, JPEG signatures). */
package com.kevin.core.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class GetTypeByHead {

    private GetTypeByHead() {
    }

    public static boolean isGif(String path) {
        byte[] h = head(path, 4);
        return h != null && h[0] == 'G' && h[1] == 'I' && h[2] == 'F' && h[3] == '8';
    }

    public static boolean isPng(String path) {
        byte[] h = head(path, 4);
        return h != null && (h[0] & 0xff) == 0x89 && h[1] == 'P' && h[2] == 'N' && h[3] == 'G';
    }

    public static boolean isJpg(String path) {
        byte[] h = head(path, 3);
        return h != null && (h[0] & 0xff) == 0xFF && (h[1] & 0xff) == 0xD8 && (h[2] & 0xff) == 0xFF;
    }

    private static byte[] head(String path, int n) {
        if (path == null) {
            return null;
        }
        try (InputStream in = new FileInputStream(path)) {
            byte[] b = new byte[n];
            int read = 0;
            while (read < n) {
                int r = in.read(b, read, n - read);
                if (r < 0) {
                    return null;
                }
                read += r;
            }
            return b;
        } catch (IOException e) {
            return null;
        }
    }
}
