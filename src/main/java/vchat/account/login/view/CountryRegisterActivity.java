/*
 * Shows the registration countries, with the hot ones above the full list, and saves the sign-up
 * profile carried in the intent as soon as one is picked. The adapter is built on the activity's
 * own countries list, which the background load refills in place. A pick marks the row, writes its
 * id into the profile's nation and calls PersonalFillPresenter.updateUserInfo. On success that
 * presenter opens home and posts CloseLoginEvent, which this screen, registered on EventBus from
 * initView to onDestroy, answers by finishing.
 */
package vchat.account.login.view;

import android.os.Bundle;
import android.util.SparseArray;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.innotech.deercommon.ui.FaceToolbar;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;

import vchat.account.R;
import vchat.account.R2;
import vchat.account.login.adapter.CountryAdapter;
import vchat.account.login.bean.Information;
import vchat.account.login.contract.PersonalFillContract;
import vchat.account.login.presenter.PersonalFillPresenter;
import vchat.common.entity.response.UploadImageResponse;
import vchat.common.event.CloseLoginEvent;
import vchat.common.manager.CountryManager;
import vchat.common.mvp.ForegroundActivity;
import vchat.common.mvp.IExec;
import vchat.common.mvp.LocaleException;
import vchat.common.mvp.RxTools2Kt;

/**
 * Last sign-up step for users without a country: picking one of the registration countries saves
 * the profile. Expects an Information extra under "information".
 */
@Route(path = "/account/country_register")
public class CountryRegisterActivity extends ForegroundActivity<PersonalFillPresenter> implements
        PersonalFillContract.View {

    @BindView(R2.id.toolbar)
    FaceToolbar toolbar;
    @BindView(R2.id.recycler_view)
    RecyclerView recyclerView;

    /**
     * The adapter holds this same instance. It starts empty, so the list shows nothing until the
     * load ends.
     */
    private final List<CountryManager.Country> countries = new ArrayList<>();
    private CountryAdapter adapter;
    private Information information;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_country_register;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        // Read once; nation is the only field this screen changes before saving.
        information = (Information) getIntent().getSerializableExtra("information");
        toolbar.setTitleRes(R.string.string_country);
        toolbar.setOnBackClickListener(v -> finish());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CountryAdapter(countries);
        // The group is ignored: hot and full-list rows are handled alike, by their position.
        adapter.setOnItemClickListener((a, view, group, position) -> onCountryPicked(position));
        recyclerView.setAdapter(adapter);
        loadCountries();
        // Stays registered until onDestroy, so the CloseLoginEvent that follows a successful save
        // finishes this screen.
        EventBus.getDefault().register(this);
    }

    /** Hot registration countries first, then all of them, as the country picker shows them. */
    private void loadCountries() {
        RxTools2Kt.exec(new IExec<SparseArray<List<CountryManager.Country>>>() {
            @Override
            public SparseArray<List<CountryManager.Country>> doInBackground() {
                // Runs off the main thread through RxTools2Kt.exec; onSuccess reads keys 0 and 1
                // of the result, in that order.
                return CountryManager.Companion.getInstance().getCountriesByType();
            }

            @Override
            public void onSuccess(SparseArray<List<CountryManager.Country>> result) {
                // The result may arrive after the screen has started closing; it is then dropped.
                if (isFinishing()) {
                    return;
                }
                // The list is cleared first so a repeated load does not append a second copy. The
                // same list the adapter holds is refilled, then updateCountries rebinds every row.
                countries.clear();
                countries.addAll(result.get(0));
                countries.addAll(result.get(1));
                adapter.updateCountries(countries);
            }

            // A failed load leaves the list empty, and the user is shown nothing.
            @Override
            public void onError(@NotNull LocaleException e) {
            }
        });
    }

    private void onCountryPicked(int position) {
        // The row is marked before the request, and the save is not awaited, so each further pick
        // sends another full update.
        adapter.selectCountry(position);
        // The server stores the picked country's id as nation, not its dialling code.
        information.nation = countries.get(position).getId();
        mPresenter.updateUserInfo(information);
    }

    @Nullable
    @Override
    protected PersonalFillPresenter createPresenter() {
        return new PersonalFillPresenter();
    }

    @Override
    public void onImageUploaded(UploadImageResponse response) {
        // Nothing is uploaded from this screen.
    }

    @Override
    public void onAvatarUploaded(Pair<String, String> pathAndUrl) {
        // Nothing is uploaded from this screen.
    }

    @Override
    public void onUploadImageFailed() {
    }

    @Override
    public void onUpdateInfoFailed() {
        // The presenter has shown the error; another country can be picked to try again.
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void close(CloseLoginEvent event) {
        // Posted by PersonalFillPresenter after a successful save and delivered on the main
        // thread.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
