package vchat.faceme.message.presenter;

import org.jetbrains.annotations.NotNull;

import vchat.common.entity.GiftBean;
import vchat.common.greendao.user.UserBase;
import vchat.common.manager.ContactUpdateManager;
import vchat.common.mvp.IExec;
import vchat.common.mvp.LocaleException;
import vchat.common.provider.ProviderFactory;

class LiveRoomGiftsPresenter$1 implements IExec<UserBase> {
    final GiftBean val$bean;
    final int val$roomId;
    final String val$ryId;
    final int val$type;
    final long val$userId;

    final LiveRoomGiftsPresenter presenter;

    LiveRoomGiftsPresenter$1(final LiveRoomGiftsPresenter presenter, GiftBean giftBean, int i, int i2, long j, String str) {
        this.presenter = presenter;
        this.val$bean = giftBean;
        this.val$type = i;
        this.val$roomId = i2;
        this.val$userId = j;
        this.val$ryId = str;
    }

    @Override
    public UserBase doInBackground() throws Exception {
        return ProviderFactory.getInstance().getUserProvider().getUserByRyId(val$ryId);
    }

    @Override
    public void onSuccess(UserBase userInfo) {
        if (userInfo != null) {
            presenter.sendGiftMessage(val$bean, userInfo, val$type, val$roomId);
        } else {
            ContactUpdateManager.getInstance().getUserInfo(val$userId, new LiveRoomGiftsPresenter$1$1(this, userInfo));
        }
    }

    @Override
    public void onError(@NotNull LocaleException ex) {

    }
}
