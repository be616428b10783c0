/*
 * Shows the settings screen: a version label, links to the blocked list, help, agreement and
 * policy pages, sharing, logout, and an invite-code section. onCreate inflates the layout and
 * binds the ButterKnife fields, then initViews wires the code input and a throttled submit button
 * by hand, and submitted codes go to the presenter. The presenter reports back through the four
 * showInvite callbacks. These switch between showing the inviter and showing code entry, and can
 * open a dialog that starts a video call through the CallPresenter registered before presenter
 * setup.
 */
package vchat.account.login.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.launcher.ARouter;
import com.innotech.deercommon.ui.FaceToolbar;
import com.jakewharton.rxbinding3.view.RxView;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import org.greenrobot.eventbus.EventBus;

import vchat.account.R;
import vchat.account.R2;
import vchat.account.login.contract.SettingContract;
import vchat.account.login.presenter.SettingPresenter;
import vchat.common.analytics.Analytics;
import vchat.common.call.CallPresenter;
import vchat.common.entity.InviteResponnse;
import vchat.common.entity.response.ShareInfo;
import vchat.common.event.PullNewEvent;
import vchat.common.greendao.user.User;
import vchat.common.greendao.user.UserBase;
import vchat.common.manager.ConfigManager;
import vchat.common.manager.UserManager;
import vchat.common.mvp.ForegroundActivity;
import vchat.common.util.DeviceInfoUtil;
import vchat.common.util.FMUtil;
import vchat.common.web.WebUtil;
import vchat.common.web.view.WebActivity;
import vchat.common.widget.CommonToast;
import vchat.common.widget.dialog.PullNewDialog;
import vchat.common.widget.dialog.TipsDialog;

