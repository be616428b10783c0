/*
 * Drives the avatar-from-camera flow end to end under Robolectric with native graphics. Each step
 * is hand-fed: the test taps the views, answers the started camera intent, writes the photo file
 * itself, and passes each activity's result back to the screen that started it. The same edit
 * screen is used twice. The first round backs out of the camera app. The second returns a photo
 * and checks that it reaches the crop screen square and unrotated.
 */
package vchat.faceme.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import localserver.LocalServer;
import localserver.State;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import vchat.account.login.view.InfoEditActivity;
import vchat.common.R;
import vchat.common.manager.UserManager;
import vchat.common.photoprocess.crop.view.CropImageActivity;
import vchat.common.util.SavePathUtils;
import vchat.faceme.TestHost;
import vchat.faceme.activity.MainActivity;

/** Job 42: taking the avatar with the camera; backing out of the camera app returns nothing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {

    /**
     * One server for the whole class, set once in startServer and shared by every test in it.
     */
    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestHost.server();
    }

    /** The app made its folders (statics) under the storage of the first test of this JVM: keep that one. */
    @Before
    public void keepTheAppsStorage() {
        // Climbs two folders up from the app's image folder to reach the storage root and reports
        // that as external storage. The app's folder paths were fixed once, in statics, so files
        // this test writes under getImageDir stay inside the storage the shadow reports. For
        // example, an image folder of root/x/y gives back root.
        ShadowEnvironment.setExternalStorageDirectory(new File(SavePathUtils.getImageDir()).getParentFile().getParentFile().toPath());
    }

    @After
    public void signOut() {
        // Logs out after each test so the next test's signIn starts from no user.
        UserManager.getInstance().logout();
    }

    /**
     * Waits for the next started activity intent and returns it. The one-slot array lets the
     * lambda hand its value out. Calling this takes that intent, so a later nextStarted sees only
     * what comes after.
     */
    private static Intent started() throws InterruptedException {
        Intent[] next = new Intent[1];
        TestHost.waitFor(() -> (next[0] = TestHost.nextStarted()) != null);
        return next[0];
    }

    /**
     * The order matters. The avatar tap must open the picker dialog first, because the camera
     * choice is looked up in the latest dialog.
     */
    private static CameraActivity openCamera(InfoEditActivity edit) throws Exception {
        TestHost.tap(edit.findViewById(R.id.face_image_view));
        TestHost.tap(ShadowDialog.getLatestDialog().findViewById(R.id.image_pick_camera));
        return TestHost.follow(CameraActivity.class);
    }

    @Test
    public void photoTakenWithTheCameraAppGoesToTheSquareCrop() throws Exception {
        State.User me = server.state.newUser();
        TestHost.signIn(me);
        TestHost.launch();
        TestHost.follow(MainActivity.class);
        InfoEditActivity edit = Robolectric.buildActivity(InfoEditActivity.class).setup().get();

        CameraActivity camera = openCamera(edit);
        // First round, backing out: the camera app answers RESULT_CANCELED with no data, and
        // CameraActivity is expected to finish on its own.
        Shadows.shadowOf(camera).receiveResult(started(), Activity.RESULT_CANCELED, null);
        TestHost.waitFor(camera::isFinishing);
        // The cancel is passed back to the edit screen, and nothing new may start from it. A crop
        // intent here would make the assertNull fail.
        Shadows.shadowOf(edit).receiveResult(camera.getIntent(), Activity.RESULT_CANCELED, null);
        assertNull(TestHost.nextStarted());

        camera = openCamera(edit);
        Intent capture = started();
        // Second round: the intent CameraActivity started must be the standard image-capture
        // action.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the camera app writes its photo where it was asked to
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(SavePathUtils.getImageDir(), "camera_frame.jpg"));
        // RESULT_OK comes with an empty data intent, so the screen must find the photo by its file
        // path rather than in extras.
        Shadows.shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent());
        View use = camera.findViewById(R.id.camera_confirm);
        // Tapping before the confirm button is both shown and enabled would not go through, so
        // both conditions are awaited.
        TestHost.waitFor(() -> use.getVisibility() == View.VISIBLE && use.isEnabled());
        TestHost.tap(use);
        TestHost.waitFor(camera::isFinishing);
        // The path the camera screen hands back under filePath. The crop request must carry the
        // same path.
        String photo = Shadows.shadowOf(camera).getResultIntent().getStringExtra("filePath");
        Shadows.shadowOf(edit).receiveResult(camera.getIntent(), Activity.RESULT_OK, Shadows.shadowOf(camera).getResultIntent());

        Intent crop = started();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(photo, crop.getStringExtra("cropimage_resource"));
        // An aspect ratio of 1 means width equals height. The default of 0 makes a missing extra
        // fail the check.
        assertEquals(1f, crop.getFloatExtra("aspect_ratio", 0), 0);
        // the camera app's photo comes back as it was taken, not turned
        BufferedImage taken = ImageIO.read(new File(photo));
        // The frame was written 64 wide and 48 high. A file turned a quarter would read back as
        // 48x64 and fail here.
        assertEquals("64x48", taken.getWidth() + "x" + taken.getHeight());
    }
}
