/*
 * Decides at app launch whether to show an open-app ad, gets one within a countdown, and otherwise
 * falls back to the splash screen. prepareLaunch marks the start as cold or hot and copies an
 * asset into the cache. fetchOpenAd runs the shouldShowAd gate and, when it passes, starts the
 * countdown and takes a cached ad or waits for the one loading. Its onResult then shows the ad,
 * reloads it if invalidated, or shows the splash. The countdownDown2Finished flag is shared by the
 * timer callback and the polling wait, so a timeout both ends the wait and blocks a late display.
 */
package vchat.faceme.presenter;

import android.view.View;

import com.blankj.utilcode.util.SPUtils;
import com.kevin.core.rxtools.RxTools;
import com.kevin.core.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

import rx.Subscriber;

import vchat.common.ad.IAd;
import vchat.common.ad.openad.IOpenAd;
import vchat.common.ad.openad.OpenAdManager;
import vchat.common.analytics.Analytics;
import vchat.common.entity.Ads;
import vchat.common.manager.ConfigManager;
import vchat.common.manager.UserManager;
import vchat.common.mvp.ExecPresenter;
import vchat.common.mvp.LocaleException;
import vchat.common.report.BranchReport;
import vchat.common.util.LogMonitor;
import vchat.faceme.application.AppApplication;
import vchat.faceme.contract.LaunchContract;

public class LaunchPresenter extends LaunchContract.Presenter {
    /**
     * Handle of the running countdown, kept so cancelCountDown can unsubscribe it; each
     * startCountDown replaces it.
     */
    Subscriber countDownSubscriber;
    /**
     * Volatile because waitForAdLoad polls it inside compute while the timer callback sets it, so
     * the write must be visible across threads. Once true, an ad arriving in onResult goes to the
     * splash instead of being shown.
     */
    volatile boolean countDown2Finished = false;
    /**
     * Set by prepareLaunch and read by reportAdShown to pick the analytics event id.
     */
    boolean coldStart = false;

    private void flushMonitorLog() {
        LogMonitor.getInstance().checkAndUploadMcnLog();
    }

