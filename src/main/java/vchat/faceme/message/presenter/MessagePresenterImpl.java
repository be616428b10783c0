/*
 * Handles conversation-list actions: clearing unread state through RongyunUtily and deleting
 * conversations through the message provider, chosen by conversation type. Of the two clear
 * methods, only markConversationRead tells other components, posting a ReadStatusEvent once the
 * clear succeeds.
 */
package vchat.faceme.message.presenter;

import android.content.Context;

import io.rong.imlib.RongIMClient;

import org.greenrobot.eventbus.EventBus;

import vchat.common.event.ReadStatusEvent;
import vchat.common.im.RongyunUtily;
import vchat.common.im.bean.DisplayConversation;
import vchat.common.mvp.ForegroundPresenter;
import vchat.common.provider.ProviderFactory;
import vchat.common.provider.message.IMessageProvider;
import vchat.faceme.message.model.IMessageModle;
import vchat.faceme.message.view.iv.IConversationView;

public class MessagePresenterImpl extends ForegroundPresenter<IConversationView>{
    Context context;
    IMessageModle messageModel;

    public MessagePresenterImpl(Context context, IMessageModle messageModel) {
        this.context = context;
        this.messageModel = messageModel;
    }

    /**
     * The int type is converted with DisplayConversationType.setValue. With a null callback, the
     * result is not observed and no ReadStatusEvent is posted.
     */
    public void clearConversation(int targetType, String targetId) {
        RongyunUtily.getInstance().clearUnreadStatus(DisplayConversation.DisplayConversationType.setValue(targetType), targetId, null);
    }

    public void markConversationRead(final DisplayConversation.DisplayConversationType targetType, final String targetId) {
        RongyunUtily.getInstance().clearUnreadStatus(targetType, targetId, new RongyunUtily.RongResultCallBack<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                ReadStatusEvent event = new ReadStatusEvent();
                event.targetId = targetId;
                event.conversationType = targetType;
                EventBus.getDefault().post(event);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {

            }
        });
    }

    public void deleteConversation(DisplayConversation.DisplayConversationType targetType, String targetId, long deletemessage) {
        IMessageProvider mp = ProviderFactory.getInstance().getMessageProvider();
        // PRIVATE and SYSTEM have their own delete calls; any other type goes to
        // deleteOtherConversation.
        if (targetType == DisplayConversation.DisplayConversationType.PRIVATE) {
            mp.deletePrivateConversation(targetId);
        } else if(targetType == DisplayConversation.DisplayConversationType.SYSTEM) {
            mp.deleteSystemConversation(targetId);
        }else {
            mp.deleteOtherConversation(targetId);
        }
    }

}
