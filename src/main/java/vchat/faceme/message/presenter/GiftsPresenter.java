/*
 * Loads the charge info for one target user in a background Exec task and hands a non-null result
 * to the attached view.
 */
package vchat.faceme.message.presenter;

import com.kevin.core.http.net.RestClient;
import com.kevin.core.http.net.RestClientBuilder;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import vchat.common.entity.ChargeInfo;
import vchat.common.mvp.ExecPresenter;
import vchat.common.mvp.LocaleException;
import vchat.faceme.message.contract.GiftContract;

public class GiftsPresenter extends GiftContract.Presentr {
    public void loadChargeInfo(final long j) {
        // j is the target user's id, sent as the "to_user_id" parameter to the pay center
        // endpoint.
        execInternal(new ExecPresenter.Exec<ChargeInfo>(false) {
            @Override
            protected void reportError(@NotNull LocaleException localeException) {
                // Only the base error handling runs here; the view gets no callback when the
                // request fails.
                super.reportError(localeException);
            }

            @Override
            protected ChargeInfo compute() throws Exception {
                Map<String, Object> hashMap = new HashMap<>();
                hashMap.put("to_user_id", j);
                RestClientBuilder builder = RestClient.builder();
                builder.url("/xchat.paycenter/payCenterApi/getChargeInfoAndDiamond");
                builder.params(hashMap);
                return (ChargeInfo) builder.build(ChargeInfo.class).execute();
            }

            @Override
            protected void onResult(ChargeInfo chargeInfo) {
                // A null response or a detached view means showChargeInfo is not called.
                if (chargeInfo != null && GiftsPresenter.this.isViewAttached()) {
                    ((GiftContract.View) GiftsPresenter.this.view).showChargeInfo(chargeInfo);
                }
            }
        });
    }
}
