/* Local back end (stand-in, see LocalServer): products, orders, purchases and wallets. */
package localserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import localserver.LocalServer.ApiError;
import localserver.LocalServer.Request;

/**
 * The pay center: the product catalogue, pay channels, orders, Google Play purchase verification
 * (which credits diamonds, VIP days and match times once per purchase token), each user's wallet
 * and VIP state, and pay feedback.
 */
public class PayApi {

    /** The purchase token was verified before (the app shows this as a final failure). */
    static final int ERR_PURCHASE_USED = 6020;
    static final int ERR_BAD_SIGNATURE = 6021;
    static final int ERR_WRONG_PRODUCT = 6022;
    static final int ERR_ORDER_PAID = 6023;
    static final int ERR_NOT_PURCHASED = 6024;
    static final int ERR_NO_CHANNEL = 6025;

    /** pay_type of Google Play; the other channels are paid on their web pages. */
    static final int PAY_TYPE_GOOGLE = 1;
    static final int PAY_TYPE_WEB = 2;

    /** from_type of the match-times top-up; the other screens sell diamonds. */
    static final int FROM_MATCH_TIMES = 69;

    private static final long DAY = 24 * 60 * 60;
    /** VIP that ends within this many days is flagged for renewal (expire_state 1). */
    private static final int EXPIRE_SOON_DAYS = 3;

    private static final Map<LocalServer, PayApi> BY_SERVER = Collections.synchronizedMap(new WeakHashMap<>());

    /** A product as getProductList/getProductById send it; field names are the wire names. */
    static class Product {
        int id;
        int is_renew;
        String google_product_id;
        String google_sub_product_id;
        String name;
        double origin_price;
        double real_price;
        double display_day_price;
        int diamond;
        int gift_diamond;
        int vip_day;
        String display_country_price;
        int match_times;
        String display_country_origin_price;
        /** In the lists of getProductList; the others are single offers fetched by id. */
        transient boolean listed;

        String sku() {
            return is_renew == 0 ? google_product_id : google_sub_product_id;
        }
    }

    /** What a user owns; other endpoints that move diamonds use the same wallet (see of()). */
    static class Wallet {
        long balance;
        /** End of the VIP in seconds; in the past (or 0) when the user is not VIP. */
        long vipUntil;
        int freeVideoTimes;
        int freeMatchCount;
        long matchSessionId;
    }

    static class Order {
        String order_id;
        long userId;
        int productId;
        int payType;
        int payChannel;
        int from;
        /** The purchase token that paid it, or null while unpaid. */
        String paidBy;
    }

    private final LocalServer server;
    private final Map<Integer, Product> products = new LinkedHashMap<>();
    private final Map<Long, Wallet> wallets = new ConcurrentHashMap<>();
    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    private final Set<String> usedTokens = ConcurrentHashMap.newKeySet();
    private final AtomicLong nextOrder = new AtomicLong(1);
    /** The feedback the app posted (failed or cancelled payments), as received. */
    final List<Map<String, String>> feedback = new CopyOnWriteArrayList<>();

    PayApi(LocalServer server) {
        this.server = server;
        BY_SERVER.put(server, this);
        diamonds(1001, 100, 0, 0.99).listed = true;
        diamonds(1002, 500, 50, 4.99).listed = true;
        diamonds(1003, 1000, 200, 9.99).listed = true;
        diamonds(1004, 2000, 500, 19.99).listed = true;
        add(product(8010, "300 Diamonds", 4.99, 2.99, "diamond_2.99_club")).diamond = 300;
        vip(8001, "VIP 1 month", 30, 19.99, 9.99);
        vip(8002, "VIP 1 week", 7, 4.99, 3.99);
        vip(8003, "VIP 3 months", 90, 59.99, 24.99);
        matchTimes(9001, 5, 0.99, 0.99);
        matchTimes(9002, 10, 1.99, 1.99).listed = true;
        matchTimes(9003, 30, 5.99, 4.99).listed = true;
        matchTimes(9004, 100, 19.99, 12.99).listed = true;
        matchTimes(9019, 30, 5.99, 2.99);
    }

    /** The pay center of this server, for endpoints elsewhere that move diamonds or VIP. */
    static PayApi of(LocalServer server) {
        return BY_SERVER.get(server);
    }

    void register() {
        server.on("/xchat.paycenter/payCenterApiH5/getProductList", this::productList);
        server.on("/xchat.paycenter/payCenterApiH5/getProductById", r -> {
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("info", product(r));
            return answer;
        });
        server.on("/xchat.paycenter/payCenterApiH5/getPayChannelList", r -> {
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("channel_list", channels(product(r), r.getInt("pay_lan", 0)));
            return answer;
        });
        server.on("/xchat.paycenter/payCenterApi/createCodaOrder", this::createOrder);
        server.on("/xchat.paycenter/payCenterApi/getVipList", this::vipList);
        server.on("/xchat/paycenter/payCenterApi/GetVipInfo", r -> vipInfo(wallet(r.user().user_id)));
        server.on("/xchat/paycenter/payCenterApi/VerifyPurchase", this::verifyPurchase);
        server.on("/xchat/feedback/feedbackApi/FeedAdd", r -> {
            r.user();
            feedback.add(new LinkedHashMap<>(r.params));
            return null;
        });
    }

