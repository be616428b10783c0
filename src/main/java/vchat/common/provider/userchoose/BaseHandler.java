package vchat.common.provider.userchoose;

import android.app.Activity;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

import io.rong.imlib.RongIMClient;
import vchat.common.entity.SearchTransmitBean;
import vchat.common.entity.TransmitResourceBean;
import vchat.common.event.MessageSendSuccessEvent;
import vchat.common.im.RongyunUtily;
import vchat.common.im.bean.DisplayConversation.DisplayConversationType;
import vchat.common.im.bean.DisplayMessage;
import vchat.common.widget.CommonToast;

/**
 * Common part of the chooser's handlers: handle runs share, and sendToContacts sends a message's
 * content through the IM to each picked contact, a user in a private conversation, a group in
 * its group conversation. Each message sent is announced with a finished MessageSendSuccessEvent
 * (the chooser closes on it; an open conversation with that target shows it).
 */
public abstract class BaseHandler implements IUserChooseHandler {

    /**
     * Five contacts at most for every handler that doesn't override getMaxCount.
     */
    private static final int DEFAULT_MAX_COUNT = 5;

    @Override
    public int getMaxCount() {
        return DEFAULT_MAX_COUNT;
    }

    @Override
    public void handle(Activity activity, List<SearchTransmitBean> contacts, TransmitResourceBean resourceBean) {
        share(activity, contacts, resourceBean);
    }

    public abstract void share(Activity activity, List<SearchTransmitBean> contacts, TransmitResourceBean resourceBean);

    protected void sendToContacts(Activity activity, List<SearchTransmitBean> contacts, DisplayMessage message) {
        // Nothing is sent without content or without a contact list. An empty list sends nothing
        // either.
        if (message == null || message.getContent() == null || contacts == null) {
            return;
        }
        for (SearchTransmitBean contact : contacts) {
            String targetId;
            DisplayConversationType type;
            // A contact that holds a group is sent to as a group even if it also holds a user. A
            // contact with neither is skipped.
            if (contact.group != null) {
                targetId = contact.group.getRongyunGroupId();
                type = DisplayConversationType.GROUP;
            } else if (contact.user != null) {
                targetId = contact.user.getRyId();
                type = DisplayConversationType.PRIVATE;
            } else {
                continue;
            }
            // Each contact gets its own send and its own callback, so every success posts its own
            // event.
            RongyunUtily.getInstance().sendMessage(targetId, message.getContent(), null, null, type,
                    new RongyunUtily.RongResultCallBack<DisplayMessage>() {
                        @Override
                        public void onSuccess(DisplayMessage sent) {
                            MessageSendSuccessEvent event = new MessageSendSuccessEvent();
                            // The event is marked finished, and the chooser closes on a finished
                            // event. It therefore closes on the first contact's success.
                            event.success = true;
                            event.finished = true;
                            event.message = sent;
                            EventBus.getDefault().post(event);
                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode errorCode) {
                            // A failure only shows the error code as a toast. No event is posted
                            // for that contact.
                            CommonToast.show(String.valueOf(errorCode));
                        }
                    });
        }
    }
}
