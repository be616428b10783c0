/*
 * Fetches the room's coin history and the type-4 gift tools as two blocking requests in sequence,
 * stores the total coins in data, filters the history, then sends both lists to the view on the
 * main dispatcher.
 */
package vchat.video.club

import com.kevin.core.http.net.RestClient
import kotlinx.coroutines.withContext
import vchat.common.entity.response.GiftToolsResponse
import vchat.common.mvp.ExecPresenter

internal suspend fun VideoClubPresenter.coinListLambda(data: VideoClubPresenter.Data) {
    val list = RestClient.builder().apply {
        put("room_id", data.roomId)
        put("room_user_id", data.master.userId)
        always("/xchat.paycenter/payCenterApi/getNightClubDetailHistory")
    }.build(VideoClubPresenter.CoinList::class.java).execute()
    val giftList = RestClient.builder().apply {
        always("/xchat/common/commonApi/GetGiftTools")
        put("type", 4)
    }.build(GiftToolsResponse::class.java).execute()
    // The total is stored in data even when the caller is not the master.
    data.coins = list.totalCoin
    val coinList = ArrayList<VideoClubContract.CoinItem>()
    // Only items of type 24 or 25 are shown
    list.list?.forEach {
        if (it.type == 24 || it.type == 25) {
            coinList.add(it)
        }
    }
    withContext(ExecPresenter.mainDispatcher) {
        view?.showCoinItems(coinList, giftList.list)
        if (data.isMasterUser) view?.showCoins(data.coins)
    }
}
