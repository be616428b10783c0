package vchat.common.greendao.im.base;

import java.io.File;

/**
 * Base of the voice message types. duration is in whole seconds; extra is a JSON string the
 * remind variant reads its "tips" text from.
 */
public abstract class BaseVoiceMessageBean extends BaseMediaMessageBean {

    public int duration;
    public String extra;

    public BaseVoiceMessageBean() {
    }

    /**
     * The file a tap would play, in the same order as playback picks it: uri when that file
     * exists, otherwise the local path (the downloaded copy), otherwise null.
     */
    public String getPlayPath() {
        // uri is checked on disk because the recorded file can be gone; then the local path is
        // used without any such check.
        if (uri != null && uri.getPath() != null && new File(uri.getPath()).exists()) {
            return uri.getPath();
        }
        if (getLocalPath() != null) {
            return getLocalPath().getPath();
        }
        return null;
    }
}
