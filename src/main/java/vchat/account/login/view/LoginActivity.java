/*
 * Shows the sign-in screen: a muted, looping background video plays from the cache directory, and
 * the user can sign in with Facebook, Google or a phone number. A social sign-in fills the shared
 * Information holder with a nickname and, when a picture exists, asks the presenter to download
 * it. Registration then continues in showError, which stores the avatar and calls registerOrLogin
 * with provider type 2 for Facebook or 3 for Google. Only one of facebookResult and googleAccount
 * is set after each button tap. onLoginSuccess saves the user and routes to gender selection,
 * profile filling or home.
 */
package vchat.account.login.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.innotech.deercommon.utils.StatusBarUtil;
import com.kevin.core.utils.DensityUtil;
import com.kevin.core.utils.LogUtil;
import com.qukan.media.player.QkmPlayData;
import com.qukan.media.player.QkmPlayerView;
import com.qukan.media.player.utils.IQkmPlayer;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import vchat.account.R;
import vchat.account.R2;
import vchat.account.login.bean.Information;
import vchat.account.login.contract.LoginContract;
import vchat.account.login.presenter.LoginPresenter;
import vchat.common.ad.openad.OpenAdManager;
import vchat.common.entity.response.ConfigInfo;
import vchat.common.entity.response.UserInfo;
import vchat.common.event.CloseLoginEvent;
import vchat.common.fcm.FcmManager;
import vchat.common.helper.config.ConfigServiceHandler;
import vchat.common.manager.ConfigManager;
import vchat.common.manager.CountryManager;
import vchat.common.manager.UserManager;
import vchat.common.mvp.ForegroundActivity;
import vchat.common.report.BranchReport;
import vchat.common.util.StringUtil;
import vchat.common.web.WebUtil;
import vchat.common.widget.ToastUtils;

@Route(path = "/account/login")
public class LoginActivity extends ForegroundActivity<LoginPresenter> implements LoginContract.View {
    /**
     * Bound by ButterKnife in onCreate; the lifecycle methods null-check it before pausing,
     * resuming or destroying playback.
     */
    @BindView(R2.id.login_video)
    QkmPlayerView mMediaPlayer;

    /**
     * Key read in initView and compared with each country key in showCountries to resolve
     * countryId.
     */
    private String countryCode;
    /**
     * Stays 0 until showCountries finds a matching key, so a sign-in that finishes before the
     * country list arrives registers with nation 0.
     */
    private int countryId;
    private CallbackManager callbackManager;
    private GoogleSignInClient googleSignInClient;

    /**
     * Set only by the sign-in path in progress; each button tap clears both results, so showError
     * registers with just the newest provider.
     */
    private GoogleSignInAccount googleAccount;
    private LoginResult facebookResult;
    /**
     * Created in initView before any callback can write to it; carries nickname, avatar and nation
     * to SelectGenderActivity.
     */
    private Information information;

    /**
     * Looked up with findViewById in initView rather than by ButterKnife; onViewClicked swaps
     * their visibility.
     */
    TextView moreView;
    RelativeLayout phoneLayout;
    TextView agreePolicyText;


    /**
     * Sends an asynchronous Graph "me" request for the token's user; the callback only reads the
     * connection's response code when there is no error, keeps nothing, and swallows any
     * exception.
     */
    private void requestFacebookUser(AccessToken accessToken) {
        GraphRequest request = GraphRequest.newMeRequest(accessToken,
                (object, response) -> {
                    try {
                        if (response.getError() == null) {
                            response.getConnection().getResponseCode();
                        }
                    } catch (Exception e) {
                        ;
                    }
                });

        request.executeAsync();
    }

    /**
     * getResult throws ApiException on failure, and that case is only logged. On success the
     * nickname is stored. With a photo, the image is downloaded first and registration waits for
     * showError; without one, type 3 registration with the Google id starts at once.
     */
    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            googleAccount = account;

