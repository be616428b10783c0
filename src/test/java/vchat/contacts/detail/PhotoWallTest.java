/*
 * Robolectric test of the photo wall on the user's own profile. It signs in a new user and reaches
 * the edit screen through the Me tab. It then answers the gallery picker with a generated JPEG and
 * checks that the server stored and serves the same byte count. Finally it deletes the photo
 * through the slot's dialog. The server's user record, me.background, is the source of truth the
 * test polls on. The grid helper finds the wall's GridLayout anywhere under the window.
 */
package vchat.contacts.detail;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import localserver.LocalServer;
import localserver.State;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import vchat.common.greendao.user.UserBg;
import vchat.common.manager.UserManager;
import vchat.common.picker.WebGalleryPickerActivity;
import vchat.contacts.R;
import vchat.faceme.TestHost;
import vchat.faceme.activity.MainActivity;

/** Job 6: the photo wall of the own profile, from the Me tab: a picked photo is uploaded and kept, then removed. */
@RunWith(RobolectricTestRunner.class)
public class PhotoWallTest {

    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Obtained once for the whole class and read directly through its state.
        server = TestHost.server();
    }

    @After
    public void signOut() {
        UserManager.getInstance().logout();
    }

    @Test
    public void pickedPhotoIsUploadedToTheWallAndRemovedAgain() throws Exception {
        // The user is created straight on the server state, and the nickname is set before signing
        // in.
        State.User me = server.state.newUser();
        me.nickname = "Ivy";
        TestHost.signIn(me);
        TestHost.launch();
        MainActivity main = TestHost.follow(MainActivity.class);
        TestHost.tap(main.findViewById(R.id.main_tab_me));
        TestHost.tap(main.findViewById(R.id.user_profile));
        ContactsDetailEditActivity edit = TestHost.follow(ContactsDetailEditActivity.class);
        Button add = null;
        // The last Button among the screen's touchable views is taken as the add control. If there
        // is none, add stays null.
        for (View v : edit.getWindow().getDecorView().getTouchables()) {
            if (v instanceof Button) {
                add = (Button) v;
            }
        }

        TestHost.tap(add);
        Intent[] pick = new Intent[1];
        // Assigning inside the lambda keeps the started intent once it appears.
        TestHost.waitFor(() -> (pick[0] = TestHost.nextStarted()) != null);
        assertEquals(WebGalleryPickerActivity.class.getName(), pick[0].getComponent().getClassName());
        File photo = new File(edit.getCacheDir(), "wall.jpg");
        // A blank 40 by 30 RGB image, written as JPEG into the activity's cache directory, serves
        // as the picked photo.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // Delivers the picker's result as if it had returned RESULT_OK, with the file path in a
        // UserBg under the "PATH" extra.
        Shadows.shadowOf(edit).receiveResult(pick[0], Activity.RESULT_OK,
                new Intent().putExtra("PATH", new UserBg(0, photo.getPath(), photo.getPath())));

        // The upload is done once the server-side wall list holds one entry.
        TestHost.waitFor(() -> me.background.size() == 1);
        String url = (String) me.background.get(0).get("file");
        HttpURLConnection get = (HttpURLConnection) new URL(url).openConnection();
        // The stored URL must be served, and its body length must equal the local file's length.
        assertEquals(200, get.getResponseCode());
        assertEquals(photo.length(), get.getInputStream().readAllBytes().length);
        ViewGroup grid = grid(edit.getWindow().getDecorView());
        View slot = grid.getChildAt(0);
        // The slot's second child is its label, which is expected to be empty for a photo.
        TextView label = (TextView) ((ViewGroup) slot).getChildAt(1);
        TestHost.waitFor(() -> slot.getVisibility() == View.VISIBLE && label.getText().length() == 0);

        TestHost.tap(slot);
        // The second item of the slot's dialog deletes the photo.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Deletion is complete when the server list is empty and the slot is hidden again.
        TestHost.waitFor(() -> me.background.isEmpty() && slot.getVisibility() == View.INVISIBLE);
    }

    /**
     * Returns the first GridLayout found in pre-order, or null if the tree has none.
     */
    private static ViewGroup grid(View view) {
        if (view instanceof GridLayout) {
            return (ViewGroup) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ViewGroup found = grid(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
