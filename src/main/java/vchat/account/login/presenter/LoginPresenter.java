/*
 * Backs the social-login screen with three background jobs through execInternal. The first is the
 * registration country list for the picker. The second is the ThirdLogin request, which turns a
 * Facebook or Google id plus a country id into a logged-in user. The third copies the account's
 * picture to the app's own upload storage. Each result reaches the view only while it is attached.
 * A failed login runs the base error handling and also calls onLoginFailed, while a failed picture
 * copy still answers, with an empty path.
 */
package vchat.account.login.presenter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;

import com.kevin.core.http.net.RestClient;
import com.kevin.core.http.net.RestClientBuilder;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import vchat.account.login.contract.LoginContract;
import vchat.common.entity.response.UserInfo;
import vchat.common.manager.CountryManager;
import vchat.common.manager.UploadManager;
import vchat.common.mvp.ExecPresenter;
import vchat.common.mvp.LocaleException;

/**
 * Signs in with a Facebook or Google account: the server registers the account on its first
 * sign-in and logs it in after that.
 */
public class LoginPresenter extends LoginContract.Presenter {

    @Override
    public void loadCountries() {
        execInternal(new ExecPresenter.Exec<List<CountryManager.Country>>() {
            @Override
            protected List<CountryManager.Country> compute() {
                // A blocking read, kept off the main thread by execInternal.
                return CountryManager.Companion.getInstance().getRegisterCountryList();
            }

            @Override
            protected void onResult(List<CountryManager.Country> countries) {
                if (isViewAttached()) {
                    view.showCountries(countries);
                }
            }
        });
    }

    @Override
    public void registerOrLogin(int type, String thirdId, int countryId) {
        execInternal(new ExecPresenter.Exec<UserInfo>(false) {
            @Override
            protected UserInfo compute() {
                RestClientBuilder builder = RestClient.builder();
                builder.url("/xchat/user/userApi/ThirdLogin");
                builder.param("type", type);
                builder.param("third_id", thirdId);
                // The picked country's id is sent as nation.
                builder.param("nation", countryId);
                return builder.build(UserInfo.class).execute();
            }

            @Override
            protected void onResult(UserInfo userInfo) {
                if (isViewAttached()) {
                    view.onLoginSuccess(userInfo);
                }
            }

            @Override
            protected void reportError(@NonNull LocaleException e) {
                super.reportError(e);
                if (isViewAttached()) {
                    view.onLoginFailed();
                }
            }
        });
    }

    /**
     * Downloads the account's picture and uploads it as the avatar. Any failure gives "" so that
     * the login goes on without an avatar.
     */
    @Override
    public void downloadImage(String url) {
        execInternal(new ExecPresenter.Exec<String>() {
            @Override
            protected String compute() throws Exception {
                Bitmap bitmap;
                // try-with-resources closes the network stream once decoding ends, before the
                // upload starts, even when decoding throws.
                try (InputStream in = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                // decodeStream gives null when the bytes are not an image; that case answers ""
                // without uploading. Otherwise the view receives the uploaded file's stored path,
                // not its address.
                return bitmap == null ? "" : UploadManager.INSTANCE.uploadAvatar(bitmap, "avatar.jpg").path;
            }

            @Override
            protected void onResult(String path) {
                if (isViewAttached()) {
                    view.showError(path);
                }
            }

            @Override
            protected void reportError(@NonNull LocaleException e) {
                if (isViewAttached()) {
                    view.showError("");
                }
            }
        });
    }
}
