/*
 * Presenter for the gift panel inside a room. It fetches VIP info and the room gift list (type 1)
 * on background tasks, caches the list in RoomManager, and hands the chosen gift to the hosting
 * activity to send. The chosen gift comes from the index stored in GiftManager, not from the view.
 */
package vchat.faceme.message.presenter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.kevin.core.http.net.RestClient;
import com.kevin.core.http.net.RestClientBuilder;
import com.kevin.core.imageloader.FaceImageView;
import com.kevin.core.utils.LogUtil;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

import vchat.common.entity.GiftBean;
import vchat.common.entity.response.GiftToolsResponse;
import vchat.common.manager.VipManager;
import vchat.common.mvp.ExecPresenter;
import vchat.common.mvp.LocaleException;
import vchat.common.voice.manager.RoomManager;
import vchat.faceme.message.contract.RoomGiftFragmentContract;
import vchat.faceme.message.utily.GiftManager;
import vchat.faceme.message.view.iv.IRoomSendGift;

public class RoomGiftsFragmentPresenter extends RoomGiftFragmentContract.Presenter {

    @Override
    public void loadGifts() {
        // Fetches only VIP info and passes it to the view; the gift list itself comes from
        // refreshGifts.
        execInternal(new ExecPresenter.Exec<VipManager.VipInfo>(false) {
            @Override
            protected VipManager.VipInfo compute() throws Exception {
                return VipManager.Companion.getInstance().fetchVipInfo();
            }

            @Override
            protected void onResult(VipManager.VipInfo result) {
                if (view != null)
                    ((RoomGiftFragmentContract.View)view).setVipInfo(result);
            }
        });
    }

    @Override
    public void refreshGifts() {
        execInternal(new ExecPresenter.Exec<GiftToolsResponse>(false) {
            @Override
            protected void reportError(@NotNull LocaleException e) {
                // After the default error report, the view shows its empty gift state.
                super.reportError(e);
                if (isViewAttached()) {
                    ((RoomGiftFragmentContract.View)view).showEmptyGifts();
                }
            }

            @Override
            protected GiftToolsResponse compute() throws Exception {
                RestClientBuilder builder = RestClient.builder();
                builder.param("type", 1);
                builder.url("/xchat/common/commonApi/GetGiftTools");
                GiftToolsResponse response = builder.build(GiftToolsResponse.class).execute();
                return response;
            }

            @Override
            protected void onResult(GiftToolsResponse result) {
                // The cache is filled before the view check, so RoomManager has the list even when
                // the view has already gone.
                RoomManager.getInstance().cacheGifts(result);
                if (isViewAttached()) {
                    ((RoomGiftFragmentContract.View)view).showGifts(result.getList());
                }
            }
        });
    }

    @Override
    public void sendGift(Fragment fragment, int type, ArrayList<GiftBean> giftBeans) {
        // Reads the selection shared through GiftManager. A negative index, or a null or empty
        // list, returns without sending.
        int index = GiftManager.getInstance().getSelectedIndex();
        GiftBean giftBean;
        if(index >= 0 && giftBeans != null && giftBeans.size() > 0) {
            giftBean = giftBeans.get(index);
        } else {
            return;
        }

        // 检查图片是否已下载；需先下载图片才能发送礼物
        String file = FaceImageView.getCachePath(giftBean.getGiftUrl());
        if(file == null){
            LogUtil.info("oliver_conversation", "发送礼物=》图片还没有下载完");
            return;
        }
        LogUtil.info("oliver_conversation", "发送礼物=》图片：" + file);

        if(fragment != null) {
            FragmentActivity activity = fragment.getActivity();
            // Only a hosting activity that implements IRoomSendGift performs the send; with any
            // other host, or no fragment, nothing happens.
            if(activity instanceof IRoomSendGift) {
                ((IRoomSendGift)activity).sendGift(type, giftBean);
            }
        }
    }

    @Override
    public void loadRoomGifts() {
        execInternal(new ExecPresenter.Exec<VipManager.VipInfo>(false) {
            @Override
            protected VipManager.VipInfo compute() throws Exception {
                // Refreshes VipManager for its own state. The task returns null and onResult does
                // nothing with it.
                VipManager.Companion.getInstance().refresh();
                return null;
            }

            @Override
            protected void onResult(VipManager.VipInfo result) {

            }
        });
    }
}
