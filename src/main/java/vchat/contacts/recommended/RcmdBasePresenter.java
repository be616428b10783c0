/*
 * Supplies the recommendation tab titles. It fetches categories from the server and sends the view
 * a title list: a fixed "recommend" string first, then each category tag. If the request fails,
 * only the fixed title is shown. getCategoryNames returns null, so the fragment starts with no
 * tabs and all of them arrive through showTabs.
 */
package vchat.contacts.recommended;

import com.kevin.core.app.KlCore;
import com.kevin.core.http.net.RestClient;
import com.kevin.core.http.net.RestClientBuilder;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

import vchat.common.entity.RecommendCategory;
import vchat.common.entity.response.RecommendCategoryResponse;
import vchat.common.mvp.ExecPresenter;
import vchat.common.mvp.LocaleException;
import vchat.contacts.R;
import vchat.contacts.recommended.contract.RcmdContract;

/**
 * 文 件 名: RcmdBasePresenter.java
 * 这个类只需要处理tab试图
 */
public class RcmdBasePresenter extends RcmdContract.Presenter {

    /**
     * The fallback list with just the fixed first title. It is also the source of the first entry
     * in buildTitles.
     */
    String titles[] = new String[]{KlCore.getContext().getString(R.string.recommend)};

    /**
     * Null until a response with a list arrives. The fragment indexes it with tab position minus
     * one.
     */
    ArrayList<RecommendCategory> categories;

    /**
     * Builds one extra slot for the fixed title. For example, categories tagged "x" and "y" give
     * the fixed title, "x", "y".
     */
    private String[] buildTitles() {
        String names[] = new String[categories.size() + 1];
        names[0] = titles[0];
        int i = 1;
        for (RecommendCategory item : categories) {
            names[i++] = item.getTag();
        }
        return names;
    }

    @Override
    public ArrayList<RecommendCategory> getCategories() {
        return categories;
    }

    @Override
    public String[] getCategoryNames() {
        // Null makes the base fragment's initView add no initial tabs.
        return null;
    }

    @Override
    public void loadCategories() {
        execInternal(new ExecPresenter.Exec<RecommendCategoryResponse>(false) {
            @Override
            protected void reportError(@NotNull LocaleException err) {
                super.reportError(err);
                // The view may have detached while the request ran, so it is only updated when
                // still attached.
                if (isViewAttached()) {
                    ((RcmdContract.View) view).showTabs(titles);
                }
            }

            @Override
            protected RecommendCategoryResponse compute() throws Exception {
                RestClientBuilder executor = RestClient.builder();
                executor.url("/xchat/common/commonApi/recommendTags");
                return executor.build(RecommendCategoryResponse
                        .class).execute();
            }

            @Override
            protected void onResult(RecommendCategoryResponse data) {
                // A null response or null list leaves categories unchanged, and no tabs are shown
                // at all.
                if (data != null && data.getList() != null) {
                    categories = data.getList();
                    if (isViewAttached()) {
                        ((RcmdContract.View) view).showTabs(buildTitles());
                    }
                }
            }
        });
    }
}
