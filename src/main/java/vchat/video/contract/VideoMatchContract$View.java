package vchat.video.contract;

import android.view.View;

import java.util.List;

import vchat.common.entity.UserListBean;
import vchat.common.entity.matchvideo.MatchConfig;
import vchat.common.manager.VipManager;
import vchat.common.mvp.ForegroundView;

/**
 * Screen contract for video matching; a presenter drives loading, results, VIP and config display
 * through these callbacks.
 */
public interface VideoMatchContract$View extends ForegroundView {

    void showLoading();

    void hideLoading();

    void showMatchUsers(List<UserListBean.MatchUser> matchUserList);

    void showVipInfo(VipManager.VipInfo vipInfo);

    void showMatchConfig(MatchConfig matchConfig);

    void showEmptyView();

    void onBindLocaleView(View v);

    void onError();

    void onSuccess();

    void startMatching();
}
