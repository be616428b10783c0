/*
 * Robolectric tests for the profile screens, run against a local server from TestHost with a
 * signed-in server user. Helpers sign a user in and land on MainActivity, search views depth
 * first, wait for the next started activity, and answer the image picker and crop screens.
 * Assertions read the server's State.User as well as the device's UserManager copy, so each test
 * checks both sides. Every test ends by ending the host and logging out.
 */
package vchat.account.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import localserver.LocalServer;
import localserver.PayApi;
import localserver.State;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vchat.account.R;
import vchat.account.login.bean.Information;
import vchat.account.login.view.FillInformationActivity;
import vchat.account.login.view.FillSignatureActivity;
import vchat.account.login.view.InfoEditActivity;
import vchat.account.login.view.SelectBirthdayActivity;
import vchat.account.login.view.SelectGenderActivity;
import vchat.account.login.view.SettingActivity;
import vchat.account.login.view.VisitorsActivity;
import vchat.account.login.view.debug.DebugPannelActivity;
import vchat.common.entity.response.UserInfo;
import vchat.common.manager.UserManager;
import vchat.common.picker.SingleImagePickerActivity;
import vchat.common.photoprocess.crop.view.CropImageActivity;
import vchat.common.web.view.WebActivity;
import vchat.contacts.detail.ContactsDetailEditActivity;
import vchat.faceme.TestHost;
import vchat.faceme.activity.MainActivity;