    /** Test set-up: the user's diamonds, and a VIP that ends vipSeconds from now (0: not VIP). */
    public static void setWallet(LocalServer server, long userId, long diamonds, long vipSeconds) {
        Wallet w = of(server).wallet(userId);
        synchronized (w) {
            w.balance = diamonds;
            w.vipUntil = vipSeconds == 0 ? 0 : now() + vipSeconds;
        }
    }

    /** Test set-up: the free video calls the user has won (a lucky-wheel prize). */
    public static void setFreeVideoTimes(LocalServer server, long userId, int times) {
        Wallet w = of(server).wallet(userId);
        synchronized (w) {
            w.freeVideoTimes = times;
        }
    }

    /** The user's wallet, empty on first use. */
    Wallet wallet(long userId) {
        return wallets.computeIfAbsent(userId, id -> new Wallet());
    }

    /** The product with this id, or null; for endpoints elsewhere that offer one. */
    Product findProduct(int id) {
        return products.get(id);
    }

    /** from_type 69 lists the match-time packs; every other screen lists the diamond packs. */
    private Object productList(Request r) throws ApiError {
        boolean matchTimes = r.getInt("from_type", 0) == FROM_MATCH_TIMES;
        List<Product> list = new ArrayList<>();
        for (Product p : products.values()) {
            if (p.listed && (matchTimes ? p.match_times > 0 : p.diamond > 0)) {
                list.add(p);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("list", list);
        return answer;
    }

    /**
     * The VIP subscriptions on sale, whether the user is VIP now, the subscription the user paid
     * last ("" if none) and the plan to preselect (the first).
     */
    private Object vipList(Request r) throws ApiError {
        State.User user = r.user();
        List<Product> list = new ArrayList<>();
        for (Product p : products.values()) {
            if (p.is_renew == 1 && p.vip_day > 0) {
                list.add(p);
            }
        }
        String lastRenew = "";
        long lastOrder = -1;
        for (Order o : orders.values()) {
            Product p = products.get(o.productId);
            long n = Long.parseLong(o.order_id.substring(o.order_id.lastIndexOf('-') + 1));
            if (o.userId == user.user_id && o.paidBy != null && p.is_renew == 1 && n > lastOrder) {
                lastOrder = n;
                lastRenew = p.sku();
            }
        }
        Wallet w = wallet(user.user_id);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("list", list);
        synchronized (w) {
            answer.put("is_vip", w.vipUntil > now() ? 1 : 0);
        }
        answer.put("last_renew_product", lastRenew);
        answer.put("default_product_id", list.isEmpty() ? 0 : list.get(0).id);
        return answer;
    }

    private Product product(Request r) throws ApiError {
        String id = r.require("product_id");
        Product p;
        try {
            p = products.get(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            p = null;
        }
        if (p == null) {
            throw new ApiError(LocalServer.ERR_NOT_FOUND, "no such product: " + id);
        }
        return p;
    }

    /**
     * Google Play sells everything; subscriptions can only be bought there. One-time products can
     * also be paid by card on the web page, and in some countries (pay_lan) by a local wallet.
     */
    private List<Map<String, Object>> channels(Product p, int payLan) {
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(channel("Google Play", PAY_TYPE_GOOGLE, 1));
        if (p.is_renew == 0) {
            list.add(channel("Credit / Debit Card", PAY_TYPE_WEB, 2));
            if (payLan != 0) {
                list.add(channel("Local wallet", PAY_TYPE_WEB, 100 + payLan));
            }
        }
        return list;
    }

    private static Map<String, Object> channel(String name, int payType, int payChannel) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("icon", "");
        c.put("name", name);
        c.put("pay_type", payType);
        c.put("pay_channel", payChannel);
        return c;
    }

    /** Opens an order for the product through one of its channels (Google Play: pay_type 1). */
    private Object createOrder(Request r) throws ApiError {
        State.User user = r.user();
        Product p = product(r);
        int payType = r.getInt("pay_type", 0);
        int payChannel = r.getInt("pay_channel", 0);
        boolean offered = false;
        for (Map<String, Object> c : channels(p, r.getInt("pay_lan", user.nation))) {
            if ((int) c.get("pay_type") == payType
                    && (payType == PAY_TYPE_GOOGLE || (int) c.get("pay_channel") == payChannel)) {
                offered = true;
            }
        }
        if (!offered) {
            throw new ApiError(ERR_NO_CHANNEL, "product " + p.id + " cannot be paid this way");
        }
        Order order = new Order();
        order.order_id = "PO" + user.user_id + "-" + nextOrder.getAndIncrement();
        order.userId = user.user_id;
        order.productId = p.id;
        order.payType = payType;
        order.payChannel = payChannel;
        order.from = r.getInt("from", 0);
        orders.put(order.order_id, order);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("order_id", order.order_id);
        return answer;
    }

    /**
     * Checks a Google Play purchase against the user's order and credits its product once: the
     * signature must be the billing stand-in's (Base64 of the SHA-256 of the purchase JSON), the
     * purchased SKU must be the order's product, and a purchase token is accepted only once.
     */
    private Object verifyPurchase(Request r) throws ApiError {
        State.User user = r.user();
        String json = r.require("original_json");
        if (!sign(json).equals(r.require("signature"))) {
            throw new ApiError(ERR_BAD_SIGNATURE, "purchase signature is not valid");
        }
        JsonObject purchase = JsonParser.parseString(json).getAsJsonObject();
        String token = purchase.has("purchaseToken") ? purchase.get("purchaseToken").getAsString() : "";
        String sku = purchase.has("productId") ? purchase.get("productId").getAsString() : "";
        if (token.isEmpty()) {
            throw new ApiError(LocalServer.ERR_PARAM, "purchase has no token");
        }
        if (purchase.has("purchaseState") && purchase.get("purchaseState").getAsInt() != 0) {
            throw new ApiError(ERR_NOT_PURCHASED, "purchase is not completed");
        }
        Order order = orders.get(r.require("order_id"));
        if (order == null || order.userId != user.user_id) {
            throw new ApiError(LocalServer.ERR_NOT_FOUND, "no such order");
        }
        Product p = products.get(order.productId);
        if (!sku.equals(p.sku())) {
            throw new ApiError(ERR_WRONG_PRODUCT, "purchase is for " + sku + ", the order for " + p.sku());
        }
        Wallet w = wallet(user.user_id);
        synchronized (this) {
            if (!usedTokens.add(token)) {
                throw new ApiError(ERR_PURCHASE_USED, "this purchase was already verified");
            }
            if (order.paidBy != null) {
                usedTokens.remove(token);
                throw new ApiError(ERR_ORDER_PAID, "this order is already paid");
            }
            order.paidBy = token;
            synchronized (w) {
                w.balance += p.diamond + p.gift_diamond;
                w.freeMatchCount += p.match_times;
                if (p.vip_day > 0) {
                    w.vipUntil = Math.max(w.vipUntil, now()) + p.vip_day * DAY;
                }
            }
        }
        return vipInfo(w);
    }

    /** VipManager.VipInfo on the wire. */
    private Map<String, Object> vipInfo(Wallet w) {
        synchronized (w) {
            long left = w.vipUntil - now();
            int days = left > 0 ? (int) ((left + DAY - 1) / DAY) : 0;
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("vip_time", left > 0 ? w.vipUntil : 0);
            info.put("vip_days", days);
            info.put("expire_state", left > 0 && days <= EXPIRE_SOON_DAYS ? 1 : 0);
            info.put("balance", w.balance);
            info.put("free_video_times", w.freeVideoTimes);
            info.put("free_match_count", w.freeMatchCount);
            info.put("match_session_id", w.matchSessionId);
            return info;
        }
    }

    /**
     * Only a Base64 SHA-256 digest of the JSON, with no key. Google Play signs the purchase JSON
     * with RSA (SHA1withRSA) under the app's key, so a signature from Google Play itself never
     * matches this.
     */
    private static String sign(String json) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private Product add(Product p) {
        products.put(p.id, p);
        return p;
    }

    private static Product product(int id, String name, double origin, double real, String sku) {
        Product p = new Product();
        p.id = id;
        p.name = name;
        p.origin_price = origin;
        p.real_price = real;
        p.google_product_id = sku;
        p.display_country_price = "US$ " + real;
        p.display_country_origin_price = "US$ " + origin;
        return p;
    }

    private Product diamonds(int id, int diamond, int gift, double price) {
        Product p = add(product(id, diamond + " Diamonds", price, price, "diamond_" + price));
        p.diamond = diamond;
        p.gift_diamond = gift;
        return p;
    }

    private void vip(int id, String name, int days, double origin, double price) {
        Product p = add(product(id, name, origin, price, null));
        p.is_renew = 1;
        p.google_sub_product_id = "vip_" + price + "_" + days + "d";
        p.vip_day = days;
        p.display_day_price = Math.round(price / days * 100) / 100.0;
    }

    private Product matchTimes(int id, int times, double origin, double price) {
        Product p = add(product(id, times + " matches", origin, price, "match_" + price + "_" + times));
        p.match_times = times;
        return p;
    }
}
