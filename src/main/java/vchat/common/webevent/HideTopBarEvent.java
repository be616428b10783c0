package vchat.common.webevent;

import android.view.View;

import vchat.common.web.event.Event;
import vchat.common.web.fragment.WebviewContainer;

/**
 * h5隐藏顶部栏
 */
public class HideTopBarEvent extends Event {
    @Override
    public String handleEvent(String params) {
        if (isAlive()) {
            View view = delegate.getView();
            if (view instanceof WebviewContainer) {
                ((WebviewContainer) view).hideTitleBar();
            }
        }
        return null;
    }
}
