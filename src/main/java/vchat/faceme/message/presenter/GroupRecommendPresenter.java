/*
 * Backs the group recommendation screen: it joins a recommended group through the group chat
 * provider and fetches recommended groups, filtered by tags, from the getRecommendGroups endpoint.
 * Both run as background Exec tasks. A join is confirmed to an attached view with the joined id,
 * and the fetched list goes to showRecommendList.
 */
package vchat.faceme.message.presenter;

import com.kevin.core.http.net.RestClient;
import com.kevin.core.http.net.RestClientBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vchat.common.entity.response.RecommendGroup;
import vchat.common.entity.response.RecommendGroupResponse;
import vchat.common.mvp.ExecPresenter;
import vchat.common.mvp.ForegroundPresenter;
import vchat.common.provider.ProviderFactory;
import vchat.faceme.message.contract.GroupRecommendContract;

public class GroupRecommendPresenter extends ForegroundPresenter<GroupRecommendContract.View> {
    public void joinRecommendGroup(final long groupId) {
        execInternal(new ExecPresenter.Exec<Boolean>() {
            @Override
            protected Boolean compute() throws Exception {
                ProviderFactory.getInstance().getGroupChatProvider().joinGroup(getStorageContext(), groupId);
                return true;
            }

            @Override
            protected void onResult(Boolean bool) {
                // The same groupId is passed back, so the view can tell which group was joined.
                if (GroupRecommendPresenter.this.isViewAttached()) {
                    ((GroupRecommendContract.View) GroupRecommendPresenter.this.view).onGroupJoined(groupId);
                }
            }
        });
    }

    public void loadGroupsByTags(final Integer[] numArr) {
        execInternal(new ExecPresenter.Exec<List<RecommendGroup>>() {
            @Override
            public List<RecommendGroup> compute() {
                Map<String, Object> hashMap = new HashMap<>();
                // type 3 is always sent. "tag_ids" is added only for a non-empty array, so null or
                // an empty array sends the request without a tag filter. Example: {4, 7} adds
                // tag_ids, while {} sends type alone.
                hashMap.put("type", 3);
                Integer[] tagIds = numArr;
                if (tagIds != null && tagIds.length > 0) {
                    hashMap.put("tag_ids", tagIds);
                }
                String str = "/xchat/group/groupApi/getRecommendGroups";
                RestClientBuilder builder = RestClient.builder();
                builder.url(str);
                builder.params(hashMap);
                RecommendGroupResponse recommendGroupResponse = (RecommendGroupResponse) builder.build(RecommendGroupResponse.class).execute();
                // A null response or a null groups list becomes a null result, which the view
                // receives as it is.
                if (recommendGroupResponse == null || recommendGroupResponse.groups == null) {
                    return null;
                }
                return recommendGroupResponse.groups;
            }

            @Override
            protected void onResult(List<RecommendGroup> list) {
                ((GroupRecommendContract.View) GroupRecommendPresenter.this.view).showRecommendList(list);
            }
        });
    }
}