            information.nickname = account.getDisplayName();
            if (googleAccount.getPhotoUrl() != null) {
                //下载图片
                presenter.downloadImage(googleAccount.getPhotoUrl().toString());
            } else {
                presenter.registerOrLogin(3, googleAccount.getId(), countryId);
            }
            LogUtil.log("name==" + account.getDisplayName() + "-----" + account.getPhotoUrl());

            Log.v("devlog", "google login in success: ");
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Log.v("devlog", "signInResult:failed code=" + e.getStatusCode() + "   message--" + e.getMessage());
        }
    }

    /**
     * Sets up a muted, looping, fill-parent player and then clears the player's cache files;
     * initView runs this before playLoginVideo starts playback.
     */
    private void initVideoPlayer() {
        mMediaPlayer
                .QkmSetVerion(15)
                .QkmEnableMediaCodec(false)
                .QkmSetAspectRatio(IQkmPlayer.AspectRatio.AR_ASPECT_FILL_PARENT)
                .QkmSetLoop(true)
                .QkmSetLogLevel(6)
                .QkmSetVolume(0)
                .QkmInitPlayer();

        QkmPlayerView.QkmClearAllCacheFiles();
    }

    /**
     * The callbackManager created here must exist before onActivityResult forwards Facebook
     * results to it. On success, a current Profile supplies the name and a 100dp picture URI,
     * which is downloaded so showError can register. Without a Profile, a Graph request is sent
     * and type 2 registration starts at once, with no nickname or avatar.
     */
    private void initFacebookLogin() {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.v("devlog", "facebook success:  ID== " + loginResult.getAccessToken().getUserId());
                facebookResult = loginResult;
                if (Profile.getCurrentProfile() != null) {
                    Uri uri = Profile.getCurrentProfile().getProfilePictureUri(DensityUtil.dp2px(getBaseContext(), 100),
                            DensityUtil.dp2px(getBaseContext(), 100));

                    information.nickname = Profile.getCurrentProfile().getName();

                    //下载图片
                    presenter.downloadImage(uri.toString());

                    LogUtil.info("faceboo_url==", uri.toString());
                } else {
                    requestFacebookUser(loginResult.getAccessToken());
                    presenter.registerOrLogin(2, loginResult.getAccessToken().getUserId(), countryId);
                }
            }

            @Override
            public void onCancel() {
                Log.v("devlog", "facebook cancel: ");

            }

            @Override
            public void onError(FacebookException exception) {
                ToastUtils.show(exception.toString());
                Log.v("devlog", "facebook error: " + exception.toString());

            }
        });
    }

    /**
     * Builds the Google client with email scope. The checks for existing Google and Facebook
     * sessions only log. Any current Facebook token is then logged out, so a Facebook tap always
     * starts a fresh login.
     */
    private void initSignInClients() {
        //google  login
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        googleSignInClient = GoogleSignIn.getClient(this, gso);

        //检查本地是否已登录Google Account
        GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(this);
        boolean isLogin = googleAccount != null;
        if (isLogin) {
            Log.v("devlog", "google: already login in");
        }

        //检查本地是否已登录FaceBook Account
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        isLogin = accessToken != null && !accessToken.isExpired();
        if (isLogin) {
            Log.v("devlog", "facebook: already login in");
        }

        //检查是否登录账号，
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }

    }

    /**
     * Only player errors and info codes are logged; the other player events are ignored.
     */
    private void initPlayerListeners() {
        mMediaPlayer.setOnErrorListener(new IQkmPlayer.OnErrorListener() {
            @Override
            public void onError(int i) {
                LogUtil.info("demo_player", "onError i:" + i);
            }
        });
        mMediaPlayer.setOnInfoListener(new IQkmPlayer.OnInfoListener() {
            @Override
            public void onSeekStart(int i) {

            }

            @Override
            public void onSeekLoadComplete(int i) {

            }

            @Override
            public void onBufferingStart(int i) {

            }

            @Override
            public void onBufferingUpdate(int i) {

            }

            @Override
            public void onBufferingEnd(int i) {

            }

            @Override
            public void onPrepared() {

            }

            @Override
            public void onVideoSizeChanged(int i, int i1, int i2, int i3) {

            }

            @Override
            public void onCompletion(boolean b, int i) {

            }

            @Override
            public void onInfo(int i) {
                LogUtil.info("demo_player", "onInfo i:" + i);
            }

            @Override
            public void onRenderStart() {

            }

            @Override
            public void onReplay(boolean b) {

            }

            @Override
            public void onReportPlayData(QkmPlayData qkmPlayData) {

            }
        });
    }

    /**
     * Used when the config has no policy or agreement URL, so that a later tap can open it.
     */
    private void requestConfig() {
        ConfigServiceHandler.request(this);
    }

    /**
     * Plays "new_login.mp4" from the app cache directory through the player configured in
     * initVideoPlayer.
     */
    private void playLoginVideo() {
        mMediaPlayer.setKeepScreenOn(true);
        initPlayerListeners();
        File videoFile = new File(getCacheDir(), "new_login.mp4");
        LogUtil.debug("path==", videoFile.getAbsolutePath());
        String url = videoFile.getAbsolutePath();
        if (TextUtils.isEmpty(url)) return;
        mMediaPlayer.QkmPreload(url, 0, 0);
        mMediaPlayer.QkmStart();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    /**
     * Order matters here: information must exist before loadCountries and the sign-in callbacks
     * write into it, and the player must be configured before playLoginVideo starts it.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        countryCode = StringUtil.getCountryId(getApplicationContext());
        moreView = findViewById(R.id.tvMore);
        phoneLayout = findViewById(R.id.rlPhone);
        agreePolicyText = findViewById(R.id.login_agree_policy);

        // Puts the app name into the localized "registering means accepting" text.
        agreePolicyText.setText(String.format(getString(R.string.common_register_means_accept), StringUtil.getAppName(this)));

        information = new Information();
        presenter.loadCountries();

        initSignInClients();

        initFacebookLogin();

        initVideoPlayer();

        playLoginVideo();
    }

    @Override
    protected int getStatusBarColor() {
        StatusBarUtil.setTranslucentStatus(this);
        StatusBarUtil.setStatusBarDarkFont(this);
        return R.color.common_transparent;
    }

    /**
     * A null userInfo is ignored. gender becomes 1 when the nickname is empty or sex is 0, and
     * showAvater is 1 when a login config exists. With both set, the user goes to
     * SelectGenderActivity if an avatar was stored, otherwise to profile filling; anything else
     * goes home. Example: nickname "A" with sex 1 gives gender 0, so home. Every non-null success
     * then registers and refreshes the FCM token and fetches an open ad.
     */
    @Override
    public void onLoginSuccess(UserInfo userInfo) {
        if (userInfo != null) {
            UserManager.getInstance().updateUser(userInfo);
            UserManager.getInstance().saveUser();
            ConfigInfo.LoginConfig loginConfig = ConfigManager.getInstance().getConfig().login;
            int gender = (TextUtils.isEmpty(userInfo.nickname) || userInfo.sex == 0) ? 1 : 0;
            int showAvater = loginConfig != null ? 1 : 0;
            BranchReport.getInstance().reportLogin();

            if (gender != 0 && showAvater != 0) {
                if (!TextUtils.isEmpty(information.avatar)) {
                    // Replaces the nation from showCountries with the saved user's nation whenever
                    // that nation is nonzero.
                    int nation = UserManager.getInstance().getUser().nation;
                    if (nation != 0) {
                        information.nation = nation;
                    }
                    startActivity(new Intent(LoginActivity.this, SelectGenderActivity.class)
                            .putExtra("information", information));
                } else {
                    ARouter.getInstance().build("/personal/personal/fill").navigation();
                }
            } else {
                ARouter.getInstance().build("/app/home").navigation();
            }

            FcmManager.getInstance().registerToken();

            FcmManager.getInstance().refreshToken();

            OpenAdManager.getInstance().fetchAd(this);
        }

    }

    @Override
    public void onLoginFailed() {

    }

    /**
     * Checks every country; if several keys match, the last one wins, and no match leaves
     * countryId and information.nation unchanged.
     */
    @Override
    public void showCountries(List<CountryManager.Country> countries) {
        for (CountryManager.Country country : countries) {
            if (TextUtils.equals(country.getKey(), countryCode)) {
                countryId = country.getId();
                information.nation = countryId;
            }
        }
    }

    /**
     * Delivered on the main thread to this activity, which registers with EventBus in onCreate; it
     * finishes the screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void close(CloseLoginEvent closeLogin) {
        finish();
    }

    @Nullable
    @Override
    protected LoginPresenter createPresenter() {
        return new LoginPresenter();
    }

    /**
     * Stores the given picture as the avatar, then registers with whichever provider result is
     * held: Facebook as type 2 with the token's user id, Google as type 3 with the account id.
     */
    @Override
    public void showError(String userPic) {
        information.avatar = userPic;

        if (facebookResult != null) {
            requestFacebookUser(facebookResult.getAccessToken());

            presenter.registerOrLogin(2, facebookResult.getAccessToken().getUserId(), countryId);
        }
        if (googleAccount != null) {
            presenter.registerOrLogin(3, googleAccount.getId(), countryId);
        }
    }

    /**
     * Request code 1001 matches the Google sign-in started in onViewClicked. Every result is also
     * passed to the Facebook callbackManager, which dispatches to the callback registered in
     * initFacebookLogin.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == 1001) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(task);
        }
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The policy and agreement buttons open their URL from config; when it is missing they only
     * request the config, and nothing opens on that tap. tvMore hides itself and reveals the phone
     * option.
     */
    @OnClick({R2.id.facebook, R2.id.google, R2.id.phone, R2.id.tv_privacy_policy, R2.id.tv_agreement, R2.id.tvMore})
    public void onViewClicked(View view) {
        int id = view.getId();
        if (id == R.id.facebook) {
            facebookResult = null;
            googleAccount = null;
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
        } else if (id == R.id.google) {
            facebookResult = null;
            googleAccount = null;
            Intent signInIntent = googleSignInClient.getSignInIntent();

            startActivityForResult(signInIntent, 1001);
        } else if (id == R.id.phone) {
            ARouter.getInstance().build("/account/login_mobile")
                    .navigation();
        } else if (id == R.id.tv_privacy_policy) {
            if (ConfigManager.getInstance().getConfig().h5 != null && !TextUtils.isEmpty(ConfigManager.getInstance().getConfig().h5.policy)) {
                WebUtil.openWeb(this, getString(R.string.common_user_privacy_policy), ConfigManager.getInstance().getConfig().h5.policy);
            } else {
                requestConfig();
            }

        } else if (id == R.id.tv_agreement) {
            if (ConfigManager.getInstance().getConfig().h5 != null && !TextUtils.isEmpty(ConfigManager.getInstance().getConfig().h5.protocol)) {
                WebUtil.openWeb(this, getString(R.string.common_user_agreement), ConfigManager.getInstance().getConfig().h5.protocol);
            } else {
                requestConfig();
            }
        } else if (id == R.id.tvMore) {
            moreView.setVisibility(View.GONE);
            phoneLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registers for CloseLoginEvent; onDestroy unregisters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        EventBus.getDefault().register(this);
    }

    /**
     * The player is released before the activity is torn down.
     */
    @Override
    public void onDestroy() {
        if (mMediaPlayer != null) {
            mMediaPlayer.QkmDestroy();
        }
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Pauses the background video while the screen is not in front; onResume starts it again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mMediaPlayer != null) {
            mMediaPlayer.QkmPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mMediaPlayer != null) {
            mMediaPlayer.QkmStart();
        }
    }

}
