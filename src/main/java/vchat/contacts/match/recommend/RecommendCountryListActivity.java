package vchat.contacts.match.recommend;

import android.os.Bundle;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;

import vchat.common.mvp.ForegroundActivity;
import vchat.common.mvp.ForegroundPresenter;
import vchat.contacts.R;

/**
 * All the users of one country of the explore screen (a VIP's way in from a country card):
 * extras country_id and country_name.
 */
@Route(path = "/contacts/match/recommend_country_list")
public class RecommendCountryListActivity extends ForegroundActivity<ForegroundPresenter> {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_recommend_country_list;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        TextView title = findViewById(R.id.country_list_title);
        title.setText(getIntent().getStringExtra("country_name"));
        findViewById(R.id.country_list_back).setOnClickListener(v -> finish());
        // Only on first creation. After a recreation the fragment manager restores the fragment,
        // and adding it again would stack a second list.
        if (savedInstanceState == null) {
            // A missing extra opens the all-countries page.
            int countryId = getIntent().getIntExtra("country_id", 0);
            // Opened as VIP, since this screen is the way in from a VIP's country card.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.country_list_container, ExplorePagerListFragment.Companion.newInstance(countryId, true))
                    .commit();
        }
    }
}
