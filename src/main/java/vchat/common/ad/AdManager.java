/*
 * A process-wide singleton that lazily loads the server's ad positions into a map keyed by
 * position id. The flags fetched and fetching, and the map itself, are guarded by the instance
 * lock. Every look-up first starts a request if no load has succeeded and none is running, then
 * returns whatever the map holds at that moment. A successful answer replaces the map, marks the
 * load as done for good, sets up the ad pools and posts GotAdsEvent. A failure only clears
 * fetching, so the next look-up tries again.
 */
package vchat.common.ad;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.kevin.core.http.net.RestClient;
import com.kevin.core.utils.LogUtil;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

import vchat.common.ad.had.HellowAdManager;
import vchat.common.entity.Ads;
import vchat.common.event.GotAdsEvent;
import vchat.common.mvp.IExec;
import vchat.common.mvp.LocaleException;
import vchat.common.mvp.RxTools2Kt;

/**
 * The server's ad positions by id. The first look-up starts fetching them; until they arrive (or
 * after a failed fetch, which the next look-up retries) every position is unknown. On arrival the
 * ad pools are set up and GotAdsEvent is posted.
 */
public class AdManager {

    private static final AdManager instance = new AdManager();

    private final SparseArray<Ads> adsById = new SparseArray<>();
    /**
     * Once true it is never reset, so the positions are loaded at most once per process.
     */
    private boolean fetched = false;
    /**
     * Prevents a second request while one is running.
     */
    private boolean fetching = false;

    public static AdManager getInstance() {
        return instance;
    }

    /** The position id, enabled or not; null while unknown. */
    public Ads getAds(int id) {
        // The request runs in the background, so the first look-up, and any look-up before the
        // answer arrives, returns null.
        fetchIfNeeded();
        synchronized (this) {
            return adsById.get(id);
        }
    }

    public boolean isAdEnabled(int id) {
        Ads ads = getAds(id);
        return ads != null && ads.isEnable();
    }

    private void fetchIfNeeded() {
        // The check and the setting of fetching happen under one lock, so two threads calling at
        // once start only one request; the request itself is started outside the lock.
        synchronized (this) {
            if (fetched || fetching) {
                return;
            }
            fetching = true;
        }
        RxTools2Kt.exec(new IExec<AdsResponse>() {
            @Override
            public AdsResponse doInBackground() throws Exception {
                return RestClient.builder().url("/xchat/ad/adApi/GetAdConfig").build(AdsResponse.class).execute();
            }

            @Override
            public void onSuccess(AdsResponse result) {
                // A null answer or a null list becomes an empty list and still counts as fetched,
                // so it is not retried and every position stays null.
                ArrayList<Ads> list = result == null || result.list == null ? new ArrayList<Ads>() : result.list;
                synchronized (AdManager.this) {
                    adsById.clear();
                    for (Ads ads : list) {
                        // When two positions share an id, the later one in the list replaces the
                        // earlier one.
                        adsById.put(ads.getId(), ads);
                    }
                    fetched = true;
                    fetching = false;
                }
                LogUtil.info("ads_config", "got " + list.size() + " ad positions");
                // Runs outside the lock, after the map has been filled, so lookups made from pool
                // setup or event listeners already see the new positions.
                HellowAdManager.getInstance().setupPools(list);
                EventBus.getDefault().post(new GotAdsEvent());
            }

            @Override
            public void onError(@NonNull LocaleException e) {
                LogUtil.info("ads_config", "ad config failed: " + e.getMessage());
                synchronized (AdManager.this) {
                    // fetched stays false, so the next getAds or isAdEnabled call starts a new
                    // request.
                    fetching = false;
                }
            }
        });
    }

    /** Answer of GetAdConfig. */
    public static class AdsResponse {
        public ArrayList<Ads> list;
    }
}
