/*
 * Fetches a candidate video-call user, then that user's call charge and the current diamond
 * balance. It either starts the call through the presenter or, when the balance falls short, loads
 * a purchase product and shows a pay dialog. The network requests run on whatever context invokes
 * this. Only the presenter.callUser update and the view call are switched to the main dispatcher.
 * The product is kept in presenter.productInfo, so later shortfalls skip that request.
 */
package vchat.video.induce

import com.kevin.core.http.net.RestClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import vchat.common.entity.ChargeInfo
import vchat.common.entity.InduceCallUser
import vchat.common.entity.response.ProductInfoResponse
import vchat.common.manager.ConfigManager
import vchat.common.mvp.ExecPresenter
import vchat.common.mvp.StorageContext

/**
 * Coroutine for checking call information.
 *
 * @param presenter the parent presenter
 */
internal class CheckCallInfoCoroutine(private val presenter: InduceMatchPresenter) {

    /**
     * Invoke in a coroutine for checking call information.
     *
     * @param storage the storage context
     */
    suspend fun CoroutineScope.invoke(storage: StorageContext) {
        val call = RestClient.builder()
                .apply { setUrl("/xchat/user/userApi/HiyooGetVideoCallUser") }
                .build(InduceCallUser::class.java).execute()
        // A null user ends the check with no call and no dialog.
        if (call != null) {
            val params: MutableMap<String, Any> = HashMap()
            params["to_user_id"] = call.userId
            val chargeInfo = RestClient.builder()
                    .apply {
                        setUrl("/xchat.paycenter/payCenterApi/getChargeInfoAndDiamond")
                        setParams(params)
                    }
                    .build(ChargeInfo::class.java).execute()
            // An equal balance counts as enough: with 10 diamonds and a charge of 10, the call
            // starts.
            if (chargeInfo.diamond >= chargeInfo.video_charge_num) {
                presenter.restartAndCall(call)
            } else {
                if (presenter.productInfo == null) {
                    val hiyooNewVideoMatchProductId = ConfigManager.getInstance().config.commonConfig.hiyoo_new_video_match_product_id
                    val productInfoResponse = RestClient.builder()
                            .apply {
                                setParam("product_id", hiyooNewVideoMatchProductId)
                                setUrl("/xchat.paycenter/payCenterApiH5/getProductById")
                            }
                            .build(ProductInfoResponse::class.java).execute()
                    // A null response leaves productInfo null, so no dialog is shown on this run.
                    if (productInfoResponse != null) {
                        presenter.productInfo = productInfoResponse.info
                    }
                }
                val productInfo = presenter.productInfo
                if (productInfo != null) {
                    // If the view is gone, callUser is still set but nothing is displayed.
                    withContext(ExecPresenter.mainDispatcher) {
                        presenter.callUser = call
                        presenter.view?.showPayDialog(productInfo, chargeInfo.video_charge_num)
                    }
                }
            }
        }
    }
}
