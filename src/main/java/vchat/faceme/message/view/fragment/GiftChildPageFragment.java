/*
 * Shows one page of gifts in a four-column grid, taking the gift list and page number from the
 * arguments that GiftFragment builds. A click records the gift's overall index in the shared
 * GiftManager and asks the parent GiftFragment to send, so this fragment must be hosted as a child
 * of GiftFragment.
 */
package vchat.faceme.message.view.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.kevin.core.utils.DensityUtil;

import java.util.ArrayList;

import vchat.common.entity.GiftBean;
import vchat.common.mvp.ForegroundFragment;
import vchat.faceme.message.R;
import vchat.faceme.message.presenter.GiftsFragmentPresenter;
import vchat.faceme.message.utily.GiftManager;
import vchat.faceme.message.view.adapter.GiftAdapter;
import vchat.faceme.message.view.adapter.GiftItemDecoration;

public class GiftChildPageFragment extends ForegroundFragment {
    RecyclerView recyclerView;
    GiftAdapter adapter;
    ArrayList<GiftBean> gifts;
    /**
     * Zero-based page index; it stays 0 when no arguments were passed.
     */
    int page = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_giftchildpage;
    }

    @Override
    protected void initView(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.gift_list);
        Bundle arguments = getArguments();
        if (arguments != null) {
            gifts = arguments.getParcelableArrayList("gifts");
            page = arguments.getInt("gift_page");
        }
        // The adapter is given the page number as well as the gifts.
        adapter = new GiftAdapter(page);
        initLayoutManager();
        recyclerView.addItemDecoration(new GiftItemDecoration(DensityUtil.dp2px(getContext(), 6)));
        recyclerView.setAdapter(adapter);
        adapter.setNewData(gifts);
        adapter.setOnItemClickListener((adapter, view1, position) -> {
            onGiftClick(adapter, view1, position);

        });
    }

    /**
     * Turns a position on this page into an overall gift index, page*8+position, so position 3 on
     * page 2 selects gift 19. This must match the page size GiftFragment uses when it splits the
     * list.
     */
    private void onGiftClick(BaseQuickAdapter adapter, View view, int position) {
        // each page holds 8 gifts
        GiftManager.getInstance().setSelectedIndex(page * 8 + position);
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            // The cast requires the parent to be a GiftFragment.
            GiftFragment giftFragment = (GiftFragment) parentFragment;
            giftFragment.requestGifts();

        }
    }

    protected void initLayoutManager() {
        // Four columns, so a full page of eight shows as two rows.
        LinearLayoutManager layoutManager = new GridLayoutManager(getContext(), 4);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    protected GiftsFragmentPresenter createPresenter() {
        return new GiftsFragmentPresenter();
    }


}
