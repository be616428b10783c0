/*
 * Fetches one open ad on a background thread and holds it until it is released. fetchAd uses the
 * loading flag to refuse a second fetch while one is running, reads the openAd config and hands
 * the load list to loadAd through runAsync. loadAd tries each entry in order, stores the first ad
 * that loads in currentAd, and clears loading before each of its returns. Callers read the ad
 * through getAvailableAd or getNativeAdView, and releaseAd frees it. A Google ad is dropped and
 * fetched again after the configured cache time, and each user's launch count and login time are
 * kept in preferences.
 */
package vchat.common.ad.openad;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.blankj.utilcode.util.SPUtils;
import com.kevin.core.app.AppManager;
import com.kevin.core.rxtools.RxTools;
import com.kevin.core.utils.LogUtil;

import org.jetbrains.annotations.NotNull;

import rx.Subscriber;

import vchat.common.ad.IAd;
import vchat.common.ad.NativeAdMaker;
import vchat.common.analytics.Analytics;
import vchat.common.entity.AdItem;
import vchat.common.entity.Ads;
import vchat.common.manager.ConfigManager;
import vchat.common.manager.UserManager;
import vchat.common.mvp.IExec;
import vchat.common.mvp.LocaleException;
import vchat.common.mvp.RxTools2Kt;

/**
 * Process-wide holder of the single open ad. currentAd is set only by loadAd and cleared only by
 * releaseAd. The flags are shared between the UI thread and the background loader.
 */
public class OpenAdManager {
	/**
	 * Null before the first load and after releaseAd; getNativeAdView passes it to nativeAdMaker
	 * even when it is null.
	 */
	IAd currentAd = null;
	/**
	 * The Google load callbacks write this flag and loadSucceeded on the UI thread while loadAd
	 * polls them on the background thread, so both flags are volatile to make the writes visible
	 * to the polling loop.
	 */
	volatile boolean loadFinished = false;
	volatile boolean loadSucceeded = false;
	/**
	 * Cleared when loadAd returns, when fetchAd finds no load list, when runAsync reports an
	 * error, or by releaseAd.
	 */
	volatile boolean loading = false;
	NativeAdMaker nativeAdMaker = new NativeAdMaker(null , false);
	/**
	 * Kept so that a later startCacheTimer can unsubscribe the countdown that is still running.
	 */
	Subscriber cacheTimer;
	
	/**
	 * Holder idiom: the JVM creates the instance once, on the first getInstance call, under its
	 * class-initialization lock.
	 */
	private static final class HOLDER {
		public final static OpenAdManager instance = new OpenAdManager();
	}
	
	public static OpenAdManager getInstance() {
		return HOLDER.instance;
	}
	
	/**
	 * 开启缓存过期计时器
	 */
	private void startCacheTimer(final Context context, Ads ads) {
		// The value is read as seconds. Zero or a negative value starts no timer, so the ad is
		// kept until releaseAd.
		int cacheSecond = ads.getAd_cache_time();
		LogUtil.info("dev_openad", "超时时间：" + cacheSecond);
		if (cacheSecond > 0) {
			// Cancel the countdown that is still pending so that only one expiry can fire.
			if (cacheTimer != null) {
				cacheTimer.unsubscribe();
			}
			cacheTimer = RxTools.countDown(cacheSecond,
					new RxTools.IRxCountDown() {
						@Override
						public void onError() {

						}

						@Override
						public void onTick(int time) {

						}

						@Override
						public void onComplete() {
							// Only a Google open ad expires. If currentAd has been released or
							// replaced by another platform's ad, the timer does nothing. releaseAd
							// clears loading first, so the fetchAd that follows is not refused.
							if (currentAd != null && currentAd instanceof GoogleOpenAd) {
								releaseAd();
								fetchAd(context);
							}
						}

						@Override
						public void onStart() {

						}
					});
		}
	}
	
	/**
	 * The callback is set on the shared maker before the view is built, so it replaces the
	 * callback of any earlier call.
	 */
	public View getNativeAdView(Context context, NativeAdMaker.CallBack callBack) {
		nativeAdMaker.setCallBack(callBack);
		return nativeAdMaker.createView(currentAd, context);
	}
	
