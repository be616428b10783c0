package vchat.contacts.search.net;

import java.util.List;

import vchat.common.greendao.user.UserBase;
import vchat.common.mvp.ForegroundView;

/**
 * Searching the server's users by nick id or nickname (FindUser).
 */
public class SearchNetFriendContract {

    public interface View extends ForegroundView {
        /**
         * state 1: found, users holds the match; 0: no such user; -1: the search failed. users is
         * null unless found.
         */
        void showFindResult(int state, List<UserBase> users);
    }
}
