package vchat.common.manager;

import android.content.Context;
import android.text.TextUtils;

import com.kevin.core.app.KlCore;
import com.kevin.core.http.net.RestClient;
import com.kevin.core.utils.LogUtil;

import java.io.File;

import vchat.common.entity.response.ConfigInfo;
import vchat.common.web.view.WebActivity;

/**
 * Opens the app's own web pages in WebActivity. A page lives at the address the server's config
 * gives for it (ConfigInfo.h5) or else at /h5/&lt;page&gt; under the back end's base URL. The last
 * argument of each open* is a query ("?from=3", "?action=4&x=1") or a bare entrance code ("101",
 * sent as from=101); an empty one adds nothing.
 */
public class LocalH5Provider {
    private static final LocalH5Provider instance = new LocalH5Provider();

    public static LocalH5Provider getInstance() {
        return instance;
    }

    private LocalH5Provider() {
    }

    public void openWallet(Context context, String title, String from) {
        start(context, title, pageUrl("wallet", null), from);
    }

    /** VIP center: buy or renew VIP. */
    public void openVipCenter(Context context, String title, String from) {
        ConfigInfo.H5 h5 = h5();
        start(context, title, pageUrl("become_vip", h5 == null ? null : h5.become_vip), from);
    }

    /** Buy diamonds. */
    public void openRecharge(Context context, String title, String from) {
        start(context, title, pageUrl("recharge", null), from);
    }

    /** Web pay of one product through a pay channel; params carry p_id, pay_channel... */
    public void startPayPage(Context context, String title, String params) {
        start(context, title, pageUrl("pay", null), params);
    }

    public void openMyLevel(Context context, String title, String from) {
        start(context, title, pageUrl("my_level", null), from);
    }

    /**
     * Opens the same page with no source tag.
     */
    public void openHostCenter(Context context, String title) {
        openHostCenter(context, title, "");
    }

    public void openHostCenter(Context context, String title, String from) {
        ConfigInfo.H5 h5 = h5();
        start(context, title, pageUrl("host_center", h5 == null ? null : h5.host_center), from);
    }

    /** The MCN anchor's center. */
    public void openAnchorCenter(Context context, String title) {
        ConfigInfo.H5 h5 = h5();
        start(context, title, pageUrl("mcn_center", h5 == null ? null : h5.mcn_center), "");
    }

    /** An anchor sets the price of a call. */
    public void openSetCost(Context context, String title) {
        ConfigInfo.H5 h5 = h5();
        start(context, title, pageUrl("set_cost", h5 == null ? null : h5.set_cost), "");
    }

    /** Apply to be recommended. */
    public void openRecommend(Context context, String title) {
        start(context, title, pageUrl("recommend", null), "");
    }

    public void openTaskCenter(Context context, String title, String from) {
        start(context, title, pageUrl("task_center", null), from);
    }

    /** An anchor's coin income. */
    public void openCoinPage(Context context, String title, String from) {
        start(context, title, pageUrl("coin", null), from);
    }

    /** Diamonds for free by watching reward videos. */
    public void openFreeDiamonds(Context context, String title, String from) {
        start(context, title, pageUrl("free_diamonds", null), from);
    }

    public void openGameCenter(Context context, String title, String from) {
        ConfigInfo.H5 h5 = h5();
        start(context, title, pageUrl("gameCenter", h5 == null ? null : h5.gameCenter), from);
    }

    public void openLuckDraw(Context context, String title, String from) {
        ConfigInfo.H5 h5 = h5();
        start(context, title, pageUrl("luckyWheel", h5 == null ? null : h5.luckyWheel), from);
    }

    /** A page at the given address; nothing opens without one. */
    public void openUrl(Context context, String url, String from) {
        // With an empty address, nothing opens and only a log line is written.
        if (TextUtils.isEmpty(url)) {
            LogUtil.error("app_web", "no url to open");
            return;
        }
        start(context, "", url, from);
    }

    /**
     * A downloaded page package at localPath (a file, or a folder holding index.html) when it is
     * on the device, else the page at url.
     */
    public void openLocalH5(Context context, String url, String localPath, String from) {
        if (!TextUtils.isEmpty(localPath)) {
            File file = new File(localPath);
            // A folder stands for its index.html. If that file is missing, the page at url opens
            // instead.
            if (file.isDirectory()) {
                file = new File(file, "index.html");
            }
            if (file.isFile()) {
                start(context, "", "file://" + file.getAbsolutePath(), from);
                return;
            }
        }
        openUrl(context, url, from);
    }

    private static ConfigInfo.H5 h5() {
        ConfigInfo config = ConfigManager.getInstance().getConfig();
        // With no config or no h5 block, every page falls back to /h5/<page> under the base URL.
        return config == null ? null : config.h5;
    }

    private static String pageUrl(String page, String configured) {
        // An address from the config always wins over the built one.
        if (!TextUtils.isEmpty(configured)) {
            return configured;
        }
        String base = RestClient.getBaseUrl();
        // Without a base URL the result is only the relative path, e.g. "/h5/wallet".
        if (base == null) {
            base = "";
        }
        // Trailing slashes are cut, so a base of "x//" gives "x/h5/wallet", not "x///h5/wallet".
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + "/h5/" + page;
    }

    /** Adds from to url: "?a=1" or "&a=1" as a query, "101" as from=101. */
    private static String withQuery(String url, String from) {
        if (TextUtils.isEmpty(from)) {
            return url;
        }
        String query = from;
        // "?from=3" and "&from=3" become "from=3", "101" becomes "from=101", and "a=1" is kept as
        // it is.
        if (query.startsWith("?") || query.startsWith("&")) {
            query = query.substring(1);
        } else if (!query.contains("=")) {
            query = "from=" + query;
        }
        // A lone "?" or "&" leaves nothing to add.
        if (query.isEmpty()) {
            return url;
        }
        // "…/pay?x=1" with "101" becomes "…/pay?x=1&from=101"; without an existing query, "?" is
        // used instead of "&".
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    private static void start(Context context, String title, String url, String from) {
        // With a null context, the app's context from KlCore is used.
        Context ctx = context != null ? context : KlCore.getContext();
        String full = withQuery(url, from);
        LogUtil.debug("app_web", "open page:" + full);
        WebActivity.startWithTitle(ctx, full, title == null ? "" : title, true);
    }
}
