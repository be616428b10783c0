/*
 * Holds the process-wide service objects. The local providers are built once, when the class
 * loads, in field order, so the invite store exists before the friend and chat providers that are
 * handed it. Module services are looked up by their ARouter path on each call and cast to their
 * interface.
 */
package vchat.common.provider;

import com.alibaba.android.arouter.launcher.ARouter;

import vchat.common.provider.contacts.FriendProvider;
import vchat.common.provider.contacts.IRelationProvider;
import vchat.common.provider.contacts.InviteFriendProvider;
import vchat.common.provider.contacts.RelationProvider;
import vchat.common.provider.contacts.UserProvider;
import vchat.common.provider.group_chat.GroupChatProvider;
import vchat.common.provider.group_chat.IGroupChatProvider;
import vchat.common.provider.message.ChatProvider;
import vchat.common.provider.message.ConversationService;
import vchat.common.provider.message.IMessageProvider;
import vchat.common.provider.message.IMessageSenderProvider;
import vchat.common.provider.message.ImProvider;
import vchat.common.provider.message.MessageSenderProvider;

/**
 * Hands out the app's services. Those a feature module provides are found by their route (ARouter
 * creates each once and keeps it); the local stores of users, invites and groups live here.
 */
public class ProviderFactory {

    /**
     * Built eagerly with the class, so getInstance needs no locking and every caller gets the same
     * providers.
     */
    private static final ProviderFactory INSTANCE = new ProviderFactory();

    private final UserProvider userProvider = new UserProvider();
    private final IRelationProvider relationProvider = new RelationProvider();
    private final IGroupChatProvider groupChatProvider = new GroupChatProvider();
    private final InviteFriendProvider inviteFriendProvider = new InviteFriendProvider();
    /**
     * Receives the same invite store that inviteFriendProvider holds, so friend changes and invite
     * reads work on one state; this field must stay below that one.
     */
    private final FriendProvider friendProvider = new FriendProvider(inviteFriendProvider);
    private final ImProvider imProvider = new ImProvider();
    /**
     * Shares that same invite store with the friend provider.
     */
    private final ChatProvider chatProvider = new ChatProvider(inviteFriendProvider);
    private final ConversationService conversationProvider = new ConversationService();
    private final IMessageSenderProvider messageSenderProvider = new MessageSenderProvider();

    private ProviderFactory() {
    }

    public static ProviderFactory getInstance() {
        return INSTANCE;
    }

    public UserProvider getUserProvider() {
        return userProvider;
    }

    public IRelationProvider getRelationProvider() {
        return relationProvider;
    }

    public IGroupChatProvider getGroupChatProvider() {
        return groupChatProvider;
    }

    public FriendProvider getFriendProvider() {
        return friendProvider;
    }

    public InviteFriendProvider getInviteFriendProvider() {
        return inviteFriendProvider;
    }

    public ImProvider getImProvider() {
        return imProvider;
    }

    public ChatProvider getChatProvider() {
        return chatProvider;
    }

    public ConversationService getConversationProvider() {
        return conversationProvider;
    }

    public IMessageSenderProvider getMessageSenderProvider() {
        return messageSenderProvider;
    }

    /** The message module's service (MessageProvider). */
    public IMessageProvider getMessageProvider() {
        // Looked up by route on every call and cast; the path must match the one the message
        // module registers.
        return (IMessageProvider) ARouter.getInstance().build("/message/model/handle").navigation();
    }

    /** The video module's service (VideoServiceImpl). */
    public IVideoServiceProvider getVideoServiceProvider() {
        // Same lookup as above, for the video module's route.
        return (IVideoServiceProvider) ARouter.getInstance().build("/video/service").navigation();
    }
}
