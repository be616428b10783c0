package vchat.common.lure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;
import localserver.State;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vchat.common.entity.response.UserInfo;
import vchat.common.manager.UserManager;
import vchat.contacts.R;
import vchat.contacts.lure.LureDialog;
import vchat.faceme.TestHost;
import vchat.faceme.activity.MainActivity;

/** Job 40: the time-limited offer (lure) a man is shown on the home screen, with its cover users and product. */
@RunWith(RobolectricTestRunner.class)
public class TimeLimitedOfferTest {

    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestHost.server();
    }

    @After
    public void signOut() {
        UserManager.getInstance().logout();
    }

    private static LureDialog lure(FragmentManager manager) {
        for (Fragment f : manager.getFragments()) {
            if (f instanceof LureDialog) {
                return (LureDialog) f;
            }
            LureDialog inner = lure(f.getChildFragmentManager());
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void aManOpeningHomeIsOfferedTheTimeLimitedOfferWithItsCoverUsers() throws Exception {
        for (int i = 0; i < 3; i++) {
            State.User cover = server.state.newUser();
            cover.nickname = "Cover" + i;
            cover.sex = 2;
            cover.avatar = "http://127.0.0.1:1/cover" + i + ".jpg";
        }
        State.User me = server.state.newUser();
        me.nickname = "Dan";
        me.sex = 1;
        UserInfo info = new UserInfo();
        info.userId = me.user_id;
        info.nickname = me.nickname;
        info.sex = me.sex;
        info.token = server.state.openSession(me);
        UserManager.getInstance().updateUser(info);

        TestHost.launch();
        FragmentActivity home = TestHost.follow(MainActivity.class);
        LureDialog[] dialog = new LureDialog[1];
        TestHost.waitFor(() -> (dialog[0] = lure(home.getSupportFragmentManager())) != null
                && dialog[0].getView() != null
                && ((LinearLayout) dialog[0].getView().findViewById(R.id.lure_covers)).getChildCount() >= 3);

        List<String> shown = new ArrayList<>();
        texts(dialog[0].getView().findViewById(R.id.lure_covers), shown);
        assertTrue(shown.toString(), shown.size() >= 3 && shown.size() <= 9);
        TextView buy = dialog[0].getView().findViewById(R.id.lure_buy);
        assertEquals(View.VISIBLE, buy.getVisibility());
        assertTrue(buy.getText().length() > 0);
    }
}
