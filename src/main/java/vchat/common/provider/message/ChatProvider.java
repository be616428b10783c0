package vchat.common.provider.message;

import org.greenrobot.eventbus.EventBus;

import vchat.common.event.AddEmojiEvent;
import vchat.common.event.ContactsChangeEvent;
import vchat.common.event.DeleteFriendEvent;
import vchat.common.event.EmojiKeyEvent;
import vchat.common.im.bean.DisplayConversation.DisplayConversationType;
import vchat.common.provider.contacts.InviteFriendProvider;
import vchat.common.provider.contacts.UserStore;
import vchat.faceme.message.provider.messageprovider.ConversationProvider;

/**
 * The chat screens' side of the message module: the emoji panel's input (handed to the open
 * input field as events), whether there are conversations, and dropping a contact's chat.
 */
public class ChatProvider {

    /**
     * Used to drop a removed contact's invite.
     */
    private final InviteFriendProvider invites;

    public ChatProvider(InviteFriendProvider invites) {
        this.invites = invites;
    }

    /** Whether the conversation list last shown had any conversation. */
    public boolean hasAnyMessage() {
        // Reads what ConversationProvider holds, without asking the server.
        return ConversationProvider.getInstance().hasConversations();
    }

    public void insertEmoji(String emoji) {
        EventBus.getDefault().post(new AddEmojiEvent(emoji));
    }

    /** A key pressed on the emoji panel (its delete key), for the input field. */
    public void dispatchKeyCode(int keyCode) {
        EventBus.getDefault().post(new EmojiKeyEvent(keyCode));
    }

    /** Drops the private conversation with that RongCloud id and its messages. */
    public void removeConversation(String ryId) {
        // A static call on IMessageProvider, so no instance is needed.
        IMessageProvider.deleteConversation(DisplayConversationType.PRIVATE, ryId);
    }

    /**
     * Forgets what is kept of a removed contact (the stored user and their invite); an open chat
     * with them closes.
     */
    public void removeUserData(long userId) {
        // Both kept records go before the events, so screens that reload on them no longer find
        // the contact. UserStore.remove posts its own UserChangeEvent when the user was stored.
        invites.deleteInviteByUserId(userId);
        UserStore.of(null).remove(userId);
        // The events are posted even when nothing was kept for the user.
        DeleteFriendEvent event = new DeleteFriendEvent();
        event.setUserId(userId);
        EventBus.getDefault().post(event);
        EventBus.getDefault().post(new ContactsChangeEvent());
    }
}
