/*
 * Implements the friend-invitation operations: accepting a request, sending one, and previewing
 * one. Each operation puts the other user's id under "slave_id", runs the map through
 * ParamsUtils.passThrough, and executes a REST call whose parsed response is returned to the
 * caller. After accepting, a non-expired result saves the returned user, sends an IM friend tip
 * and notifies the friend provider. Sending and previewing share updateRelation, which stores the
 * response weight as the cached user's relation and, if that weight marks a friend, triggers the
 * same notifications.
 */
package vchat.contacts.model;

import android.content.Context;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.kevin.core.app.KlCore;
import com.kevin.core.http.net.RestClient;
import com.kevin.core.http.net.RestClientBuilder;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;

import org.greenrobot.eventbus.EventBus;

import vchat.common.entity.response.AcceptFriendResponse;
import vchat.common.entity.response.ApplyFriendResponse;
import vchat.common.event.NessageBtnRequestedEvent;
import vchat.common.greendao.user.UserBase;
import vchat.common.im.IMConstants;
import vchat.common.im.RongyunUtily;
import vchat.common.im.bean.DisplayConversation;
import vchat.common.provider.ProviderFactory;
import vchat.common.provider.contacts.IContactsInviteFriendProvider;
import vchat.common.provider.contacts.IRelationProvider;
import vchat.common.util.ParamsUtils;
import vchat.common.widget.CommonToast;
import vchat.contacts.R;

/**
 * 好友邀请接口的实现
 */
@Route(path = "/contacts/model/inviterequest")
public class ContactInviteFriendManagerImpl implements IContactsInviteFriendProvider {

    @Override
    public void init(Context context) {

    }

    @Override
    public AcceptFriendResponse acceptFriend(long userId, int inviteFrom) {
        // The relation provider is fetched up front but only used when the acceptance has not
        // expired.
        IRelationProvider relationDbProvider = ProviderFactory.getInstance().getRelationProvider();

        Map<String, Object> params = new WeakHashMap<>();
        params.put("slave_id", userId);

        RestClientBuilder executor = RestClient.builder();
        executor.url("/xchat/user/userApi/addFriendAccept");


        // passThrough runs before the map is attached to the builder, so anything it puts in the
        // map goes out with the request.
        ParamsUtils.passThrough(params);
        executor.params(params);

        AcceptFriendResponse data = executor.build(AcceptFriendResponse.class).execute();
        // An expired acceptance changes nothing locally. The response is still returned so the
        // caller can react to it.
        if (!data.expired) {
            UserBase user = data.user;

            relationDbProvider.saveUser(user);
            // The tip goes to the IM id of the user object returned by the server, not to one
            // looked up from the local store.
            RongyunUtily.getInstance().sendFriendTip(user.getRyId(),
                    IMConstants.FRIEND_TIP, DisplayConversation.DisplayConversationType.PRIVATE,
                    null);
            ProviderFactory.getInstance().getFriendProvider().onFriendAdded(userId);
        }
        return data;
    }

    @Override
    public ApplyFriendResponse applyFriend(long userId, String text,
                                           int inviteFrom) {
        // The cached user is read before the request because updateRelation compares its stored
        // relation with the response weight.
        UserBase user = ProviderFactory.getInstance().getRelationProvider().getUser
                (userId);
        Map<String, Object> params = new WeakHashMap<>();
        params.put("slave_id", userId);
        RestClientBuilder executor = RestClient.builder();
        executor.url
                ("/xchat/user/userApi/addFriend");

        ParamsUtils.passThrough(params);
        executor.params(params);

        ApplyFriendResponse data = executor.build
                (ApplyFriendResponse.class).execute();
        // A non-preview call, so a toast can appear when the result is not a friendship.
        updateRelation(user, data, false, inviteFrom);

        // Tests a single bit of inviteFrom. For example, 5 & 4 = 4 posts the event, while 3 & 4 =
        // 0 does not.
        if ((inviteFrom & 4) != 0) {
            EventBus.getDefault().post(new NessageBtnRequestedEvent(userId));
        }
        return data;
    }

    @Override
    public ApplyFriendResponse previewApplyFriend(long userId,
                                                  int inviteFrom) {
        UserBase user = ProviderFactory.getInstance().getRelationProvider().getUser
                (userId);
        Map<String, Object> params = new WeakHashMap<>();
        params.put("slave_id", userId);

        RestClientBuilder executor = RestClient.builder();
        executor.url
                ("/xchat/user/userApi/AddFriendPreview");

        ParamsUtils.passThrough(params);
        executor.params(params);

        ApplyFriendResponse data = executor.build
                (ApplyFriendResponse.class).execute();
        // Passing true means a preview never shows the toast. A weight that marks a friend still
        // triggers the friend notifications.
        updateRelation(user, data, true, inviteFrom);
        return data;
    }

    private void updateRelation(@Nonnull UserBase user, ApplyFriendResponse
            response, boolean isPreview, int inviteFrom) {
        // The user is re-saved only when the relation actually changes, so an unchanged weight
        // causes no database write.
        int oldRelation = user.getRelation();
        int newRelation = response.weight;
        if (oldRelation != newRelation) {
            user.setRelation(newRelation);

            IRelationProvider relationProvider = ProviderFactory
                    .getInstance().getRelationProvider();
            relationProvider.saveUser(user);
        }

        // Checks the response weight, not the stored relation, so this branch runs even when the
        // relation was already a friend value.
        if (UserBase.isOwnerFriend(response.weight)) {
            ProviderFactory.getInstance().getFriendProvider().onFriendAdded(user
                    .getUserId());
            RongyunUtily.getInstance().sendFriendTip(user.getRyId(),
                    IMConstants.FRIEND_TIP, DisplayConversation.DisplayConversationType.PRIVATE, null);
        } else if (!isPreview && (inviteFrom & 0x40) == 0) {
            // the toast is skipped for previews and when flag 0x40 is set
            CommonToast.show(KlCore.getContext().getString
                    (R.string.contacts_invite_edit_sent));
        }
    }
}
