package vchat.common.voice.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.kevin.core.http.net.exception.RestException;

import localserver.LocalServer;
import localserver.State;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vchat.common.entity.ComboGift;
import vchat.common.entity.RoomGift;
import vchat.common.entity.RoomUser;
import vchat.common.entity.response.UserInfo;
import vchat.common.manager.UserManager;
import vchat.common.voice.RoomInfo;
import vchat.common.voice.SeatInfo;
import vchat.faceme.TestHost;
import vchat.faceme.activity.MainActivity;

/** Jobs 29–30: creating a voice room, entering one and taking a seat, through RoomManager. */
@RunWith(RobolectricTestRunner.class)
public class RoomManagerTest {

    private static LocalServer server;
    private long me;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestHost.server();
    }

    /** A logged-in user on the home screen, as the app starts for them. */
    @Before
    public void signIn() throws Exception {
        State.User user = server.state.newUser();
        user.nickname = "Rhea";
        user.sex = 2;
        UserInfo info = new UserInfo();
        info.userId = user.user_id;
        info.nickname = user.nickname;
        info.sex = user.sex;
        info.token = server.state.openSession(user);
        UserManager.getInstance().updateUser(info);
        me = user.user_id;
        TestHost.launch();
        TestHost.follow(MainActivity.class);
    }

    @After
    public void signOut() {
        try {
            RoomManager.getInstance().leaveRoom();
        } finally {
            UserManager.getInstance().logout();
        }
    }

    /** The seat's user id, or 0 when empty. */
    private static long sitter(RoomInfo room, int seatId) {
        for (SeatInfo seat : room.getSeats()) {
            if (seat.getSeatId() == seatId) {
                return seat.getUser() == null ? 0 : seat.getUser().getUserId();
            }
        }
        throw new AssertionError("no seat " + seatId);
    }

    @Test
    public void createdRoomHasItsCreatorAsOwnerOnTheFirstSeat() {
        RoomInfo room = RoomManager.getInstance().createRoom("Friday night chat with friends", 1, 0);

        assertEquals("Friday night chat wi", room.getTitle());
        RoomInfo onServer = RoomManager.getInstance().fetchRoomInfo(room.getRoomId());
        assertEquals(me, onServer.getOwner().getUserId());
        assertEquals(me, sitter(onServer, 1));
        assertEquals(room.getRoomId(), RoomManager.getInstance().getRoomInfo().getRoomId());
    }

    @Test
    public void enteredRoomGivesAFreeSeatAndRefusesATakenOne() {
        RoomManager rooms = RoomManager.getInstance();
        // the seeded room "Late night chat": its host sits on seat 1, the others are free
        RoomInfo room = rooms.enterRoom(1001);
        assertNotNull(room);
        long host = room.getOwner().getUserId();

        try {
            rooms.autoSit(room.getRoomId(), 1);
            fail("a taken seat was given");
        } catch (RestException refused) {
            assertEquals(3020, refused.getCode());
        }
        assertNull(rooms.findMySeat(rooms.getRoomInfo()));

        assertEquals(true, rooms.autoSit(room.getRoomId(), 3));
        RoomInfo onServer = rooms.fetchRoomInfo(room.getRoomId());
        assertEquals(me, sitter(onServer, 3));
        assertEquals(host, sitter(onServer, 1));
        assertEquals(3, rooms.findMySeat(rooms.getRoomInfo()).getSeatId());
    }

    /** The diamonds in a user's wallet at the local pay center (PayApi), read or set as set-up. */
    private static java.lang.reflect.Field balanceOf(long userId, Object[] wallet) throws Exception {
        Class<?> pay = Class.forName("localserver.PayApi");
        java.lang.reflect.Method of = pay.getDeclaredMethod("of", LocalServer.class);
        of.setAccessible(true);
        java.lang.reflect.Method get = pay.getDeclaredMethod("wallet", long.class);
        get.setAccessible(true);
        wallet[0] = get.invoke(of.invoke(null, server), userId);
        java.lang.reflect.Field balance = wallet[0].getClass().getDeclaredField("balance");
        balance.setAccessible(true);
        return balance;
    }

    private static long diamonds(long userId) throws Exception {
        Object[] w = new Object[1];
        return balanceOf(userId, w).getLong(w[0]);
    }

    private static void giveDiamonds(long userId, long amount) throws Exception {
        Object[] w = new Object[1];
        balanceOf(userId, w).setLong(w[0], amount);
    }

    /** Job 32 (voice room): a gift is paid by its giver; too few diamonds are refused and nothing is paid. */
    @Test
    public void roomGiftIsPaidByTheGiverAndRefusedWithoutEnoughDiamonds() throws Exception {
        RoomInfo room = RoomManager.getInstance().enterRoom(1001);
        RoomUser host = room.getOwner();
        giveDiamonds(me, 25);
        ComboGift gift = new ComboGift();
        gift.setGiftBean(new com.google.gson.Gson().fromJson("{\"id\":1}", RoomGift.class)); // Rose, 10
        gift.setCount(2);
        gift.setRoomId(room.getRoomId());
        gift.setToUser(host);
        gift.setFromUser(RoomManager.getInstance().buildSelfRoomUser());

        RoomGiftSendManager.getInstance().sendGift(gift);
        assertEquals(5, diamonds(me));

        try {
            RoomGiftSendManager.getInstance().sendGift(gift);
            fail("a gift was sent without enough diamonds");
        } catch (RestException refused) {
            assertEquals(6000, refused.getCode());
        }
        assertEquals(5, diamonds(me));
    }
}
