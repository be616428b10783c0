/*
 * Robolectric tests that sign users into a local server through TestHost and check that a private
 * chat sends messages correctly. They cover a text refused while the IM is down or when the
 * recipient is null, a text that reaches the other user, and text, emoji, picture, video and voice
 * sent from the chat screen. The static helpers are shared with RecallTest: newUser, connected,
 * conversations, listed, openChat, type, shown and pickPicture. Sending works only in this order:
 * sign in, initImServices, wait until connected, then send. To switch accounts mid-test, a test
 * calls signOut and only then registers on EventBus, because signOut unregisters.
 */
package vchat.faceme.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.chad.library.adapter.base.BaseQuickAdapter;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.rong.imlib.RongIMClient;

import localserver.LocalServer;
import localserver.State;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import vchat.common.callback.IRequestCallBack;
import vchat.common.entity.response.UserInfo;
import vchat.common.event.GetMessageEvent;
import vchat.common.event.SendImagesEvent;
import vchat.common.greendao.im.ImImageBean;
import vchat.common.greendao.im.ImTextBean;
import vchat.common.greendao.im.ImVideoBean;
import vchat.common.greendao.im.ImVoiceBean;
import vchat.common.im.ImMessageUtily;
import vchat.common.im.RongyunUtily;
import vchat.common.im.bean.DisplayConversation;
import vchat.common.im.bean.DisplayMessage;
import vchat.common.im.bean.MessageMediaContent;
import vchat.common.manager.UserManager;
import vchat.common.provider.ProviderFactory;
import vchat.faceme.R;
import vchat.faceme.TestHost;
import vchat.faceme.message.presenter.ConversationListPresenterImpl;
import vchat.faceme.message.presenter.ConversationPresenterImpl;
import vchat.faceme.message.presenter.PrivateConversationPresenterImpl;
import vchat.faceme.message.view.activity.PrivateConversationActivity;

/** Job 22 (with issue 5's check): a private text goes through the app's send path to another user. */
@RunWith(RobolectricTestRunner.class)
public class PrivateChatTest {

