/*
 * Logs the user out, first leaving a joined voice room when there is one. exitRoomAndLogout runs
 * leaveIfJoined in the background through RxTools2Kt.launch, and then calls logout whether leaving
 * succeeded or failed. logout does the teardown: it ends the IM session, blanks and logs out the
 * stored user, closes every activity, opens the login route, removes one saved preference and
 * resets the video-match state.
 */
package vchat.common.util;

import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.SPUtils;
import com.kevin.core.app.AppManager;

import org.jetbrains.annotations.NotNull;

import vchat.common.entity.response.UserInfo;
import vchat.common.im.RongyunUtily;
import vchat.common.manager.UserManager;
import vchat.common.mvp.IExec;
import vchat.common.mvp.LocaleException;
import vchat.common.mvp.RxTools2Kt;
import vchat.common.presenter.VideoMatchTimesPresenter;
import vchat.common.video.VideoMatchManager;
import vchat.common.voice.manager.RoomManager;

public class FMUtil {

    /**
     * 在房间中时先离开房间，然后退出登录
     */
    public static void exitRoomAndLogout() {
        // The background leave is used only when room info exists and the joined flag is set; in
        // every other case logout runs straight away.
        if (RoomManager.getInstance().getRoomInfo() != null && RoomManager.getInstance().isJoined()){
            RxTools2Kt.launch(new IExec<Object>() {
                @Override
                public Object doInBackground() throws Exception {
                    RoomManager.getInstance().leaveIfJoined();
                    return true;
                }

                @Override
                public void onSuccess(Object o) {
                    logout();
                }

                // Logout still happens when leaving the room throws, so a failed leave never keeps
                // the user signed in.
                @Override
                public void onError(@NotNull LocaleException throwable) {
                    logout();
                }
            });
        }else {
            logout();
        }

    }

    public static void logout(){
        // The whole teardown runs only while isLoggedIn reports true.
        if (UserManager.getInstance().isLoggedIn()) {
            RongyunUtily.getInstance().logout2();
            // The stored user is replaced with an empty UserInfo before UserManager.logout is
            // called.
            UserManager.getInstance().updateUser(new UserInfo());
            UserManager.getInstance().logout();
            //关闭所有页面
            AppManager.getInstance().finishAllActivities();
            // The login screen is opened through its ARouter path after all activities are
            // finished, so it becomes the only page.
            ARouter.getInstance().build("/account/login").navigation();
            SPUtils.getInstance().remove("personal_fill_activity_user");
            VideoMatchManager.getInstance().clearMatch();
            // Zero clears the match-times countdown end time.
            VideoMatchTimesPresenter.Companion.setCountdownFinishTime(0L);
        }

    }
}
