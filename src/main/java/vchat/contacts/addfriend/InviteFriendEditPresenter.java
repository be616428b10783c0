/*
 * Sends the friend request through the friend provider and, once a response arrives, tells the
 * view that the invite was sent.
 */
package vchat.contacts.addfriend;

import vchat.common.entity.response.ApplyFriendResponse;
import vchat.common.mvp.ExecPresenter;
import vchat.common.provider.ProviderFactory;

public class InviteFriendEditPresenter extends InviteFriendEditContract.Presenter {
    @Override
    public void sendFriendRequest(final long userId, final String remark, final int sourceFrom) {
        execInternal(new ExecPresenter.Exec<ApplyFriendResponse>() {
            @Override
            public ApplyFriendResponse compute() {
                // Sets bit 0x20 on the caller's source value, so a source of 3 is sent as 0x23
                // (35), and a source that already has the bit keeps the same value.
                return ProviderFactory.getInstance().getFriendProvider().applyFriend(userId, remark, sourceFrom | 0x20);
            }

            @Override
            public void onResult(ApplyFriendResponse applyFriendResponse) {
                // The view may already be detached when the response arrives, and then nothing is
                // done.
                if (view != null) {
                    view.onInviteSent();
                }
            }
        });
    }
}
