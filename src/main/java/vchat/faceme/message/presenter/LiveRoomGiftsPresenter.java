/*
 * Sends gifts in a live room. sendGift picks the path. A gift to the room's creator only posts a
 * pay-center sendGift request. A gift to a user posts the same request, then refreshes VIP state
 * and sends a private IM gift message. The IM path runs sendGiftToUser, then fetchUserAndSendGift,
 * then RecipientLookup (and FetchedRecipient when the local lookup misses), then sendGiftMessage,
 * which posts a GetMessageEvent on success. loadGiftTools and loadVipInfo fill the view with the
 * gift list and VIP info.
 */
package vchat.faceme.message.presenter;

import com.innotech.deercommon.bean.base.BaseResponse;
import com.kevin.core.http.net.RestClient;
import com.kevin.core.http.net.RestClientBuilder;
import com.kevin.core.http.ui.KlLoader;
import com.kevin.core.imageloader.FaceImageView;
import com.kevin.core.utils.LogUtil;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

import vchat.common.callback.IRequestCallBack;
import vchat.common.constant.Values;
import vchat.common.entity.GiftBean;
import vchat.common.entity.NightClubRoomInfo;
import vchat.common.entity.response.GiftToolsResponse;
import vchat.common.event.GetMessageEvent;
import vchat.common.greendao.im.ImGiftBean;
import vchat.common.greendao.user.UserBase;
import vchat.common.im.ImMessageUtily;
import vchat.common.im.RongyunUtily;
import vchat.common.im.bean.DisplayMessage;
import vchat.common.live.NightClubManager;
import vchat.common.manager.ContactUpdateManager;
import vchat.common.manager.VipManager;
import vchat.common.mvp.ExecPresenter;
import vchat.common.mvp.IExec;
import vchat.common.mvp.LocaleException;
import vchat.common.mvp.RxTools2Kt;
import vchat.common.provider.ProviderFactory;
import vchat.faceme.message.contract.LiveRoomGiftContract;

public class LiveRoomGiftsPresenter extends LiveRoomGiftContract.Presentr {

    // Looks up the recipient locally (falling back to a remote lookup) and then sends the gift IM message.
    private void fetchUserAndSendGift(final long userId, final String ryId, final GiftBean bean, final int type, final int roomId) {
        RxTools2Kt.execAsync(new RecipientLookup(this, bean, type, roomId, userId, ryId));
    }

    /**
     * Returns without any request when user is null. The VIP refresh and IM message start from
     * onResult, so they follow the charge request instead of running alongside it.
     */
    private void sendGiftToUser(final GiftBean gift, final UserBase user, final int type, final int roomId, final int fromType) {
        if (user == null)
            return;

        execInternal(new ExecPresenter.Exec<Boolean>() {
            @Override
            protected void onResult(Boolean aBoolean) {
                refreshVip();
                fetchUserAndSendGift(user.getUserId(), user.getRyId(), gift, type, roomId);
                if (isViewAttached()) {
                    view.showEmpty();
                }
            }

            @Override
            protected Boolean compute() throws Exception {
                RestClientBuilder requestBuilder = RestClient.builder();
                requestBuilder.url("/xchat.paycenter/payCenterApi/sendGift");
                requestBuilder.params("to_user_id", user.getUserId());
                requestBuilder.params("gift_id", gift.getId());
                // num is fixed at 1, so each call charges for a single gift.
                requestBuilder.params("num", 1);
                requestBuilder.params("from_type", fromType);
                requestBuilder.params("room_id", roomId);
                // The response body is discarded, and compute returns TRUE whenever execute
                // returns without throwing.
                requestBuilder.build(BaseResponse.class).execute();
                return Boolean.TRUE;
            }
        });
    }

