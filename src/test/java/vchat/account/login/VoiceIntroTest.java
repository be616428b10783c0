/*
 * Takes a new user from the chat tag list into the voice recorder and checks that a too-short
 * recording is refused and a long enough one is uploaded. tagList signs the user in, reaches home
 * and builds ChattingTagActivity; tapping a tag row opens VoiceRecordActivity. The test reaches
 * into the recorder's private fields by reflection: it writes bytes to the output path and moves
 * the start time back six seconds. The recorder's result intent carries the tag id and the upload
 * address. The test fetches that address from the local server and hands the result back to the
 * tag screen.
 */
package vchat.account.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import localserver.LocalServer;
import localserver.State;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import vchat.account.R;
import vchat.account.login.view.ChattingTagActivity;
import vchat.account.login.view.VoiceRecordActivity;
import vchat.common.manager.UserManager;
import vchat.faceme.TestHost;
import vchat.faceme.activity.MainActivity;

/** Job 7: a chat tag is picked and a voice intro for it recorded and uploaded; too short a recording is refused. */
@RunWith(RobolectricTestRunner.class)
public class VoiceIntroTest {

    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server for the whole class, taken from TestHost.
        server = TestHost.server();
    }

    @After
    public void signOut() {
        TestHost.end();
        UserManager.getInstance().logout();
    }

    /**
     * getDeclaredField looks only at the owner's own class, so the named field must be declared
     * there and not in a superclass.
     */
    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** A new user, signed in on home, opens the chat tag list; it returns once the tags show. */
    private static ChattingTagActivity tagList(String nickname) throws Exception {
        State.User me = server.state.newUser();
        me.nickname = nickname;
        TestHost.signIn(me);
        TestHost.launch();
        TestHost.follow(MainActivity.class);
        ChattingTagActivity tags = Robolectric.buildActivity(ChattingTagActivity.class).setup().get();
        RecyclerView list = tags.findViewById(R.id.recyclerView);
        // Returns only once rows exist, so callers can tap a row by its position.
        TestHost.waitFor(() -> list.getChildCount() > 0);
        return tags;
    }

    @Test
    public void voiceIntroForAChatTagIsRecordedAndUploadedAndTooShortOneRefused() throws Exception {
        ChattingTagActivity tags = tagList("Jo");
        // Row index 1 is the second row; the result check below expects tag_id 2 for it.
        TestHost.tap(tags.<RecyclerView>findViewById(R.id.recyclerView).getChildAt(1));
        VoiceRecordActivity record = TestHost.follow(VoiceRecordActivity.class);
        assertEquals("Introduce yourself in a few words.", record.<android.widget.TextView>findViewById(R.id.tv_desc).getText().toString());

        // Two taps back to back start and stop at once, which is too short: a toast appears and
        // the complete button stays hidden.
        TestHost.tap(record.findViewById(R.id.iv_record));
        TestHost.tap(record.findViewById(R.id.iv_record));
        assertEquals(record.getString(R.string.time_too_short), ShadowToast.getTextOfLatestToast());
        assertTrue(record.findViewById(R.id.tv_complete).getVisibility() != View.VISIBLE);

        TestHost.tap(record.findViewById(R.id.iv_record));
        // what the microphone wrote
        String path = (String) field(field(record, "recorder"), "outputPath");
        // 2048 zero bytes are written; the download below must return that many.
        Files.write(Paths.get(path), new byte[2048]);
        // six seconds on the recorder's clock (System time, which the host does not fake)
        java.lang.reflect.Field start = field(record, "recorder").getClass().getDeclaredField("startTime");
        start.setAccessible(true);
        // Start time moved back by 6000 ms, so the stop on the next tap measures six seconds.
        start.setLong(field(record, "recorder"), start.getLong(field(record, "recorder")) - 6000);
        // This tap stops the recording; tv_complete then ends the screen with the uploaded address
        // in its result.
        TestHost.tap(record.findViewById(R.id.iv_record));
        TestHost.tap(record.findViewById(R.id.tv_complete));
        TestHost.waitFor(record::isFinishing);

        Intent result = Shadows.shadowOf(record).getResultIntent();
        assertEquals(2, result.getIntExtra("tag_id", 0));
        String url = result.getStringExtra("remote_url");
        HttpURLConnection get = (HttpURLConnection) new URL(server.baseUrl + url.substring(url.indexOf('/', 8))).openConnection();
        assertEquals(2048, get.getInputStream().readAllBytes().length);
        // the tag screen hands the recording on to whoever asked
        Shadows.shadowOf(tags).receiveResult(record.getIntent(),
                Activity.RESULT_OK, result);
        // The tag screen's own result carries the same address it received.
        assertEquals(url, Shadows.shadowOf(tags).getResultIntent().getStringExtra("remote_url"));
    }

    @Test
    public void recordingStartsAgainAfterATooShortOneWhenTheUserLeavesAndComesBack() throws Exception {
        ChattingTagActivity tags = tagList("Kai");
        TestHost.tap(tags.<RecyclerView>findViewById(R.id.recyclerView).getChildAt(1));
        VoiceRecordActivity record = TestHost.follow(VoiceRecordActivity.class);
        // The caption shows whether recording is running.
        android.widget.TextView caption = record.findViewById(R.id.tvRecord);

        TestHost.tap(record.findViewById(R.id.iv_record));
        TestHost.tap(record.findViewById(R.id.iv_record));
        assertEquals(record.getString(R.string.time_too_short), ShadowToast.getTextOfLatestToast());
        // the user leaves the screen and comes back
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(record);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(record);
        TestHost.tap(record.findViewById(R.id.iv_record));
        assertEquals(record.getString(R.string.click_to_stop_recording), caption.getText().toString());
    }
}