/** Jobs 4, 5, 8 and 47: completing a new profile, editing it, the Me tab and the debug panel. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Shared by the class; every test makes a fresh user, so state left on the server does not
     * collide.
     */
    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestHost.server();
    }

    @After
    public void signOut() {
        // Ends the host's session first, then logs out, so each test starts signed out.
        TestHost.end();
        UserManager.getInstance().logout();
    }

    /** A user of the server, logged in on the device; the app then starts on the home screen. */
    private static MainActivity start(State.User user) throws Exception {
        // The user must be signed in before launch, otherwise the app would open on login rather
        // than MainActivity.
        TestHost.signIn(user);
        TestHost.launch();
        return TestHost.follow(MainActivity.class);
    }

    private static State.User user(String nickname) {
        // The user is created on the server with nation 1; nickname may be empty to get a
        // not-yet-filled profile.
        State.User user = server.state.newUser();
        user.nickname = nickname;
        user.nation = 1;
        return user;
    }

    /** The first view of the class under root (depth first). */
    private static <T extends View> T find(View root, Class<T> type) {
        // The root itself counts; otherwise children are searched in order, and null is returned
        // when nothing matches.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits for the activity the app starts next and checks its class. */
    private static Intent started(Class<?> expected) throws InterruptedException {
        // The one-slot array lets the lambda keep the intent it polled, because waitFor only takes
        // a condition.
        Intent[] next = new Intent[1];
        TestHost.waitFor(() -> (next[0] = TestHost.nextStarted()) != null);
        // Matches on the component's class name, and returns the intent so the caller can answer
        // it.
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** The avatar step: album, the picked file, the square crop; the picker and crop screens answer. */
    private static File pickAvatar(Activity screen, View avatar) throws Exception {
        // Writes a four-byte file in the screen's cache directory for the picker to return.
        File photo = new File(screen.getCacheDir(), "avatar.png");
        Files.write(photo.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        TestHost.tap(avatar);
        // The avatar tap opens a chooser dialog; the gallery entry in the latest dialog starts the
        // picker.
        TestHost.tap(ShadowDialog.getLatestDialog().findViewById(R.id.image_pick_gallery));
        Intent pick = started(SingleImagePickerActivity.class);
        // The picker answers with the file under PATH; the app should then start the crop screen
        // on that path.
        Shadows.shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("PATH", photo.getPath()));
        Intent crop = started(CropImageActivity.class);
        assertEquals(photo.getPath(), crop.getStringExtra("cropimage_resource"));
        // An aspect ratio of 1 means a square crop; the default 0 would make this fail if the
        // extra were missing.
        assertEquals(1f, crop.getFloatExtra("aspect_ratio", 0), 0);
        // The crop answers with the same file as its saved result, which the screen then uploads.
        Shadows.shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("cropimage_savepath", photo.getPath()));
        return photo;
    }

    private static int status(String url) throws Exception {
        // Returns only the HTTP status, for example 200 when the server serves the avatar address.
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    @Test
    public void newUserFillsInNameAvatarGenderAndBirthdayWhichTheServerKeeps() throws Exception {
        // An empty nickname makes this a new user who still has the profile steps to complete.
        State.User me = user("");
        start(me);
        // Built directly with Robolectric rather than reached through the app's navigation.
        FillInformationActivity fill = Robolectric.buildActivity(FillInformationActivity.class).setup().get();
        ((EditText) fill.findViewById(R.id.name_edit)).setText(" Dora ");
        pickAvatar(fill, fill.findViewById(R.id.avatar));
        TestHost.tap(fill.findViewById(R.id.next));
        SelectGenderActivity gender = TestHost.follow(SelectGenderActivity.class);
        TestHost.tap(gender.findViewById(R.id.face_male));
        TestHost.tap(gender.findViewById(R.id.next));
        SelectBirthdayActivity birthday = TestHost.follow(SelectBirthdayActivity.class);
        TestHost.tap(birthday.findViewById(R.id.next));

        TestHost.follow(MainActivity.class);
        UserInfo saved = UserManager.getInstance().getUser();
        // The name was typed as " Dora ", so the server must receive it trimmed; face_male must
        // become sex 1.
        assertEquals("Dora", me.nickname);
        assertEquals(1, me.sex);
        assertFalse(me.birthday.isEmpty());
        assertEquals(me.nickname, saved.nickname);
        assertEquals(me.birthday, saved.birthday);
        // The avatar address saved on the server must really serve the uploaded file.
        assertEquals(200, status(me.avatar));
        // the device shows the address the upload gave, the server keeps the object it names
        assertTrue(saved.avatar.endsWith(me.avatar.substring(server.baseUrl.length())));
    }

    @Test
    public void blankNameUnder16AndExpiredSessionAreRefusedSignatureIsPassedOn() throws Exception {
        State.User me = user("");
        start(me);
        // Built from scratch again, so the avatar and name checks run on a clean screen.
        FillInformationActivity fill = Robolectric.buildActivity(FillInformationActivity.class).setup().get();
        pickAvatar(fill, fill.findViewById(R.id.avatar));
        ((EditText) fill.findViewById(R.id.name_edit)).setText("   ");
        // A name of only spaces keeps Next disabled even with an avatar picked.
        assertFalse(fill.findViewById(R.id.next).isEnabled());

        // the picker opens at the birthday the device knows: 2015 is under 16
        UserManager.getInstance().getUser().birthday = "2015/06/01";
        Information information = new Information();
        information.nickname = "Finn";
        information.gender = 1;
        information.nation = 1;
        information.localAvatarPath = new File(fill.getCacheDir(), "avatar.png").getPath();
        // The signature screen gets the profile built so far in its information extra and must
        // pass it on with the signature added.
        FillSignatureActivity signature = Robolectric.buildActivity(FillSignatureActivity.class,
                new Intent().putExtra("information", information)).setup().get();
        ((EditText) signature.findViewById(R.id.signature)).setText("Hello");
        TestHost.tap(signature.findViewById(R.id.next));
        SelectBirthdayActivity birthday = TestHost.follow(SelectBirthdayActivity.class);
        assertEquals("Hello", ((Information) birthday.getIntent().getSerializableExtra("information")).signature);
        TestHost.tap(birthday.findViewById(R.id.next));
        // The 2015 birthday is refused with the under-16 toast, and no new screen is asserted.
        assertEquals(birthday.getString(R.string.only_over_16_years_old_can_use_this_app), ShadowToast.getTextOfLatestToast());

        // with the session gone the avatar upload is refused and the screen says so
        UserManager.getInstance().getUser().token = "expired";
        pickAvatar(fill, fill.findViewById(R.id.avatar));
        TestHost.waitFor(() -> fill.getString(R.string.upload_avatar_failed).equals(ShadowToast.getTextOfLatestToast()));
        // The server user is unchanged: nickname and avatar are still the empty values it was
        // created with.
        assertEquals("", me.nickname);
        assertEquals("", me.avatar);
    }

    /** Me tab, the user's profile, then its edit-info button. */
    private static InfoEditActivity openInfoEdit(MainActivity main) throws Exception {
        // Me tab, then the profile entry, then the detail screen's touchable whose text equals
        // detail_edit_info; if several match, the last one is tapped.
        TestHost.tap(main.findViewById(R.id.main_tab_me));
        TestHost.tap(main.findViewById(R.id.user_profile));
        ContactsDetailEditActivity detail = TestHost.follow(ContactsDetailEditActivity.class);
        View edit = null;
        for (View v : detail.getWindow().getDecorView().getTouchables()) {
            if (v instanceof TextView && detail.getString(vchat.contacts.R.string.detail_edit_info).equals(((TextView) v).getText().toString())) {
                edit = v;
            }
        }
        TestHost.tap(edit);
        return TestHost.follow(InfoEditActivity.class);
    }

    @Test
    public void nicknameEditedFromTheMeTabIsSavedAndShownThere() throws Exception {
        State.User me = user("Eli");
        MainActivity main = start(me);
        InfoEditActivity info = openInfoEdit(main);

        // A blank name is submitted first; the test then requires that the later Eve reaches both
        // the server and the Me tab.
        TestHost.tap(info.findViewById(R.id.name));
        // The name dialog holds one EditText and its first Button submits it; both are found in
        // the latest dialog.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("  ");
        TestHost.tap(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class));
        TestHost.tap(info.findViewById(R.id.name));
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("Eve");
        TestHost.tap(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class));

        TestHost.waitFor(() -> "Eve".equals(me.nickname));
        assertEquals("Eve", ((TextView) main.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void untickingEveryInterestShowsTheNoInterestsTextAndClearsThemOnTheServer() throws Exception {
        State.User me = user("Ivy");
        MainActivity main = start(me);
        InfoEditActivity info = openInfoEdit(main);
        TextView interests = info.findViewById(R.id.interests);

        // the tag dialog: a check box per interest, its OK button last
        TestHost.tap(interests);
        // The touchables come in dialog order: one check box per interest, with OK last.
        List<View> tags = ShadowDialog.getLatestDialog().getWindow().getDecorView().getTouchables();
        TestHost.tap(tags.get(0));
        TestHost.tap(tags.get(tags.size() - 1));
        // The first check box is Music, which the server stores as interest 1.
        assertEquals("Music", interests.getText().toString());
        TestHost.waitFor(() -> me.user_interests.contains(1));

        TestHost.tap(interests);
        tags = ShadowDialog.getLatestDialog().getWindow().getDecorView().getTouchables();
        // Reopening the dialog shows Music still ticked; unticking it leaves no interests at all.
        CheckBox music = (CheckBox) tags.get(0);
        assertTrue(music.isChecked());
        TestHost.tap(music);
        TestHost.tap(tags.get(tags.size() - 1));
        // With none left, the field shows no_interests_yet and the server's list is emptied.
        assertEquals(info.getString(R.string.no_interests_yet), interests.getText().toString());
        TestHost.waitFor(me.user_interests::isEmpty);
    }

    @Test
    public void meTabShowsTheServersProfileAndOpensWalletSettingsAndVisitors() throws Exception {
        State.User me = user("Gus");
        me.profile = "Hi there";
        me.sex = 2;
        me.birthday = "04/05/1990";
        // Gives the user a wallet value of 7 on the server before launch, so the Me tab loads it.
        PayApi.setWallet(server, me.user_id, 7, 0);
        MainActivity main = start(me);
        TestHost.tap(main.findViewById(R.id.main_tab_me));

        TestHost.waitFor(() -> "Hi there".equals(((TextView) main.findViewById(R.id.signature)).getText().toString()));
        assertEquals("ID:" + me.nick_id, ((TextView) main.findViewById(R.id.ID)).getText().toString());
        // The completeness percent and the recommend row come from the profile the server holds
        // for this user.
        assertEquals("80%", ((TextView) main.findViewById(R.id.user_complete_percent)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.recommend).getVisibility());
        TestHost.waitFor(() -> "7".equals(((TextView) main.findViewById(R.id.remaining_diamond)).getText().toString()));
        // the me screen stores its visitors count (its balance) for the tab's badge
        TextView badge = main.findViewById(R.id.main_tab_me_count);
        TestHost.waitFor(() -> badge.getVisibility() == View.VISIBLE);
        // The badge must show the same 7 as the balance.
        assertEquals("7", badge.getText().toString());
        // only the developer account's avatar opens anything
        TestHost.tap(main.findViewById(R.id.avatar));
        // This user's avatar tap starts nothing.
        assertNull(TestHost.nextStarted());
        TestHost.tap(main.findViewById(R.id.wallet));
        // Wallet opens a WebActivity, and Setting opens SettingActivity; each is checked as the
        // next start.
        started(WebActivity.class);
        TestHost.tap(main.findViewById(R.id.setting));
        started(SettingActivity.class);
        // the visitors list, once loaded, counts them seen
        TestHost.tap(main.findViewById(R.id.visitor));
        TestHost.follow(VisitorsActivity.class);
        // Once VisitorsActivity has loaded, the Me tab badge hides.
        TestHost.waitFor(() -> badge.getVisibility() == View.GONE);
    }

    @Test
    public void onlyTheDeveloperAccountOpensTheDebugPanelFromItsAvatar() throws Exception {
        State.User dev = user("Dev");
        // The user is re-keyed in the server map under the new id before sign-in, so server
        // lookups by id still find it.
        server.state.users.remove(dev.user_id);
        // This id is the one the app treats as the developer account, which makes the avatar open
        // the debug panel.
        dev.user_id = 20023;
        server.state.users.put(dev.user_id, dev);
        MainActivity main = start(dev);
        TestHost.tap(main.findViewById(R.id.main_tab_me));
        TestHost.tap(main.findViewById(R.id.avatar));
        Intent panel = started(DebugPannelActivity.class);
        // The panel is built from the captured intent, so it sees the same extras the app sent.
        DebugPannelActivity debug = Robolectric.buildActivity(DebugPannelActivity.class, panel).setup().get();
        // The panel's info text must include the signed-in user's id.
        assertTrue(((TextView) debug.findViewById(R.id.my_info)).getText().toString().contains("20023"));
    }
}
