/* Local back end (stand-in, see LocalServer): the gift catalogue and sending gifts. */
package localserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation.ConversationType;
import localserver.LocalServer.ApiError;
import localserver.LocalServer.Endpoint;
import localserver.LocalServer.Request;
import vchat.common.entity.RoomGift;
import vchat.common.entity.RoomUser;
import vchat.common.greendao.im.room.ImRoomGiftBean;

/**
 * Gifts: the catalogue of the gift panels (GetGiftTools, pictures under /gift_icons/), sending a
 * gift (sendGift), the voice room's gift packs (GetGiftById) and its first-pay offer
 * (checkIsVoiceRoomFirstPay).
 * <p>
 * Every panel shows the same gifts; the voice room's (type 1) also lists the gift packs, last. The
 * cheaper gifts may be sent as combos in the voice room. A gift is paid from the sender's wallet
 * (PayApi), counted for the receiver's gift stats (State.giftsSent) and the spender lists, and,
 * from a voice room (from_type 1), for the room's coin ranking; the room hears it as ROOM_GIFT,
 * sent as the giver's message (the giver's app shows its own gift). A pack is a product: the
 * panel opens its offer and it is bought like diamonds. The first-pay offer holds until the user
 * has paid once (VerifyPurchase).
 */
class GiftApi {

    /** Not enough diamonds: in a voice room (the room offers a recharge), elsewhere (free diamonds are offered). */
    static final int ERR_NO_DIAMOND_ROOM = RoomApi.ERR_NO_DIAMOND;
    static final int ERR_NO_DIAMOND = 6024;
    static final int ERR_NO_USER = 1301;
    static final int ERR_NO_GIFT = 1302;

    /** sendGift's from_type for gifts sent in a voice room. */
    static final int FROM_VOICE_ROOM = 1;
    /** GetGiftTools type of the voice room's panel, the only one with gift packs. */
    static final int PANEL_VOICE_ROOM = 1;
    /** Gifts at most this price may be sent as combos. */
    static final int COMBO_MAX_PRICE = 50;

    /** A gift as GetGiftTools sends it; field names are the wire names. */
    static class Gift {
        int id;
        String gift_name;
        String gift_url;
        int gift_price;
        int is_effect;
        String effect_url = "";
        int is_vip;
        /** 0 a gift, 1 a gift pack. */
        int type;
        int is_combo;
        transient int color;
        /** For a pack: the product (PayApi) that buys it. */
        transient int productId;
    }

    private final LocalServer server;
    private final Map<Integer, Gift> gifts = new LinkedHashMap<>();
    /** Users who have paid (a verified purchase). */
    private final Set<Long> paidUsers = ConcurrentHashMap.newKeySet();

    GiftApi(LocalServer server) {
        this.server = server;
        gift(1, "Rose", 10, 0xFFE53935);
        gift(2, "Heart", 20, 0xFFD81B60);
        gift(3, "Kiss", 50, 0xFFFF7043);
        gift(4, "Teddy", 99, 0xFF8D6E63);
        gift(5, "Ring", 199, 0xFFFFC107);
        gift(6, "Crown", 520, 0xFFFFD54F);
        gift(7, "Sports car", 999, 0xFF1E88E5);
        gift(8, "Castle", 1999, 0xFF8E24AA);
        Gift pack = gift(101, "Gift pack", 0, 0xFF43A047);
        pack.type = 1;
        pack.is_combo = 0;
        pack.productId = 1002;
    }

    void register() {
        server.on("/xchat/common/commonApi/GetGiftTools", this::giftTools);
        server.on("/xchat.paycenter/payCenterApi/sendGift", this::sendGift);
        server.on("/xchat/common/commonApi/GetGiftById", this::giftById);
        server.on("/xchat.paycenter/payCenterApi/checkIsVoiceRoomFirstPay", r -> {
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("is_first_pay", !paidUsers.contains(r.user().user_id));
            return answer;
        });
        server.onRaw("/gift_icons/", this::serveGiftPicture);
        // A verified purchase ends the first-pay offer.
        String verify = "/xchat/paycenter/payCenterApi/VerifyPurchase";
        Endpoint purchase = server.endpoint(verify);
        if (purchase != null) {
            server.on(verify, r -> {
                Object answer = purchase.handle(r);
                paidUsers.add(r.user().user_id);
                return answer;
            });
        }
    }

    private Gift gift(int id, String name, int price, int color) {
        Gift g = new Gift();
        g.id = id;
        g.gift_name = name;
        g.gift_price = price;
        g.is_combo = price <= COMBO_MAX_PRICE ? 1 : 0;
        g.color = color;
        gifts.put(id, g);
        return g;
    }

