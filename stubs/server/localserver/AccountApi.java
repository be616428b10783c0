/* Local back end (stand-in, see LocalServer): sign-in and the user's own profile. */
package localserver;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import localserver.LocalServer.ApiError;
import localserver.LocalServer.Request;

/**
 * Sign-in and the user's own profile.
 */
class AccountApi {

    static final int ERR_WRONG_CODE = 1002;

    private final LocalServer server;
    private final State state;
    private final Random random = new Random();

    AccountApi(LocalServer server) {
        this.server = server;
        this.state = server.state;
    }

    void register() {
        server.on("/xchat/user/userApi/SendSmsCode", this::sendSmsCode);
        server.on("/xchat/user/userApi/LoginByCode", this::loginByCode);
        server.on("/xchat/user/userApi/LoginByMobile", this::loginByMobile);
        server.on("/xchat/user/userApi/ThirdLogin", this::thirdLogin);
        server.on("/xchat/user/userApi/getSelfInfo", r -> selfInfo(r.user(), null));
        server.on("/xchat/user/userApi/UpdateUserInfo", this::updateUserInfo);
    }

    /** Issues a new 4-digit code for the phone; no SMS can be sent from here. */
    private Object sendSmsCode(Request r) throws ApiError {
        String phone = r.get("country_code", "") + r.require("mobile");
        String code = String.format("%04d", random.nextInt(10000));
        state.smsCodes.put(phone, code);
        return null;
    }

    /** Logs in with the code last sent to the phone, registering a new user on first use. */
    private Object loginByCode(Request r) throws ApiError {
        String phone = r.get("country_code", "") + r.require("mobile");
        String code = r.require("code");
        if (!code.equals(state.smsCodes.get(phone))) {
            throw new ApiError(ERR_WRONG_CODE, "wrong verification code");
        }
        state.smsCodes.remove(phone);
        State.User user = state.find(u -> phone.equals(u.phone));
        if (user == null) {
            user = state.newUser();
            user.phone = phone;
            user.nation = r.getInt("nation", 0);
        }
        return selfInfo(user, state.openSession(user));
    }

    /**
     * The SIM-number shortcut: the device read this number from its own SIM, so no code is asked
     * for; the phone's account is logged in, or registered on first use.
     */
    private Object loginByMobile(Request r) throws ApiError {
        String phone = r.get("country_code", "") + r.require("mobile");
        State.User user = state.find(u -> phone.equals(u.phone));
        if (user == null) {
            user = state.newUser();
            user.phone = phone;
            user.nation = r.getInt("nation", 0);
        }
        return selfInfo(user, state.openSession(user));
    }

    /** type 2 Facebook, 3 Google; the account is registered on its first sign-in. */
    private Object thirdLogin(Request r) throws ApiError {
        String thirdId = r.require("type") + ":" + r.require("third_id");
        State.User user = state.find(u -> thirdId.equals(u.thirdId));
        if (user == null) {
            user = state.newUser();
            user.thirdId = thirdId;
            user.nation = r.getInt("nation", 0);
        }
        return selfInfo(user, state.openSession(user));
    }

    private Object updateUserInfo(Request r) throws ApiError {
        State.User user = r.user();
        Map<String, String> p = r.params;
        if (p.containsKey("nickname")) user.nickname = p.get("nickname");
        if (p.containsKey("avatar")) user.avatar = UploadApi.publicUrl(server, p.get("avatar"));
        if (p.containsKey("sex")) user.sex = r.getInt("sex", user.sex);
        if (p.containsKey("birthday")) user.birthday = p.get("birthday");
        if (p.containsKey("nation")) user.nation = r.getInt("nation", user.nation);
        if (p.containsKey("profile")) user.profile = p.get("profile");
        if (p.containsKey("background")) user.background = ProfileApi.backgrounds(server, p.get("background"));
        if (p.containsKey("user_interests")) {
            user.user_interests.clear();
            for (String id : p.get("user_interests").replaceAll("[\\[\\] ]", "").split(",")) {
                if (!id.isEmpty()) {
                    user.user_interests.add(Integer.parseInt(id));
                }
            }
        }
        return selfInfo(user, null);
    }

    /** The user as UserInfo; token and IM token only when a session was just opened. */
    Map<String, Object> selfInfo(State.User user, String token) {
        Map<String, Object> info = new LinkedHashMap<>(server.gson.fromJson(server.gson.toJson(user), Map.class));
        info.put("user_id", user.user_id);
        int filled = (int) Arrays.asList(user.nickname, user.avatar, user.birthday, user.profile).stream()
                .filter(s -> s != null && !s.isEmpty()).count() + (user.sex != 0 ? 1 : 0);
        info.put("complete_percent", filled * 20);
        if (token != null) {
            info.put("token", token);
            info.put("ry_token", "im:" + user.ry_id);
        }
        return info;
    }
}
