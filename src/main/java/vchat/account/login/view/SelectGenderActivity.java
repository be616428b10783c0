/*
 * Lets the user pick a gender during sign-up and routes to the next step. Tapping a face sets
 * information.gender to 1 or 2, highlights that option with background alpha, label colour, bold
 * type and a marker view, and enables Next. Next forwards the Information extra: gender 1 goes
 * straight to SelectBirthdayActivity, and any other value opens VerifyGenderActivity for a result.
 * An OK result clears the female choice. EventBus registration in initView and unregistration in
 * onDestroy let a CloseLoginEvent finish the screen.
 */
package vchat.account.login.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.OnClick;

import com.blankj.utilcode.util.BarUtils;
import com.innotech.deercommon.base.BaseActivity;
import com.innotech.deercommon.ui.FaceToolbar;
import com.innotech.deercommon.utils.StatusBarUtil;
import com.kevin.core.imageloader.FaceImageView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import vchat.account.R;
import vchat.account.R2;
import vchat.account.login.bean.Information;
import vchat.common.event.CloseLoginEvent;

public class SelectGenderActivity extends BaseActivity {
  @BindView(R2.id.face_male)
  FaceImageView face_male;
  @BindView(R2.id.face_female)
  FaceImageView face_female;
  @BindView(R2.id.view_female)
  FaceImageView female;
  @BindView(R2.id.view_male)
  FaceImageView male;
  @BindView(R2.id.next)
  TextView next;
  @BindView(R2.id.tv_female)
  TextView tv_female;
  @BindView(R2.id.tv_male)
  TextView tv_male;
  @BindView(R2.id.toolbar)
  FaceToolbar toolbar;
  @BindView(R2.id.progressBar)
  ProgressBar progressBar;

  /**
   * Received under the "information" extra in initView; gender and verifyPhoto are written here
   * before it is passed on.
   */
  private Information information;

  @Override
  protected int getLayoutId() {
    return R.layout.activity_select_gender;
  }

  @Override
  protected void initView(Bundle savedInstanceState) {
    super.initView(savedInstanceState);
    toolbar.setOnBackClickListener(v -> onToolbarBack(v));
    progressBar.setProgress(66);
    information = (Information) getIntent().getSerializableExtra("information");
    EventBus.getDefault().register(this);
    // Both faces start dimmed at alpha 100 out of 255; a value of 250 marks the chosen one.
    face_male.getBackground().setAlpha(100);
    face_female.getBackground().setAlpha(100);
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

  @OnClick({R2.id.face_male, R2.id.face_female, R2.id.next})
  public void onViewClicked(View view) {
    int i = view.getId();
    if (i == R.id.face_male) {
      next.setEnabled(true);
      male.setVisibility(View.VISIBLE);
      female.setVisibility(View.INVISIBLE);
      information.gender = 1;
      face_female.getBackground().setAlpha(100);
      face_male.getBackground().setAlpha(250);
      tv_male.setTextColor(ContextCompat.getColor(this, R.color.color_3F96F8));
      tv_female.setTextColor(ContextCompat.getColor(this, R.color.common_color_212121));
      tv_male.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
      tv_female.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
    } else if (i == R.id.face_female) {
      next.setEnabled(true);
      male.setVisibility(View.INVISIBLE);
      female.setVisibility(View.VISIBLE);
      information.gender = 2;
      face_female.getBackground().setAlpha(250);
      face_male.getBackground().setAlpha(100);
      tv_male.setTextColor(ContextCompat.getColor(this, R.color.common_color_212121));
      tv_female.setTextColor(ContextCompat.getColor(this, R.color.color_FD4109));
      tv_female.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
      tv_male.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
    } else if (i == R.id.next) {
      // Cleared on every Next, so a value from an earlier attempt is not forwarded.
      information.verifyPhoto = "";
      // Only gender 1 skips verification. Gender 2, or 0 if Next were ever enabled without a
      // choice, goes through VerifyGenderActivity with request code 1.
      if (information.gender == 1) {
        startActivity(new Intent(this, SelectBirthdayActivity.class)
            .putExtra("information", information));
      } else {
        startActivityForResult(new Intent(this, VerifyGenderActivity.class)
            .putExtra("information", information), 1);
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Any RESULT_OK, whatever the request code, undoes the female choice. Gender goes back to 0,
    // Next is disabled, the face is dimmed and the label is reset, so the user must choose again.
    // The male marker is not touched, because choosing female already hid it.
    if (resultCode == Activity.RESULT_OK) {
      next.setEnabled(false);
      female.setVisibility(View.INVISIBLE);
      information.gender = 0;
      face_female.getBackground().setAlpha(100);
      tv_female.setTextColor(ContextCompat.getColor(this, R.color.common_color_212121));
      tv_female.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
    }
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
}
