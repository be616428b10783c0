/*
 * Handles a webview back-url event by setting the url as the delegate's title and returning null.
 */
package vchat.common.webevent;

import vchat.common.web.event.Event;

/**
 * webview返回地址事件
 */
public class BackUrlEvent extends Event{
    @Override
    public String handleEvent(String url) {
        delegate.setTitle(url);
        return null;
    }
}
