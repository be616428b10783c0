package vchat.common.webevent;

import android.view.View;

import vchat.common.web.event.Event;
import vchat.common.web.fragment.WebviewContainer;

/**
 * h5显示顶部栏
 */
public class ShowTopBarEvent extends Event {
    @Override
    public String handleEvent(String params) {
        if (isAlive()) {
            View view = delegate.getView();
            if (view instanceof WebviewContainer) {
                ((WebviewContainer) view).showTitleBar();
            }
        }
        return null;
    }
}
