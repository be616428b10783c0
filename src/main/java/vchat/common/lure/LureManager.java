/*
 * Drives the promotional offer flow. fetchLureInfo pulls offer data from the server and, for
 * sources 2 and 3, starts a background download of every cover video into the cache directory. An
 * offer stored with setPendingInfo is shown once by showOnlineListDialog, and the users picked
 * there are messaged through sendToUsers, which first makes sure each contact exists locally via
 * ContactUpdateManager. showRoomPayDialog chains a purchase dialog to a free-VIP dialog whose
 * display alternates through a per-user preference counter. The class is a process-wide singleton,
 * and pendingInfo is shared state without locking.
 */
package vchat.common.lure;

import android.animation.ValueAnimator;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.blankj.utilcode.util.SPUtils;
import com.kevin.core.app.KlCore;
import com.kevin.core.http.net.RestClient;
import com.kevin.core.http.net.RestClientBuilder;
import com.kevin.core.utils.LogUtil;
import com.kevin.core.utils.MD5;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import vchat.common.callback.IRequestCallBack;
import vchat.common.constant.Values;
import vchat.common.entity.LureCoverUsers;
import vchat.common.entity.LureInfo;
import vchat.common.greendao.user.UserBase;
import vchat.common.manager.ContactUpdateManager;
import vchat.common.manager.DownloadHelper;
import vchat.common.manager.UserManager;
import vchat.common.mvp.IExec;
import vchat.common.mvp.LocaleException;
import vchat.common.mvp.RxTools2Kt;
import vchat.common.provider.ProviderFactory;
import vchat.common.widget.dialog.GetFreeVipDialog;
import vchat.common.widget.dialog.OnlineListDialog;
import vchat.common.widget.dialog.RoomPayListDialog;

public class LureManager {

    private DownloadHelper downloadHelper = new DownloadHelper();
    /**
     * Offer waiting to be shown. setPendingInfo sets it and showOnlineListDialog clears it after
     * one display, so null means there is nothing to show.
     */
    LureInfo pendingInfo;

    //在0和1之间切换，使VIP对话框隔一次弹出一次
    private void toggleVipDialogCount() {
        // The counter lives in a preference file named after the current user id, so each account
        // alternates on its own. A stored 1 becomes 0, and a 0 or a missing key (which SPUtils
        // reads as -1) becomes 1.
        long uid = UserManager.getInstance().getUser().userId;
        int oldCount = SPUtils.getInstance(String.valueOf(uid)).getInt("KEY_VIP_DIALOG_COUNT");
        LogUtil.log("alex_lure", "新count :" + oldCount);
        if (oldCount <= 0) {
            SPUtils.getInstance(String.valueOf(uid)).put("KEY_VIP_DIALOG_COUNT", 1);
        } else {
            SPUtils.getInstance(String.valueOf(uid)).put("KEY_VIP_DIALOG_COUNT", 0);
        }

    }

    /**
     * Clamps any negative stored value, such as the -1 for an absent key, to 0. A user who has
     * never seen the dialog therefore starts at 0 and gets it on the first eligible call.
     */
    private int getVipDialogCount() {
        long uid = UserManager.getInstance().getUser().userId;
        int curCount = SPUtils.getInstance(String.valueOf(uid)).getInt("KEY_VIP_DIALOG_COUNT");
        LogUtil.log("alex_lure", "count :" + curCount);
        return (curCount <= 0)?0:curCount;
    }

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and JVM
     * class initialisation runs that creation once.
     */
    private static final class HOLDER {
        public final static LureManager instance = new LureManager();
    }

    public static LureManager getInstance() {
        return HOLDER.instance;
    }

    public void showOnlineListDialog(FragmentActivity activity) {
        // Does nothing when no offer is pending, so a second call without a new setPendingInfo
        // shows nothing.
        if (pendingInfo != null) {
            OnlineListDialog dialog = new OnlineListDialog(pendingInfo.getRecommendUsers(), pendingInfo.getMsgContent());
            dialog.setListener((targetText, selectedObjects) -> {
                LureManager.this.onOnlineUsersPicked(targetText, selectedObjects);
            });
            dialog.showDialog(activity.getSupportFragmentManager());
            // Cleared right after the dialog is requested, so the same offer is displayed only
            // once. The dialog already received its own users and text.
            pendingInfo = null;
        }
    }

    private void onOnlineUsersPicked(String message, List<LureInfo.OnlineUser> selectedObjects) {
        LureManager.this.sendToUsers(message, selectedObjects);
    }

    /**
     * Blocks until the request returns, and request exceptions reach the caller. For sources 2 and
     * 3 the cover download is only started here and runs in the background, so the returned info
     * may not have native files set yet.
     */
    public LureInfo fetchLureInfo(int source) throws Exception {
        RestClientBuilder builder = RestClient.builder();
        builder.param("source", source);

        builder.url("/xchat/user/userApi/GetTimeLimitedOffer");
        LureInfo response = builder.build(LureInfo.class).execute();
        if (source == 2) {
            cacheCoverVideos(response);
        } else if (source == 3) {
            cacheCoverVideos(response);
        }
        return response;
    }

