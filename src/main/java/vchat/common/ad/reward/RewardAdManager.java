/*
 * Keeps a small pool of preloaded reward video ads taken from a configured item list, and shows
 * one when a position asks for it. setAdItems supplies the list. fillAds fills up to maxLoadCount
 * slots through reloadAd, which takes the next unused item from getNextLoadItem, creates that
 * platform's ad and wires its listener in loadAd. prepareAndShow records the caller and
 * showPosition: it shows a ready ad, starts a timeout if an ad is still loading, or otherwise
 * reports failure and refills from the top of the list. Listener events reach the caller only when
 * their position equals showPosition.
 */
package vchat.common.ad.reward;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;

import com.kevin.core.app.AppManager;
import com.kevin.core.rxtools.RxTools;
import com.kevin.core.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;

import vchat.common.ad.AdInfo;
import vchat.common.ad.had.HellowAdManager;
import vchat.common.analytics.Analytics;
import vchat.common.entity.AdItem;

public class RewardAdManager {
	/**
	 * Index in adItems where getNextLoadItem resumes its scan; releaseAll and the failure path of
	 * prepareAndShow reset it to 0.
	 */
	int nextLoadIndex = 0;
	/**
	 * The caller waiting on showPosition. It is cleared after a close, a timeout or releaseAll.
	 */
	IRewardAd rewardAd;
	
	/**
	 * A value of -1 means no show is pending, so listener events are not forwarded to the caller.
	 */
	int showPosition = -1;
	
	int timeoutSeconds = 30;
	/**
	 * Number of pool slots that fillAds fills; setMaxLoadCount turns values of zero or less into
	 * 2.
	 */
	int maxLoadCount = 2;
	ArrayList<AdItem> adItems = null;
	List<AdInfo<IFaceRewardAd>> loadedAds = new ArrayList<>();
	
	private static final class HOLDER {
		public final static RewardAdManager instance = new RewardAdManager();
	}
	
	Subscriber timeoutSubscriber;
	
	public static RewardAdManager getInstance() {
		return HOLDER.instance;
	}
	