    /**
     * The recipient and room id come from NightClubManager's current room, not from the caller.
     * With no room info, no request is made and FALSE is returned. onResult clears the view either
     * way, and this path sends no IM message.
     */
    private void sendGiftToRoomCreator(final GiftBean gift, final int fromType) {
        execInternal(new ExecPresenter.Exec<Boolean>() {
            @Override
            protected Boolean compute() throws Exception {
                NightClubRoomInfo roomInfo = NightClubManager.getInstance().getRoomInfo();
                if (roomInfo != null) {
                    UserBase host = roomInfo.getCreator();
                    RestClientBuilder requestBuilder = RestClient.builder();
                    requestBuilder.url("/xchat.paycenter/payCenterApi/sendGift");
                    requestBuilder.params("to_user_id", host.getUserId());
                    requestBuilder.params("gift_id", gift.getId());
                    requestBuilder.params("num", 1);
                    requestBuilder.params("room_id", roomInfo.getRoomId());
                    requestBuilder.params("from_type", fromType);
                    requestBuilder.build(BaseResponse.class).execute();
                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            }

            @Override
            protected void onResult(Boolean aBoolean) {
                if (isViewAttached()){
                    view.showEmpty();
                }
            }
        });

    }


    /**
     * Package-private so the nested lookup classes can call it. The gift image must already be in
     * FaceImageView's cache. If getCachedPath returns null, nothing is sent and no loader is
     * shown.
     */
    final void sendGiftMessage(final GiftBean bean, final UserBase user, final int type, final int roomId) {
        String giftRLoBack = FaceImageView.getCachedPath(bean.getGiftUrl());
        if (giftRLoBack == null)
            return;
        if (user == null)
            return;
        // The loader shown here is stopped in onSuccess, onError2 and onCanceled. onProgress,
        // onPreSend and onAttached leave it running.
        KlLoader.showLoading(getContext2());
        ImMessageUtily.getInstance().sendRoomGiftMessage(Values.CONVERSATION_PRIVATE, user, user.getRyId(), bean.getId(), bean.getGitfName(), giftRLoBack, bean.getGiftPrice(), bean.getIsEffect(), bean.getEffectUrl(), type, roomId, new RongyunUtily.RongPreMessageCallbackWithUpload<DisplayMessage>() {
            @Override
            public void onProgress(DisplayMessage message, int percent) {
            }

            @Override
            public void onPreSend(DisplayMessage message) {
                LogUtil.debug("gift_send", "onInsertSuccess");
            }

            @Override
            public void onAttached(DisplayMessage message) {
                LogUtil.debug("gift_send", "onAttached");
            }

            @Override
            public void onSuccess(DisplayMessage message) {
                LogUtil.debug("gift_send", "发送成功");
                KlLoader.stopLoading();
                if (user != null) {
                    // Setting sendToContact on the message content lets GetMessageEvent listeners
                    // see the recipient. The event is addressed by the recipient's ryId.
                    ImGiftBean bean = (ImGiftBean) message.getContent();
                    bean.sendToContact = user;
                    GetMessageEvent event = new GetMessageEvent();
                    event.message = message;
                    event.setMessageId(message.getMessageId());
                    event.setTargetId(user.getRyId());
                    EventBus.getDefault().post(event);
                }
                if (view != null) {
                    view.showEmpty();
                }
            }

            @Override
            public void onError2(DisplayMessage message, Object errorCode) {
                LogUtil.debug("gift_send", "onError:" + errorCode);
                KlLoader.stopLoading();
            }

            @Override
            public void onCanceled(DisplayMessage message) {
                LogUtil.debug("gift_send", "onCanceled" + message);
                KlLoader.stopLoading();
            }
        });
    }

    /**
     * Runs in the background and ignores both result and error, so a failed refresh is never
     * reported.
     */
    private void refreshVip() {
        RxTools2Kt.execAsync(new IExec<Object>() {
            @Override
            public Object doInBackground() throws Exception {
                VipManager.Companion.getInstance().refresh();
                return null;
            }

            @Override
            public void onSuccess(Object o) {

            }

            @Override
            public void onError(@NotNull LocaleException ex) {

            }
        });
    }

    public void loadVipInfo() {
        execInternal(new ExecPresenter.Exec<VipManager.VipInfo>(false) {
            @Override
            protected VipManager.VipInfo compute() throws Exception {
                return VipManager.Companion.getInstance().getVipInfo();
            }

            @Override
            protected void onResult(VipManager.VipInfo vipInfo) {
                if (view != null) {
                    view.showVipInfo(vipInfo);
                }
            }
        });
    }

    public void loadGiftTools(final int type) {
        execInternal(new ExecPresenter.Exec<GiftToolsResponse>(true) {
            @Override
            protected void reportError(@NotNull LocaleException ex) {
                super.reportError(ex);
                if (isViewAttached()) {
                    view.onGiftSent();
                }
            }

            @Override
            protected GiftToolsResponse compute() throws Exception {
                RestClientBuilder requestBuilder = RestClient.builder();
                requestBuilder.url("/xchat/common/commonApi/GetGiftTools");
                requestBuilder.params("type", type);
                return (GiftToolsResponse) requestBuilder.build(GiftToolsResponse.class).execute();
            }

            @Override
            protected void onResult(GiftToolsResponse response) {
                if (isViewAttached()) {
                    view.showGifts(response.getList());
                }
            }
        });
    }

    public void sendGift(GiftBean giftBean, int type, UserBase host, int roomId, int fromType) {
        LogUtil.info("gift_send", "fromType:" + fromType);
        // For type 4, the gift goes to the room creator with from_type 2 whatever fromType was
        // passed, and the host and roomId arguments are not used. For example, sendGift(g, 4, u,
        // 9, 1) charges the creator of the current room with from_type 2.
        if (type == 4) {
            sendGiftToRoomCreator(giftBean, 2);
        } else {
            sendGiftToUser(giftBean, host, type, roomId, fromType);
        }
    }

    /**
     * Carries one gift send's arguments across the async local lookup and, on a miss, into the
     * remote fallback. It keeps the presenter so it can call sendGiftMessage later.
     */
    static class RecipientLookup implements IExec<UserBase> {
        final GiftBean bean;
        final int roomId;
        final String ryId;
        final int type;
        final long userId;

        final LiveRoomGiftsPresenter presenter;

        RecipientLookup(final LiveRoomGiftsPresenter presenter, GiftBean giftBean, int type, int roomId, long userId, String ryId) {
            this.presenter = presenter;
            this.bean = giftBean;
            this.type = type;
            this.roomId = roomId;
            this.userId = userId;
            this.ryId = ryId;
        }

        @Override
        public UserBase doInBackground() throws Exception {
            // The local lookup uses ryId only; userId is used only by the remote fallback.
            return ProviderFactory.getInstance().getUserProvider().getUserByRyId(ryId);
        }

        @Override
        public void onSuccess(UserBase userInfo) {
            // A local hit sends the message at once. A miss asks ContactUpdateManager by numeric
            // userId, with FetchedRecipient as the callback.
            if (userInfo != null) {
                presenter.sendGiftMessage(bean, userInfo, type, roomId);
            } else {
                ContactUpdateManager.getInstance().getUserInfo(userId, new FetchedRecipient(this, userInfo));
            }
        }

        /**
         * Lookup errors are ignored: no message is sent and no loader is shown.
         */
        @Override
        public void onError(@NotNull LocaleException ex) {

        }
    }

    /**
     * Callback for the remote user lookup. It forwards the fetched user, with the lookup's gift,
     * type and room, to sendGiftMessage, which returns early if that user is null.
     */
    static class FetchedRecipient implements IRequestCallBack<UserBase> {
        final UserBase user;
        final RecipientLookup lookup;

        FetchedRecipient(RecipientLookup lookup, UserBase userBase) {
            this.lookup = lookup;
            this.user = userBase;
        }

        @Override
        public void onSuccess(UserBase userInfo) {
            lookup.presenter.sendGiftMessage(lookup.bean, userInfo, lookup.type, lookup.roomId);
        }

        @Override
        public void onError(UserBase empty) {
        }
    }
}
