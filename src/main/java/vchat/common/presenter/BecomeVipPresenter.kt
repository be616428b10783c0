/*
 * Loads VIP products for the view, first showing any list cached in SPUtils and then fetching the
 * server list in the background. Server product IDs are checked against the cached IDs. Only on a
 * mismatch are both SPUtils entries rewritten and the view refreshed on the main dispatcher.
 */
package vchat.common.presenter

import android.text.TextUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.SPUtils
import com.google.gson.reflect.TypeToken
import com.kevin.core.http.net.RestClient
import com.kevin.core.utils.GsonUtil
import com.kevin.core.utils.LogUtil
import kotlinx.coroutines.withContext
import vchat.common.entity.ProductInfo
import vchat.common.entity.VipListResponse
import vchat.common.mvp.ExecPresenter
import vchat.common.mvp.LocaleException

class BecomeVipPresenter : BecomeVipContractPresenter() {
    /**
     * Returns true only when the stored IDs are non-empty, have the same count as the server IDs
     * and contain every server ID. Order is ignored, so server [3, 1] matches stored [1, 3].
     */
    private fun checkIdEqualList(serverIdList: List<Int>): Boolean {
        // 先获取本地存储ID列表 ->  再和服务器该ID列表做对比
        val listType = object : TypeToken<List<Int>>() {}.type
        val list =
            GsonUtils.fromJson<List<Int>>(SPUtils.getInstance().getString("product_info_ids"), listType)
        if (null == list || list.isEmpty()) return false
        if(serverIdList.size != list.size) return false
        serverIdList.forEach {
            if(!list.contains(it)){
                return false
            }
        }
        return true
    }

    fun getVipList() {
        val productListStr = SPUtils.getInstance().getString("product_info_list")
        val products = mutableListOf<ProductInfo>()
        // With nothing cached, the view gets no list until the network result arrives.
        if (!TextUtils.isEmpty(productListStr)) {
            LogUtil.log("mark ---->", "getProductList local data")
            val type = object : TypeToken<List<ProductInfo>>() {}.type
            val list = GsonUtils.fromJson<List<ProductInfo>>(productListStr, type)
            list?.let {
                view?.showProducts(list)
            }
        }

        launchExec(false, object : ExecPresenter.DefaultCoroutineScopeExcetionListener() {
            override fun onException(source: Exception, error: LocaleException) {
                super.onException(source, error)
            }
        }){
            val builder = RestClient.builder()
            builder.url("/xchat.paycenter/payCenterApi/getVipList")
            val resp = builder.build(VipListResponse::class.java).execute()
            // 2. 请求接口，获取服务器产品列表
            val serverIdList = mutableListOf<Int>()
            // A null response or a null vipList leaves this list empty, which checkIdEqualList
            // always reports as a mismatch.
            resp?.vipList?.forEach {
                serverIdList.add(it.id)
            }
            // 先获取本地存储ID列表 ->  再和服务器该ID列表做对比
            if (!checkIdEqualList(serverIdList)) {
                // 如果不匹配，更新页面&&本地数据
                SPUtils.getInstance().put("product_info_ids", GsonUtil.toJson(serverIdList))
                // IDs and the full list are saved together, so the next call's check and its
                // instant display stay in step.
                SPUtils.getInstance().put("product_info_list", GsonUtil.toJson(resp.vipList))
                // The view is updated on the main dispatcher. When the IDs match, it keeps the
                // cached list shown earlier.
                withContext(ExecPresenter.mainDispatcher) {
                    LogUtil.log("mark ---->", "getProductList online data")
                    view?.showProducts(resp.vipList)
                }
            }
        }
    }
}