    /**
     * Passes the list size as the count from position 0, so every cover is downloaded. The first
     * failing download ends the remaining ones, and the empty onError drops it. The task is tagged
     * with LureManager.class.
     */
    private void cacheCoverVideos(LureInfo info) {
        RxTools2Kt.execWithTag(new IExec<Object>() {
            @Override
            public Object doInBackground() throws Exception {
                List<LureCoverUsers> coverUsers = info.getCovers().getCoverUsers();
                if (coverUsers != null) {
                    int size = coverUsers.size();
                    downloadCoverVideoRange(info, size, 0);
                }
                return null;
            }

            @Override
            public void onSuccess(Object o) {

            }

            @Override
            public void onError(@NotNull LocaleException e) {

            }
        }, LureManager.class);
    }

    /**
     * The cache file name is the MD5 of the URL, so the same URL always maps to the same file.
     * setNativeFile runs only after download returns normally, so a failed download leaves the
     * user without a local file.
     */
    public void downloadCoverVideo(LureCoverUsers user) throws Exception {
        String url = user.getVideoUrl();
        File file = new File(KlCore.getContext().getCacheDir().getAbsolutePath(), MD5.encode(url));
        LogUtil.info("morgan", "下载" + file);
        downloadHelper.download(url, file);
        LogUtil.info("morgan", "下载成功" + file);
        user.setNativeFile(file);
    }

    /**
     * Downloads indices startPos through startPos + count - 1 in order, one after another. For
     * example, startPos 2 with count 3 gives indices 2, 3 and 4, and with only four covers just 2
     * and 3 are fetched. Indices outside the list are skipped, and a count of zero returns at
     * once.
     */
    public void downloadCoverVideoRange(LureInfo info, int count, int startPos) throws Exception {
        if (count == 0) {
            return;
        }
        List<LureCoverUsers> coverUsers = info.getCovers().getCoverUsers();
        if (coverUsers != null) {
            int size = coverUsers.size();
            int endPos = startPos + count - 1;
            for (int i = 0; i < size; i++) {
                if (i < startPos || i > endPos) {
                    continue;
                }
                LureCoverUsers user = coverUsers.get(i);
                downloadCoverVideo(user);//顺序下载
            }
        }
    }

    /**
     * Each OnlineUser is handled as a UserBase. Sends are independent, so a missing contact for
     * one user does not stop the others.
     */
    public void sendToUsers(String message, List<LureInfo.OnlineUser> users) {
        for (UserBase user : users) sendToUser(message, user);
    }

    private void sendToUser(String message, UserBase user) {
        // The message goes out only once the contact is known locally. Otherwise the profile is
        // fetched and stored first, and sending happens in that fetch's success callback. On
        // failure only a log line is written and nothing is sent.
        if (ProviderFactory.getInstance().getUserProvider().getUserByRyId(user.getRyId()) != null) {
            LogUtil.log("alex_match", "本地有人，去发送");
            sendLureMessage(message, user);
        } else {
            //同步联系人
            LogUtil.log("alex_match", "本地没人，去网络取");
            ContactUpdateManager.getInstance().getUserInfo(user.getUserId(), new IRequestCallBack<UserBase>() {
                @Override
                public void onError(UserBase userBase) {
                    LogUtil.log("alex_match", "没拉到联系人，发送喜欢消息失败了");
                }

                @Override
                public void onSuccess(UserBase userBase) {
                    LogUtil.log("alex_match", "从网络取到了，去发送");
                    sendLureMessage(message, user);
                }
            });
        }
    }

    private void sendLureMessage(String message, UserBase user) {
        ProviderFactory.getInstance().getMessageProvider().sendMessage(Values.CONVERSATION_PRIVATE, user.getRyId(), user, message);
    }

    public void setPendingInfo(LureInfo pendingInfo) {
        this.pendingInfo = pendingInfo;
    }

    /**
     * The VIP follow-up is decided when the pay dialog calls back, not when it opens.
     */
    public void showRoomPayDialog(FragmentManager fragmentManager,
                                  LureInfo info,
                                  boolean canToggleVipDialog,
                                  ValueAnimator animator) {
        RoomPayListDialog lureDialog = new RoomPayListDialog(info.getProduct(), "63");
        lureDialog.setCallBack(() -> showVipDialogIfNeeded(canToggleVipDialog,animator,fragmentManager));
        lureDialog.showDialog(fragmentManager);
    }

    private void showVipDialogIfNeeded(boolean canToggleVipDialog,
                                       ValueAnimator animator,
                                       FragmentManager fragmentManager) {
        // The free-VIP dialog and the counter flip happen only when canToggleVipDialog is false.
        // With the counter at 0 the dialog shows and the counter becomes 1. The next time nothing
        // shows and the counter returns to 0, so the dialog appears every other time.
        if (!canToggleVipDialog) {
            int curCount = getVipDialogCount();
            if (curCount == 0) {//领取VIP
                // The animator is cancelled while the dialog is up and started again from
                // onDismiss.
                if (animator != null) {
                    animator.cancel();
                }
                GetFreeVipDialog dialog = new GetFreeVipDialog("112", new GetFreeVipDialog.Listener() {
                    @Override
                    public void onDismiss() {
                        if (animator != null) {
                            animator.start();
                        }
                    }
                });
                dialog.showDialog(fragmentManager);
            }
            toggleVipDialogCount();
        }
    }
}
