package vchat.common.provider.contacts;

import com.alibaba.android.arouter.facade.template.IProvider;

import java.util.List;
import java.util.Map;

import vchat.common.greendao.im.ImInviteNtfVisitor;
import vchat.common.greendao.user.UserBase;

/**
 * The local contact store: users the current user knows (friends, people met in chats, visitors)
 * with their relation status. No class in the tree implements it yet.
 */
public interface IRelationProvider extends IProvider {

    /** The stored user, or null. */
    UserBase getUser(long userId);

    /** The stored user with this RongCloud id, or null. */
    UserBase getUserByRyId(String ryId);

    /** The stored users among these RongCloud ids, keyed by RongCloud id; unknown ids are left out. */
    Map<String, UserBase> getUsersByRyIds(List<String> ryIds);

    /** Adds the user or replaces the stored copy. */
    void saveUser(UserBase user);

    /** Records a profile visit the IM visitor notice reported. */
    void saveVisitor(ImInviteNtfVisitor visitor);

    /** Sets the stored relation status of the user. */
    void updateStatus(long userId, int status);

    /**
     * The stored users counted as friends; searchFriends searches this same set.
     */
    List<UserBase> getFriendList();

    /** Friends whose nickname or remark contains the keyword. */
    List<UserBase> searchFriends(String keyword);
}
