/*
 * Runs the settings-screen actions for the view through execInternal, each wrapped in an
 * ExecPresenter.Exec whose compute builds the result and whose onResult passes it to a view
 * method. loadSettings uploads the default log, but only on a fast fifth tap as counted by
 * checkFiveTaps, which alone uses the shared lastTapTime and tapCount fields. saveSetting, logout
 * and clearCache each call a user API endpoint and show the InviteResponnse it returns.
 * checkUpdate leaves a joined voice room when there is one, and ends in showInviteError on each
 * path where the view is non-null.
 */
package vchat.account.login.presenter;

import android.os.SystemClock;

import com.kevin.core.http.net.RestClientBuilder;
import com.kevin.core.utils.LogUtil;

import org.jetbrains.annotations.NotNull;

import vchat.account.login.contract.SettingContract;
import vchat.common.entity.InviteResponnse;
import vchat.common.manager.UploadManager;
import vchat.common.mvp.ExecPresenter;
import vchat.common.mvp.LocaleException;
import vchat.common.voice.RoomInfo;
import vchat.common.voice.manager.RoomManager;

public class SettingPresenter extends SettingContract.Presenter {


    private long lastTapTime = 0;
    private int tapCount = 0;

    // True on the fifth tap in a row, each within 500 ms of the previous one
    private boolean checkFiveTaps() {
        long now = SystemClock.uptimeMillis();
        // A gap over 500 ms after a timed tap restarts the count at 1 and zeroes lastTapTime, so
        // the following tap is counted with no gap check. Example: taps at uptimes 1000, 1100,
        // 1200, 1300 and 1400 give counts 1 to 5, and the fifth returns true.
        if (now - lastTapTime > 500 && lastTapTime != 0) {
            lastTapTime = 0;
            tapCount = 1;
            return false;
        }
        lastTapTime = now;
        // Reaching five resets both fields, so the next streak starts again from a first tap with
        // no stored time.
        if ((++tapCount) == 5) {
            tapCount = 0;
            lastTapTime = 0;
            return true;
        }
        return false;
    }

    @Override
    public void loadSettings() {
        // Each call counts as one tap, and every call that does not complete a streak of five does
        // nothing else.
        if (checkFiveTaps()) {
            execInternal(new ExecPresenter.Exec<String>() {
                @Override
                protected String compute() throws Exception {
                    // The string returned by the upload is only written to the log under the tag
                    // "tester"; the view is not told.
                    return UploadManager.INSTANCE.uploadDefaultLog();
                }

                @Override
                protected void onResult(String result) {
                    LogUtil.log("tester", result);
                }
            });
        }
    }

    @Override
    public void saveSetting(final String inviteCode) {
        execInternal(new ExecPresenter.Exec<InviteResponnse>() {
            @Override
            protected InviteResponnse compute() throws Exception {
                // Sends the invite code with from=code to BindInviteCode, and the parsed response
                // goes to showInviteShare.
                RestClientBuilder restClientBuilder = RestClientBuilder.builder();
                restClientBuilder.url("/xchat/user/userApi/BindInviteCode");
                restClientBuilder.params("invite_code", inviteCode);
                restClientBuilder.params("from", "code");
                return restClientBuilder.build(InviteResponnse.class).execute();
            }

            @Override
            protected void onResult(InviteResponnse result) {
                view.showInviteShare(result);
            }
        });
    }

    @Override
    public void logout() {
        execInternal(new ExecPresenter.Exec<InviteResponnse>() {
            @Override
            protected InviteResponnse compute() throws Exception {
                // Requests InviteCallCharge with no parameters and shows the response through
                // showInviteInfo.
                RestClientBuilder restClientBuilder = RestClientBuilder.builder();
                restClientBuilder.url("/xchat/user/userApi/InviteCallCharge");
                return restClientBuilder.build(InviteResponnse.class).execute();
            }

            @Override
            protected void onResult(InviteResponnse result) {
                view.showInviteInfo(result);
            }
        });
    }

    @Override
    public void clearCache() {
        // Passes false to the Exec constructor, while checkUpdate passes true and the other calls
        // use the no-argument constructor.
        execInternal(new ExecPresenter.Exec<InviteResponnse>(false) {
            @Override
            protected InviteResponnse compute() throws Exception {
                RestClientBuilder restClientBuilder = RestClientBuilder.builder();
                restClientBuilder.url("/xchat/user/userApi/GetInvitee");
                return restClientBuilder.build(InviteResponnse.class).execute();
            }

            @Override
            protected void onResult(InviteResponnse result) {
                view.showInviteResult(result);
            }
        });
    }

    @Override
    public void checkUpdate() {
        // A room is left only when it is joined and its RoomInfo is non-null; otherwise control
        // falls through to the direct showInviteError below.
        if (RoomManager.getInstance().isJoined()) {
            RoomInfo roomInfo = RoomManager.getInstance().getRoomInfo();
            if (roomInfo != null) {
                execInternal(new ExecPresenter.Exec<Boolean>(true) {

                    @Override
                    protected void reportError(@NotNull LocaleException e) {
                        // The base reportError runs first, and then the view is sent to the same
                        // showInviteError as on success, so a failed leave ends the same way.
                        super.reportError(e);
                        if (view != null) {
                            view.showInviteError();
                        }
                    }

                    @Override
                    protected Boolean compute() throws Exception {
                        // leaveRoomSync runs inside compute, so onResult is reached only after the
                        // leave call has returned.
                        RoomManager.getInstance().leaveRoomSync(roomInfo);
                        return true;
                    }

                    @Override
                    protected void onResult(Boolean result) {
                        if (view != null) {
                            view.showInviteError();
                        }
                    }
                });
                // Returning here keeps the fall-through call below from also firing, which would
                // show the error a second time.
                return;
            }
        }
        if (view != null) {
            view.showInviteError();
        }

    }
}
