/*
 * Collects the user's birthday on a sign-up screen whose progress bar is full, then uploads a
 * pending local avatar, moves on to country registration, or submits the profile. initView builds
 * a TimerPicker inside the birthday container, preselects a date and shows it. The Next button
 * calls the picker's confirm, and the select listener applies a 16-year minimum age and writes the
 * birthday into the Information passed in the intent. The presenter's upload callbacks store the
 * avatar on both the Information and the cached user, then take the same proceedToNext path. The
 * screen registers on EventBus in initView and unregisters in onDestroy, so a CloseLoginEvent
 * finishes it.
 */
package vchat.account.login.view;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.innotech.deercommon.ui.FaceToolbar;
import com.innotech.deercommon.utils.StatusBarUtil;
import com.kevin.core.utils.DateUtil;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import kotlin.Pair;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jaaksi.pickerview.picker.BasePicker;
import org.jaaksi.pickerview.widget.DefaultCenterDecoration;
import org.jaaksi.pickerview.widget.PickerView;

import vchat.account.R;
import vchat.account.R2;
import vchat.account.login.bean.Information;
import vchat.account.login.contract.PersonalFillContract;
import vchat.account.login.presenter.PersonalFillPresenter;
import vchat.common.entity.response.UploadImageResponse;
import vchat.common.event.CloseLoginEvent;
import vchat.common.manager.UserManager;
import vchat.common.mvp.ForegroundActivity;
import vchat.common.widget.TimerPicker;
import vchat.common.widget.ToastUtils;

