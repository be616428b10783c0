package vchat.common.webevent;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.kevin.core.utils.LogUtil;

import vchat.common.web.event.Event;

/**
 * h5播放视频：交给系统的视频播放器
 */
public class VideoPlayerEvent extends Event {
    @Override
    public String handleEvent(String url) {
        if (!isAlive() || TextUtils.isEmpty(url)) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        try {
            delegate.getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtil.error("app_web", "no video player for " + url);
        }
        return null;
    }
}