	/**
	 * Synchronized, so loads run one at a time. The method walks ad_load_list in order and the
	 * first success wins, while a failure or exception moves to the next item. Example: list
	 * [interstitial on platform 2 that fails, native_interstitial]: the Google callback reports
	 * onFailed, the loop continues, and the native ad is stored and returned.
	 */
	synchronized private IAd loadAd(Context context, Ads ads) {
		for (AdItem item : ads.getAd_load_list()) {
			// nativeAdMaker loads synchronously and reports failure by throwing.
			if (item.getType().equals("native_interstitial")) {
				try {
					currentAd = nativeAdMaker.loadAd(ads, item);
					LogUtil.info("dev_openad", "请求到了native开屏广告");
					loading = false;
					//广告加载成功
					return currentAd;
				} catch (Exception e) {
					//广告加载失败，试试下一个吧
					LogUtil.info("dev_openad", "navite开屏加载失败，去看下一条");
				}
			} else if (item.getType().equals("interstitial")) {
				// Platform 1 uses FaceBookOpenAd with a blocking load; a false result skips to the
				// next item.
				if (item.getPlatform() == 1) {
					try {
						IOpenAd itemAd = new FaceBookOpenAd(context, ads, item);
						boolean loadStatus = itemAd.loadSync(context);
						if (!loadStatus) {
							continue;
						} else {
							currentAd = itemAd;
							loading = false;
							LogUtil.info("dev_openad", "请求到了facebook开屏广告");
							return itemAd;
						}
					} catch (Exception e) {
						e.printStackTrace();
						//广告加载失败，试试下一个吧
						LogUtil.info("dev_openad", "facebook开屏加载失败，去看下一条");
					}
				} else if (item.getPlatform() == 2) {
					try {
						// Both flags are reset here so the wait below cannot see the result of an
						// earlier Google attempt.
						loadSucceeded = false;
						loadFinished = false;
						// The one-element array lets the UI-thread runnable hand the ad it creates
						// back to this thread. The cast to Activity throws for other contexts, and
						// the outer catch then moves on to the next item.
						final IOpenAd[] adHolder = new IOpenAd[1];
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									IOpenAd itemAd = new GoogleOpenAd(context,
											ads, item);
									adHolder[0] = itemAd;
									itemAd.loadAsync(context, new ILoadCallback() {
										@Override
										public void onLoaded() {
											loadFinished = true;
											loadSucceeded = true;
										}

										@Override
										public void onFailed() {
											loadFinished = true;
											loadSucceeded = false;
										}
									});
								} catch (Exception e) {
									// A failed construction still sets loadFinished, so the wait
									// loop below can end.
									loadFinished = true;
									loadSucceeded = false;
								}
							}
						});
						//等待广告加载完毕
						while (!loadFinished) {
							// Polls every 100 ms until a callback or the catch above sets
							// loadFinished. The background thread blocks here until then.
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						if (loadSucceeded) {
							LogUtil.info("dev_openad", "请求到了Admob开屏广告");
							currentAd = adHolder[0];
							loading = false;
							// The Google path is the only one that starts the cache-expiry timer.
							startCacheTimer(context, ads);
							return adHolder[0];
						} else {
							//广告加载失败，试试下一个吧
							LogUtil.info("dev_openad", "Admob开屏加载失败，去看下一条");
						}
					} catch (Exception e) {
						//广告加载失败，试试下一个吧
						LogUtil.info("dev_openad", "Admob开屏加载失败，去看下一条=>" + e.getMessage());
					}
				} else if (item.getPlatform() == 4) {
					try {
						// Platform 4 uses a blocking load, as platform 1 does. A false result
						// falls through to the next item.
						IOpenAd itemAd = new ALOpenAd(context, ads, item);
						LogUtil.info("dev_openad", "applovin ad inited");
						boolean loadStatus = itemAd.loadSync(context);
						LogUtil.info("dev_openad", "loadSync finish ,status:" + loadStatus);
						if (loadStatus) {
							currentAd = itemAd;
							loading = false;
							LogUtil.info("dev_openad", "请求到了AppLovin开屏广告");
							return itemAd;
						}
					} catch (Exception e) {
						e.printStackTrace();
						LogUtil.info("dev_openad", "AppLovin开屏加载失败，去看下一条");
					}
				}
			}
		}
		LogUtil.info("dev_openad", "广告全部失败了，一条都没加载到");
		// This is also reached when every entry has a type or platform not handled above, because
		// such entries are skipped without an attempt.
		Analytics.getInstance().reportAdRequestFail(55, "", 1, "", "open");
		loading = false;
		//广告位上没有能用的广告
		return null;
	}
	
	/**
	 * If the given Activity is finishing, this substitutes AppManager's current activity when
	 * there is one; otherwise the input is returned unchanged, including non-Activity contexts.
	 */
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
	
	public void fetchAd(final Context context) {
        if (loading) {
            return;
        }
        loading = true;
		final Ads ads = ConfigManager.getInstance().getConfig().openAd;
		// This early return clears loading again, so a later fetchAd can start a load once the
		// list is present.
		if (ads == null || ads.getAd_load_list() ==null || ads.getAd_load_list().size() <= 0) {
			loading = false;
			return;
		}
		// Loading runs off the caller's thread. onSuccess is empty because loadAd itself stores
		// the ad and clears loading.
		RxTools2Kt.runAsync(new IExec<Object>() {
			@Override
			public Object doInBackground() throws Exception {
				LogUtil.info("dev_openad", "开始下载广告");
				// The activity is resolved at load time because the one passed in may have begun
				// finishing since fetchAd was called.
				Context activity = resolveActivity(context);
				loadAd(activity, ads);
				return null;
			}

			@Override
			public void onSuccess(Object o) {
			}

			@Override
			public void onError(@NotNull LocaleException e) {
				LogUtil.info("dev_openad", "fetchAd error:"+e.getMessage());
				// Clearing the flag lets a later fetchAd retry after the load threw.
				loading = false;
			}
		},OpenAdManager.class);
	}
	
	/**
	 * This returns null when the config has no open-ad list, even if an ad from an earlier load is
	 * still held.
	 */
	public IAd getAvailableAd() {
		Ads ads = ConfigManager.getInstance().getConfig().openAd;
		if (ads != null && ads.getAd_load_list() !=null && ads.getAd_load_list().size() > 0) {
			return getCurrentAd();
		}
		return null;
	}
	
	private IAd getCurrentAd() {
		if (currentAd != null) {
			return currentAd;
		}
		return null;
	}
	
	public boolean isLoading() {
		return loading;
	}
	
	/**
	 * Clearing loading lets the next fetchAd start a new load; the cache timer relies on this when
	 * it releases the ad and then fetches again.
	 */
	public void releaseAd() {
		LogUtil.info("dev_openad","release ad");
		if(currentAd!=null){
			currentAd.release();
			currentAd = null;
		}
		loading = false;
	}
	
	/**
	 * The value goes into an SPUtils store named after the current user id, so each user's count
	 * is kept apart.
	 */
	public void saveLaunchTimes(int times) {
		SPUtils.getInstance(String.valueOf(UserManager.getInstance().getUser().userId)).put("KEY_LAUNCH_TIMES" , times);
	}
	
	public int getLaunchTimes() {
		return SPUtils.getInstance(String.valueOf(UserManager.getInstance().getUser().userId)).getInt("KEY_LAUNCH_TIMES");
	}
	
	public void saveLoginTime() {
		// The value is wall-clock time in milliseconds.
		SPUtils.getInstance(String.valueOf(UserManager.getInstance().getUser().userId)).put("KEY_LOGIN_TIME" , System.currentTimeMillis());
	}
	
	public long getLoginTime() {
		return SPUtils.getInstance(String.valueOf(UserManager.getInstance().getUser().userId)).getLong("KEY_LOGIN_TIME");
	}
}
