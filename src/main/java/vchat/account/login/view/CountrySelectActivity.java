/*
 * Lets the user pick a country and returns it to the caller. On creation it reads an optional
 * preselected code, builds the adapter over the shared countries list and starts loading. The load
 * runs CountryManager.getCountriesByType through RxTools2Kt.exec, which yields a SparseArray of
 * lists. On success, the first list, followed by a placeholder entry and then the second list, is
 * copied into countries, and the index matching the preselected code is recorded. A failure, or an
 * empty second list, shows the error view, whose button loads again. A tap puts code, flag, name
 * and id into the result and finishes. A CloseLoginEvent also closes the screen.
 */
package vchat.account.login.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.innotech.deercommon.ui.FaceToolbar;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;

import vchat.account.R;
import vchat.account.R2;
import vchat.account.login.adapter.CountryAdapter;
import vchat.common.event.CloseLoginEvent;
import vchat.common.manager.CountryManager;
import vchat.common.mvp.ForegroundActivity;
import vchat.common.mvp.IExec;
import vchat.common.mvp.LocaleException;
import vchat.common.mvp.RxTools2Kt;
import vchat.common.widget.ErrorView;

@Route(path = "/account/country_select")
public class CountrySelectActivity extends ForegroundActivity {


    @BindView(R2.id.toolbar)
    FaceToolbar toolbar;
    @BindView(R2.id.recycler_view)
    RecyclerView recyclerView;
    @BindView(R2.id.bad_net_error_view)
    ErrorView badNetErrorView;
    CountryAdapter adapter;
    /**
     * This is the same list object passed to the CountryAdapter constructor and to
     * updateCountries; it is cleared and refilled on each successful load.
     */
    List<CountryManager.Country> countries = new ArrayList<>();
    private String initialCode;
    /**
     * Stays at -1 until a loaded country's code equals initialCode; it is then replaced by each
     * tap.
     */
    private int selectedIndex = -1;

    private void loadCountries() {
        RxTools2Kt.exec(new IExec<SparseArray<List<CountryManager.Country>>>() {
            @Override
            public void onError(@NotNull LocaleException e) {
                badNetErrorView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(SparseArray<List<CountryManager.Country>> result) {


                // valueAt reads by index in key order, so this checks the second group; if that
                // group is empty, the error view is shown just as for a failure.
                if (result.valueAt(1).size() > 0) {
                    badNetErrorView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    // Clearing first means a retry after an earlier success replaces the entries
                    // instead of adding them a second time.
                    countries.clear();
                    // Appends a placeholder Country, built with the string "hot" and empty or zero
                    // fields, to the end of the first group's own list, so it lands between the
                    // two groups. Example: with 3 and 200 entries, countries holds 204 items and
                    // the placeholder is at index 3.
                    result.valueAt(0).add(new CountryManager.Country(0, "hot", "", "", "", 0));
                    countries.addAll(result.valueAt(0));
                    countries.addAll(result.valueAt(1));
                    // The loop does not break, so if the code appears in both groups, the later
                    // match wins. Example: matches at indexes 1 and 50 leave selectedIndex at 50.
                    for (int i = 0; i < countries.size(); i++) {
                        if (!TextUtils.isEmpty(initialCode) && initialCode.equals(countries.get(i).getCode())) {
                            selectedIndex = i;
                        }
                    }
                    adapter.updateCountries(countries);

                } else {
                    badNetErrorView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            }

            @Override
            public SparseArray<List<CountryManager.Country>> doInBackground() throws Exception {
                return CountryManager.Companion.getInstance().getCountriesByType();
            }
        });
    }

    private void onCountryItemClick(CountryAdapter adapter, View view, int group, int position) {
        // The old checkmark is hidden only when the screen was opened with a code and a different
        // row is tapped; the view holder may be null when that row is off-screen.
        if (!TextUtils.isEmpty(initialCode) && selectedIndex != position) {
            adapter.hideCheckmark(recyclerView.findViewHolderForLayoutPosition(selectedIndex), selectedIndex);
        }
        selectedIndex = position;
        adapter.selectCountry(position);
        Intent intent = new Intent();
        // The selected country goes back as extras "code", "flag", "name" and "nation", with
        // "nation" holding getId.
        intent.putExtra("code", countries.get(selectedIndex).getCode());
        intent.putExtra("flag", countries.get(selectedIndex).getFlag());
        intent.putExtra("name", countries.get(selectedIndex).getName());
        intent.putExtra("nation", countries.get(selectedIndex).getId());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void onRetryClick(View view) {
        loadCountries();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void close(CloseLoginEvent event) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_select);
        toolbar.setTitleRes(R.string.string_country);
        toolbar.getLeftTitle().setTextColor(getResources().getColor(R.color.common_color_212121));
        toolbar.getLeftTitle().setTextSize(20);
        toolbar.getLeftImage().setVisibility(View.GONE);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new CountryAdapter(countries);
        // The code is read before loadCountries starts, so the match loop in onSuccess can use it.
        initialCode = getIntent().getStringExtra("code");
        if (!TextUtils.isEmpty(initialCode)) {
            adapter.setSelectedCode(initialCode);
        }
        recyclerView.setAdapter(adapter);
        loadCountries();
        // The group argument is not used; position indexes the flat countries list.
        adapter.setOnItemClickListener((adapter, view, group, position) -> {
            onCountryItemClick(adapter, view, group, position);
        });
        badNetErrorView.getBtn().setOnClickListener(view -> {
            onRetryClick(view);
        });
        // Registration here is paired with the unregister in onDestroy, so the close handler stops
        // receiving events once the activity is destroyed.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
