/*
 * Extends the conversation view with one-to-one chat calls: invitation, user info, live room, gift
 * list, toasts, load failure, charge and recharge prompts, adding one message and hiding the gift
 * panel.
 */
package vchat.faceme.message.view.iv;

import java.util.ArrayList;

import vchat.common.entity.ChargeInfo;
import vchat.common.entity.GiftBean;
import vchat.common.entity.LiveRoomInfo;
import vchat.common.greendao.invitefriend.InviteFriendBean;
import vchat.common.greendao.user.User;
import vchat.common.im.bean.DisplayMessage;

public interface IPrivateConView extends IConversationView{

    void showInviteFriend(InviteFriendBean inviteFriendBean);

    void setUserInfo(User userInfo);

    void showLiveRoom(LiveRoomInfo liveRoomInfo);

    void setGiftList(ArrayList<GiftBean> giftList);

    void showToast(String s);

    void onLoadFailed();

    void showCharge(ChargeInfo chargeInfo);

    void showRecharge(ChargeInfo chargeInfo);

    void addMessage(DisplayMessage msg);

    void hideGiftPanel();

}
