/*
 * Friend-relation actions for a foreground view: sending friend requests, accepting invites, and
 * choosing between a contact's detail page and a request. Each public method wraps its provider
 * calls in an Exec passed to execInternal, whose compute returns a value that onResult then acts
 * on with navigation or a dialog. Requests sent from inside this class always carry an empty
 * message; only sendFriendRequest passes caller text. The from value given to each method travels
 * unchanged into the provider calls and routes it triggers.
 */
package vchat.common.provider.contacts;

import android.util.Pair;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;

import vchat.common.R;
import vchat.common.entity.response.AcceptFriendResponse;
import vchat.common.entity.response.ApplyFriendResponse;
import vchat.common.greendao.invitefriend.InviteFriendBean;
import vchat.common.greendao.user.UserBase;
import vchat.common.mvp.ExecPresenter;
import vchat.common.mvp.ForegroundPresenter;
import vchat.common.mvp.ForegroundView;
import vchat.common.mvp.LocaleException;
import vchat.common.provider.ProviderFactory;
import vchat.common.widget.dialog.TipsDialog;

public class BeFriendPresenter<View extends ForegroundView> extends ForegroundPresenter<View> {


    /**
     * Sends a friend application for the id; the response is not used.
     */
    private void doSendFriendRequest(
            long userId,
            String content,
            int from
    ) {

        execInternal(new ExecPresenter.Exec<ApplyFriendResponse>() {
            @Override
            public ApplyFriendResponse compute() {
                return ProviderFactory.getInstance()
                        .getFriendProvider()
                        .applyFriend(userId, content, from);
            }

            @Override
            public void onResult(ApplyFriendResponse contactResponse) {

            }

        });

    }


    /**
     * Applies with an empty message, taking the id from the user object.
     */
    private void requestFriendForUser(
            UserBase user,
            int from
    ) {

        doSendFriendRequest(user.getUserId(), "", from);

    }

    public void acceptFriendInvite(
            long userId,
            int from

    ) {

        // compute accepts the invite, then reads the locally stored invite record for the same
        // user and pairs it with the response's expired flag, so onResult can offer a fresh
        // request when the invite has lapsed.
        execInternal(new ExecPresenter.Exec<Pair<InviteFriendBean, Boolean>>() {
            @Override
            public Pair<InviteFriendBean, Boolean> compute() {

                AcceptFriendResponse resp =
                        ProviderFactory.getInstance()
                                .getFriendProvider()
                                .acceptFriend(userId, from);
                return new Pair<>(
                        ProviderFactory.getInstance()
                                .getInviteFriendProvider()
                                .getInviteFriendInfo(userId),
                        resp.expired
                );
            }

            @Override
            public void onResult(Pair<InviteFriendBean, Boolean> pair) {
                // When the invite has not expired nothing further happens here. When it has,
                // confirming the dialog sends a new request to the contact kept in the invite
                // record, with the same from value.
                if (pair.second) {
                    TipsDialog.TipsDialogBuilder builder = TipsDialog.builder();
                    builder.setTitle(R.string.contacts_friend_expired_dialog_title);
                    builder.setConfirmListener((tips, view1) -> {
                        requestFriendForUser(pair.first.getContactBean(), from);
                        return false;
                    });
                    builder.build(getContext2()).show();
                }
            }
        });

    }



    public void openRequestFriendIfNeeded(
            long userId,
            int from
    ) {

        execInternal(new ExecPresenter.Exec<Boolean>() {
            @Override
            public void reportError(LocaleException e) {
                super.reportError(e);
            }

            @Override
            public Boolean compute() {
                // Friendship is derived from the relation weight returned for this user and
                // source.
                return UserBase.isOwnerFriend(
                        ProviderFactory.getInstance()
                                .getFriendProvider()
                                .queryRelation(userId, from)
                                .weight
                );
            }

            @Override
            public void onResult(Boolean friend) {
                // Only non-friends are sent to the request screen, with user_id and from as
                // extras; for friends nothing opens.
                if (!friend) {
                    Postcard card = ARouter.getInstance().build("/contacts/requestFriend");
                    card.withLong("user_id", userId);
                    card.withInt("from", from);
                    card.navigation(getContext2());
                }
            }
        });




    }

    /**
     * Same application call as the internal path but with caller-supplied text; the response is
     * ignored.
     */
    public void sendFriendRequest(
            long userId,
            String message,
            int from
    ) {

        execInternal(new ExecPresenter.Exec<ApplyFriendResponse>() {
            @Override
            public ApplyFriendResponse compute() {
                return ProviderFactory.getInstance()
                        .getFriendProvider()
                        .applyFriend(userId, message, from);
            }

            @Override
            public void onResult(ApplyFriendResponse response) {

            }
        });

    }


    /**
     * Loads the user, after updating the stored status for the one source noted below, and opens
     * the contact detail page for a friend; for anyone else it sends an empty-message request
     * directly rather than opening the request screen.
     */
    public void openFriendOrRequest(long uid, int from) {
        execInternal(new ExecPresenter.Exec<UserBase>() {
            @Override
            protected UserBase compute() throws Exception {
                IRelationProvider provider = ProviderFactory.getInstance().getRelationProvider();

                // for source 128 the user's relation status is updated first
                if (from == 128) {
                    ProviderFactory.getInstance().getRelationProvider().updateStatus(uid, 5);
                }
                return provider.getUser(uid);
            }

            @Override
            protected void onResult(UserBase userBase) {
                if (userBase.isOwnerFriend()) {
                    Postcard card = ARouter.getInstance().build("/contacts/detail");
                    card.withLong("user_id", userBase.getUserId());
                    card.navigation();
                } else {
                    requestFriendForUser(userBase, from);
                }
            }

        });

    }


}
