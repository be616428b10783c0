/* Local back end (stand-in, see LocalServer): chat prices and each sent message's check. */
package localserver;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import localserver.LocalServer.ApiError;
import localserver.LocalServer.Request;

/**
 * Paid private chat: what chatting with (and calling) a user costs the caller
 * (getChargeInfoAndDiamond), with the caller's balance and VIP state from the pay center's
 * wallet. The IM asks this server before it delivers a message (RongIMClient.setServerCheck): a
 * paid private message costs the sender its price, and is refused when the balance is short; one
 * that carries free_message=1 uses up one of the sender's free messages instead, while any are left.
 * Gifts in the chat are GiftApi's.
 */
class ChatApi {

    static final int ERR_NO_USER = 1301;

    /** What a message, and a minute of voice or video call, to a host costs a user. */
    static final int MESSAGE_PRICE = 10;
    static final int VOICE_MINUTE_PRICE = 30;
    static final int VIDEO_MINUTE_PRICE = MatchApi.HOST_MINUTE_PRICE;
    /** How many times a day the app may offer VIP after paid chatting. */
    static final int DAY_MAX_DISPLAY_VIP = 3;
    /** The IM message types the chat screen charges for (the app's @MessageTag values). */
    static final java.util.Set<String> PAID_TYPES = new java.util.HashSet<>(java.util.Arrays.asList("TEXT", "IMAGE", "VOICE", "VIDEO"));

    private final LocalServer server;

    ChatApi(LocalServer server) {
        this.server = server;
    }

    void register() {
        server.on("/xchat.paycenter/payCenterApi/getChargeInfoAndDiamond", this::chargeInfo);
        RongIMClient.setServerCheck(this::chargeMessage);
    }

    /**
     * Takes one free message (for a message marked free_message=1) or else the price from a sender
     * who is not VIP; false when neither is left.
     */
    private boolean chargeMessage(String fromRyId, Conversation.ConversationType type, String toRyId, String objectName, String content) {
        State.User me = server.state.find(u -> fromRyId.equals(u.ry_id));
        State.User target = server.state.find(u -> toRyId.equals(u.ry_id));
        if (type != Conversation.ConversationType.PRIVATE || !PAID_TYPES.contains(objectName) || me == null || target == null
                || target.user_type != 1 || me.user_type == 1) {
            return true;
        }
        PayApi.Wallet w = PayApi.of(server).wallet(me.user_id);
        synchronized (w) {
            if (w.vipUntil > System.currentTimeMillis() / 1000) {
                return true;
            }
            JsonObject message = server.gson.fromJson(content, JsonObject.class);
            synchronized (me) {
                if (me.freeMessages > 0 && message.has("free_message") && message.get("free_message").getAsInt() == 1) {
                    me.freeMessages--;
                    return true;
                }
            }
            if (w.balance < MESSAGE_PRICE) {
                return false;
            }
            w.balance -= MESSAGE_PRICE;
            return true;
        }
    }

    /**
     * A host's messages and calls cost other users diamonds; chats between ordinary users, and a
     * host's own chats, are free. Diamonds and VIP are the caller's.
     */
    private Object chargeInfo(Request r) throws ApiError {
        State.User me = r.user();
        State.User target = server.state.users.get(r.getLong("to_user_id", -1));
        if (target == null) {
            throw new ApiError(ERR_NO_USER, "no such user");
        }
        boolean paid = target.user_type == 1 && me.user_type != 1;
        PayApi.Wallet w = PayApi.of(server).wallet(me.user_id);
        Map<String, Object> answer = new LinkedHashMap<>();
        synchronized (w) {
            answer.put("diamond", w.balance);
            answer.put("vip", w.vipUntil > System.currentTimeMillis() / 1000);
        }
        answer.put("normal_message_charge_num", paid ? MESSAGE_PRICE : 0);
        answer.put("voice_charge_num", paid ? VOICE_MINUTE_PRICE : 0);
        answer.put("video_charge_num", paid ? VIDEO_MINUTE_PRICE : 0);
        synchronized (me) {
            answer.put("freeMessageCount", me.freeMessages);
        }
        answer.put("day_max_display_vip", DAY_MAX_DISPLAY_VIP);
        return answer;
    }
}
