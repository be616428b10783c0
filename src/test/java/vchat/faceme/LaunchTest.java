package vchat.faceme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import vchat.account.login.view.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestHost.server();
    }

    @Test
    public void launcherOpensLoginWhenNoUserIsLoggedIn() throws Exception {
        TestHost.launch();
        Intent[] next = new Intent[1];
        TestHost.waitFor(() -> (next[0] = TestHost.nextStarted()) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        // the login screen plays the launch's cache copy of the asset video
        Context app = RuntimeEnvironment.getApplication();
        byte[] video;
        try (InputStream in = app.getAssets().open("new_login.mp4")) {
            video = in.readAllBytes();
        }
        File copy = new File(app.getCacheDir(), "new_login.mp4");
        TestHost.waitFor(() -> copy.length() == video.length);
        assertArrayEquals(video, Files.readAllBytes(copy.toPath()));
    }
}
