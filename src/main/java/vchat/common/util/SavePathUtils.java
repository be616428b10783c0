package vchat.common.util;

import android.os.Environment;

import com.kevin.core.utils.BuildTypeUtil;
import com.kevin.core.utils.MD5;

import java.io.File;

/**
 * Where the app keeps its files on external storage. The app folder is hidden (".hellow") in
 * release builds, like the recorder's; files the user saves go to the public DCIM / Pictures
 * folders so they show in the gallery. Every directory path ends with "/" and is created on first
 * use of this class.
 */
public final class SavePathUtils {

    /**
     * ROOT must stay declared above the directory fields, because static fields initialise in
     * textual order.
     */
    private static final String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath()
            + (BuildTypeUtil.isRelease() ? "/.hellow" : "/hellow") + "/";

    /** Agora and app logs, one file per day. */
    public static final String LOG_DIR = dir(ROOT + "log/");

    /** Downloads the user keeps (images and videos), visible in the gallery. */
    public static final String saveDir = dir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/hellow/");

    /** Chat images the user saves, visible in the gallery. */
    public static final String imageSavePath = dir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/hellow/");

    /** Videos recorded by the app. */
    public static final String videoDir = dir(ROOT + "video/");

    /**
     * This folder is created when the class loads. getImageDir calls dir again, so a deleted
     * folder is recreated.
     */
    private static final String IMAGE_DIR = dir(ROOT + "image/");
    private static final String FILE_DIR = dir(ROOT + "file/");

    private SavePathUtils() {
    }

    private static String dir(String path) {
        File file = new File(path);
        if (!file.exists()) {
            // mkdirs also creates missing parents. The path is returned as given either way.
            file.mkdirs();
        }
        return path;
    }

    /**
     * Photos taken or captured by the app.
     */
    public static String getImageDir() {
        return dir(IMAGE_DIR);
    }

    /**
     * Path of the file kept for a key (a url, a source path or a plain name): the same key and
     * suffix always give the same path, so a file fetched once is found again.
     */
    public static String getFilePath(String key, String suffix) {
        // The name is the MD5 of the key, so the same key always maps to the same file. A null
        // suffix adds no extension.
        return dir(FILE_DIR) + MD5.encode(key) + (suffix == null ? "" : suffix);
    }
}
