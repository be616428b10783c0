package vchat.common.entity;

import android.text.TextUtils;

import vchat.common.greendao.user.UserBase;
import vchat.common.model.GroupChatInfo;

/**
 * One row of the forward screen's lists: a friend (user), a group (group), or a section header
 * (title only). select marks a picked row; updateTime is the time of the row's latest message,
 * for sorting recent chats.
 */
public class SearchTransmitBean {

    public UserBase user;
    public GroupChatInfo group;
    public String title;
    public long updateTime;
    public boolean select;

    public SearchTransmitBean(UserBase user) {
        this.user = user;
    }

    public SearchTransmitBean(GroupChatInfo group) {
        this.group = group;
    }

    /** A section header. */
    public SearchTransmitBean(String title) {
        this.title = title;
    }

    /**
     * Shallow copy: user and group are the same objects as in other, while select and updateTime
     * can then change on each copy alone.
     */
    public SearchTransmitBean(SearchTransmitBean other) {
        this.user = other.user;
        this.group = other.group;
        this.title = other.title;
        this.updateTime = other.updateTime;
        this.select = other.select;
    }

    /** Whether both rows stand for the same user, the same group, or the same header. */
    public boolean sameHead(SearchTransmitBean other) {
        if (other == null) {
            return false;
        }
        // A user row is compared by user id alone, even if group is also set. A group row is
        // compared the same way, by group id.
        if (user != null) {
            return other.user != null && other.user.getUserId() == user.getUserId();
        }
        if (group != null) {
            return other.group != null && other.group.getGroupId() == group.getGroupId();
        }
        // A header row matches only rows with neither user nor group. Titles compare null-safely,
        // so two null titles match.
        return other.user == null && other.group == null && TextUtils.equals(title, other.title);
    }
}
