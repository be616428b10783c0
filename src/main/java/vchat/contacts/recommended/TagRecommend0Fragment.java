/*
 * First recommendation tab. It reuses TagRecommendFragment but lays users out in a two-column grid
 * with its own item layout and adapter. It can also put a banner above the list. The banner is the
 * first config entry whose position is "recommend", and it is shown only if enabled. If the banner
 * has an image address, that image is shown and a click opens the banner's URL in a web page.
 * Otherwise a bundled image is shown, and a click opens the game center. In that fallback case an
 * analytics click is recorded when the view is built, with a code chosen by whether a game-center
 * address is configured.
 */
package vchat.contacts.recommended;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;

import com.kevin.core.utils.DensityUtil;

import java.util.ArrayList;

import vchat.common.analytics.Analytics;
import vchat.common.entity.CommonBanner;
import vchat.common.manager.ConfigManager;
import vchat.common.manager.LocalH5Provider;
import vchat.common.web.view.WebActivity;
import vchat.contacts.R;
import vchat.contacts.recommended.adapter.TagRecommendedAdapter;
import vchat.contacts.widget.BannerView;

/**
 * 载入推荐列表
 * 第一个标签页，带有横幅
 */
public class TagRecommend0Fragment extends TagRecommendFragment {
    @Override
    protected void initRecyclerView() {
        // Two columns, with a 0dp item decoration and 10dp horizontal padding on the list.
        GridLayoutManager layoutManager = new GridLayoutManager
                (getContext(), 2);
        RecommendItemDecoration decor = new RecommendItemDecoration
                (DensityUtil.dp2px(getContext(), 0f));
        recyclerView.addItemDecoration(decor);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setPaddingRelative(DensityUtil.dp2px(getContext(), 10f), 0,
                DensityUtil.dp2px(getContext(), 10f), 0);
    }

    /**
     * Returns the first banner positioned "recommend". Returns null when the config has no banner
     * list or no entry matches.
     */
    CommonBanner getTopBanner() {
        ArrayList<CommonBanner> banners = (ArrayList<CommonBanner>) ConfigManager.getInstance().getConfig().banners;
        if (banners != null) {
            for (CommonBanner banner : banners) {
                if (banner.getPosition().equals("recommend")) {
                    return banner;
                }
            }
        }

        return null;
    }

    @Override
    protected void initView(View rootView) {
        super.initView(rootView);
        final CommonBanner topBanner = getTopBanner();
        // A missing or disabled banner means no header is added.
        if (topBanner != null && topBanner.isEnable()) {
            BannerView bannerView = new BannerView(getActivity());

            if (!TextUtils.isEmpty(topBanner.getBanner())) {
                bannerView.setImageUrl(topBanner.getBanner());

                // Full screen width minus 16dp on each side, scaled to a 656:180 ratio. For
                // example, a 1080px screen at density 3 gives 1080 - 96 = 984 wide and 984*180/656
                // = 270 high.
                int width = DensityUtil.getScreenWidth() - DensityUtil.dp2px(getActivity(), 16f) * 2;
                int height = width * 180 / 656;

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
                lp.gravity = Gravity.CENTER;
                bannerView.setLayoutParams(lp);
                bannerView.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // An empty URL makes the banner click do nothing. Otherwise the
                                // page opens with an empty title.
                                if (!TextUtils.isEmpty(topBanner.getUrl())) {
                                    WebActivity.startWithTitle(TagRecommend0Fragment.this.
                                            getActivity(), topBanner.getUrl(), "", true);
                                }
                            }
                        }
                );
            } else {
                // The analytics event is recorded when the view is built, not on click.
                final String gameCenter = ConfigManager.getInstance().getConfig().h5.gameCenter;
                if (!TextUtils.isEmpty(gameCenter)) {
                    Analytics.getInstance().trackClick("601");
                } else {
                    Analytics.getInstance().trackClick("201");
                }
                // The fallback uses a bundled mipmap together with a fixed remote address.
                bannerView.setImage(R.mipmap.recommend_banner,
                        "http://cache.app.example/xchat/event/game_banner.gif");

                // Same 656:180 sizing as the image banner above.
                int width = DensityUtil.getScreenWidth() - DensityUtil.dp2px(getActivity(), 16f) * 2;
                int height = width * 180 / 656;

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
                lp.gravity = Gravity.CENTER;
                bannerView.setLayoutParams(lp);
                // A click on the fallback banner opens the game center through LocalH5Provider.
                bannerView.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (!TextUtils.isEmpty(gameCenter)) {
                                    LocalH5Provider.getInstance().openGameCenter(TagRecommend0Fragment.this.getActivity(), "", "102");
                                } else {
                                    LocalH5Provider.getInstance().openGameCenter(TagRecommend0Fragment.this.getActivity(), "", "102");
                                }
                            }
                        }
                );
            }
            // The banner becomes the adapter's header view, shown above the grid items.
            adapter.addHeaderView(bannerView);
        }
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.item_firsttagrecommenduser;
    }

    @Override
    protected TagRecommendedAdapter createAdapter() {
        // The adapter is built with this tab's own item layout from getItemLayoutId.
        return new TagRecommendedAdapter(getItemLayoutId(), true);
    }

}
