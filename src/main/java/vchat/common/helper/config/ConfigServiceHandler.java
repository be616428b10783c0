/*
 * Asks the config manager for the server's settings through RxTools2Kt.exec, handing it the fetch
 * and both outcome handlers as one IExec. A result is logged and, when the given context is an
 * activity, may bring up the update dialog; a failure is only logged.
 */
package vchat.common.helper.config;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.kevin.core.utils.LogUtil;

import vchat.common.entity.response.ConfigInfo;
import vchat.common.manager.ConfigManager;
import vchat.common.mvp.IExec;
import vchat.common.mvp.LocaleException;
import vchat.common.mvp.RxTools2Kt;
import vchat.common.widget.dialog.UpdateVersionDialog;

/**
 * Fetches the server's settings in the background.
 */
public class ConfigServiceHandler {

    public static void request(Context context) {
        RxTools2Kt.exec(new IExec<ConfigInfo>() {
            @Override
            public ConfigInfo doInBackground() {
                return ConfigManager.getInstance().fetchConfig();
            }

            @Override
            public void onSuccess(ConfigInfo result) {
                LogUtil.info("app_config", "config fetched");
                // Only a FragmentActivity can host the dialog, so any other Context gets the
                // config fetched and logged without it.
                if (context instanceof FragmentActivity) {
                    UpdateVersionDialog.showIfNewer((FragmentActivity) context, result);
                }
            }

            @Override
            public void onError(@NonNull LocaleException e) {
                LogUtil.info("app_config", "config fetch failed: " + e.getMessage());
            }
        }, ConfigServiceHandler.class);
    }
}