    public static LocalServer server;
    /**
     * Filled only while this instance is registered on EventBus, which a test does after switching
     * to the receiving account.
     */
    private final List<GetMessageEvent> received = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestHost.server();
    }

    @After
    public void signOut() {
        // Also called directly inside tests to change accounts, so the unregister is guarded to
        // work whether or not the test registered.
        TestHost.end();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Both the app's user and the IM client are logged out, so the next signIn and
        // initImServices start from a fresh connection.
        UserManager.getInstance().logout();
        RongIMClient.getInstance().logout();
    }

    @Subscribe
    public void onMessage(GetMessageEvent event) {
        received.add(event);
    }

    public static State.User newUser(String name) {
        // The user is created in the local server's state, so TestHost can sign in as it and other
        // users can address it by user_id and ry_id.
        State.User user = server.state.newUser();
        user.nickname = name;
        user.sex = 1;
        return user;
    }

    public static boolean connected() {
        // Both the SDK's status and the app's own imConnected flag must agree; a test that sets
        // the flag false sees this as not connected even while the SDK is connected.
        return RongIMClient.getInstance().getCurrentConnectionStatus()
                == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED && RongyunUtily.imConnected;
    }

    /** The user's conversations, as the conversation list's presenter loads them. */
    public static List<DisplayConversation> conversations() throws InterruptedException {
        // The one-element array lets the anonymous callback hand its result out; an error is
        // stored as an AssertionError so the wait still ends and the failure is rethrown on the
        // test thread.
        Object[] result = new Object[1];
        new ConversationListPresenterImpl(RuntimeEnvironment.getApplication(), null).getConversationList(new IRequestCallBack() {
            @Override
            public void onSuccess(Object data) {
                result[0] = data;
            }

            @Override
            public void onError(Object data) {
                result[0] = new AssertionError("conversation list failed: " + data);
            }
        });
        TestHost.waitFor(() -> result[0] != null);
        if (result[0] instanceof AssertionError) {
            throw (AssertionError) result[0];
        }
        @SuppressWarnings("unchecked")
        List<DisplayConversation> list = (List<DisplayConversation>) result[0];
        return list;
    }

    /**
     * Returns null when no conversation has that target id, which the tests treat as "not listed";
     * targetId must be non-null because equals is called on it.
     */
    public static DisplayConversation with(List<DisplayConversation> list, String targetId) {
        for (DisplayConversation c : list) {
            if (targetId.equals(c.getTargetId())) {
                return c;
            }
        }
        return null;
    }

    @Test
    public void textIsRefusedWithoutARecipientOrWithTheImDown() throws Exception {
        State.User ada = newUser("Ada");
        State.User bob = newUser("Bob");
        TestHost.signIn(ada);
        ConversationPresenterImpl presenter = new ConversationPresenterImpl(RuntimeEnvironment.getApplication(), null);
        UserInfo to = new UserInfo();
        to.userId = bob.user_id;

        // The flag is forced false before any connect, so the presenter sees the IM as down and
        // must refuse the send.
        RongyunUtily.imConnected = false;
        assertFalse(presenter.sendTextMessage(DisplayConversation.DisplayConversationType.PRIVATE.getValue(),
                bob.ry_id, to, "hi", null, null, new ArrayList<>()));

        // Connects for real and then passes a null recipient, so this refusal comes from the
        // missing recipient and not from the IM.
        UserManager.getInstance().initImServices(UserManager.getInstance().getUser());
        TestHost.waitFor(PrivateChatTest::connected);
        assertFalse(presenter.sendTextMessage(DisplayConversation.DisplayConversationType.PRIVATE.getValue(),
                bob.ry_id, null, "hi", null, null, new ArrayList<>()));
        // Neither refused send may leave a conversation with Bob in Ada's list.
        assertNull(with(conversations(), bob.ry_id));
    }

    @Test
    public void textReachesTheOtherUserAndBothListsHoldTheChat() throws Exception {
        State.User ada = newUser("Ada");
        State.User bob = newUser("Bob");
        UserManager.getInstance().initImServices(TestHost.signIn(ada));
        TestHost.waitFor(PrivateChatTest::connected);
        UserInfo to = new UserInfo();
        to.userId = bob.user_id;
        // No callback is passed; the test learns of success only through the conversation list
        // below.
        ImMessageUtily.getInstance().sendTextMessage(DisplayConversation.DisplayConversationType.PRIVATE.getValue(),
                to, bob.ry_id, "hi Bob", null);
        TestHost.waitFor(() -> listed(bob.ry_id) != null);
        // The sender's own message does not count as unread on her side.
        assertEquals(0, listed(bob.ry_id).getUnreadMessageCount());

        signOut();
        EventBus.getDefault().register(this);
        UserManager.getInstance().initImServices(TestHost.signIn(bob));
        // Bob's connect delivers Ada's message as a GetMessageEvent; on his side the target id is
        // Ada's ry_id.
        TestHost.waitFor(() -> !received.isEmpty());
        DisplayMessage got = received.get(0).message;
        assertEquals(ada.ry_id, got.getTargetId());
        assertEquals("hi Bob", ((ImTextBean) got.getContent()).content);
        TestHost.waitFor(() -> listed(ada.ry_id) != null);
        assertEquals(1, listed(ada.ry_id).getUnreadMessageCount());
    }

    @Test
    public void chatOpenedFromHomeSendsTextEmojiImageAndVideo() throws Exception {
        State.User bob = newUser("Bob");
        PrivateConversationActivity chat = openChat(newUser("Ada"), bob);
        // type taps btn_more after setting the text; the later assertions expect that tap to send
        // it as the first shown message.
        type(chat, "hi Bob");
        TestHost.tap(chat.findViewById(R.id.btn_emoji));
        RecyclerView emojis = chat.findViewById(R.id.bottom_container).findViewById(R.id.recycler_view);
        // The emoji list is measured and laid out by hand at a fixed 1080 by 600 size on each
        // poll, so the adapter binds child views that can be tapped.
        TestHost.waitFor(() -> {
            emojis.measure(0, 0);
            emojis.layout(0, 0, 1080, 600);
            return emojis.getChildCount() > 0;
        });
        TestHost.tap(emojis.getChildAt(0));
        // This btn_more tap sends the inserted emoji as a second text message, before the picture,
        // which becomes the third.
        TestHost.tap(chat.findViewById(R.id.btn_more));
        pickPicture();
        List<?> shown = shown(chat);
        // shown is the adapter's live data list, so its size grows while the wait polls; the
        // picture counts once its status is SENT.
        TestHost.waitFor(() -> shown.size() == 3 && ((DisplayMessage) shown.get(2)).getSentStatus() == DisplayMessage.DisplaySentStatus.SENT);
        // a clip from the album: the file and its first frame
        File clip = File.createTempFile("clip", ".mp4");
        Files.write(clip.toPath(), new byte[4096]);
        MessageMediaContent video = new MessageMediaContent();
        video.setMediaType(MessageMediaContent.MEDIA_TYPE_VEDIO);
        video.setMediaPath(clip.getPath());
        // The thumbnail path comes from the clip path with the extension swapped, e.g.
        // /tmp/clip123.mp4 becomes /tmp/clip123.png.
        video.setThumbnail(clip.getPath().replace(".mp4", ".png"));
        // Only the first four bytes of the PNG signature are written, enough for a non-empty file
        // with an image header.
        Files.write(new File(video.getThumbnail()).toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        video.setDuration(5000);
        SendImagesEvent album = new SendImagesEvent();
        album.setMediaList(Collections.singletonList(video));
        // Posted the same way as pickPicture; the chat's subscriber sends each item of the media
        // list.
        EventBus.getDefault().post(album);

        TestHost.waitFor(() -> shown.size() == 4 && ((DisplayMessage) shown.get(3)).getSentStatus() == DisplayMessage.DisplaySentStatus.SENT);
        assertEquals("hi Bob", ((ImTextBean) ((DisplayMessage) shown.get(0)).getContent()).content);
        // Only checks that the emoji produced some text, not which emoji it was.
        assertTrue(((ImTextBean) ((DisplayMessage) shown.get(1)).getContent()).content.length() > 0);
        assertTrue(((DisplayMessage) shown.get(2)).getContent() instanceof ImImageBean);
        assertTrue(((DisplayMessage) shown.get(3)).getContent() instanceof ImVideoBean);
        TestHost.waitFor(() -> listed(bob.ry_id) != null);
    }

    /** The field of owner or of a class it extends, open to the test. */
    private static java.lang.reflect.Field field(Object owner, String name) {
        // Walks from the runtime class up through its superclasses; the first declared match wins,
        // and an AssertionError is thrown if none has the name.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new AssertionError("no field " + name);
    }

    private static void touch(View view, int action) {
        // A bare event at (0, 0) with zero times; only the action matters to the voice button
        // here.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    @Test
    public void voiceHeldLongEnoughIsSentAndAShortPressIsDropped() throws Exception {
        State.User bob = newUser("Bob");
        PrivateConversationActivity chat = openChat(newUser("Ada"), bob);
        View voice = chat.findViewById(R.id.bt_voice);
        // Down followed at once by up is a press too short to record, which the chat reports with
        // the common_time_to_short toast.
        touch(voice, MotionEvent.ACTION_DOWN);
        touch(voice, MotionEvent.ACTION_UP);
        assertEquals(chat.getString(R.string.common_time_to_short), ShadowToast.getTextOfLatestToast());

        touch(voice, MotionEvent.ACTION_DOWN);
        // Read after the second down, when the recorder holds the output path it is writing to.
        Object recorder = field(chat, "audioRecorder").get(chat);
        // what the microphone wrote in three seconds (System time, which the host does not fake)
        Files.write(new File((String) field(recorder, "outputPath").get(recorder)).toPath(), new byte[2048]);
        // The button and the recorder each keep a startTime; moving both back 3000 ms makes the
        // hold last about three seconds, e.g. 10000 becomes 7000, and release near 10000 gives the
        // duration of 3 asserted below.
        for (Object timed : new Object[]{voice, recorder}) {
            java.lang.reflect.Field start = field(timed, "startTime");
            start.setLong(timed, start.getLong(timed) - 3000);
        }
        touch(voice, MotionEvent.ACTION_UP);
        // Advances the main looper by 600 ms so work posted with a delay on release runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        List<?> shown = shown(chat);
        TestHost.waitFor(() -> shown.size() == 1 && ((DisplayMessage) shown.get(0)).getSentStatus() == DisplayMessage.DisplaySentStatus.SENT);
        assertEquals(3, ((ImVoiceBean) ((DisplayMessage) shown.get(0)).getContent()).duration);
        TestHost.waitFor(() -> listed(bob.ry_id) != null);
    }

    /** From the start: home, then the chat with peer, whom the profile card stored as it does. */
    public static PrivateConversationActivity openChat(State.User me, State.User peer) throws Exception {
        // Sign-in and home come first so the chat opens as it would from the home screen.
        TestHost.signIn(me);
        TestHost.startHome();
        // Stores the peer locally the way the profile card does before the chat is opened.
        ProviderFactory.getInstance().getUserProvider().loadUser(peer.user_id);
        ARouter.getInstance().build("/message/conversation/detail").withString("targetId", peer.ry_id).navigation();
        // follow yields the activity that the route just started.
        PrivateConversationActivity chat = TestHost.follow(PrivateConversationActivity.class);
        // The chat counts as ready only once its presenter has loaded the charge info.
        TestHost.waitFor(() -> ((PrivateConversationPresenterImpl) chat.getPresenter()).getChargeInfo() != null);
        return chat;
    }

    public static void type(PrivateConversationActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.edit_input)).setText(text);
        TestHost.tap(chat.findViewById(R.id.btn_more));
    }

    /** The messages the chat shows, oldest first. */
    public static List<?> shown(PrivateConversationActivity chat) {
        // The cast assumes the rv adapter is a BaseQuickAdapter; getData returns its list, in the
        // order the chat shows.
        return ((BaseQuickAdapter<?, ?>) ((RecyclerView) chat.findViewById(R.id.rv)).getAdapter()).getData();
    }

    /** What the album hands the chat when a picture is picked (the device's media store is empty here). */
    public static void pickPicture() throws Exception {
        File png = File.createTempFile("photo", ".png");
        Files.write(png.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        MessageMediaContent media = new MessageMediaContent();
        media.setMediaType(MessageMediaContent.MEDIA_TYPE_IMAGE);
        media.setMediaPath(png.getPath());
        SendImagesEvent album = new SendImagesEvent();
        album.setMediaList(Collections.singletonList(media));
        EventBus.getDefault().post(album);
    }

    static DisplayConversation listed(String targetId) {
        try {
            // Wraps InterruptedException in an AssertionError so this can be called inside wait
            // lambdas without a throws clause.
            return with(conversations(), targetId);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
