package vchat.common.webevent;

import com.alibaba.android.arouter.launcher.ARouter;
import com.kevin.core.utils.LogUtil;

import vchat.common.web.event.Event;

/**
 * h5拍摄：打开视频相册，选中的视频上传后经 10002 回到页面的 setCameraMatter
 */
public class RecordEvent extends Event {
    @Override
    public String handleEvent(String actionId) {
        LogUtil.debug("app_web", "RecordEvent actionId:" + actionId);
        if (isAlive()) {
            // The album screen uploads the chosen video and returns file_path, local_file_path,
            // file_type and file_video_thumb, which EventManager.onActivityResult hands the page.
            ARouter.getInstance().build("/message/chat/album")
                    .withBoolean("only_video", true)
                    .navigation(delegate.getActivity(), 10002);
        }
        return null;
    }
}
