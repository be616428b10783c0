package vchat.common.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.kevin.core.utils.LogUtil;

import java.io.File;

/**
 * Starts the system video recorder. The recorder returns no path for EXTRA_OUTPUT, so the file it
 * writes is remembered here (in preferences too, in case this process is killed while the recorder
 * runs) and read back with getVideoFile.
 */
public final class IntentUtil {

    private static final String PREFS = "intent_util";
    private static final String KEY_VIDEO_FILE = "video_file";

    private IntentUtil() {
    }

    /**
     * Records into dir/fileName (a time-stamped name when fileName is empty) and answers
     * requestCode. Without a recorder app nothing starts and the error is logged.
     */
    public static void recordVideo(Activity activity, String dir, @Nullable String fileName, int requestCode) {
        File folder = new File(dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // The default name is the time in milliseconds, e.g. VID_1700000000000.mp4.
        String name = TextUtils.isEmpty(fileName) ? "VID_" + System.currentTimeMillis() + ".mp4" : fileName;
        File videoFile = new File(folder, name);
        // commit, not apply, so the path is on disk before the recorder starts, in case this
        // process is killed.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_VIDEO_FILE, videoFile.getAbsolutePath()).commit();

        try {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", videoFile);
            } else {
                uri = Uri.fromFile(videoFile);
            }
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Lets the recorder write through the content URI.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            LogUtil.e("IntentUtil", "no video recorder", e);
        }
    }

    /**
     * The file the last recordVideo asked for; with onlyExisting, null unless the recorder really
     * wrote it.
     */
    @Nullable
    public static File getVideoFile(Context context, boolean onlyExisting) {
        String path = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_VIDEO_FILE, null);
        if (path == null) {
            return null;
        }
        File file = new File(path);
        // An empty file counts as not recorded; without onlyExisting the path comes back even if
        // nothing was written.
        if (onlyExisting && (!file.isFile() || file.length() == 0)) {
            return null;
        }
        return file;
    }
}
