/*
 * Two startup checks under Robolectric. The first launches with nobody signed in and expects the
 * login activity to be the first one started. It then waits until the cache directory holds an
 * exact copy of the asset video. The second plays an existing SVGA asset and an absent one through
 * SVGALoader; each Completion writes into its own slot of a shared array, and the test checks for
 * a parsed entity in one slot and the error marker in the other.
 */
package vchat.faceme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.opensource.svgaplayer.SVGAImageView;
import com.opensource.svgaplayer.SVGAParser;
import com.opensource.svgaplayer.SVGAVideoEntity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import vchat.account.login.view.LoginActivity;
import vchat.common.util.SVGALoader;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Only starts the server and sets the app's address; these tests make no users.
        TestHost.server();
    }

    @Test
    public void launcherOpensLoginWhenNoUserIsLoggedIn() throws Exception {
        TestHost.launch();
        Intent[] next = new Intent[1];
        // nextStarted removes the intent it returns, so the first one is kept in next[0].
        TestHost.waitFor(() -> (next[0] = TestHost.nextStarted()) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        // the login screen plays the launch's cache copy of the asset video
        Context app = RuntimeEnvironment.getApplication();
        byte[] video;
        try (InputStream in = app.getAssets().open("new_login.mp4")) {
            video = in.readAllBytes();
        }
        File copy = new File(app.getCacheDir(), "new_login.mp4");
        // A missing file has length 0, so the wait ends only once the copy is as long as the
        // asset; the byte comparison then checks its content.
        TestHost.waitFor(() -> copy.length() == video.length);
        assertArrayEquals(video, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void theSharedSvgaParserReadsTheAppsAssetsAndReportsAMissingOne() throws Exception {
        SVGAImageView view = new SVGAImageView(RuntimeEnvironment.getApplication());
        // Slot 0 is for the existing asset and slot 1 for the absent one; each stays null until
        // its callback fires.
        Object[] result = new Object[2];
        SVGALoader.playSvgOnce(view, "night_matching.svga", new Completion(result, 0));
        SVGALoader.playSvgOnce(view, "absent.svga", new Completion(result, 1));
        TestHost.waitFor(() -> result[0] != null && result[1] != null);
        // Compares the exact class, so a subclass of the entity would fail.
        assertEquals(SVGAVideoEntity.class, result[0].getClass());
        assertEquals("error", result[1]);
    }

    /**
     * Stores the parsed entity, or the string "error", in its slot, so the test can tell which
     * callback fired for each asset.
     */
    private static class Completion implements SVGAParser.ParseCompletion {

        private final Object[] result;
        private final int slot;

        Completion(Object[] result, int slot) {
            this.result = result;
            this.slot = slot;
        }

        @Override
        public void onComplete(SVGAVideoEntity videoItem) {
            result[slot] = videoItem;
        }

        @Override
        public void onError() {
            result[slot] = "error";
        }
    }
}
