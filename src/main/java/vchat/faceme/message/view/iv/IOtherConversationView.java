/*
 * Foreground view contract for setting follow state and a pair of user ids.
 */
package vchat.faceme.message.view.iv;

import kotlin.Pair;

import vchat.common.mvp.ForegroundView;

public interface IOtherConversationView extends ForegroundView {
    void setFollowed(boolean followed);

    void setUserIds(Pair<Long , Long> ids);
}
