/*
 * Uploads a small file through UploadManager after sign-in, once to the default folder and once to
 * the voice folder, and reads both back from the local server. The returned address and key are
 * checked for the bucket host, the folder, the user id and the extension. A byte upload whose name
 * has no file type must throw.
 */
package vchat.common.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import localserver.LocalServer;
import localserver.State;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vchat.faceme.TestHost;

/** Job 44: uploads through the credentials getUploadToken issues, and what is refused before any call. */
@RunWith(RobolectricTestRunner.class)
public class UploadManagerTest {

    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestHost.server();
    }

    @After
    public void signOut() {
        UserManager.getInstance().logout();
    }

    @Test
    public void fileGoesUnderItsFolderAndANameWithoutTypeIsRefused() throws Exception {
        State.User me = server.state.newUser();
        TestHost.signIn(me);
        File voice = new File(RuntimeEnvironment.getApplication().getCacheDir(), "hello.aac");
        // Four known bytes, compared after each download; the .aac name gives the key its ending.
        Files.write(voice.toPath(), new byte[]{1, 2, 3, 4});

        String url = UploadManager.INSTANCE.uploadFile(voice);
        String key = UploadManager.INSTANCE.uploadFileWithOssType(voice, "voice");

        // the address is the bucket's own host; the key names the asked folder and the user
        assertTrue(url.startsWith("http://vchat-oss."));
        assertTrue(key.startsWith("vchat-oss/voice/" + me.user_id + "/") && key.endsWith(".aac"));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, new URL(server.baseUrl + "/" + key).openStream().readAllBytes());
        assertArrayEquals(new byte[]{1, 2, 3, 4},
                new URL(server.baseUrl + url.substring(url.indexOf('/', 7))).openStream().readAllBytes());
        // A name with no extension makes uploadBytes throw.
        assertThrows(RuntimeException.class, () -> UploadManager.INSTANCE.uploadBytes(new byte[]{1}, "noType"));
    }
}
