package vchat.common.screenshot;

import android.os.Environment;

import java.io.File;

/**
 * One observer on the device's screenshots folder, shared by every screen; the listener set last
 * gets the events.
 */
public class ScreenShotFileObserverManager {

    private static final ScreenShotFileObserverManager instance = new ScreenShotFileObserverManager();

    private ScreenShotFileObserver observer;

    public static ScreenShotFileObserverManager getInstance() {
        return instance;
    }

    public void setListener(ScreenShotFileObserver.ScreenShotLister listener) {
        if (observer == null) {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
            observer = new ScreenShotFileObserver(dir);
            observer.startWatching();
        }
        observer.setListener(listener);
    }

    /** Drops a screen's listener when it stops, unless a later screen has set its own. */
    public void removeListener(ScreenShotFileObserver.ScreenShotLister listener) {
        if (observer != null) {
            observer.removeListener(listener);
        }
    }
}
