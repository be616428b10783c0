/*
 * Runs the profile's writes in the background through execInternal. uploadImage pushes a file
 * through UploadManager and answers with the stored path and address. updateUserInfo sends the
 * whole sign-up profile to UpdateUserInfo and then leaves the login flow. updateAvatar and
 * updateUserInfoFields send only the fields given. Either update's failure ends in
 * onUpdateInfoFailed after the base handling, while an upload failure ends in onUploadImageFailed
 * alone.
 */
package vchat.account.login.presenter;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.android.arouter.launcher.ARouter;
import com.kevin.core.http.net.RestClient;
import com.kevin.core.http.net.RestClientBuilder;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import kotlin.Pair;

import vchat.account.login.bean.Information;
import vchat.account.login.contract.PersonalFillContract;
import vchat.common.entity.response.UserInfo;
import vchat.common.event.CloseLoginEvent;
import vchat.common.manager.UploadManager;
import vchat.common.manager.UserManager;
import vchat.common.mvp.ExecPresenter;
import vchat.common.mvp.LocaleException;

/**
 * Uploads profile images and saves the profile through UpdateUserInfo, for the sign-up screens
 * and the profile editors.
 */
public class PersonalFillPresenter extends PersonalFillContract.Presenter {

    @Override
    public void uploadImage(File file) {
        execInternal(new ExecPresenter.Exec<Pair<String, String>>(false) {
            @Override
            protected Pair<String, String> compute() {
                return UploadManager.INSTANCE.uploadFileBoth(file);
            }

            @Override
            protected void onResult(Pair<String, String> pathAndUrl) {
                if (isViewAttached()) {
                    // The pair is passed on as UploadManager returned it; onImageUploaded is never
                    // called from here.
                    view.onAvatarUploaded(pathAndUrl);
                }
            }

            /** The screens tell the user themselves. */
            @Override
            protected void reportError(@NonNull LocaleException e) {
                if (isViewAttached()) {
                    view.onUploadImageFailed();
                }
            }
        });
    }

    /**
     * The last sign-up step: once the profile is saved the user goes home and every screen of the
     * login flow closes.
     */
    @Override
    public void updateUserInfo(Information information) {
        execInternal(new ExecPresenter.Exec<UserInfo>(false) {
            @Override
            protected UserInfo compute() {
                RestClientBuilder builder = RestClient.builder();
                builder.url("/xchat/user/userApi/UpdateUserInfo");
                // nickname, avatar, sex, birthday and nation go out on every call, even when null.
                // Unlike signature and verifyPhoto below, they have no empty check.
                builder.param("nickname", information.nickname);
                builder.param("avatar", information.avatar);
                // sex takes the gender field as it is, so 1 or 2 in the sign-up profile becomes
                // the wire value.
                builder.param("sex", information.gender);
                builder.param("birthday", information.birthday);
                builder.param("nation", information.nation);
                if (!TextUtils.isEmpty(information.signature)) {
                    // On the wire the signature is named profile.
                    builder.param("profile", information.signature);
                }
                if (!TextUtils.isEmpty(information.verifyPhoto)) {
                    builder.param("verify_photo", information.verifyPhoto);
                }
                return builder.build(UserInfo.class).execute();
            }

            @Override
            protected void onResult(UserInfo userInfo) {
                // The answer carries the avatar as stored (its path); the address to show is the
                // one the upload gave, which the screens already put on the local user.
                String avatarUrl = UserManager.getInstance().getUser().avatar;
                // When the local user has no avatar address, the avatar from the response is kept.
                if (!TextUtils.isEmpty(avatarUrl)) {
                    userInfo.avatar = avatarUrl;
                }
                // This runs without an isViewAttached check: the user is stored and home is opened
                // even if the screen has gone.
                UserManager.getInstance().updateUser(userInfo);
                ARouter.getInstance().build("/app/home").navigation(getContext());
                // Posted after home is started, so screens of the login flow that close on this
                // event, CountryRegisterActivity among them, finish only once the next screen is
                // on its way.
                EventBus.getDefault().post(new CloseLoginEvent());
            }

            @Override
            protected void reportError(@NonNull LocaleException e) {
                super.reportError(e);
                if (isViewAttached()) {
                    view.onUpdateInfoFailed();
                }
            }
        });
    }

    @Override
    public void updateAvatar(String avatarPath) {
        Map<String, Object> fields = new HashMap<>();
        // Example: a stored path from onAvatarUploaded goes out as the single field avatar, and
        // nothing else in the profile is sent.
        fields.put("avatar", avatarPath);
        updateUserInfoFields(fields);
    }

    /**
     * The editors change the local user first; it is saved once the server has taken the change.
     */
    @Override
    public void updateUserInfoFields(Map<String, Object> fields) {
        // The map is copied before the background run, so changes the caller makes to its map
        // afterwards do not reach the request.
        Map<String, Object> params = new HashMap<>(fields);
        execInternal(new ExecPresenter.Exec<UserInfo>() {
            @Override
            protected UserInfo compute() {
                RestClientBuilder builder = RestClient.builder();
                builder.url("/xchat/user/userApi/UpdateUserInfo");
                builder.params(params);
                return builder.build(UserInfo.class).execute();
            }

            @Override
            protected void onResult(UserInfo userInfo) {
                // The response is not read; what is saved is the local user as the editor already
                // changed it.
                UserManager.getInstance().saveUser();
            }

            @Override
            protected void reportError(@NonNull LocaleException e) {
                super.reportError(e);
                if (isViewAttached()) {
                    view.onUpdateInfoFailed();
                }
            }
        });
    }
}
