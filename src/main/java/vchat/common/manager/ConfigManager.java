package vchat.common.manager;

import android.graphics.Typeface;

import com.blankj.utilcode.util.SPUtils;
import com.kevin.core.app.KlCore;
import com.kevin.core.http.net.RestClient;
import com.kevin.core.http.net.RestClientBuilder;
import com.kevin.core.utils.GsonUtil;

import vchat.common.entity.response.ConfigInfo;
import vchat.common.entity.response.ShareInfo;

/**
 * The server's settings: the last ones fetched are kept, so a start has them before the next
 * fetch returns.
 */
public class ConfigManager {

    private static final ConfigManager instance = new ConfigManager();

    private ConfigInfo config;
    private Typeface typeface;

    public static ConfigManager getInstance() {
        return instance;
    }

    private ConfigManager() {
        // Without a kept copy (first start) the settings start empty, and commonConfig is never
        // left null, so readers may use it without a null check.
        config = GsonUtil.fromJson(SPUtils.getInstance().getString("sp_app_config"), ConfigInfo.class);
        if (config == null) {
            config = new ConfigInfo();
        }
        if (config.commonConfig == null) {
            config.commonConfig = new ConfigInfo.CommonConfig();
        }
    }

    public ConfigInfo getConfig() {
        return config;
    }

    /** The share texts from the settings; null when the server sent none. */
    public ShareInfo getShareInfo() {
        return config.share;
    }

    /** The app's display face for numbers and titles (assets/Roboto-BlackItalic.ttf), loaded once. */
    public synchronized Typeface getTypeface() {
        // Synchronized so that two first calls at the same time load the font from the assets only
        // once.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(KlCore.getApplicationContext().getAssets(), "Roboto-BlackItalic.ttf");
        }
        return typeface;
    }

    /** Whether the user agreed to calls over mobile data. */
    public boolean isMobileAllowed() {
        return SPUtils.getInstance().getBoolean("sp_mobile_allowed", false);
    }

    public void allowMobileNetwork() {
        SPUtils.getInstance().put("sp_mobile_allowed", true);
    }

    /** Blocking: fetches the settings from the server and keeps them. */
    public ConfigInfo fetchConfig() {
        RestClientBuilder builder = RestClient.builder();
        builder.url("/xchat/common/commonApi/GetConfig");
        ConfigInfo info = builder.build(ConfigInfo.class).execute();
        // This keeps the constructor's rule: a kept config always has a commonConfig.
        if (info.commonConfig == null) {
            info.commonConfig = new ConfigInfo.CommonConfig();
        }
        // The in-memory copy is replaced before it is saved. The saved JSON is what the
        // constructor reads on the next start.
        config = info;
        SPUtils.getInstance().put("sp_app_config", GsonUtil.toJson(info));
        return info;
    }
}
