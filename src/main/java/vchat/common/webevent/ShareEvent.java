package vchat.common.webevent;

import android.content.Intent;

import vchat.common.web.event.Event;

/**
 * h5分享：用系统分享面板分享链接，结果经 10001 回到页面的 shareCallBack
 */
public class ShareEvent extends Event {
    @Override
    public String handleEvent(String url) {
        if (isAlive()) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, url);
            delegate.getActivity().startActivityForResult(Intent.createChooser(intent, "Share To"), 10001);
        }
        return null;
    }
}
