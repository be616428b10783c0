package vchat.video.contract;

import java.util.List;

import vchat.common.entity.UserListBean;
import vchat.common.entity.matchvideo.MatchConfig;
import vchat.common.manager.VipManager;
import vchat.common.mvp.ForegroundPresenter;
import vchat.common.mvp.ForegroundView;

/**
 * Video matching screens (waiting for a match, match history): the presenter starts or cancels a
 * match, runs the local preview and loads records, VIP info and the match config for the view.
 */
public interface VideoMatchContract {

    /**
     * Screen contract for video matching; a presenter drives loading, results, VIP and config display
     * through these callbacks.
     */
    interface View extends ForegroundView {

        void showLoading();

        void hideLoading();

        /**
         * The records loaded by loadMatchRecord.
         */
        void showMatchUsers(List<UserListBean.MatchUser> matchUserList);

        /**
         * The VIP details loaded by loadVipInfo.
         */
        void showVipInfo(VipManager.VipInfo vipInfo);

        /**
         * The match settings loaded by loadMatchConfig.
         */
        void showMatchConfig(MatchConfig matchConfig);

        /**
         * Shown instead of the list when there are no match records to show.
         */
        void showEmptyView();

        /**
         * Receives the local camera preview, which the view places in its own layout.
         */
        void onBindLocaleView(android.view.View v);

        void onError();

        void onSuccess();

        void startMatching();
    }

    abstract class Presenter extends ForegroundPresenter<View> {

        /** Cancels the running match; the view's showLoading is called once it is cancelled. */
        public abstract void checkMatchState();

        public abstract void setVoiceEnabled(boolean enabled, boolean bindView);

        public abstract void loadMatchConfig();

        public abstract void loadMatchRecord();

        public abstract void loadVipInfo();

        /** Starts matching with the sex filter (0 both, 1 male, 2 female). */
        public abstract void consumeMatchTicket(int matchType);

        public abstract void startTimer();

        public abstract void stopTimer();
    }
}