public class SelectBirthdayActivity extends ForegroundActivity<PersonalFillPresenter> implements
    PersonalFillContract.View {

  @BindView(R2.id.birthday)
  ContainerView birthday;
  @BindView(R2.id.next)
  TextView next;
  @BindView(R2.id.progressBar)
  ProgressBar progressBar;

  @BindView(R2.id.toolbar)
  FaceToolbar toolbar;

  /**
   * Created once in initView; onViewClicked calls confirm on it.
   */
  TimerPicker birthdayPicker;

  /**
   * Sign-up data received under the "information" extra; the birthday and the uploaded avatar are
   * written into it before it is forwarded to the country screen or the presenter.
   */
  private Information information;

  @Override
  protected int getLayoutId() {
    return R.layout.activity_select_birthday;
  }

  @Override
  protected void initView(Bundle savedInstanceState) {
    super.initView(savedInstanceState);
    toolbar.setOnBackClickListener(v -> onToolbarBack(v));

    // Read before the picker can fire, because the select listener and proceedToNext write into
    // this object; a missing extra leaves it null.
    information = (Information) getIntent().getSerializableExtra("information");
    progressBar.setProgress(100);
    TimerPicker.Builder builder = new TimerPicker.Builder(this,
        7,
        new TimerPicker.OnTimeSelectListener() {

          @Override
          public void onTimeSelect(TimerPicker picker, Date date) {
            String birthdayText = DateUtil.format(date, DateUtil.DEFAULT_PATTERN);
            Log.v("account_log", "birthday: " + birthdayText);
            // span in days; users must be at least 16 years old
            long ageDays = TimeUtils
                .getTimeSpanByNow(date, 86400000);
            // With 86400000 ms as the unit the span is counted in whole days, and abs removes the
            // sign. The limit 365 * 16 = 5840 days ignores leap days, so a birthday exactly 5840
            // days ago passes even though it is a few days short of sixteen calendar years.
            if (Math.abs(ageDays) < 365 * 16) {
              ToastUtils.show(getString(R.string.only_over_16_years_old_can_use_this_app));
            } else {
              information.birthday = birthdayText;
              Log.v("account_log--", information.toString());
              // With no server avatar yet, the local file is uploaded first and the flow continues
              // in onImageUploaded; if both avatar and localAvatarPath are empty, nothing happens
              // and the screen stays open.
              if (TextUtils.isEmpty(information.avatar)) {
                if (!TextUtils.isEmpty(information.localAvatarPath)) {
                  mPresenter.uploadImage(new File(information.localAvatarPath));
                }
              } else {
                proceedToNext();
              }
            }
          }
        });
    builder.setContainerView(birthday);

    // Values of column type 2 are shown as localized month names for 1 to 12, and any other value
    // falls back to a two-digit number with a 月 suffix. Every other column shows the plain number,
    // so 1998 stays "1998".
    builder.setFormatter(new TimerPicker.Formatter() {
      @Override
      public CharSequence format(TimerPicker picker, int type, int position, long value) {
        if (type == 2) {
          if (value == 1) {
            return getString(R.string.month_jan);
          } else if (value == 2) {
            return getString(R.string.month_Feb);
          } else if (value == 3) {
            return getString(R.string.month_mar);
          } else if (value == 4) {
            return getString(R.string.month_apr);
          } else if (value == 5) {
            return getString(R.string.month_may);
          } else if (value == 6) {
            return getString(R.string.month_jun);
          } else if (value == 7) {
            return getString(R.string.month_jul);
          } else if (value == 8) {
            return getString(R.string.month_aug);
          } else if (value == 9) {
            return getString(R.string.month_sep);
          } else if (value == 10) {
            return getString(R.string.month_oct);
          } else if (value == 11) {
            return getString(R.string.month_nov);
          } else if (value == 12) {
            return getString(R.string.month_dec);
          } else {
            return String.format("%02d月", value);
          }
        } else {
          return String.valueOf(value);
        }
      }
    });

    Long start = 283968000000L;
    // The range ends at the current time, so no future birthday can be picked.
    builder.setRangeDate(start, System.currentTimeMillis());
    // Styles each PickerView column: five visible rows, item size 52, text size 16, and a centre
    // decoration whose lines share the selected text colour; unselected text is grey.
    builder.setInterceptor(new BasePicker.Interceptor() {
      @Override
      public void intercept(PickerView view, LinearLayout.LayoutParams params) {
        view.setVisibleItemCount(5);
        view.setItemSize(52);
        view.setTextSize(16, 16);

        DefaultCenterDecoration decoration = new DefaultCenterDecoration(
            SelectBirthdayActivity.this);
        decoration.setLineColor(0xFFFD4109);
        view.setCenterDecoration(decoration);

        view.setColor(Color.parseColor("#FFFD4109"), Color.parseColor("#999999"));
      }
    });
    birthdayPicker = builder.create();
    // Preselects the stored user's birthday, parsed with the deprecated Date(String) constructor,
    // or else the date exactly 16 calendar years before today, which sits at the age limit.
    String birthday = UserManager.getInstance().getUser().birthday;
    if (!TextUtils.isEmpty(birthday)) {
      Date date = new Date(birthday);
      birthdayPicker.setSelectedDate(date.getTime());
    } else {
      Calendar calendar = Calendar.getInstance();
      calendar.add(Calendar.YEAR, -16);
      Date x5Date = calendar.getTime();
      Long value = x5Date.getTime();
      birthdayPicker.setSelectedDate(value);
    }
    birthdayPicker.show();
    // Paired with the unregister in onDestroy.
    EventBus.getDefault().register(this);
  }

  @Override
  protected int getStatusBarColor() {
    StatusBarUtil.setTranslucent(this);
    BarUtils.addMarginTopEqualStatusBarHeight(findViewById(android.R.id.content));
    return R.color.common_transparent;
  }

  private void onToolbarBack(View v) {
    finish();
  }

  /**
   * When nation is 0, the Information goes to the country_register route; any other value submits
   * it through the presenter's updateUserInfo.
   */
  private void proceedToNext() {
    if (information.nation == 0) {
      Postcard postcard = ARouter.getInstance().build("/account/country_register");
      postcard.withSerializable("information", information);
      postcard.navigation();
    } else {
      mPresenter.updateUserInfo(information);
    }
  }

  /**
   * The first value of the pair becomes the Information's avatar and the second the cached user's
   * avatar, which is saved before continuing.
   */
  @Override
  public void onAvatarUploaded(Pair<String, String> info) {
    information.avatar = info.getFirst();
    UserManager.getInstance().getUser().avatar = info.getSecond();
    UserManager.getInstance().saveUser();
    proceedToNext();
  }

  @Override
  public void onUpdateInfoFailed() {

  }

  @Override
  public void onUploadImageFailed() {

  }

  @Override
  @Nullable
  protected PersonalFillPresenter createPresenter() {
    return new PersonalFillPresenter();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Binds the @BindView fields once the base onCreate has run.
    ButterKnife.bind(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(this);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void close(CloseLoginEvent event) {
    finish();
  }

  /**
   * Same as onAvatarUploaded: the path goes to the Information, the URL goes to the cached user,
   * which is saved, and then the flow continues.
   */
  @Override
  public void onImageUploaded(UploadImageResponse response) {
    information.avatar = response.path;
    UserManager.getInstance().getUser().avatar = response.url;
    UserManager.getInstance().saveUser();
    proceedToNext();
  }

  @OnClick(R2.id.next)
  public void onViewClicked() {
    // When offline, a toast is shown and confirm is skipped, so no upload or update starts.
    if (!NetworkUtils.isConnected()) {
      ToastUtils.show(R.string.network_error);
      return;
    }
    birthdayPicker.confirm();
  }
}
