package vchat.faceme.application;

import android.app.Application;

import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.Utils;
import com.kevin.core.app.KlCore;
import com.kevin.core.http.net.RestClient;
import com.opensource.svgaplayer.SVGAParser;

import vchat.common.helper.config.ConfigServiceHandler;
import vchat.common.im.RongyunUtily;
import vchat.common.manager.UserManager;
import vchat.faceme.R;

/**
 * Sets up what every screen relies on: the core library, the router, the back end's address (the
 * string server_url, or the system property vchat.server.url where one is given), IM, the shared
 * SVGA parser, and the server's settings.
 */
public class AppApplication extends Application {

    /** When this process started; LaunchPresenter tells a cold start from a warm one by it. */
    public static long mLaunchTime;

    @Override
    public void onCreate() {
        super.onCreate();
        // Taken first, so it is as close to process start as this code gets.
        mLaunchTime = System.currentTimeMillis();
        KlCore.init(this);
        Utils.init(this);
        ARouter.init(this);
        // The system property, when set, wins over the server_url string. The base URL is set
        // before the settings request below.
        RestClient.setBaseUrl(System.getProperty("vchat.server.url", getString(R.string.server_url)));
        // A lambda, so the token is read from the current user each time it is asked for, not
        // fixed at start.
        RestClient.setTokenProvider(() -> UserManager.getInstance().getUser().token);
        RongyunUtily.getInstance().init(this);
        // IM is initialised before its listeners are attached.
        RongyunUtily.getInstance().setConnectionListener();
        RongyunUtily.getInstance().setMessageListeners();
        SVGAParser.Companion.shareParser().init(this);
        // Last, once the base URL and token provider are in place.
        ConfigServiceHandler.request(this);
    }
}
