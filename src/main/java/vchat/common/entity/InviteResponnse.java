package vchat.common.entity;

import com.innotech.deercommon.bean.base.BaseResponse;

import vchat.common.greendao.user.User;

/**
 * The user's invite ("pull new") state, as BindInviteCode, InviteCallCharge and GetInvitee answer
 * it: who invited the user and the free call credit left for calling them.
 */
public class InviteResponnse extends BaseResponse {

    /** Free invite-call credit left; 0 or less means none. */
    public double balance;
    /** For MCN users: 1 shows the pull-new entry, anything else hides it. */
    public Integer mcn_switch;
    /** The video played in a pull-new call; absent when there is none. */
    public String video_url;
    /** Whose invite code the user bound; null when none is bound. */
    private User inviter;
    /** Whom the pull-new call goes to. */
    private User callee;

    /**
     * Null when no invite code is bound, so check it before reading the inviter's fields.
     */
    public User getInviter() {
        return inviter;
    }

    /**
     * Stays null whenever the answer has no callee, so check it before starting a pull-new call.
     */
    public User getCallee() {
        return callee;
    }
}