    /** The gifts of the panel type asked for; without a type, every gift (no packs). */
    private Object giftTools(Request r) throws ApiError {
        r.user();
        boolean packs = r.getInt("type", 0) == PANEL_VOICE_ROOM;
        List<Gift> list = new ArrayList<>();
        for (Gift g : gifts.values()) {
            if (g.type == 1 && !packs) {
                continue;
            }
            g.gift_url = icon(g);
            list.add(g);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("list", list);
        return answer;
    }

    /** num gifts to to_user_id, paid from the sender's wallet; from_type / room_id say from where. */
    private Object sendGift(Request r) throws ApiError {
        State.User me = r.user();
        State.User to = server.state.users.get(r.getLong("to_user_id", -1));
        if (to == null) {
            throw new ApiError(ERR_NO_USER, "no such user");
        }
        Gift gift = gifts.get(r.getInt("gift_id", -1));
        if (gift == null || gift.type != 0) {
            throw new ApiError(ERR_NO_GIFT, "no such gift");
        }
        int fromType = r.getInt("from_type", 0);
        long roomId = r.getLong("room_id", 0);
        String roomRyId = null;
        if (fromType == FROM_VOICE_ROOM) {
            roomRyId = voiceRoomRyId(roomId, me.user_id);
        }
        int num = Math.max(1, r.getInt("num", 1));
        long cost = (long) gift.gift_price * num;
        PayApi.Wallet w = PayApi.of(server).wallet(me.user_id);
        synchronized (w) {
            if (w.balance < cost) {
                throw new ApiError(fromType == FROM_VOICE_ROOM ? ERR_NO_DIAMOND_ROOM : ERR_NO_DIAMOND,
                        "Not enough diamonds, please recharge");
            }
            w.balance -= cost;
        }
        RoomApi.of(server).recordGift(roomRyId != null ? roomId : 0, me.user_id, to.user_id, cost);
        Map<String, Object> sent = new LinkedHashMap<>();
        sent.put("from", me.user_id);
        sent.put("to", to.user_id);
        sent.put("gift_id", gift.id);
        sent.put("name", gift.gift_name);
        sent.put("icon", icon(gift));
        sent.put("count", num);
        sent.put("from_type", fromType);
        sent.put("room_id", roomId);
        server.state.giftsSent.add(sent);
        if (roomRyId != null) {
            announce(roomId, roomRyId, gift, me, to, num);
        }
        return null;
    }

    /** The chat room of the open voice room roomId, which the user must be in. */
    private String voiceRoomRyId(long roomId, long userId) throws ApiError {
        RoomApi rooms = RoomApi.of(server);
        synchronized (rooms) {
            RoomApi.Room room = rooms.rooms.get(roomId);
            if (room == null || room.closed) {
                throw new ApiError(RoomApi.ERR_ROOM_CLOSED, "this room has been closed");
            }
            if (!room.users.containsKey(userId)) {
                throw new ApiError(RoomApi.ERR_NOT_IN_ROOM, "you are not in this room");
            }
            return room.ryId;
        }
    }

    private String icon(Gift gift) {
        return server.baseUrl + "/gift_icons/" + gift.id + ".png";
    }

    /** Tells the room's chat (ROOM_GIFT) that from gave num gifts to to. */
    private void announce(long roomId, String roomRyId, Gift gift, State.User from, State.User to, int num) {
        RoomApi rooms = RoomApi.of(server);
        ImRoomGiftBean bean = new ImRoomGiftBean();
        bean.setRoom_id(roomId);
        gift.gift_url = icon(gift);
        bean.setGift_info(server.gson.fromJson(server.gson.toJson(gift), RoomGift.class));
        bean.setFrom_user(server.gson.fromJson(server.gson.toJson(rooms.userJson(from.user_id)), RoomUser.class));
        bean.setTo_user(server.gson.fromJson(server.gson.toJson(rooms.userJson(to.user_id)), RoomUser.class));
        bean.setNum(num);
        RongIMClient.deliverFromServer(from.ry_id, roomRyId, ConversationType.CHATROOM, bean);
    }

    /** The gift pack with this id: the product that buys it. */
    private Object giftById(Request r) throws ApiError {
        r.user();
        Gift pack = gifts.get(r.getInt("id", -1));
        PayApi.Product product = pack == null || pack.type != 1 ? null : PayApi.of(server).findProduct(pack.productId);
        if (product == null) {
            throw new ApiError(ERR_NO_GIFT, "no such gift pack");
        }
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("product_info", product);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("gift_info", info);
        return answer;
    }

    /** /gift_icons/{id}.png: a picture in the gift's colour with its initial. */
    private void serveGiftPicture(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/gift_icons/".length());
        Gift gift = null;
        try {
            gift = gifts.get(Integer.parseInt(name.replace(".png", "")));
        } catch (NumberFormatException ignored) {
            // not a gift picture
        }
        if (gift == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(gift.color, true));
        g.fillOval(2, 2, 60, 60);
        g.setColor(Color.WHITE);
        g.drawString(gift.gift_name.substring(0, 1), 28, 37);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        byte[] body = png.toByteArray();
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
