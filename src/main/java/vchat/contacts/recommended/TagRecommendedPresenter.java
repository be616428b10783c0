/*
 * Loads recommended users page by page for one category and passes each result to the attached
 * view. page holds the last page requested: a refresh resets it to 1, a load-more advances it
 * before the request, and a failed load-more steps it back so that page is asked for again. The
 * request runs through execInternal; success goes to showUsers and errors go to finishRefresh, in
 * both cases only while a view is attached.
 */
package vchat.contacts.recommended;

import com.kevin.core.http.net.RestClient;
import com.kevin.core.http.net.RestClientBuilder;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

import vchat.common.entity.RecommendCategory;
import vchat.common.entity.response.RecommendUserResponse;
import vchat.common.mvp.ExecPresenter;
import vchat.common.mvp.LocaleException;
import vchat.contacts.recommended.contract.TagRecommendedContract;

public class TagRecommendedPresenter extends TagRecommendedContract.Presenter {
    /**
     * Last page requested, shared by all calls; the fragment's loading flag keeps calls one at a
     * time.
     */
    int page = 1;

    @Override
    public void selectTag(boolean isRefresh, RecommendCategory category) {
        if (isRefresh) {
            page = 1;
        } else {
            page += 1;
        }
        execInternal(new ExecPresenter.Exec<RecommendUserResponse>(false) {
            @Override
            protected RecommendUserResponse compute() throws Exception {
                HashMap<String, Object> params = new HashMap<>();
                // -100 marks the category that is not filtered by tag
                if (category.getId() != -100) {
                    params.put("tag_id", category.getId());
                }
                // Reads the field when compute runs, after selectTag has already adjusted it.
                params.put("page", page);
                RestClientBuilder builder = RestClient.builder();
                builder.url("/xchat/user/userApi/recommend");
                builder.params(params);
                return builder.build(RecommendUserResponse.class).execute();
            }

            @Override
            protected void onResult(RecommendUserResponse result) {
                if (isViewAttached()) {
                    ((TagRecommendedContract.View) view).showUsers(isRefresh, result.getList());
                }
            }

            @Override
            protected void reportError(@NotNull LocaleException e) {
                super.reportError(e);
                // Example: a load-more from page 2 sets page to 3; if it fails, page returns to 2,
                // so the next load-more asks for 3 again.
                if (!isRefresh) {
                    page -= 1;
                }
                if (isViewAttached()) {
                    ((TagRecommendedContract.View) view).finishRefresh();
                }
            }
        });
    }
}
