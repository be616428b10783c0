package vchat.common.provider;

import com.alibaba.android.arouter.facade.template.IProvider;

/**
 * The video module's service (route /video/service, VideoServiceImpl): whether a video or voice
 * call is going on, so other features (matching, rooms) do not start over it.
 */
public interface IVideoServiceProvider extends IProvider {

    boolean getCallStatus();

    /**
     * Call with true when a call starts and false when it ends, since other features read
     * getCallStatus.
     */
    void setCallStatus(boolean inCall);
}
