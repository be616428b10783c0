/*
 * Backs the gift panel: it fetches the user's VIP info and the gift catalogue through background
 * Exec tasks and pushes each result to the view. It also forwards a send request to the hosting
 * activity. Sending depends on GiftManager's shared selected index, which must point into the list
 * passed to sendGift, and on the gift image already being in FaceImageView's local cache;
 * otherwise nothing is sent. The activity does the actual sending through ISendGift.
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
import vchat.common.greendao.user.UserBase;
import vchat.common.manager.VipManager;
import vchat.common.mvp.ExecPresenter;
import vchat.common.mvp.LocaleException;
import vchat.faceme.message.contract.GiftFragmentContract;
import vchat.faceme.message.utily.GiftManager;
import vchat.faceme.message.view.iv.ISendGift;

public class GiftsFragmentPresenter extends GiftFragmentContract.Presenter {
    @Override
    public void loadVipInfo() {
        // VipManager supplies the info, and onResult passes it on as long as a view is set, even
        // when it is null.
        execInternal(new ExecPresenter.Exec<VipManager.VipInfo>(false) {
            @Override
            protected VipManager.VipInfo compute() throws Exception {
                return VipManager.Companion.getInstance().getVipInfo();
            }

            @Override
            protected void onResult(VipManager.VipInfo vipInfo) {
                if (GiftsFragmentPresenter.this.view != null) {
                    ((GiftFragmentContract.View) GiftsFragmentPresenter.this.view).showVipInfo(vipInfo);
                }
            }
        });
    }

    @Override
    public void loadGifts() {
        execInternal(new ExecPresenter.Exec<GiftToolsResponse>(false) {
            // On a failed request the base error handling runs first, then an attached view is
            // told to show its load error state.
            @Override
            protected void reportError(@NotNull LocaleException localeException) {
                super.reportError(localeException);
                if (GiftsFragmentPresenter.this.isViewAttached()) {
                    ((GiftFragmentContract.View) GiftsFragmentPresenter.this.view).showLoadError();
                }
            }

            @Override
            protected GiftToolsResponse compute() throws Exception {
                // Requests the gift list from the GetGiftTools path without parameters.
                RestClientBuilder builder = RestClient.builder();
                builder.url("/xchat/common/commonApi/GetGiftTools");
                return (GiftToolsResponse) builder.build(GiftToolsResponse.class).execute();
            }

            @Override
            protected void onResult(GiftToolsResponse giftToolsResponse) {
                // The response's list goes to the view only while the view is attached.
                if (GiftsFragmentPresenter.this.isViewAttached()) {
                    ((GiftFragmentContract.View) GiftsFragmentPresenter.this.view).showGifts(giftToolsResponse.getList());
                }
            }
        });
    }

    @Override
    public void sendGift(Fragment fragment, ArrayList<GiftBean> arrayList, UserBase userBase) {
        // A negative index means no gift is selected, so nothing happens. The index must also be
        // below the list size. Example: with 5 gifts, index 2 sends the third gift, and index -1
        // returns without sending.
        int position = GiftManager.getInstance().getSelectedIndex();
        if (position >= 0 && arrayList != null && arrayList.size() > 0) {
            GiftBean giftBean = arrayList.get(position);
            // The gift image must already be cached locally before it can be sent
            String path = FaceImageView.getCachedFilePath(giftBean.getGiftUrl());
            // A null path means the image is not cached yet; the method only logs and returns, so
            // the send has to be requested again later.
            if (path == null) {
                LogUtil.log("chat_conversation", "发送礼物=》图片还没有下载完");
                return;
            }
            LogUtil.log("chat_conversation", "发送礼物=》图片：" + path);
            // The recipient's getRyId value and user id both go to the activity. A host that does
            // not implement ISendGift receives nothing.
            if (fragment != null && userBase != null) {
                FragmentActivity activity = fragment.getActivity();
                if (activity instanceof ISendGift) {
                    ((ISendGift) activity).sendGift(userBase.getRyId(), giftBean, userBase.getUserId());
                }
            }
        }
    }
}
