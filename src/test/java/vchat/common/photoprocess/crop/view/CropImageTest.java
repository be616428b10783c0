/*
 * Robolectric tests of the crop screen, driven with a generated picture that is red on its left
 * half and blue on its right half. The first test signs a server user in and fakes the media store
 * with one row that points at the picture. It then walks the avatar edit screen through the
 * gallery picker and the crop screen, handing each screen's result back to the edit screen by
 * hand. Finally it reads the uploaded avatar back from the local server and checks its size and
 * colours. The second test starts the crop screen directly with different asked sizes and ratios,
 * and checks the bitmap the crop view produces, including after a drag.
 */
package vchat.common.photoprocess.crop.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import vchat.account.login.view.InfoEditActivity;
import vchat.common.R;
import vchat.common.manager.UserManager;
import vchat.common.picker.SingleImagePickerActivity;
import vchat.faceme.TestHost;
import vchat.faceme.activity.MainActivity;

/**
 * Jobs 42–44: a picture from the device's gallery is cropped to the asked size and uploaded as the
 * avatar; the crop frame's bounds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageTest {

    /**
     * Set once before any test runs; the avatar test uses it to create the user and to strip the
     * server's base URL from the avatar address.
     */
    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestHost.server();
    }

    /** The user lets the app read the gallery and the files. */
    @Before
    public void allowStorage() {
        // Robolectric denies permissions unless they are granted, so both the older storage
        // permissions and the newer per-media ones are granted before each test.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO);
    }

    /**
     * Runs after each test so that the next test starts with no host state and no signed-in user.
     */
    @After
    public void signOut() {
        TestHost.end();
        UserManager.getInstance().logout();
    }

    /** A 200x100 picture, red on the left half and blue on the right. */
    private static File picture() throws Exception {
        // TYPE_INT_RGB stores plain 0xRRGGBB pixels, and every column x < 100 is red, so the
        // colour edge is the vertical centre line; for example, a centred 120-wide crop spans
        // source columns 40 to 159, which puts red at its left and blue at its right.
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 100; y++) {
                image.setRGB(x, y, x < 100 ? 0xFF0000 : 0x0000FF);
            }
        }
        // Every call writes to the same file name in the app's cache directory, overwriting the
        // earlier copy.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "halves.png");
        ImageIO.write(image, "png", file);
        return file;
    }

    /** The crop screen as CropImageBuilder starts it, with the picture shown. */
    private static CropImageActivity crop(File source, float ratio, int width, int height) throws Exception {
        CropImageBuilder.CropOptions options = new CropImageBuilder.CropOptions();
        options.resourcePath = source.getPath();
        options.aspectRatio = ratio;
        options.cropWidth = width;
        options.cropHeight = height;
        // A bare Activity gives start a context to launch from; TestHost.follow then picks up the
        // activity that start asked for.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CropImageActivity.start(host, options);
        CropImageActivity screen = TestHost.follow(CropImageActivity.class);
        // getCroppedImage returns null until the picture has been loaded into the view, so the
        // screen is returned only once a crop can be read from it.
        TestHost.waitFor(() -> screen.cropImageView.getCroppedImage() != null);
        return screen;
    }

    private static int color(Bitmap bitmap, int x, int y) {
        int c = bitmap.getPixel(x, y);
        // Collapses near-red and near-blue pixels to the exact Color constants so that scaling
        // blur does not break assertEquals; for example, (250, 10, 5) becomes Color.RED. Any other
        // pixel is returned unchanged, so a failing assertion shows its real value.
        return Color.red(c) > 200 && Color.blue(c) < 50 ? Color.RED : Color.blue(c) > 200 && Color.red(c) < 50 ? Color.BLUE : c;
    }

    @Test
    public void pictureFromTheGalleryIsCroppedSquareAndUploadedAsTheAvatar() throws Exception {
        // A new server user is signed in and brought to the main screen before the avatar is
        // edited.
        State.User me = server.state.newUser();
        me.nickname = "Kai";
        TestHost.signIn(me);
        TestHost.launch();
        TestHost.follow(MainActivity.class);
        File picture = picture();
        // the device's media store knows one picture
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            // Every query returns the same single row, whatever the URI, selection or order.
            public Cursor query(Uri u, String[] columns, String s, String[] a, String o) {
                MatrixCursor cursor = new MatrixCursor(columns);
                // MatrixCursor.addRow throws unless the row has exactly as many values as there
                // are columns, so this works only while the picker asks for four columns; the
                // values are matched to those columns by position.
                cursor.addRow(new Object[]{1L, "image/png", picture.getPath(), null});
                return cursor;
            }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        InfoEditActivity edit = Robolectric.buildActivity(InfoEditActivity.class).setup().get();

        // Tapping the avatar opens a dialog, and its gallery option starts the picker.
        TestHost.tap(edit.findViewById(R.id.face_image_view));
        TestHost.tap(ShadowDialog.getLatestDialog().findViewById(R.id.image_pick_gallery));
        SingleImagePickerActivity picker = TestHost.follow(SingleImagePickerActivity.class);
        RecyclerView grid = picker.findViewById(R.id.picker_grid);
        TestHost.waitFor(() -> grid.getChildCount() == 1);
        TestHost.tap(grid.getChildAt(0));
        // Robolectric does not pass results between activities, so the picker's result is fed back
        // to the edit screen, paired with the intent that started the picker, which is what makes
        // the edit screen open the crop screen.
        Shadows.shadowOf(edit).receiveResult(picker.getIntent(), Activity.RESULT_OK, Shadows.shadowOf(picker).getResultIntent());
        CropImageActivity crop = TestHost.follow(CropImageActivity.class);
        // The crop screen draws its own toolbar, and the toolbar's right text is the confirm
        // button tapped below.
        assertNull("no action bar over the crop screen's back arrow and Ok", crop.getSupportActionBar());
        TestHost.waitFor(() -> crop.cropImageView.getCroppedImage() != null);
        TestHost.tap(crop.toolbar.getRightText());
        // Waiting for finishing ensures the crop screen has set its result before the result
        // intent is read.
        TestHost.waitFor(crop::isFinishing);
        Shadows.shadowOf(edit).receiveResult(crop.getIntent(), Activity.RESULT_OK, Shadows.shadowOf(crop).getResultIntent());

        // The server fills the user's avatar field only once the upload arrives, so the test polls
        // until it is non-empty.
        TestHost.waitFor(() -> !me.avatar.isEmpty());
        byte[] stored = new URL(me.avatar).openStream().readAllBytes();
        BufferedImage avatar = ImageIO.read(new ByteArrayInputStream(stored));
        // a square as wide as the screen less 32 dp each side, from the middle of the picture
        int side = crop.getResources().getDisplayMetrics().widthPixels
                - 2 * Math.round(32 * crop.getResources().getDisplayMetrics().density);
        // Worked example: a 320 px wide screen at density 1 leaves 320 − 2 × 32 = 256 px for each
        // side.
        assertEquals(side, avatar.getWidth());
        assertEquals(side, avatar.getHeight());
        // getRGB includes the alpha byte, so the pixel is masked to 24 bits. Sampling 2 px in from
        // each edge, at mid height, shows that the square spans both colour halves.
        assertEquals(0xFF0000, avatar.getRGB(2, side / 2) & 0xFFFFFF);
        assertEquals(0x0000FF, avatar.getRGB(side - 3, side / 2) & 0xFFFFFF);
        String shown = UserManager.getInstance().getUser().avatar;
        // Only the path after the server's base URL is compared, so the app's stored copy may
        // carry a different prefix.
        assertTrue(shown.endsWith(me.avatar.substring(server.baseUrl.length())));
    }

    @Test
    public void cropKeepsTheAskedSizeAndTheFrameCoveredByThePicture() throws Exception {
        File picture = picture();
        // an asked size, no ratio: exactly that size, centred on the picture
        Bitmap exact = crop(picture, 0, 120, 60).cropImageView.getCroppedImage();
        assertEquals(120, exact.getWidth());
        assertEquals(60, exact.getHeight());
        // Row 30 is the middle of the 60-high crop, and columns 2 and 117 sit 3 px inside each
        // edge, where the centred crop covers source columns 42 and 157.
        assertEquals(Color.RED, color(exact, 2, 30));
        assertEquals(Color.BLUE, color(exact, 117, 30));

        // nothing asked: a 300 dp square
        Bitmap fallback = crop(picture, 0, 0, 0).cropImageView.getCroppedImage();
        // 300 dp is converted to pixels with rounding; at density 2, for example, the side is 600.
        int side = Math.round(300 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density);
        assertEquals(side, fallback.getWidth());
        assertEquals(side, fallback.getHeight());

        // dragging far right stops where the picture's left edge meets the frame: all red
        CropImageView view = crop(picture, 1, 0, 0).cropImageView;
        long t = SystemClock.uptimeMillis();
        // Dragging from x = 100 to x = 2000, far past any screen width, pushes the picture right
        // as far as the view allows. A square frame (ratio 1) then lies over the left half only,
        // so both edge samples are red.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 2000, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 2000, 100, 0));
        Bitmap dragged = view.getCroppedImage();
        assertEquals(Color.RED, color(dragged, 2, dragged.getHeight() / 2));
        assertEquals(Color.RED, color(dragged, dragged.getWidth() - 3, dragged.getHeight() / 2));
    }
}
