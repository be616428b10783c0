/* Local back end (stand-in, see LocalServer): invite codes. */
package localserver;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import localserver.LocalServer.ApiError;
import localserver.LocalServer.Request;

/**
 * Invite codes ("pull new"): every user has a code; a user may bind one other user's code once,
 * and then gets free call credit to call that inviter.
 */
class InviteApi {

    static final int ERR_UNKNOWN_CODE = 1201;
    static final int ERR_OWN_CODE = 1202;
    static final int ERR_ALREADY_BOUND = 1203;

    /** Free call credit an invitee gets on binding; each InviteCallCharge spends one. */
    static final double INVITE_CREDIT = 3;

    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final LocalServer server;
    private final State state;
    private final SecureRandom random = new SecureRandom();

    /** Invite code to its owner's user id, and back. */
    private final Map<String, Long> codeOwners = new HashMap<>();
    private final Map<Long, String> codes = new HashMap<>();
    /** Invitee's user id to the inviter's. */
    private final Map<Long, Long> inviters = new HashMap<>();
    /** Invitee's user id to the free call credit left. */
    private final Map<Long, Double> credits = new HashMap<>();

    InviteApi(LocalServer server) {
        this.server = server;
        this.state = server.state;
    }

    void register() {
        server.on("/xchat/user/userApi/BindInviteCode", this::bindInviteCode);
        server.on("/xchat/user/userApi/InviteCallCharge", this::inviteCallCharge);
        server.on("/xchat/user/userApi/GetInvitee", r -> invite(r.user()));
    }

    /** Binds the caller to the owner of invite_code ("from" tells where the code came from). */
    private synchronized Object bindInviteCode(Request r) throws ApiError {
        State.User user = r.user();
        String code = r.require("invite_code").trim().toUpperCase();
        assignCodes();
        Long ownerId = codeOwners.get(code);
        if (ownerId == null) {
            throw new ApiError(ERR_UNKNOWN_CODE, "invalid invite code");
        }
        if (ownerId == user.user_id) {
            throw new ApiError(ERR_OWN_CODE, "you cannot use your own invite code");
        }
        if (inviters.containsKey(user.user_id)) {
            throw new ApiError(ERR_ALREADY_BOUND, "an invite code is already bound");
        }
        inviters.put(user.user_id, ownerId);
        credits.put(user.user_id, INVITE_CREDIT);
        return invite(user);
    }

    /** Spends one unit of the caller's free call credit, if any is left. */
    private synchronized Object inviteCallCharge(Request r) throws ApiError {
        State.User user = r.user();
        double credit = credits.getOrDefault(user.user_id, 0d);
        if (credit > 0) {
            credits.put(user.user_id, Math.max(0, credit - 1));
        }
        return invite(user);
    }

    /** The caller's invite state: own code, inviter (the one to call) and credit left. */
    private synchronized Map<String, Object> invite(State.User user) {
        assignCodes();
        Long inviterId = inviters.get(user.user_id);
        State.User inviter = inviterId == null ? null : state.users.get(inviterId);
        boolean hasInvitees = inviters.containsValue(user.user_id);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("invite_code", codes.get(user.user_id));
        data.put("balance", credits.getOrDefault(user.user_id, 0d));
        data.put("mcn_switch", hasInvitees ? 1 : 0);
        if (inviter != null) {
            data.put("inviter", inviter);
            data.put("callee", inviter);
        }
        return data;
    }

    /** Gives every user who has none yet a code of their own. */
    private void assignCodes() {
        for (State.User user : state.users.values()) {
            if (!codes.containsKey(user.user_id)) {
                String code;
                do {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < 6; i++) {
                        sb.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
                    }
                    code = sb.toString();
                } while (codeOwners.containsKey(code));
                codes.put(user.user_id, code);
                codeOwners.put(code, user.user_id);
            }
        }
    }
}
