package vchat.contacts.match.recommend;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

import vchat.common.analytics.Analytics;
import vchat.common.entity.ProductInfo;
import vchat.common.manager.VipChangeEvent;
import vchat.common.mvp.ForegroundActivity;
import vchat.common.presenter.BecomeVipContractView;
import vchat.common.presenter.BecomeVipPresenter;
import vchat.common.widget.dialog.RoomPayListDialog;
import vchat.contacts.R;

/**
 * VIP plans (getVipList) for a non-VIP user who swiped past the free first country page of
 * Explore. The first plan is preselected; subscribing opens the pay-channel sheet for the chosen
 * plan (Google Play subscriptions go through PayPresenter). When a purchase makes the user VIP the
 * screen closes with RESULT_OK; leaving without becoming VIP answers RESULT_OK with
 * become_vip_back 1, which takes the pager back to the free page.
 */
public class BecomeVipActivity extends ForegroundActivity<BecomeVipPresenter> implements BecomeVipContractView {

    /** "from" of the orders opened here (Explore country pages). */
    private static final String FROM = "70";

    private final Adapter adapter = new Adapter();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_become_vip;
    }

    @Nullable
    @Override
    protected BecomeVipPresenter createPresenter() {
        return new BecomeVipPresenter();
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        RecyclerView recyclerView = findViewById(R.id.become_vip_products);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // A tap moves the single selection to the tapped plan.
        adapter.setOnItemClickListener((a, view, position) -> adapter.select(position));
        findViewById(R.id.become_vip_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.become_vip_subscribe).setOnClickListener(this::onSubscribeClick);
        // Registered here and unregistered in onDestroy; the pair must stay matched.
        EventBus.getDefault().register(this);
        presenter.getVipList();
    }

    @Override
    public void showProducts(@Nullable List<ProductInfo> products) {
        adapter.setNewData(products);
        // Preselects the first plan. With no plans, select(0) leaves nothing selected and
        // subscribing does nothing.
        adapter.select(0);
    }

    private void onSubscribeClick(View view) {
        ProductInfo product = adapter.getSelected();
        // No plan selected means nothing to buy.
        if (product == null) {
            return;
        }
        Analytics.getInstance().trackClick(FROM);
        new RoomPayListDialog(product, FROM, product.getName()).showDialog(getSupportFragmentManager());
    }

    /** The purchase was verified and the user is VIP now: the locked pages open. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipChange(VipChangeEvent event) {
        // Only a change to VIP closes the screen. isFinishing keeps a second event from finishing
        // it again.
        if (event.getInfo() != null && event.getInfo().isVip() && !isFinishing()) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Both ways out answer RESULT_OK, so the caller tells leaving from buying by this extra
        // alone.
        Intent data = new Intent();
        data.putExtra("become_vip_back", 1);
        setResult(RESULT_OK, data);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /** The plans, one of them selected. */
    private static class Adapter extends BaseQuickAdapter<ProductInfo, BaseViewHolder> {
        private int selected = -1;

        Adapter() {
            super(R.layout.item_become_vip);
        }

        void select(int position) {
            // A position past the end clears the selection; on an empty list, 0 gives -1.
            selected = position < getData().size() ? position : -1;
            notifyDataSetChanged();
        }

        @Nullable
        ProductInfo getSelected() {
            // Checked again because the data may have been replaced since the selection was made.
            return selected >= 0 && selected < getData().size() ? getData().get(selected) : null;
        }

        @Override
        protected void convert(BaseViewHolder helper, ProductInfo item) {
            helper.setText(R.id.become_vip_name, item.getName());
            helper.setText(R.id.become_vip_price, item.getDisplay_country_price());
            helper.setText(R.id.become_vip_day_price, helper.itemView.getContext()
                    .getString(R.string.become_vip_per_day, String.valueOf(item.getDisplay_day_price())));
            String origin = item.getDisplay_country_origin_price();
            // The origin price shows only when present and above the real price, for example 9.99
            // over 4.99. Otherwise the field is blank.
            boolean discounted = !TextUtils.isEmpty(origin) && item.getOrigin_price() > item.getReal_price();
            android.widget.TextView originView = helper.getView(R.id.become_vip_origin_price);
            originView.setText(discounted ? origin : "");
            // Always struck through; a blank text shows nothing.
            originView.setPaintFlags(originView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            // The check mark shows on the selected row only. select rebinds every row, so the old
            // mark goes.
            helper.setVisible(R.id.become_vip_checked, helper.getAdapterPosition() == selected);
        }
    }
}
