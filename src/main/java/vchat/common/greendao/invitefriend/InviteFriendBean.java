package vchat.common.greendao.invitefriend;

import vchat.common.greendao.im.ImInviteNtfMessageBean;
import vchat.common.greendao.user.UserBase;

/**
 * One entry of the logged-in user's friend invite list, made from an "INVITE_NTF" notice: the
 * other user, whether they asked to be friends (APPLY) or the friendship stands (ACCEPT), and
 * whether the entry was seen (isRead 0 = unread, 1 = read).
 */
public class InviteFriendBean {

    public enum InviteStatus {
        /** The other user sent a friend request that is still pending. */
        APPLY,
        /** The request was accepted (by either side); they are friends. */
        ACCEPT
    }

    public long userId;
    public int isRead;
    private InviteStatus inviteStatus = InviteStatus.APPLY;
    private UserBase contactBean;

    /**
     * A new unread entry for the notice's operation user: "Request" is a pending invite, the
     * accept responses ("AcceptResponse", "ShareAcceptResponse") an accepted one.
     */
    public static InviteFriendBean obtain(ImInviteNtfMessageBean notice) {
        InviteFriendBean bean = new InviteFriendBean();
        UserBase user = notice.getOperationUser();
        bean.contactBean = user;
        // A notice without an operation user gives an entry with userId 0 and a null contactBean.
        bean.userId = user != null ? user.getUserId() : 0;
        bean.isRead = 0;
        // Only the exact operation "Request" is APPLY; any other value, null included, becomes
        // ACCEPT. Calling equals on the literal keeps a null operation from throwing.
        bean.inviteStatus = "Request".equals(notice.getOperation()) ? InviteStatus.APPLY : InviteStatus.ACCEPT;
        return bean;
    }

    /** Takes over every field of other (the list keeps this instance). */
    public void copyData(InviteFriendBean other) {
        userId = other.userId;
        isRead = other.isRead;
        inviteStatus = other.inviteStatus;
        // The UserBase is shared by reference, not copied, so both entries point at the same
        // profile object.
        contactBean = other.contactBean;
    }

    public long getUserId() {
        return userId;
    }

    public UserBase getContactBean() {
        return contactBean;
    }

    public InviteStatus getInviteStatusType() {
        return inviteStatus;
    }
}
