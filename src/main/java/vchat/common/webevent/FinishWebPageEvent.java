package vchat.common.webevent;

import vchat.common.web.event.Event;

/**
 * h5关闭当前webview页面
 */
public class FinishWebPageEvent extends Event {
    @Override
    public String handleEvent(String params) {
        if (isAlive()) {
            delegate.getActivity().finish();
        }
        return null;
    }
}
