/*
 * Serves the group chat list screen. Each public method except clearRecommendUnread starts one
 * background Exec task against the group chat provider or the recommend-groups endpoint and passes
 * the result to one view callback. The provider is looked up through ProviderFactory on each call
 * and gets the presenter's storage context wherever per-user data is read. clearRecommendUnread
 * alone updates the view at once, without a task.
 */
package vchat.faceme.message.presenter;

import com.kevin.core.http.net.RestClient;
import com.kevin.core.http.net.RestClientBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vchat.common.entity.response.RecommendGroupResponse;
import vchat.common.model.GroupChatInfo;
import vchat.common.mvp.ExecPresenter;
import vchat.common.mvp.ForegroundPresenter;
import vchat.common.provider.ProviderFactory;
import vchat.faceme.message.contract.GroupChatContract;

public class GroupChatPresenter extends ForegroundPresenter<GroupChatContract.View> {
    public void clearGroupCache() {
        // Clearing the cache needs no view update; the true result is discarded by the empty
        // onResult.
        execInternal(new ExecPresenter.Exec<Boolean>() {
            @Override
            protected Boolean compute() throws Exception {
                ProviderFactory.getInstance().getGroupChatProvider().clearCache();
                return true;
            }

            @Override
            protected void onResult(Boolean bool) {
            }
        });
    }

    /** The recommend entry was opened: its badge is cleared. */
    public void clearRecommendUnread() {
        if (isViewAttached()) {
            // Zero goes through the same callback that loadUnreadCount uses for the real count.
            view.onGroupCountLoaded(0);
        }
    }

    public void loadRecommendGroups() {
        execInternal(new ExecPresenter.Exec<RecommendGroupResponse>() {
            @Override
            public vchat.common.entity.response.RecommendGroupResponse compute() {
              // The provider's prepareRecommendGroups runs first on the same task, so it has
              // finished before the request is built.
              ProviderFactory.getInstance().getGroupChatProvider().prepareRecommendGroups();

              Map<String, Object> map = new HashMap<String, Object>();
              // This sends type 2; GroupRecommendPresenter calls the same path with type 3 and
              // optional tag ids.
              map.put("type", 2);
              String url = "/xchat/group/groupApi/getRecommendGroups";
              RestClientBuilder builder = RestClient.builder();
              builder.url(url);
              builder.params(map);
              return (RecommendGroupResponse) builder.build(RecommendGroupResponse.class).execute();

            }

            @Override
            protected void onResult(RecommendGroupResponse recommendGroupResponse) {
                ((GroupChatContract.View) GroupChatPresenter.this.view).showMoreRecommendGroups(recommendGroupResponse);
            }
        });
    }

    public void loadRecommendInfo() {
        execInternal(new ExecPresenter.Exec<RecommendGroupResponse>() {
            @Override
            protected RecommendGroupResponse compute() throws Exception {
                return ProviderFactory.getInstance().getGroupChatProvider().getRecommendGroups(getStorageContext(), true);
            }

            @Override
            protected void onResult(RecommendGroupResponse recommendGroupResponse) {
                // The provider's result reaches showRecommendGroups only while a view is attached.
                if (GroupChatPresenter.this.isViewAttached()) {
                    ((GroupChatContract.View) GroupChatPresenter.this.view).showRecommendGroups(recommendGroupResponse);
                }
            }
        });
    }

    public void loadUnreadCount() {
        execInternal(new ExecPresenter.Exec<Integer>() {
            @Override
            protected Integer compute() throws Exception {
                // This provider count drives the badge that clearRecommendUnread later resets to
                // zero.
                return ProviderFactory.getInstance().getGroupChatProvider().getGroupCount(getStorageContext());
            }

            @Override
            protected void onResult(Integer num) {
                ((GroupChatContract.View) GroupChatPresenter.this.view).onGroupCountLoaded(num);
            }
        });
    }

    public void loadGroupChats() {
        execInternal(new ExecPresenter.Exec<List<GroupChatInfo<?>>>() {
            @Override
            protected List<GroupChatInfo<?>> compute() throws Exception {
                return ProviderFactory.getInstance().getGroupChatProvider().getGroupChatList(getStorageContext(), null);
            }

            @Override
            protected void onResult(List<GroupChatInfo<?>> list) {
                if (GroupChatPresenter.this.isViewAttached() && list != null) {
                    // The provider's list is copied into a new list, so changes the view makes to
                    // it do not touch the list that compute returned.
                    ArrayList arrayList = new ArrayList();
                    arrayList.addAll(list);
                    ((GroupChatContract.View) GroupChatPresenter.this.view).showGroupChats(arrayList);
                }
            }
        });
    }
}
