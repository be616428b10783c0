/*
 * Screen for picking recent chats, groups and friends to forward a resource to, driven by a
 * presenter that owns all list data and selection state. It reads the resource from the intent
 * extras and closes at once if none is present; otherwise it builds the two lists and asks the
 * presenter for the initial entries. Typing in the search box is debounced and forwarded to the
 * presenter's search. Tapping a row toggles its selection, and the send button hands the chosen
 * targets to the presenter. The presenter pushes results back through showSearchResults and
 * showSelectedUsers, and a MessageSendSuccessEvent on the event bus closes the screen.
 */
package vchat.contacts.search.transmit;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.innotech.deercommon.ui.FaceToolbar;
import com.jakewharton.rxbinding3.widget.RxTextView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import vchat.common.entity.SearchTransmitBean;
import vchat.common.entity.TransmitResourceBean;
import vchat.common.event.MessageSendSuccessEvent;
import vchat.common.mvp.ForegroundActivity;
import vchat.contacts.R;
import vchat.contacts.R2;
import vchat.contacts.widget.ClearableEditText;

@Route(path = "/contacts/search/transmit")
public class SearchTransmitActivity extends ForegroundActivity<SearchTransmitPresent> implements SearchTransmitContract.View {
    @BindView(R2.id.mFaceToolbar)
    FaceToolbar mFaceToolbar;
    @BindView(R2.id.et_search)
    ClearableEditText etSearch;
    @BindView(R2.id.search_container)
    ConstraintLayout searchContainer;
    @BindView(R2.id.selected_container)
    LinearLayout selectedContainer;
    @BindView(R2.id.rv_search)
    RecyclerView rvSearch;
    @BindView(R2.id.rv_selected)
    RecyclerView rvSelected;
    @BindView(R2.id.send_container)
    LinearLayout sendContainer;

    private SearchTransmitAdapter transmitAdapter;
    private SearchSelectedContactAdapter selectedAdapter;


    @OnClick({R2.id.send_container})
    public void onViewClick(View view) {
        if (view.getId() == R.id.send_container) {
            // Passes the activity's copy of the resource; the presenter uses this argument only to
            // pick a handler and sends its own copy, set in initData.
            presenter.sendToSelected(resourceBean);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.contacts_activity_search_transmit;
    }


    /**
     * Stays null until initData reads the "key_resource_bean" extra; the screen does not stay open
     * without it.
     */
    private TransmitResourceBean resourceBean;

    @Override
    protected void initData(Bundle savedInstanceState) {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            resourceBean = bundle.getParcelable("key_resource_bean");
        }
        // A missing bundle or missing extra both land here, and the screen finishes before any
        // view or listener is set up.
        if (resourceBean == null) {
            ToastUtils.showShort(getString(R.string.contacts_sys_error));
            finish();
        } else {
            initViews();
            initListeners();
            presenter.setResourceBean(resourceBean);
            // Starts the background loads; each one that finishes makes the presenter re-run the
            // current search, so the list fills in step by step.
            presenter.loadConversations();

        }
        // Registered on both the success and the finish path, which keeps it paired with the
        // unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    private void initViews() {
        mFaceToolbar.setLeftText(getString(R.string.common_cancel));
        mFaceToolbar.setTitle(getString(R.string.search_send_to));
        mFaceToolbar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        transmitAdapter = new SearchTransmitAdapter(this);
        selectedAdapter = new SearchSelectedContactAdapter(new ArrayList<>());
        rvSearch.setLayoutManager(new LinearLayoutManager(this));
        rvSelected.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        rvSearch.setAdapter(transmitAdapter);
        // Row changes from selection toggles update without item animations.
        rvSearch.setItemAnimator(null);
        rvSelected.setAdapter(selectedAdapter);
        rvSelected.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
                int position = layoutParams.getViewAdapterPosition();
                // Both branches set the same 10dp right offset, so every selected chip, the first
                // one included, gets a 10dp gap after it.
                if (position == 0) { //设置item右边的偏移量
                    outRect.set(0, 0, SizeUtils.dp2px(10), 0);
                } else {
                    outRect.set(0, 0, SizeUtils.dp2px(10), 0);
                }
            }
        });
    }

    @SuppressLint("CheckResult")
    private void initListeners() {
        // skip(1) drops the emission RxTextView makes for the box's current text on subscribe, so
        // the first search comes from real typing. debounce waits 300 ms after the last keystroke,
        // and observeOn brings the result back to the main thread before it reaches the presenter.
        RxTextView.textChanges(etSearch)
                .skip(1L)
                .debounce(300L, TimeUnit.MILLISECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(charSequence -> onSearchTextChanged(charSequence));
        selectedAdapter.setOnItemChildClickListener((adapter, view, position) -> view.getId());
        transmitAdapter.setSearchItemClickListener(new SearchTransmitAdapter.SearchItemClickListener() {
            @Override
            public void onItemClick(SearchTransmitBean searchTransmitBean) {
                // Row taps go straight to the presenter, which decides selection and enforces the
                // maximum count.
                presenter.toggleSelect(searchTransmitBean);
            }
        });
    }


    @Override
    public void showSearchResults(List<SearchTransmitBean> transmitBeans) {
        transmitAdapter.setData(transmitBeans);
    }

    @Override
    public void showSelectedUsers(List<SearchTransmitBean> transmitBeans) {
        // An empty selection only hides the chip row; the adapter keeps its old data until the
        // next non-empty update.
        if (transmitBeans.isEmpty()) {
            selectedContainer.setVisibility(View.GONE);
        } else {
            selectedContainer.setVisibility(View.VISIBLE);
            selectedAdapter.setNewData(transmitBeans);
            selectedAdapter.notifyDataSetChanged();
        }
    }


    @Nullable
    @Override
    protected SearchTransmitPresent createPresenter() {
        return new SearchTransmitPresent();
    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters in onDestroy, pairing with the register in initData.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Both empty and whitespace-only input become "", and the presenter treats "" as "show the
     * default list" rather than as a search.
     */
    private void onSearchTextChanged(CharSequence charSequence) throws Exception {
        if (!TextUtils.isEmpty(charSequence.toString().trim())) {
            presenter.search(charSequence.toString().trim());
        } else {
            presenter.search("");
        }

    }

    /**
     * A successful send anywhere in the app closes this picker on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageSendSuccessEvent(MessageSendSuccessEvent transmitMessageSendSuccess) {
        finish();
    }
}