	// status 1 = ready, 0 = still loading
	private boolean hasReadyAd() {
		if (loadedAds != null && loadedAds.size() > 0) {
			for (AdInfo<IFaceRewardAd> adInfo : loadedAds) {
				if (adInfo == null || adInfo.getAd() == null) {
					return false;
				} else {
					int status = adInfo.getAd().getStatus();
					if (status == 1 || status == 0) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	private Context resolveActivity(Context context) {
		if (context instanceof Activity) {
			if (((Activity) context).isFinishing()) {
				if (AppManager.getInstance().getCurrentActivity() != null) {
					context = AppManager.getInstance().getCurrentActivity();
					LogUtil.warn("dev_openad", "reset activity :" + context);
				}
			}
		}
		return context;
	}
	
	/**
	 * Replaces any earlier timeout. If no onLoaded arrives for showPosition within timeoutSeconds,
	 * the caller gets onTimeout and the pending show is dropped.
	 */
	private void startTimeout() {
		cancelTimeout();
		timeoutSubscriber = RxTools.countDown(timeoutSeconds, new RxTools.IRxCountDown() {
			
			@Override
			public void onTick(int time) {
			
			}
			
			@Override
			public void onComplete() {
				LogUtil.debug("dev_had","广告位"+showPosition+"显示超时了");
				if (rewardAd != null) {
					rewardAd.onTimeout(showPosition);
				}
				Analytics.getInstance().reportAdLoadTimeout(showPosition, "", "reward");
				// Clearing both fields means a late onLoaded for this position no longer reaches
				// the caller.
				rewardAd = null;
				showPosition = -1;
			}
			
			@Override
			public void onError() {
			
			}
			
			@Override
			public void onStart() {
			
			}
		});
	}
	
	private void cancelTimeout() {
		if (timeoutSubscriber != null) {
			timeoutSubscriber.unsubscribe();
		}
	}
	
	/**
	 * Returns the first item from nextLoadIndex whose id is not already in loadedAds and moves the
	 * index past it, or returns null when none is left. Example: ids [a,b,c] with a loaded and
	 * index 0 returns b and sets the index to 2. adItems must have been set.
	 */
	public AdItem getNextLoadItem() {
		LogUtil.debug("dev_had", "NextLoadItem：" + nextLoadIndex);
		if (nextLoadIndex > (adItems.size() - 1))
			return null;
		for (int i = nextLoadIndex; i < adItems.size(); i++) {
			AdItem adItem = adItems.get(i);
			boolean alreadyLoaded = false;
			for (AdInfo<IFaceRewardAd> ad : loadedAds) {
				if (ad.getAdId().equals(adItem.getAd_id()))
					alreadyLoaded = true;
			}
			if (!alreadyLoaded) {
				nextLoadIndex = i + 1;
				return adItem;
			}
		}
		return null;
	}
	
	/**
	 * Scans in adItems order, so priority follows the configured list, not the load order. first
	 * is the first ad with status 1; second is true when no such ad exists but some matching ad
	 * has status 0.
	 */
	public Pair<AdInfo , Boolean> findReadyAd() {
		boolean loading = false;
		if (loadedAds != null && loadedAds.size() > 0) {
			for (AdItem adItem : adItems) {
				for (AdInfo<IFaceRewardAd> ad : loadedAds) {
					if (adItem.getAd_id().equals(ad.getAdId()) && ad.getAd() != null) {
						int status = ad.getAd().getStatus();
						if (status == 1) {
							return new Pair<>(ad , false);
						} else if (status == 0) {
							loading = true;
						}
					}
				}
			}
		}
		return new Pair<>(null , loading);
	}
	
	public void setRewardAd(IRewardAd rewardAd) {
		this.rewardAd = rewardAd;
	}
	
	/**
	 * Platform 1 maps to Facebook, 2 to Google, 4 to AppLovin and 5 to the AppLovin single ad. Any
	 * other value gives null, and loadAd then returns, leaving the pool entry with no ad.
	 */
	private IFaceRewardAd createRewardAd(AdItem adItem) {
		return adItem.getPlatform() == 1 ? (new FaceBookRewardAd()) :
				(adItem.getPlatform() == 2 ? new GoogleRewardAd() :
						(adItem.getPlatform() == 4 ? new ALRewardAd() : (adItem.getPlatform() == 5 ? new ALSingleRewardAd() : null)));
	}
	
	/**
	 * Calls setup and setListener but not load; the only load call in this class is the reload
	 * after a close.
	 */
	public void loadAd(final Context context, AdInfo<IFaceRewardAd> ad) {
		IFaceRewardAd rewardAd = ad.getAd();
		if (rewardAd == null) {
			return;
		}
		rewardAd.setup(resolveActivity(context), ad.getAdId(), ad.getPlacementId());
		rewardAd.setListener(new BaseRewardAd.IFaceRewardAdListener() {
			@Override
			public void onPrepared(int position) {
				if (RewardAdManager.this.rewardAd != null && showPosition == position) {
					RewardAdManager.this.rewardAd.onPrepared(position);
				}
			}
			
			@Override
			public void onLoadFailed(int position) {
				LogUtil.debug("dev_had", "加载失败:"+position + " 当前要显示pos："+showPosition);
				// The failed entry is released and removed, and the next unused item takes its
				// slot. nextLoadIndex has already passed the failed item, so it is not tried again
				// until the index is reset.
				reloadAd(resolveActivity(context) , ad);
			}
			
			@Override
			public void onLoaded(int position) {
				LogUtil.debug("dev_had", "加载完成:"+position + " 当前要显示pos："+showPosition);
				if (RewardAdManager.this.rewardAd != null && showPosition == position) {
					cancelTimeout();
					RewardAdManager.this.rewardAd.onLoaded(position);
				}
			}
			
			@Override
			public void onClosed(boolean isReward , String info , int position) {
				//关闭激励视频后刷新下一个激励视频
				
				HellowAdManager.getInstance().setAdShowing(false);
				if (RewardAdManager.this.rewardAd != null && showPosition == position) {
					RewardAdManager.this.rewardAd.onClosed(isReward , info , position);
					RewardAdManager.this.rewardAd = null;
				}
				showPosition = -1;
				// The same ad object is reloaded, so its slot is refilled after every show.
				ad.getAd().load(resolveActivity(context));
			}
			
			@Override
			public void onOpened(int position) {
				LogUtil.debug("dev_had", "广告打开:"+position + " 当前要显示pos："+showPosition);
				HellowAdManager.getInstance().setAdShowing(true);
				// Opening is reported to RewardAdHandle, not to the rewardAd callback.
				if (showPosition == position) {
					RewardAdHandle.getInstance().onAdOpened(position);
				}
			}
			
		});
	}
	
	/**
	 * Returns true when a replacement entry was added and false when no unused item remains; the
	 * entry passed in is removed in both cases.
	 */
	public boolean reloadAd(Context context, AdInfo<IFaceRewardAd> ad) {
		if (ad != null) {
			ad.getAd().release();
			loadedAds.remove(ad);
		}
		AdItem adItem = getNextLoadItem();
		if (adItem != null) {
			AdInfo<IFaceRewardAd> adInfo = new AdInfo<>();
			adInfo.setAd(createRewardAd(adItem));
			adInfo.setAdId(adItem.getAd_id());
			adInfo.setPlacementId(adItem.getPlacementId());
			loadedAds.add(adInfo);
			loadAd(context, adInfo);
			return true;
		}
		return false;
	}
	
	/**
	 * When nothing is ready or loading, the pool is emptied and the index reset so filling starts
	 * again from the first item. Each missing slot is added, and each null entry or entry with
	 * status 2 is replaced. Example: maxLoadCount 2 and one entry with status 1 keeps slot 0 and
	 * adds slot 1 through reloadAd(null).
	 */
	public void fillAds(Context context) {
		if (!hasReadyAd()) {
			releaseAll();
		}
		if (adItems != null) {
			for (int i = 0; i < maxLoadCount; i++) {
				if (loadedAds.size() > i) {
					AdInfo<IFaceRewardAd> ad = loadedAds.get(i);
					if (ad == null || (ad.getAd() != null && ad.getAd().getStatus() == 2)) {
						reloadAd(context , ad);
					}
				} else {
					reloadAd(context, null);
				}
			}
		}
	}
	
	/**
	 * Ads are released and the pool emptied, but the timeout and showPosition are left as they
	 * are.
	 */
	public void releaseAll() {
		for (AdInfo<IFaceRewardAd> ad : loadedAds) {
			if (ad == null || ad.getAd() == null) {
				continue;
			}
			ad.getAd().release();
		}
		loadedAds.clear();
		nextLoadIndex = 0;
		rewardAd = null;
	}
	
	public void setAdItems(ArrayList<AdItem> items) {
		adItems = items;
	}
	
	public void setTimeoutSeconds(int timeout) {
		this.timeoutSeconds = timeout;
	}
	
	public void setMaxLoadCount(int maxLoadCount) {
		this.maxLoadCount = maxLoadCount;
		if (maxLoadCount <= 0) {
			this.maxLoadCount = 2;
		}
	}
	
	/**
	 * 不进行预查找和超时监控的显示
	 */
	public boolean showAd(Context activity, int position_id) {
		Pair<AdInfo , Boolean> readyAd = findReadyAd();
		if (readyAd.first != null) {
			return ((IFaceRewardAd) readyAd.first.getAd()).show(activity, position_id);
		}
		return false;
	}
	
	/**
	 * 准备显示广告，如果显示了，就不会触发超时了，如果没有显示，会触发超时，或者直接走下一个
	 */
	public boolean prepareAndShow(Context activity, int position_id, IRewardAd rewardAd) {
		LogUtil.debug("dev_had","准备显示"+position_id + " 号广告");
		// These are set before the lookup so that listener events for this position are forwarded
		// while its ad is still loading.
		this.rewardAd = rewardAd;
		this.showPosition = position_id;
		Pair<AdInfo , Boolean> readyAd = findReadyAd();
		if (readyAd.first != null) {
			LogUtil.debug("dev_had","显示了");
			return ((IFaceRewardAd) readyAd.first.getAd()).show(activity, position_id);
		} else {
			if (!readyAd.second) {
				LogUtil.debug("dev_had","失败了，去找下一个加载");
				Analytics.getInstance().reportAdRequestFail(position_id, "", -1, "load failed", "reward");
				if (RewardAdManager.this.rewardAd != null) {
					RewardAdManager.this.rewardAd.onTimeout(position_id);
				}
				// The index is reset so that fillAds rescans the whole list, including items that
				// failed earlier.
				nextLoadIndex = 0;
				fillAds(activity);
			} else if (readyAd.second) {
				// An ad is still loading, so the caller gets onPrepared now and later either
				// onLoaded or onTimeout.
				if (RewardAdManager.this.rewardAd != null) {
					RewardAdManager.this.rewardAd.onPrepared(position_id);
				}
				startTimeout();
			}
			return false;
		}
	}
	
	/**
	 * Callbacks for the caller of prepareAndShow, each given the position it asked for; onFailed
	 * is never called in this class.
	 */
	public interface IRewardAd {
		void onPrepared(int position);
		
		void onTimeout(int position);
		
		void onLoaded(int position);
		
		void onClosed(boolean isReward, String info , int position);
		
		void onFailed(int position);
		
	}
}
