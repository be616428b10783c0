/*
 * Declares only the view side of the screen: callbacks to show invites and notification info,
 * refresh the list, confirm the auto-friend setting was saved, close and revert a switch.
 */
package vchat.contacts.addfriend;

import java.util.List;

import vchat.common.entity.response.NotificationResponse;
import vchat.common.greendao.invitefriend.InviteFriendBean;
import vchat.common.mvp.ForegroundView;

/**
 * The incoming friend invites screen (/contacts/newfriendlist).
 */
public class InviteFriendsContract {

    public interface View extends ForegroundView {
        void refreshList();

        void onAutoFriendSaved();

        void onClose();

        void showInvites(List<InviteFriendBean> invites);

        void showNotificationInfo(NotificationResponse infoResponse);

        void revertSwitch();
    }
}
