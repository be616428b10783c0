/*
 * Places banner ads over this activity's window at positions given in dp. openBanner records the
 * requested AdPosition in adPositions and asks the AdPresenter to prepare the ad. onAdViewReady
 * later matches the returned view to a recorded position, turns its box into pixels, adds it to
 * the decor view tagged with that position and drops the record. closeBanner drops the record,
 * pauses the ad and detaches its view, then scans the decor view's children for other views tagged
 * with the same id. density is set in onCreate2 and every dp conversion depends on it.
 */
package vchat.common.ad.interstitial;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.innotech.deercommon.utils.StatusBarUtil;
import com.kevin.core.utils.DensityUtil;
import com.kevin.core.utils.LogUtil;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

import vchat.common.ad.AdContract;
import vchat.common.ad.AdLayout;
import vchat.common.ad.AdManager;
import vchat.common.ad.AdPresenter;
import vchat.common.entity.AdItem;
import vchat.common.entity.AdPosition;
import vchat.common.entity.Ads;
import vchat.common.manager.ConfigManager;
import vchat.common.mvp.ForegroundActivity;
import vchat.common.mvp.ForegroundPresenter;

public abstract class BaseWebAdActivity<P extends ForegroundPresenter> extends ForegroundActivity<P>
        implements AdContract.View {

    /**
     * Set in initDensity; while it is 0, dpToPx returns 0 for any input.
     */
    float density = 0;
    /**
     * Positions asked for by openBanner whose views have not arrived; an entry leaves when its
     * view is placed or its banner is closed.
     */
    ArrayList<AdPosition> adPositions = new ArrayList<>();

    @Override
    public void onAdItemReady(@NotNull Ads ads, @NotNull AdItem adItem) {

    }

    /**
     * Removes only the first entry with the ad's id; returning right after remove stops the
     * for-each loop before it would hit a ConcurrentModificationException.
     */
    private void removeBannerPosition(Ads ad) {
        int pos = 0;
        for (AdPosition p : adPositions) {
            if (p.getId() == ad.getId()) {
                LogUtil.info("ads_web", "删除banner位：" + p.getId());
                adPositions.remove(pos);
                return;
            }
            pos++;
        }
    }

    /**
     * Returns the first pending position with the ad's id, or null when none is pending.
     */
    private AdPosition findBannerPosition(Ads ad) {
        for (AdPosition p : adPositions) {
            if (p.getId() == ad.getId()) {
                return p;
            }
        }

        return null;
    }

    @Override
    protected void onCreate2(Bundle savedInstanceState) {
        super.onCreate2(savedInstanceState);
        initDensity();
    }

    @Override
    protected void onPrePresenterInit() {
        // Registers the AdPresenter that the banner methods fetch with
        // getExtendPresenter(AdPresenter.class).
        registerExtendPresenter(new AdPresenter());
        super.onPrePresenterInit();
    }

    public void closeBanner(int id) {
        LogUtil.debug("ads_web", "关闭banner广告 id：" + id);
        Ads ad = AdManager.getInstance().getAds(id);
        // Unknown or disabled ids skip the direct removal, but the decor-view scan below still
        // runs.
        if (ad != null && ad.isEnable()) {
            removeBannerPosition(ad);
            View v = ((AdPresenter) getExtendPresenter(AdPresenter.class)).getAdLayout(ad);
            // A view with no parent is not on screen, so it is neither paused nor removed.
            if (v != null && v.getParent() != null) {
                ((AdPresenter) getExtendPresenter(AdPresenter.class)).pauseAd(ad);
                ((ViewGroup) v.getParent()).removeView(v);
            }
        }

        //尝试找找有没有漏网之鱼的banner广告
        try {
            // Any exception in the scan, such as a ClassCastException from a tag or decor view of
            // another type, is swallowed, so closeBanner returns normally.
            FrameLayout layout = (FrameLayout) getWindow().getDecorView();
            if (layout != null && layout.getChildCount() > 0) {
                int count = layout.getChildCount();
                for (int i = 0; i < count; i++) {
                    View v = layout.getChildAt(i);
                    if (v == null) {
                        continue;
                    }
                    // Views added by onAdViewReady carry their AdPosition as tag, which is how
                    // this scan matches them to the id.
                    AdPosition tag = (AdPosition) v.getTag();
                    if (tag != null && tag.getId() == id) {
                        LogUtil.debug("ads_web", "找到一条漏网之鱼banner广告");
                        removeBannerPosition(ad);
                        ((AdPresenter) getExtendPresenter(AdPresenter.class)).pauseAd(ad);
                        ((ViewGroup) v.getParent()).removeView(v);
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    public void openBanner(AdPosition adPosition) {
        LogUtil.debug("ads_web", "打开banner广告 id：" + adPosition.getId() + " x:" + adPosition.getX() + " y:" + adPosition.getY()
                + " width:" + adPosition.getWidth() + " height:" + adPosition.getHeight());

        Ads ad = AdManager.getInstance().getAds(adPosition.getId());

        if (ad != null && ad.isEnable()) {
            // The position is recorded before prepareAd, so onAdViewReady can find it when the
            // view comes back.
            adPositions.add(adPosition);

            // A config flag picks between preparing by id and preparing with the Ads object; both
            // go to the same presenter.
            if (ConfigManager.getInstance().getConfig().commonConfig.ad_banner_newconfig_enable) {
                LogUtil.info("ads_addialog", "banner走的新配置");
                ((AdPresenter) getExtendPresenter(AdPresenter.class)).prepareAd(ad.getId());
            } else {
                LogUtil.info("ads_addialog", "banner走的老配置");
                ((AdPresenter) getExtendPresenter(AdPresenter.class)).prepareAd(ad);
            }
        }
    }


    public int dpToPx(float dp) {
        // Rounds to nearest by adding 0.5 before truncating: 10 dp at density 2.75 is 27.5, plus
        // 0.5 gives 28.
        return (int) (dp * density + 0.5f);
    }

    @Override
    public void onAdViewReady(@NotNull AdLayout adLayout, @NotNull Ads ad) {


        // Only views whose ad still has a pending position are placed; others, such as a view
        // arriving after closeBanner, are paused in the else branch.
        AdPosition adPosition = findBannerPosition(ad);

        if (adPosition != null) {

            LogUtil.debug("ads_web", "取到广告view");

            // A view can have only one parent, so it is detached from any earlier container before
            // being added to the decor view.
            if (adLayout.getParent() != null) {
                ((ViewGroup) adLayout.getParent()).removeView(adLayout);
            }
            LogUtil.debug("ads_web", "view 返回了 id：" + adPosition.getId() + " x:" + adPosition.getX() + " y:" + adPosition.getY()
                    + " width:" + adPosition.getWidth() + " height:" + adPosition.getHeight());
            LogUtil.debug("ads_web", "view w:" + adLayout.getWidth() + " h:" + adLayout.getHeight());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0);
            params.width = dpToPx((float) adPosition.getWidth());
            params.height = dpToPx((float) adPosition.getHeight());
            params.leftMargin = dpToPx((float) adPosition.getX());
            // The status bar height is added, so the dp y coordinate is measured from the bottom
            // of the status bar.
            params.topMargin = getStatusBarHeight() + dpToPx((float) adPosition.getY());
            adLayout.setLayoutParams(params);

            // A radius of 0 leaves the corner radius unchanged; other values are truncated to int
            // and converted with DensityUtil, not dpToPx.
            if (adPosition.getRadius() != 0) {
                adLayout.setRadius(DensityUtil.dp2px(this, (int) adPosition.getRadius()));
            }
            adLayout.setTag(adPosition);
            ((FrameLayout) getWindow().getDecorView()).addView(adLayout);
            // With the record gone, a second view for the same ad is paused unless openBanner
            // records it again.
            adPositions.remove(adPosition);

            ((AdPresenter) getExtendPresenter(AdPresenter.class)).resumeAd(ad);

        } else {
            ((AdPresenter) getExtendPresenter(AdPresenter.class)).pauseAd(ad);
        }
    }

    protected int getStatusBarHeight() {
        return StatusBarUtil.getStatusBarHeight(this);
    }

    protected void initDensity() {
        density = getResources().getDisplayMetrics().density;
    }

}
