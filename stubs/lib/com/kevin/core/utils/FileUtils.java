/* Stand-in for the maker's in-house library com.kevin.core (not served): FileUtils. */
package com.kevin.core.utils;

import java.io.File;

public final class FileUtils {

    private FileUtils() {
    }

    public static boolean isFileExists(String path) {
        return path != null && !path.isEmpty() && new File(path).isFile();
    }
}
