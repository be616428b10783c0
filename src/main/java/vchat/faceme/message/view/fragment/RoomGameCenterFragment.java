/*
 * Shows one room game entry: it reads the serialized game info from the fragment arguments, plays
 * the entry's icon as an SVGA animation from its URL, and makes a tap anywhere on the view act on
 * the info's type (open a web page, post a gift-pack event, or open a local page). No presenter is
 * created.
 */
package vchat.faceme.message.view.fragment;

import android.view.View;

import com.innotech.deercommon.basemvp.BasePresenter;
import com.opensource.svgaplayer.SVGAImageView;

import org.greenrobot.eventbus.EventBus;

import vchat.common.analytics.Analytics;
import vchat.common.entity.VoiceRoomBannerInfo;
import vchat.common.event.ShowGiftPackEvent;
import vchat.common.manager.LocalH5Provider;
import vchat.common.mvp.ForegroundFragment;
import vchat.common.util.SVGALoader;
import vchat.faceme.message.R;

public class RoomGameCenterFragment extends ForegroundFragment {
    private SVGAImageView svgImageView;

    /*
    * type 0 则跳转至H5页
    * type 1 则直接弹起礼物包相关的页面
    * type 2 则跳转至本地H5页
    * */
    private void onGameInfoClicked(VoiceRoomBannerInfo.VoiceRoomGameInfo info, View view) {
        // A null info makes the tap do nothing, and any type other than 0, 1 or 2 falls to default
        // and is ignored.
        if (info != null) {
            switch (info.getType()) {
                case 0:
                    LocalH5Provider.getInstance().openUrl(getActivity(), info.getJump_address(), "104");
                    break;
                case 1:
                    Analytics.getInstance().trackClick("602");
                    // The gift pack is not opened here; the event is posted on the default
                    // EventBus for whichever subscriber shows the gift pack.
                    EventBus.getDefault().post(new ShowGiftPackEvent(info.getGift_id()));
                    break;
                case 2:
                    LocalH5Provider.getInstance().openLocalH5(getActivity(), info.getJump_address(), info.getLocal_path(), "104");
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_room_game_center;
    }

    @Override
    protected void initView(View view) {
        svgImageView = (SVGAImageView) view.findViewById(R.id.svg_image_view);
        // The "gifts" argument must already hold the info when initView runs. The click listener
        // captures this same object, so every later tap uses the values read here.
        VoiceRoomBannerInfo.VoiceRoomGameInfo gameInfo = (VoiceRoomBannerInfo.VoiceRoomGameInfo)getArguments().getSerializable("gameInfo");
        String urlStr = gameInfo.getIcon();
        view.setOnClickListener((view1) -> onGameInfoClicked(gameInfo, view1));
        SVGALoader.playSvgFromUrl(svgImageView, urlStr);
    }

    @Override
    protected BasePresenter createPresenter() {
        return null;
    }
}
