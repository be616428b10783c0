/*
 * Drives the room gift panel's two server calls for its view. loadFirstPayStatus asks the pay
 * center whether this is a first voice-room payment and hands that flag to the view as the
 * gift-enabled state. sendGift blanks the view with showEmpty and sends the gift through the
 * shared RoomGiftSendManager. On success it starts a combo when the gift supports one, records the
 * sent gift and posts a RoomSendGiftEvent on the default EventBus. Any failure shows its message
 * as a toast.
 */
package vchat.faceme.message.presenter;

import com.innotech.deercommon.bean.base.BaseResponse;
import com.kevin.core.http.net.RestClient;
import com.kevin.core.http.net.RestClientBuilder;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

import vchat.common.entity.ComboGift;
import vchat.common.entity.RoomFirstPayBean;
import vchat.common.entity.RoomGift;
import vchat.common.event.NeedRechargeEvent;
import vchat.common.event.RoomSendGiftEvent;
import vchat.common.manager.VipManager;
import vchat.common.mvp.ExecPresenter;
import vchat.common.mvp.IExec;
import vchat.common.mvp.LocaleException;
import vchat.common.mvp.RxTools2Kt;
import vchat.common.voice.manager.RoomGiftSendManager;
import vchat.common.widget.CommonToast;
import vchat.faceme.message.contract.RoomGiftContract;

public class RoomGiftsPresenter extends RoomGiftContract.Presentr {


    public void loadFirstPayStatus() {
        execInternal(new ExecPresenter.Exec<RoomFirstPayBean>() {
            @Override
            protected RoomFirstPayBean compute() throws Exception {
                RestClientBuilder builder = RestClient.builder();
                builder.url("xchat.paycenter/payCenterApi/checkIsVoiceRoomFirstPay");
                // The builder parses the response into RoomFirstPayBean; a network or parse
                // exception is thrown out of compute rather than handled here.
                return (RoomFirstPayBean) builder.build(RoomFirstPayBean.class).execute();
            }

            @Override
            protected void onResult(RoomFirstPayBean response) {
                // The view can detach while the request is in flight, so the result is dropped
                // when it is null.
                if (RoomGiftsPresenter.this.view != null) {
                    ((RoomGiftContract.View) RoomGiftsPresenter.this.view).setGiftEnabled(response.getIs_first_pay());
                }
            }
        });
    }

    public void sendGift(ComboGift gift) {
        if (view != null) {
            ((RoomGiftContract.View) view).showEmpty();
        }
        RxTools2Kt.execute(new IExec<Object>() {
            @Override
            public Object doInBackground() throws Exception {
                BaseResponse response = RoomGiftSendManager.getInstance().sendGift(gift);
                // The VIP refresh runs only after sendGift returns without throwing, so a failed
                // send skips it.
                VipManager.Companion.getInstance().refresh();
                return response;
            }

            @Override
            public void onSuccess(Object o) {
                if (gift.getGiftBean().isComboSupport()) {
                    RoomGiftSendManager.getInstance().startCombo(gift);
                }
                RoomGiftSendManager.getInstance().onGiftSent(gift);
                RoomSendGiftEvent event = new RoomSendGiftEvent();
                RoomGift giftBean = gift.getGiftBean();
                if (giftBean != null) {
                    event.setComboSupport(giftBean.isComboSupport());
                }
                EventBus.getDefault().post(event);
            }

            @Override
            public void onError(@NotNull LocaleException e) {
                // Code 6000 also posts a NeedRechargeEvent for other listeners; the toast below is
                // shown for every error, 6000 included.
                if (e.getCode() == 6000) {
                    EventBus.getDefault().post(new NeedRechargeEvent());
                }
                CommonToast.show(e.getMessage());
            }
        });
    }

}
