/*
 * Looks up one user on the server by a search string and reports the outcome to the view as a
 * status code. The code is 1 with a one-element list when a user with a positive id comes back. It
 * is 0 when no user matches, either through error code 2012 or through a returned id of zero or
 * less. It is -1 for any other error.
 */
package vchat.contacts.search.net;

import com.kevin.core.http.net.RestClient;
import com.kevin.core.http.net.RestClientBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import vchat.common.greendao.user.User;
import vchat.common.greendao.user.UserBase;
import vchat.common.mvp.ExecPresenter;
import vchat.common.mvp.LocaleException;
import vchat.common.provider.ProviderFactory;
import vchat.common.provider.contacts.IRelationProvider;
import vchat.common.util.ParamsUtils;
import vchat.contacts.search.base.SearchBasePresent;

public class SearchNetFriendPresent extends SearchBasePresent<SearchNetFriendContract.View> {

    IRelationProvider relationProvider = ProviderFactory.getInstance().getRelationProvider();
    /**
     * Reused across searches and handed to the view by reference; it holds at most the latest
     * matched user.
     */
    private List<UserBase> foundUsers = new ArrayList<>();

    public void searchUser(String keyword) {
        execInternal(new ExecPresenter.Exec<User>() {
            @Override
            public void reportError(LocaleException e) {
                // UserNotExistError
                if (e.getCode() == 2012) {
                    view.showFindResult(0, null);
                } else {
                    view.showFindResult(-1, null);
                    // Any other failure is shown as status -1 first and then still goes through
                    // the default error reporting.
                    super.reportError(e);
                }
            }

            @Override
            public User compute() {
                Map<String, Object> bodyParams = new WeakHashMap<>();
                bodyParams.put("find_str", keyword);
                RestClientBuilder builder = RestClient.builder();
                builder.url("/xchat/user/userApi/FindUser");
                ParamsUtils.passThrough(bodyParams);
                builder.params(bodyParams);
                return (User) builder.build(User.class).execute();
            }

            @Override
            public void onResult(User user) {
                // A returned user with an id of 0 or less counts as "not found", so the view gets
                // 0 rather than a one-item list.
                if (user.getUserId() > 0) {
                    // Clearing before adding keeps the list at exactly one entry, so a second
                    // search replaces the first match instead of appending to it.
                    foundUsers.clear();
                    foundUsers.add(user);
                    view.showFindResult(1, foundUsers);
                } else {
                    view.showFindResult(0, null);
                }
            }
        });
    }

    public void resetSearch() {

    }


}
