/*
 * Covers group chats end to end, with real screens driven against the shared server. A group is
 * made on the contact picker. Its text is checked by signing in as another member and catching the
 * IM event on EventBus. Rename, removal, leaving, card sharing and the refused one-person group
 * are each checked. Group state is read back both from the group-chat provider and from the IM
 * client's history. Screens are opened through ARouter paths or built directly from started
 * intents with Robolectric. Users are switched mid-test with logout and sign-in, and each test
 * ends signed out with EventBus unregistered.
 */
package vchat.faceme.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import io.rong.imlib.RongCommonDefine;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import localserver.State;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import vchat.common.event.GetMessageEvent;
import vchat.common.greendao.im.ImCardInfoBean;
import vchat.common.greendao.im.ImGroupNtfMessageBean;
import vchat.common.greendao.im.ImTextBean;
import vchat.common.im.ImMessageUtily;
import vchat.common.im.RongyunUtily;
import vchat.common.im.bean.DisplayConversation;
import vchat.common.im.bean.DisplayMessage;
import vchat.common.manager.UserManager;
import vchat.common.model.GroupChatInfo;
import vchat.common.model.GroupChatMember;
import vchat.common.provider.group_chat.IGroupChatProvider;
import vchat.common.provider.ProviderFactory;
import vchat.contacts.addfriend.FriendRequestTest;
import vchat.contacts.detail.ContactsDetailActivity;
import vchat.contacts.search.transmit.ForwardMessageTest;
import vchat.contacts.search.transmit.SearchTransmitActivity;
import vchat.faceme.TestHost;
import vchat.faceme.message.view.activity.ChangeGroupNameActivity;
import vchat.faceme.message.view.activity.GroupChatActivity;
import vchat.faceme.message.view.activity.GroupConversationActivity;
import vchat.faceme.message.view.activity.GroupDetailActivity;
import vchat.faceme.message.view.activity.PrivateConversationActivity;
import vchat.group.chat.view.GChatOptionMemActivity;

