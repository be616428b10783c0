package vchat.faceme.message.presenter;

import vchat.common.callback.IRequestCallBack;
import vchat.common.greendao.user.UserBase;

class LiveRoomGiftsPresenter$1$1 implements IRequestCallBack<UserBase> {
    final UserBase user;
    final LiveRoomGiftsPresenter$1 this$0;

    LiveRoomGiftsPresenter$1$1(LiveRoomGiftsPresenter$1 outer, UserBase userBase) {
        this.this$0 = outer;
        this.user = userBase;
    }

    @Override
    public void onSuccess(UserBase userInfo) {
        this.this$0.presenter.sendGiftMessage(this.this$0.val$bean, userInfo, this.this$0.val$type, this.this$0.val$roomId);
    }

    @Override
    public void onError(UserBase empty) {
    }
}