    /**
     * Returns true when the copy finishes or an existing file is longer than 10 bytes. Returns
     * false when the file can't be created or an IOException occurs. Example: an existing 4-byte
     * file is rewritten from the asset.
     */
    private boolean copyAssetToCache(String fileName) {
        try {
            File cacheDir = getContext2().getCacheDir();
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            File outFile = new File(cacheDir, fileName);
            if (!outFile.exists()) {
                boolean res = outFile.createNewFile();
                if (!res) {
                    return false;
                }
            } else {
                if (outFile.length() > 10) {
                    return true;
                }
            }

            InputStream is = getContext2().getAssets().open(fileName);

            FileOutputStream fos = new FileOutputStream(outFile);
            byte[] buffer = new byte[1024];
            int byteCount = 0;
            // read returns -1 at end of stream; only byteCount bytes of each read are written, so
            // a short last chunk is not padded.
            while ((byteCount = is.read(buffer)) != -1) {
                fos.write(buffer, 0, byteCount);
            }
            fos.flush();

            is.close();
            fos.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns the ad OpenAdManager already holds. Otherwise it resets the view's ad state and
     * countdown display. It then either blocks in waitForAdLoad while a load is running, or starts
     * a new fetch and returns null so the caller shows the splash.
     */
    private IAd getCachedOrLoadAd(Ads openAd) {
        IAd cached = OpenAdManager.getInstance().getAvailableAd();
        if (cached != null) {
            return cached;
        } else {
            if (isViewAttached()) {
                view.onAdClosed();
                // Redraws the countdown at its full length.
                view.onCountdownTick(adLoadTimeout);
            }

            if (OpenAdManager.getInstance().isLoading()) {
                LogUtil.debug("app_openad", "没有缓存，广告正在加载中");
                return waitForAdLoad();
            } else {
                LogUtil.debug("app_openad", "没有缓存，广告不在加载，应该是加载失败了，启动加载");
                OpenAdManager.getInstance().fetchAd(getContext2());
                return null;
            }
        }
    }

    /**
     * Countdown length in the units RxTools.countDown takes; defaults to 1 and is replaced by a
     * positive ad_load_timeout in shouldShowAd. Being static, the value carries over to later
     * presenter instances.
     */
    public static int adLoadTimeout = 1;

    /**
     * coldStart is read by reportAdShown, so calling this before fetchOpenAd lets the ad events
     * carry the right start type.
     */
    public void prepareLaunch(String file) {
        flushMonitorLog();
        long loadTime = AppApplication.mLaunchTime;
        long cacheTime = SPUtils.getInstance().getLong("KEY_APP_TIME");
        // No stored time (0), or a time other than AppApplication.mLaunchTime, means a new process
        // and counts as a cold start. A matching time means this process already launched, so it
        // is a hot start.
        if (cacheTime != 0) {
            if (cacheTime == loadTime) {
                LogUtil.info("app_launch", "热启动");
                coldStart = false;
            } else {
                LogUtil.info("app_launch", "冷启动");
                coldStart = true;
            }
        } else {
            LogUtil.info("app_launch", "冷启动");
            coldStart = true;
        }

        // Storing this process's launch time makes the next call in the same process see a match.
        SPUtils.getInstance().put("KEY_APP_TIME", AppApplication.mLaunchTime);

        execInternal(new ExecPresenter.Exec<Object>(false) {
            @Override
            protected Object compute() throws Exception {
                // The copy result is ignored, and onResult is empty.
                copyAssetToCache(file);
                return null;
            }

            @Override
            protected void onResult(Object result) {

            }
        });

    }


    public void fetchOpenAd() {
        LogUtil.info("app_openad", "getOpenAd");
        execInternal(new ExecPresenter.Exec<IAd>(false) {

            // A failure in compute starts a fresh fetch and sends the view to the splash.
            @Override
            protected void reportError(@NotNull LocaleException exception) {
                LogUtil.info("app_openad", "onGetValueError " + exception.getMessage());

                OpenAdManager.getInstance().fetchAd(getContext2());
                if (isViewAttached()) {
                    view.showSplash();
                }

            }

            @Override
            protected IAd compute() throws Exception {
                LogUtil.info("app_openad", "fetchValueSync");

                // shouldShowAd increments the stored launch count on every call, whether or not it
                // allows the ad.
                if (shouldShowAd()) {
                    BranchReport.getInstance().report();
                    Analytics.getInstance().reportAdRequest(55, "", "open");
                    // The countdown starts before the ad lookup, so a wait in getCachedOrLoadAd is
                    // bounded by adLoadTimeout.
                    startCountDown();

                    Ads openAd = ConfigManager.getInstance().getConfig().openAd;
                    return getCachedOrLoadAd(openAd);
                }

                return null;
            }

            @Override
            protected void onResult(IAd ad) {
                if (isViewAttached()) {
                    // An ad is used only while the countdown is still running. A null ad, or a
                    // finished countdown, reports a failed show and goes to the splash.
                    if (!countDown2Finished && ad != null) {
                        if (!ad.isAdInvalidated()) {
                            showAd(ad);
                        } else {
                            reloadInvalidAd();
                        }
                    } else {
                        reportAdShown(false);
                        view.showSplash();
                    }
                }
            }
        });


    }

    /**
     * Cancelling the countdown first keeps its completion from pushing the splash over the ad.
     * IOpenAd ads display themselves with a close callback; any other type is turned into a native
     * view and handed to the view.
     */
    private void showAd(IAd ad) {
        cancelCountDown();

        LogUtil.debug("app_openad", "取到广告有效，开始展示");
        // shouldShowAd compares the count from before each launch. Example with open_app_time 3:
        // launches after this see 0, 1, 2 and are refused, and the fourth one shows an ad.
        OpenAdManager.getInstance().saveLaunchTimes(0);

        // Rechecked here because the reloadInvalidAd path passes ads on without testing
        // isAdInvalidated.
        if (ad == null || ad.isAdInvalidated()) {
            // show ad failed
            reportAdShown(false);
            if (isViewAttached()) {
                view.showSplash();
            }
            return;
        }

        reportAdShown(true);
        if (ad instanceof IOpenAd) {
            // When show returns false, the splash is shown. Otherwise the launch is finished and
            // onOpenAdClosed runs when the ad closes.
            boolean show = ((IOpenAd) ad).show(() -> onOpenAdClosed());
            if (!show) {
                if (isViewAttached()) {
                    view.showSplash();
                }
            } else {
                if (isViewAttached()) {
                    view.onLaunchFinished();
                }
            }
        } else {
            try {
                // Any exception while building the native view falls back to the splash.
                View adView = OpenAdManager.getInstance().getNativeAdView(getContext2(), closedAd -> onNativeAdClosed(closedAd));
                if (isViewAttached()) {
                    view.onLaunchFinished();
                    view.onGetNativeAdView(adView);
                }
            } catch (Exception e) {
                if (isViewAttached()) {
                    view.showSplash();
                }
            }
        }
    }

    /**
     * Compares the launch count from before this launch with the configured open_app_time.
     */
    private boolean isIntervalReached(int launches) {
        int adInterval = ConfigManager.getInstance().getConfig().openAd.getOpen_app_time();
        if (launches >= adInterval) {
            return true;
        } else {
            LogUtil.debug("app_openad", "没到间隔次数");
            return false;
        }
    }

    /**
     * A user counts as new while fewer than new_enanble_time seconds have passed since the stored
     * login time. Example: login 100 s ago with a limit of 86400 gives true.
     */
    private boolean isNewUser() {
        long new_enanble_time = ConfigManager.getInstance().getConfig().openAd.getNew_enanble_time();
        long loginTime = OpenAdManager.getInstance().getLoginTime();
        // A missing login time is saved now and treated as now, giving a difference of 0, so the
        // user counts as new.
        if (loginTime <= 0) {
            loginTime = System.currentTimeMillis();
            OpenAdManager.getInstance().saveLoginTime();
        }
        long currentTime = System.currentTimeMillis();
        LogUtil.info("app_openad", "loginTime:" + loginTime + " currentTime:" + currentTime + " newEnableTime:" + new_enanble_time);
        // Integer division turns milliseconds into whole seconds.
        long timeDiff = (currentTime - loginTime) / 1000;
        if (timeDiff < new_enanble_time) {
            return true;
        } else {
            LogUtil.debug("app_openad", "不是新用户");
            return false;
        }

    }

    private boolean isPaidUser() {
        int vipType = UserManager.getInstance().getUser().type;
        // Type 2 is the only value treated as paid.
        if (vipType == 2) {
            LogUtil.debug("app_openad", "是付费用户");
            return true;
        } else {
            LogUtil.debug("app_openad", "不是付费用户");
            return false;
        }
    }

    private void onOpenAdClosed() {
        LogUtil.debug("app_openad", "开屏广告关闭");
        skipAd();
    }

    private void onNativeAdClosed(IAd iAd) {
        LogUtil.debug("app_openad", "navite 开屏广告关闭");
        skipAd();
    }


    /**
     * Each check runs only if the one before it passed: logged in, a non-empty ad_load_list, user
     * allowed, interval reached, then enable_newbie_show or not a new user. buf collects the steps
     * that passed for the log line.
     */
    private boolean shouldShowAd() {

        // the interval check uses the count from before this launch
        int launches = OpenAdManager.getInstance().getLaunchTimes();
        // The new count is written before any check, so refused launches still count toward the
        // interval.
        OpenAdManager.getInstance().saveLaunchTimes(launches + 1);

        boolean show = false;
        StringBuilder buf = new StringBuilder();
        boolean logined = UserManager.getInstance().isLoggedIn();
        if (logined) {
            buf.append("登录了" + "\n");
            Ads openAd = ConfigManager.getInstance().getConfig().openAd;
            if (openAd != null && openAd.getAd_load_list() != null && openAd.getAd_load_list().size() > 0) {
                buf.append("有配置信息" + "\n");
                boolean isAdAllowedForUser = isAdAllowedForUser(openAd);
                if (isAdAllowedForUser) {
                    buf.append("不是付费用户或者付费用户需要展示广告" + "\n");
                    boolean isIntervalReached = isIntervalReached(launches);
                    if (isIntervalReached) {
                        buf.append("达到了广告间隔次数" + "\n");
                        boolean enable = openAd.isEnable_newbie_show();
                        if (enable) {
                            buf.append("enable为true，新老用户都展示" + "\n");
                            show = true;
                        } else {
                            boolean newUser = isNewUser();
                            if (!newUser) {
                                buf.append("是老用户" + "\n");
                                show = true;
                            }
                        }
                        // The configured timeout is applied only once the interval is reached;
                        // startCountDown reads it right after this returns.
                        int timeOut = openAd.getAd_load_timeout();
                        if (timeOut > 0) {
                            adLoadTimeout = timeOut;
                        }
                    }

                }


            }
        }

        LogUtil.info("app_openad", "\nshow:" + show + " \n检查结果：\n" + buf.toString());
        return show;
    }


    /**
     * Users who are not paid are always allowed; paid users are allowed only when paiduser_enanble
     * is set.
     */
    private boolean isAdAllowedForUser(Ads ads) {
        boolean isAllowed = true;
        boolean isPaid = isPaidUser();
        if (isPaid) {
            if (ads.isPaiduser_enanble()) {
                isAllowed = true;
            } else {
                isAllowed = false;
                LogUtil.debug("app_openad", "是付费用户不需要显示广告");
            }
        }

        return isAllowed;
    }

    /**
     * Shared close path for both ad kinds: release the shown ad, fetch the next one, then leave
     * for the splash.
     */
    private void skipAd() {
        OpenAdManager.getInstance().releaseAd();
        OpenAdManager.getInstance().fetchAd(getContext2());

        if (isViewAttached()) {
            view.showSplash();
        }
    }

    /**
     * Runs as its own exec: release the invalid ad, start a fetch, then wait for it within the
     * countdown that is still running. A null result, or a finished countdown, ends at the splash.
     */
    private void reloadInvalidAd() {
        LogUtil.debug("app_openad", "取到无效广告，移除重新取下载");
        execInternal(new ExecPresenter.Exec<IAd>(false) {
            @Override
            protected void reportError(@NotNull LocaleException exception) {
                OpenAdManager.getInstance().fetchAd(getContext2());
                if (isViewAttached()) {
                    view.showSplash();
                }
            }

            @Override
            protected IAd compute() throws Exception {

                OpenAdManager.getInstance().releaseAd();
                OpenAdManager.getInstance().fetchAd(getContext2());
                return waitForAdLoad();
            }

            @Override
            protected void onResult(IAd ad) {
                if (isViewAttached()) {
                    if (!countDown2Finished && ad != null) {
                        showAd(ad);
                    } else {
                        reportAdShown(false);
                        view.showSplash();
                    }
                }
            }
        });
    }

    /**
     * Sends event 1000 on a cold start and 1001 on a hot start, with ad set to 1 for a shown ad
     * and 0 for a failure.
     */
    private void reportAdShown(boolean showSuccessfully) {
        HashMap<String, String> param = new HashMap<>();
        param.put("ad", showSuccessfully ? "1" : "0");
        if (coldStart) {
            Analytics.getInstance().trackEvent("1000", "ad", param);
        } else {
            Analytics.getInstance().trackEvent("1001", "ad", param);
        }
    }

    /**
     * Cancelling any earlier timer leaves only one countdown writing to the view and the flag.
     */
    private void startCountDown() {
        cancelCountDown();
        countDownSubscriber = RxTools.countDown(adLoadTimeout, new RxTools.IRxCountDown() {
            @Override
            public void onTick(int i) {
                if (isViewAttached()) {
                    view.onCountdownTick(i);
                }
                LogUtil.debug("app_openad", "remaining=" + i);
            }

            @Override
            public void onComplete() {

                LogUtil.debug("app_openad", "时间到了，到下一个页面");
                // Set before showing the splash, so waitForAdLoad stops polling and a pending
                // onResult takes the splash branch.
                countDown2Finished = true;
                Analytics.getInstance().reportAdLoadTimeout(55, "", "open");
                if (isViewAttached()) {
                    view.showSplash();
                }
            }

            @Override
            public void onStart() {
                if (isViewAttached()) {
                    view.onCountdownTick(adLoadTimeout);
                }

            }

            @Override
            public void onError() {

            }
        });

    }

    /**
     * Polls once per second. Example: timeout 5 and a load taking 2.5 s returns after about 3 s
     * with whatever ad is available. If the countdown ends while the load is still running, it
     * returns null.
     */
    private IAd waitForAdLoad() {
        LogUtil.debug("app_openad", "广告正在加载中，等待加载完成，或者超时");
        // poll until loading ends or the countdown has run out
        while (countDown2Finished == false && OpenAdManager.getInstance().isLoading()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The load may have ended without an ad, so getAvailableAd can still return null; the
        // callers check for that.
        if (!OpenAdManager.getInstance().isLoading()) {
            LogUtil.debug("app_openad", "等待加载完成了");
            return OpenAdManager.getInstance().getAvailableAd();
        } else {
            return null;
        }
    }

    /**
     * Does nothing if no countdown has been started.
     */
    public void cancelCountDown() {
        if (countDownSubscriber != null) {
            countDownSubscriber.unsubscribe();
        }
    }
}