/**
 * Job 23: a group made with friends on the picker; a group text reaches a member;
 * the owner renames it and removes a member on the group screens, and another member leaves; the
 * group's card is shared with a friend.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    /**
     * Events caught by onMessage, but only after a test registers this instance on EventBus.
     */
    private final List<GetMessageEvent> received = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Stores the server in PrivateChatTest's shared field, which the helpers used here read.
        PrivateChatTest.server = TestHost.server();
    }

    @After
    public void signOut() {
        TestHost.end();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        UserManager.getInstance().logout();
        RongIMClient.getInstance().logout();
    }

    @Subscribe
    public void onMessage(GetMessageEvent event) {
        received.add(event);
    }

    /**
     * A message-less event or one that is not text never matches, so other IM events are ignored.
     */
    private static boolean isText(GetMessageEvent e, String text) {
        return e.message != null && e.message.getContent() instanceof ImTextBean
                && text.equals(((ImTextBean) e.message.getContent()).content);
    }

    @Test
    public void groupMadeWithFriendsOnThePickerCarriesATextToThem() throws Exception {
        State.User ada = PrivateChatTest.newUser("Ada");
        State.User bob = PrivateChatTest.newUser("Bob");
        State.User cy = PrivateChatTest.newUser("Cy");
        // the picker offers friends
        FriendRequestTest.makeFriends(ada, bob);
        FriendRequestTest.makeFriends(ada, cy);
        TestHost.startHome();

        ARouter.getInstance().build("/message/group_chat").navigation();
        TestHost.tap(TestHost.follow(GroupChatActivity.class).findViewById(R.id.create_group));
        GChatOptionMemActivity picker = TestHost.follow(GChatOptionMemActivity.class);
        // Exactly two rows: the two friends made above.
        TestHost.waitFor(() -> picker.mContactView.getChildCount() == 2);
        TestHost.tap(picker.mContactView.getChildAt(0));
        TestHost.tap(picker.mContactView.getChildAt(1));
        TestHost.tap(picker.mCreateView);
        Intent[] opened = {null};
        TestHost.waitFor(() -> (opened[0] = TestHost.nextStarted()) != null);
        // The chat is built from the intent the create tap started, so it gets the group's target
        // id.
        ActivityController<GroupConversationActivity> screen = Robolectric.buildActivity(GroupConversationActivity.class, opened[0]).setup();
        GroupConversationActivity chat = screen.get();
        String groupId = chat.getIntent().getStringExtra("targetId");
        assertTrue(ProviderFactory.getInstance().getGroupChatProvider().hasGroupChat(null, groupId));
        // Three members: the creator and the two friends picked.
        assertEquals(3, ProviderFactory.getInstance().getGroupChatProvider().fetchGroupChatInfo(null, groupId).getMembers().size());

        ((EditText) chat.findViewById(R.id.edit_input)).setText("hello group");
        // With text typed into the input, this tap is what makes the text go out; the wait below
        // needs a text message in SENT state.
        TestHost.tap(chat.findViewById(R.id.btn_more));
        List<?> shown = ((BaseQuickAdapter<?, ?>) ((RecyclerView) chat.findViewById(R.id.rv)).getAdapter()).getData();
        // under the group's creation notice
        TestHost.waitFor(() -> shown.stream().anyMatch(m -> ((DisplayMessage) m).getContent() instanceof ImTextBean
                && ((DisplayMessage) m).getSentStatus() == DisplayMessage.DisplaySentStatus.SENT));

        // Ada leaves the chat; Bob, a member, signs in: the app's listener posts the group's text to the chat screens
        screen.pause().stop().destroy();
        UserManager.getInstance().logout();
        // Registered before the member signs in, so the delivered text cannot be missed.
        EventBus.getDefault().register(this);
        UserManager.getInstance().initImServices(TestHost.signIn(bob));
        TestHost.waitFor(() -> received.stream().anyMatch(e -> isText(e, "hello group")));
        // The event's target is the group, not the sender.
        assertEquals(groupId, received.stream().filter(e -> isText(e, "hello group")).findFirst().get().getTargetId());
        DisplayConversation listed = PrivateChatTest.with(PrivateChatTest.conversations(), groupId);
        assertNotNull("the member's list holds the group", listed);
        assertEquals(DisplayConversation.DisplayConversationType.GROUP, listed.getConversationType());
    }

    /** Sends a text to the group as the chat screen does; waits until it is sent. */
    private static void send(String groupId, String text) throws InterruptedException {
        // Only onSuccess stores the message. The error and attached callbacks do nothing, so the
        // wait ends only once the text is sent.
        DisplayMessage[] sent = new DisplayMessage[1];
        ImMessageUtily.getInstance().sendTextMessage(DisplayConversation.DisplayConversationType.GROUP.getValue(),
                null, groupId, text, new RongyunUtily.RongMessageCallback<DisplayMessage>() {
                    @Override
                    public void onSuccess(DisplayMessage message) {
                        sent[0] = message;
                    }

                    @Override
                    public void onError2(DisplayMessage message, Object errorCode) {
                    }

                    @Override
                    public void onAttached(DisplayMessage message) {
                    }
                });
        TestHost.waitFor(() -> sent[0] != null);
    }

    /** The group's screen as the group chat's title opens it, once it shows the group. */
    private static GroupDetailActivity detailOf(GroupChatInfo<?> group) throws Exception {
        // The screen needs both ids: the IM group id as targetId and the server's group id.
        ARouter.getInstance().build("/message/group_detail").withString("targetId", group.getRongyunGroupId())
                .withLong("group_chat_groupid", group.getGroupId()).navigation();
        GroupDetailActivity detail = TestHost.follow(GroupDetailActivity.class);
        // A non-empty name label shows the group has loaded.
        TestHost.waitFor(() -> detail.<TextView>findViewById(R.id.name).getText().length() > 0);
        return detail;
    }

    @Test
    public void ownerRenamesAndRemovesAMemberThenAnotherLeaves() throws Exception {
        State.User ada = PrivateChatTest.newUser("Ada");
        State.User bob = PrivateChatTest.newUser("Bob");
        State.User cy = PrivateChatTest.newUser("Cy");
        TestHost.signIn(ada);
        TestHost.startHome();
        IGroupChatProvider groups = ProviderFactory.getInstance().getGroupChatProvider();
        // The signed-in user creates the group and is its owner. The list holds the two other
        // members.
        GroupChatInfo<?> group = groups.createGroup(null, Arrays.asList(bob.user_id, cy.user_id));
        String groupId = group.getRongyunGroupId();

        // the owner renames it on the group's screen
        GroupDetailActivity detail = detailOf(group);
        TestHost.tap(detail.findViewById(R.id.ll_name));
        // The rename screen's intent is kept, so its result can be passed back for the same
        // request.
        Intent asked = TestHost.nextStarted();
        ChangeGroupNameActivity rename = Robolectric.buildActivity(ChangeGroupNameActivity.class, asked).setup().get();
        ((EditText) rename.findViewById(R.id.et_group_name)).setText("  Book club ");
        TestHost.tap(rename.getTitleBar().getRightText());
        assertEquals(Activity.RESULT_OK, shadowOf(rename).getResultCode());
        // The rename result is passed back to the group screen, as the system would on return.
        shadowOf(detail).receiveResult(asked, Activity.RESULT_OK, shadowOf(rename).getResultIntent());
        // The local display name is polled first. The server's own name is then checked with
        // fetch.
        TestHost.waitFor(() -> "Book club".equals(groups.getGroupChatInfo(null, groupId, 0).getDisplayName()));
        assertEquals("Book club", groups.fetchGroupChatInfo(null, groupId).getName());

        // ... removes Cy on the member picker
        GChatOptionMemActivity picker = Robolectric.buildActivity(GChatOptionMemActivity.class, new Intent()
                .putExtra("group_chat_option", 3).putExtra("group_chat_groupid", group.getGroupId())).setup().get();
        // Two rows, the members other than the owner. The second row must be the one to remove.
        TestHost.waitFor(() -> picker.mContactView.getChildCount() == 2);
        View cyRow = picker.mContactView.getChildAt(1);
        assertEquals("Cy", ((TextView) cyRow.findViewById(R.id.tv_name)).getText().toString());
        TestHost.tap(cyRow);
        TestHost.tap(picker.mCreateView);
        TestHost.waitFor(picker::isFinishing);
        // Two left: the owner and the member not removed.
        assertEquals(2, groups.fetchGroupChatInfo(null, groupId).getMembers().size());
        send(groupId, "without Cy");

        // Cy's IM got the removal notice but not the later text, and her list no longer shows the group
        UserManager.getInstance().logout();
        // The IM client is logged out too, so the removed member connects with a fresh session.
        RongIMClient.getInstance().logout();
        UserManager.getInstance().initImServices(TestHost.signIn(cy));
        TestHost.waitFor(PrivateChatTest::connected);
        List<?>[] history = new List<?>[1];
        RongIMClient.getInstance().getHistoryMessages(Conversation.ConversationType.GROUP, groupId, null, 0, 20,
                RongCommonDefine.GetMessageDirection.FRONT, new RongIMClient.ResultCallback<List<Message>>() {
                    @Override
                    public void onSuccess(List<Message> messages) {
                        history[0] = messages;
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode e) {
                    }
                });
        TestHost.waitFor(() -> history[0] != null);
        // The oldest message in this history is expected to be the removal notice, with operation
        // Kicked.
        assertEquals("Kicked", ((ImGroupNtfMessageBean) ((Message) history[0].get(0)).getContent()).getOperation());
        // The text sent after the removal must not be in the removed member's history.
        assertTrue(history[0].stream().noneMatch(m -> ((Message) m).getContent() instanceof ImTextBean));
        assertNull(PrivateChatTest.with(PrivateChatTest.conversations(), groupId));

        // Bob gets the text, and leaves the group through the exit dialog
        UserManager.getInstance().logout();
        EventBus.getDefault().register(this);
        UserManager.getInstance().initImServices(TestHost.signIn(bob));
        TestHost.waitFor(() -> received.stream().anyMatch(e -> isText(e, "without Cy")));
        GroupDetailActivity bobs = detailOf(group);
        // The exit button opens a dialog, and the leave choice inside it makes the member leave
        // the group.
        TestHost.tap(bobs.findViewById(R.id.delete_remove));
        TestHost.tap(ShadowDialog.getLatestDialog().findViewById(R.id.leave));
        TestHost.waitFor(() -> !groups.hasGroupChat(null, groupId));
        TestHost.waitFor(bobs::isFinishing);
        // The owner signs in again to read the member list. Only the owner's own id is left.
        TestHost.signIn(ada);
        assertEquals(Collections.singletonList(ada.user_id), groups.fetchGroupChatInfo(null, groupId).getMembers()
                .stream().map(GroupChatMember::getUserId).collect(Collectors.toList()));
    }

    @Test
    public void groupCardSharedFromTheGroupScreenReachesAFriend() throws Exception {
        State.User ada = PrivateChatTest.newUser("Ada");
        State.User bob = PrivateChatTest.newUser("Bob");
        State.User dan = PrivateChatTest.newUser("Dan");
        // only friends are offered to share with
        FriendRequestTest.makeFriends(ada, dan);
        TestHost.startHome();
        GroupChatInfo<?> group = ProviderFactory.getInstance().getGroupChatProvider()
                .createGroup(null, Collections.singletonList(bob.user_id));

        TestHost.tap(detailOf(group).getTitleBar().getRightImage1());
        SearchTransmitActivity share = TestHost.follow(SearchTransmitActivity.class);
        RecyclerView list = share.findViewById(vchat.contacts.R.id.rv_search);
        View[] row = new View[1];
        TestHost.waitFor(() -> {
            // Measures and lays out the list by hand on each poll, so rows exist to search by
            // name.
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            return (row[0] = ForwardMessageTest.rowNamed(list, "Dan")) != null;
        });
        TestHost.tap(row[0]);
        RecyclerView selected = share.findViewById(vchat.contacts.R.id.rv_selected);
        // The share is sent only after exactly one contact is selected.
        TestHost.waitFor(() -> selected.getAdapter() != null && selected.getAdapter().getItemCount() == 1);
        TestHost.tap(share.findViewById(vchat.contacts.R.id.send_container));
        TestHost.waitFor(() -> {
            DisplayConversation chat = PrivateChatTest.listed(dan.ry_id);
            return chat != null && chat.getMessage().getContent() instanceof ImCardInfoBean;
        });
        ImCardInfoBean card = (ImCardInfoBean) PrivateChatTest.listed(dan.ry_id).getMessage().getContent();
        assertEquals(group.getGroupId(), card.groupId);
        // Two members: the owner and the one member added.
        assertEquals("2 Members", card.content);
    }

    @Test
    public void aGroupNeedsAnotherPerson() throws Exception {
        State.User ada = PrivateChatTest.newUser("Ada");
        TestHost.signIn(ada);
        try {
            // The only other id given is the creator's own, so the server is expected to refuse
            // the group.
            ProviderFactory.getInstance().getGroupChatProvider().createGroup(null, Collections.singletonList(ada.user_id));
            fail("a group of one was made");
        } catch (RuntimeException expected) {
            // refused by the server
        }
        // After the refusal the user has no groups at all.
        assertTrue(ProviderFactory.getInstance().getGroupChatProvider().getGroupChatList(null, null).isEmpty());
    }

    @Test
    public void tappingAMembersAvatarInTheGroupOpensTheProfileAndKeepsThePrivateChat() throws Exception {
        State.User ada = PrivateChatTest.newUser("Ada");
        State.User bob = PrivateChatTest.newUser("Bob");
        PrivateConversationActivity privateChat = PrivateChatTest.openChat(ada, bob);
        PrivateChatTest.type(privateChat, "hi Bob");
        TestHost.waitFor(() -> PrivateChatTest.listed(bob.ry_id) != null);
        String groupId = ProviderFactory.getInstance().getGroupChatProvider()
                .createGroup(null, Collections.singletonList(bob.user_id)).getRongyunGroupId();

        // Bob posts in the group
        signOut();
        UserManager.getInstance().initImServices(TestHost.signIn(bob));
        TestHost.waitFor(PrivateChatTest::connected);
        send(groupId, "hello all");
        signOut();

        // Ada opens the group chat and taps Bob's avatar beside his text
        TestHost.signIn(ada);
        TestHost.startHome();
        ARouter.getInstance().build("/message/groupconversation/detail").withString("targetId", groupId).navigation();
        RecyclerView rows = TestHost.follow(GroupConversationActivity.class).findViewById(R.id.rv);
        View[] avatar = {null};
        // Lays the list out by hand and takes the first visible received-side avatar. Only rows of
        // messages from others have one.
        TestHost.waitFor(() -> {
            rows.measure(0, 0);
            rows.layout(0, 0, 1080, 1920);
            for (int i = 0; i < rows.getChildCount() && avatar[0] == null; i++) {
                View v = rows.getChildAt(i).findViewById(R.id.iv_avatar_receive);
                avatar[0] = v != null && v.getVisibility() == View.VISIBLE ? v : null;
            }
            return avatar[0] != null;
        });
        TestHost.tap(avatar[0]);
        assertEquals(bob.user_id, TestHost.follow(ContactsDetailActivity.class).getIntent().getLongExtra("user_id", 0));
        // The private chat started earlier must still be listed, with its text as the last
        // message.
        DisplayConversation kept = PrivateChatTest.listed(bob.ry_id);
        assertNotNull("Ada's chat with Bob is still listed", kept);
        assertEquals("hi Bob", ((ImTextBean) kept.getMessage().getContent()).content);
    }
}
