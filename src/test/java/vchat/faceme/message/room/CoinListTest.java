package vchat.faceme.message.room;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vchat.common.entity.response.PayListResponse;
import vchat.common.manager.UserManager;
import vchat.common.mvp.ExecPresenter;
import vchat.common.voice.CoinListItem;
import vchat.common.voice.manager.RoomManager;
import vchat.common.voice.manager.RoomManagerTest;
import vchat.faceme.R;
import vchat.faceme.TestHost;
import vchat.faceme.message.presenter.SpenderContract;
import vchat.faceme.message.presenter.SpenderPresenter;

/** Job 33: the coin list of a seated user shows who gave them coins; the paying-user list too. */
@RunWith(RobolectricTestRunner.class)
public class CoinListTest {

    @BeforeClass
    public static void startServer() throws Exception {
        RoomManagerTest.startServer();
    }

    @After
    public void signOut() throws Exception {
        new RoomManagerTest().signOut();
    }

    @Test
    public void seatCoinBadgeListsWhoGaveAndTheSpenderListToo() throws Exception {
        RoomManagerTest.signIn("Rhea");
        long me = UserManager.getInstance().getUser().userId;
        VoiceRoomActivity screen = RoomGameTest.roomWithAGuest("Kai", 100);
        long kai = RoomManager.getInstance().getSeatInfo(1).getUser().getUserId();
        String token = RoomManagerTest.server.state.openSession(RoomManagerTest.server.state.users.get(kai));
        RoomManagerTest.call(token, "/xchat.paycenter/payCenterApi/sendGift", "to_user_id=" + me + "&gift_id=1&num=3&from_type=1&room_id="
                + RoomManager.getInstance().getRoomInfo().getRoomId());

        RecyclerView seats = screen.findViewById(R.id.seat_panel).findViewById(R.id.recycler_view);
        TestHost.tap(seats.getChildAt(0).findViewById(R.id.seat_coin_new));
        RecyclerView rows = RoomManagerTest.dialog(screen, CoinListDialog.class).findViewById(R.id.recycler_view);
        TestHost.waitFor(() -> rows.getAdapter().getItemCount() == 1);
        CoinListItem giver = ((BaseQuickAdapter<CoinListItem, ?>) rows.getAdapter()).getData().get(0);
        assertEquals(kai, giver.getUser().getUserId());
        assertEquals(30, giver.getCoin());

        PayListResponse[] payers = {null};
        SpenderPresenter spenders = new SpenderPresenter();
        spenders.attachView(new SpenderContract.View() {
            public void showError() {
            }

            public void showPayList(PayListResponse response, boolean refresh) {
                payers[0] = response;
            }

            public void onExecStart(ExecPresenter.Exec<?> exec) {
            }

            public void onExecEnd(ExecPresenter.Exec<?> exec) {
            }
        });
        spenders.loadPayList(0, true);
        TestHost.waitFor(() -> payers[0] != null);
        assertEquals(kai, payers[0].getList().get(0).getUser().getUserId());
    }
}
