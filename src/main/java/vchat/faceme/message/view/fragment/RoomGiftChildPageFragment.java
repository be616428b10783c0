/*
 * Shows one page of gifts in a four-column grid, built from the "gifts" slice and "gift_page"
 * index that RoomGiftFragment puts in its arguments. Tapping a normal gift writes its index across
 * the whole list into GiftManager's shared selection, then asks the parent to redraw every page so
 * all of them bind against the new selection. Tapping a gift pack logs a click and posts a
 * ShowGiftPackEvent with that gift's id. A show event is logged on each view setup when the page
 * contains at least one pack.
 */
package vchat.faceme.message.view.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.kevin.core.utils.DensityUtil;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import vchat.common.analytics.Analytics;
import vchat.common.entity.GiftBean;
import vchat.common.event.ShowGiftPackEvent;
import vchat.common.mvp.ForegroundFragment;
import vchat.faceme.message.R;
import vchat.faceme.message.presenter.RoomGiftsFragmentPresenter;
import vchat.faceme.message.utily.GiftManager;
import vchat.faceme.message.view.adapter.GiftItemDecoration;
import vchat.faceme.message.view.adapter.RoomGiftListAdapter;

public class RoomGiftChildPageFragment extends ForegroundFragment {
    ArrayList<GiftBean> gifts;
    RecyclerView giftList;
    RoomGiftListAdapter giftAdapter;
    int page = 0;

    //判断是否有礼物包类型的礼物
    private boolean hasPackGift() {
        // Scans the whole page and stops at the first gift of type 1.
        for (int i = 0; i < gifts.size(); i++) {
            if (gifts.get(i).getType() == 1) {
                return true;
            }
        }
        return false;
    }

    private void onGiftItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
        //0 普通礼物 1.礼物包
        switch (gifts.get(position).getType()) {
            case 0:
                // The selection is global across pages: page * 8 + position, so position 3 on page
                // 2 becomes 19. The 8 must match the page size that RoomGiftFragment uses to split
                // the list, or the send button picks the wrong gift.
                GiftManager.getInstance().setSelectedIndex(page * 8 + position);
                // The cast assumes the parent is a RoomGiftFragment. When there is no parent the
                // other pages are not refreshed.
                Fragment parent = getParentFragment();
                if (parent != null) {
                    ((RoomGiftFragment) parent).refreshChildPages();
                }
                break;
            case 1:
                Analytics.getInstance().trackClick("604");
                EventBus.getDefault().post(new ShowGiftPackEvent(gifts.get(position).getId()));
                break;
            default:
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_giftchildpage;
    }

    @Override
    protected void initView(View view) {
        giftList = (RecyclerView) view.findViewById(R.id.gift_list);

        if (getArguments() != null) {
            // Without arguments, gifts stays null and page stays 0.
            gifts = getArguments().getParcelableArrayList("gifts");
            page = getArguments().getInt("gift_page");
        }

        giftAdapter = new RoomGiftListAdapter(gifts, page);
        initLayoutManager();
        // Puts 6dp of spacing between grid items, converted to pixels for this screen.
        giftList.addItemDecoration(new GiftItemDecoration(DensityUtil.dp2px(getContext(), 6.0F)));
        giftList.setAdapter(giftAdapter);
        giftAdapter.setOnItemClickListener((BaseQuickAdapter.OnItemClickListener) (baseQuickAdapter, view1, i) -> onGiftItemClick(baseQuickAdapter, view1, i));
        if (hasPackGift()) {
            Analytics.getInstance().trackShow("603");
        }
    }

    @Override
    protected RoomGiftsFragmentPresenter createPresenter() {
        return new RoomGiftsFragmentPresenter();
    }

    /**
     * Called by the parent after the selection changes; it rebinds every item on this page.
     */
    public void refreshAdapter() {
        giftAdapter.notifyDataSetChanged();
    }

    protected void initLayoutManager() {
        // Four columns, so a full page of 8 gifts fills two rows.
        GridLayoutManager glm = new GridLayoutManager(getContext(), 4);
        glm.setOrientation(GridLayoutManager.VERTICAL);
        giftList.setLayoutManager(glm);
    }
}
