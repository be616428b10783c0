package vchat.common.screenshot;

import android.os.FileObserver;

import androidx.annotation.Nullable;

import java.io.File;

/**
 * Watches the screenshots folder: a file being created is a screenshot begun, and the file being
 * closed after writing is the screenshot finished.
 */
public class ScreenShotFileObserver extends FileObserver {

    public interface ScreenShotLister {
        void onFinishScreenShot(@Nullable String path);

        void onBeganScreenShot(@Nullable String path);
    }

    private final File dir;
    private ScreenShotLister listener;

    public ScreenShotFileObserver(File dir) {
        super(dir.getPath(), FileObserver.CREATE | FileObserver.CLOSE_WRITE);
        this.dir = dir;
    }

    public void setListener(ScreenShotLister listener) {
        this.listener = listener;
    }

    /** Clears the listener only while it is still the given one. */
    public void removeListener(ScreenShotLister listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    @Override
    public void onEvent(int event, @Nullable String path) {
        if (listener == null || path == null) {
            return;
        }
        String file = new File(dir, path).getPath();
        if ((event & FileObserver.CREATE) != 0) {
            listener.onBeganScreenShot(file);
        } else if ((event & FileObserver.CLOSE_WRITE) != 0) {
            listener.onFinishScreenShot(file);
        }
    }
}
