/*
 * Pairs the call screen's view callbacks (call type switched, call started or ended, remaining
 * time) with the presenter type that drives them through ForegroundPresenter.
 */
package vchat.common.call;

import vchat.common.greendao.im.ImCallMessageBean;
import vchat.common.mvp.ForegroundPresenter;
import vchat.common.mvp.ForegroundView;

public interface CallContract {

    interface View extends ForegroundView {

        void onCallTypeChanged(ImCallMessageBean.CallType callType);

        void onCallStarted();

        void onCallEnded();

        void onRemainingTimeChanged(long remainingMsec);
    }

    abstract class Presenter extends ForegroundPresenter<View> {
    }
}
