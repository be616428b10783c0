/*
 * An ARouter service registered at "/video/service" whose getter and setter read and write the
 * static VideoCallStatus.inCall, so every caller shares one in-call flag. init does nothing. @Keep
 * stops code shrinking from removing or renaming the class and its members.
 */
package vchat.video.service;

import android.content.Context;

import androidx.annotation.Keep;

import com.alibaba.android.arouter.facade.annotation.Route;

import vchat.common.provider.IVideoServiceProvider;
import vchat.video.view.VideoCallStatus;

@Keep
@Route(path = "/video/service", name = "videoService")
public class VideoServiceImpl implements IVideoServiceProvider {

    @Keep
    @Override
    public void init(Context context) {

    }

    @Keep
    @Override
    public boolean getCallStatus() {
        return VideoCallStatus.inCall;
    }

    @Override
    public void setCallStatus(boolean inCall) {
        VideoCallStatus.inCall = inCall;
    }
}
