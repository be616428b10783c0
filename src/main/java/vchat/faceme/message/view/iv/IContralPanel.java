/*
 * Contract for a panel tied to a target user: show, dismiss, refresh, and report follow state and
 * charge info.
 */
package vchat.faceme.message.view.iv;

import vchat.common.entity.ChargeInfo;
import vchat.common.greendao.user.UserBase;

public interface IContralPanel  {
    void dismissPanel();

    void showPanel();

    UserBase getTargetUser();

    boolean isFollowing(String targetId);

    ChargeInfo getChargeInfo();

    void refreshData();
}