public class SettingActivity extends ForegroundActivity<SettingContract.Presenter> implements
    SettingContract.View {

  @BindView(R2.id.version_text)
  TextView versionText;
  @BindView(R2.id.toolbar)
  FaceToolbar toolbar;

  /**
   * These fields are found in initViews with findViewById rather than ButterKnife, and stay null
   * until it runs; the invite callbacks depend on them.
   */
  TextView anchorNameText;
  TextView anchorIdText;
  EditText codeInput;
  TextView goButton;
  LinearLayout inviteBeenLayout;
  RelativeLayout verificationCodeLayout;

  private void initViews() {
    anchorNameText = findViewById(R.id.tv_anchor_name);
    anchorIdText = findViewById(R.id.tv_anchor_id);
    anchorIdText = findViewById(R.id.tv_anchor_id);
    goButton = findViewById(R.id.tv_go);
    inviteBeenLayout = findViewById(R.id.invite_been);
    verificationCodeLayout = findViewById(R.id.vertificationCode);
    codeInput = findViewById(R.id.et_code);
    // throttleFirst lets through only the first click in each 500 ms window, so a quick double tap
    // submits once.
    RxView.clicks(goButton).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(this::submitInviteCode);
    codeInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // Once typing starts, the Go button is enabled exactly when the field has text; before any
        // edit, its state comes from the layout, which is why submitInviteCode checks again.
        if (TextUtils.isEmpty(s)) {
          goButton.setEnabled(false);
        } else {
          goButton.setEnabled(true);
        }
      }
    });
  }

  /**
   * Declared to throw Exception so it fits RxJava's Consumer as a method reference.
   */
  private void submitInviteCode(Unit unit) throws Exception {
    if (!TextUtils.isEmpty(codeInput.getText().toString())) {
      mPresenter.saveSetting(codeInput.getText().toString());
    } else {
      CommonToast.show("input code,please");
    }
  }

  private void onToolbarBack(View v) {
    finish();
  }

  @Override
  protected void onPrePresenterInit() {
    super.onPrePresenterInit();
    // Registered as an extension presenter before the main one is created; the dialog in
    // showInviteShare fetches it through getExtendPresenter.
    registerExtendPresenter(new CallPresenter());
  }

  @Override
  @Nullable
  protected SettingContract.Presenter createPresenter() {
    return new SettingPresenter();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_setting);
    ButterKnife.bind(this);
    toolbar.setOnBackClickListener(v -> onToolbarBack(v));
    toolbar.setTitle("Settings");
    String versionString = getString(R.string.user_setting_main_fragment_version_txt,
        DeviceInfoUtil.getVersionName(this));
    versionText.setText(versionString);
    initViews();
    if (!UserManager.getInstance().getUser().isMcnUser()) {
      mPresenter.clearCache();
    }
  }

  @OnClick({
      R2.id.invite,
      R2.id.blocked, R2.id.help, R2.id.service, R2.id.policy, R2.id.version, R2.id.logout})
  public void onViewClicked(View view) {
    int id = view.getId();
    if (id == R.id.invite) {
      Analytics.getInstance().trackClick("46");
      // Missing share info or a missing list ends the click silently.
      if (ConfigManager.getInstance().getShareInfo() == null) {
        return;
      }
      List<ShareInfo.BaseShare> shares = ConfigManager.getInstance().getShareInfo().list;
      if (shares == null) {
        return;
      }

      String shareTxt = "";
      // Keeps the last entry whose lineName is "default", as desc plus CRLF plus link; if no entry
      // matches, an empty text is still shared.
      for (int i = 0; i < shares.size(); i++) {
        if (TextUtils.equals("default", shares.get(i).lineName)) {
          shareTxt = shares.get(i).desc + "\r\n" + shares.get(i).link;
        }
      }
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, shareTxt);

      // The chooser offers every app that handles plain-text ACTION_SEND.
      startActivity(Intent.createChooser(intent, "Share To"));
    } else if (id == R.id.blocked) {
      ARouter.getInstance().build("/contacts/block").navigation(this);
    } else if (id == R.id.help) {
      // Each web entry is skipped when its configured URL is null or empty.
      if (TextUtils.isEmpty(ConfigManager.getInstance().getConfig().h5.faq)) {
        return;
      }
      WebActivity
          .startWithTitle(this, ConfigManager.getInstance().getConfig().h5.faq, "Help & Feedback",
              true);
    } else if (id == R.id.service) {
      if (TextUtils.isEmpty(ConfigManager.getInstance().getConfig().h5.protocol)) {
        return;
      }
      WebUtil.openWeb(this, getString(R.string.common_user_agreement),
          ConfigManager.getInstance().getConfig().h5.protocol);
    } else if (id == R.id.policy) {
      if (TextUtils.isEmpty(ConfigManager.getInstance().getConfig().h5.policy)) {
        return;
      }
      WebUtil.openWeb(this, getString(R.string.common_user_privacy_policy),
          ConfigManager.getInstance().getConfig().h5.policy);
    } else if (id == R.id.version) {
      mPresenter.loadSettings();
    } else if (id == R.id.logout) {
      // Logout first asks for confirmation; the confirm button runs confirmLogout.
      TipsDialog.TipsDialogBuilder builder = TipsDialog.builder();
      builder.setTitle(getString(R.string.user_setting_main_fragment_logout));
      builder.setContent(getString(R.string.user_setting_main_dialog_logout_content));
      builder.setConfirmListener(this::confirmLogout);
      builder.setCancelText(getString(R.string.dialog_cancel));
      builder.setConfirmText(getString(R.string.user_setting_main_dialog_logout_quit));
      builder.build(this).show();
    }
  }

  private boolean confirmLogout(TipsDialog tipsDialog, View view) {
    mPresenter.checkUpdate();
    return false;
  }

  @Override
  public void showInviteError() {
    FMUtil.logout();
  }

  @Override
  public void showInviteResult(InviteResponnse invite) {
    // A null response changes nothing. With an inviter, the inviter block is shown and code entry
    // hidden; without one, code entry is shown.
    if (invite != null) {
      User inviter = invite.getInviter();
      if (null != inviter) {
        inviteBeenLayout.setVisibility(View.VISIBLE);
        verificationCodeLayout.setVisibility(View.GONE);
        anchorNameText.setText(inviter.getNickname());
        // Shows the nick id with an "ID:" prefix, while showInviteShare shows the raw user id.
        anchorIdText.setText("ID:" + inviter.getNick_id());
      } else {
        verificationCodeLayout.setVisibility(View.VISIBLE);
        inviteBeenLayout.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void showInviteShare(final InviteResponnse invite) {
    if (invite != null) {
      List<Integer> images = Arrays
          .asList(R.mipmap.icon_beauty, R.mipmap.icon_beauty2, R.mipmap.icon_beauty3,
              R.mipmap.icon_beauty4, R.mipmap.icon_beauty5, R.mipmap.icon_beauty6,
              R.mipmap.icon_beauty7);
      // nextInt(7) gives an index from 0 to 6, so one of the seven images is picked at random on
      // each call.
      int index = new Random().nextInt(images.size());
      UserBase inviter = invite.getInviter();
      if (null != inviter) {
        inviteBeenLayout.setVisibility(View.VISIBLE);
        verificationCodeLayout.setVisibility(View.GONE);
        anchorNameText.setText(inviter.getNickname());
        anchorIdText.setText("" + inviter.getUserId());
        PullNewDialog dialog = new PullNewDialog(this, images.get(index), invite.getCallee(),
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // Charges the free invite call (the presenter's logout, see SettingContract)
                // before starting the direct video call to the callee, with the fixed source tag
                // "1000".
                mPresenter.logout();
                getExtendPresenter(CallPresenter.class)
                    .callVideoDirect(invite.getCallee(), "1000");
              }
            });
        dialog.show();
        // Posted only when an inviter is present, right after the dialog is shown.
        EventBus.getDefault().post(new PullNewEvent());
      } else {
        verificationCodeLayout.setVisibility(View.VISIBLE);
        inviteBeenLayout.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void showInviteInfo(InviteResponnse invite) {
    // Ignores the response and only posts the event.
    EventBus.getDefault().post(new PullNewEvent());
  }
}
