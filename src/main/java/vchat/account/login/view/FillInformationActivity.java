/*
 * Handles the profile step where the user sets an avatar and a nickname. The avatar comes from the
 * gallery (request 200) or the camera (300). Either image is sent to a square crop (400), and the
 * cropped file is previewed and uploaded through PersonalFillPresenter. The presenter's upload
 * callbacks store the path and URL into the shared Information object. The next button and the
 * keyboard's done action both need a cropped file and a non-blank nickname before Information
 * moves on to SelectGenderActivity. A CloseLoginEvent finishes the screen.
 */
package vchat.account.login.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.innotech.deercommon.ui.FaceToolbar;
import com.innotech.deercommon.utils.StatusBarUtil;
import com.kevin.core.imageloader.FaceImageView;

import java.io.File;

import kotlin.Pair;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import vchat.account.R;
import vchat.account.R2;
import vchat.account.login.bean.Information;
import vchat.account.login.contract.PersonalFillContract;
import vchat.account.login.presenter.PersonalFillPresenter;
import vchat.common.entity.response.UploadImageResponse;
import vchat.common.event.CloseLoginEvent;
import vchat.common.helper.PermissionHelper;
import vchat.common.manager.UserManager;
import vchat.common.mvp.ForegroundActivity;
import vchat.common.photoprocess.crop.view.CropImageBuilder;
import vchat.common.picker.SingleImagePickerActivity;
import vchat.common.util.ImageLoaderUtil;
import vchat.common.util.SoftKeyboardStateHelper;
import vchat.common.widget.ToastUtils;
import vchat.common.widget.dialog.ImagePickDialog;

@Route(path = "/personal/personal/fill")
public class FillInformationActivity extends ForegroundActivity<PersonalFillPresenter> implements PersonalFillContract.View {

    @BindView(R2.id.face_toolbar)
    FaceToolbar toolbar;
    @BindView(R2.id.avatar)
    FaceImageView avatar;
    @BindView(R2.id.name_edit)
    EditText mEtNickname;
    @BindView(R2.id.next)
    TextView next;
    @BindView(R2.id.progressBar)
    ProgressBar progressBar;
    @BindView(R2.id.edit_text_layout)
    ConstraintLayout mEditTextLayout;
    @BindView(R2.id.iv_camera_mask)
    AppCompatImageView iv_camera_mask;
    @BindView(R2.id.iv_clear)
    AppCompatImageView iv_clear;

    /**
     * Set only by a crop result, and used as the avatar condition for next, whatever the outcome
     * of the upload.
     */
    private File avatarFile;
    /**
     * The path and URL stay empty until an upload callback fills them, and a failed upload empties
     * them again.
     */
    private String avatarPath = "";
    private String avatarUrl = "";
    private Information information;
    private SoftKeyboardStateHelper softKeyboardHelper;

    /**
     * The helper is created only once per activity, so repeated calls do not stack extra listeners
     * on the decor view.
     */
    private void setupSoftKeyboardListener() {
        if (softKeyboardHelper == null) {
            softKeyboardHelper = new SoftKeyboardStateHelper(getWindow().getDecorView());
            softKeyboardHelper.addListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
                @Override
                public void onKeyboardHidden() {
                    // Skipping view changes while finishing avoids touching the text field as the
                    // screen closes.
                    if (isFinishing()) {
                        return;
                    }
                    //隐藏的时候清除焦点并隐藏光标
                    mEtNickname.clearFocus();
                    mEtNickname.setCursorVisible(false);
                }

                @Override
                public void onKeyboardShown(int keyboardHeightInPx) {
                    if (isFinishing()) {
                        return;
                    }
                    //弹起的时候获取焦点并显示光标
                    mEtNickname.requestFocus();
                    mEtNickname.setFocusableInTouchMode(true);
                    mEtNickname.setFocusable(true);
                    mEtNickname.setCursorVisible(true);
                }
            });
        }

    }


    private void updateNextButtonState() {
        // isInputPhone is true when the trimmed nickname is empty, so input of only spaces hides
        // the clear button.
        boolean isInputPhone = TextUtils.isEmpty(mEtNickname.getText().toString().trim());
        if (isInputPhone) {
            iv_clear.setVisibility(View.GONE);
        } else {
            iv_clear.setVisibility(View.VISIBLE);
        }
        // Next needs a cropped file and non-blank text; this state is refreshed only on text
        // changes and after upload success.
        next.setEnabled(avatarFile != null && !TextUtils.isEmpty(mEtNickname.getText().toString().trim()));
    }

    /**
     * 隐藏虚拟键盘
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // peekDecorView returns null before the window has a decor view, in which case nothing is
        // hidden.
        View view = activity.getWindow().peekDecorView();
        if (view != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void goToSelectGender() {
        // This repeats the button's condition, so the keyboard action cannot move on without an
        // avatar and a nickname.
        if (avatarFile != null && !TextUtils.isEmpty(mEtNickname.getText().toString().trim())) {
            // The trimmed nickname is written into Information only at this point, right before it
            // is sent as the "information" extra.
            information.nickname = mEtNickname.getText().toString().trim();
            startActivity(new Intent(FillInformationActivity.this, SelectGenderActivity.class)
                    .putExtra("information", information));
        }
    }

    private void openImagePicker() {
        // Request codes 200 and 300 are matched in onActivityResult, which routes both to the crop
        // step.
        SingleImagePickerActivity.Companion.start(this, 200);
    }

    private void openCamera() {
        ARouter.getInstance().build("/camera/camera").navigation(this, 300);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_fill_information;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        // INVISIBLE hides the back icon but keeps its space in the toolbar layout.
        toolbar.getLeftImage().setVisibility(View.INVISIBLE);
        progressBar.setProgress(33);
        information = new Information();
        // The user's nation is copied only when it is non-zero; otherwise Information keeps its
        // default.
        int nation = UserManager.getInstance().getUser().nation;
        if (nation != 0) {
            information.nation = nation;
        }
        mEtNickname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateNextButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mEtNickname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both the unspecified action and Done trigger the next step and consume the
                // event; other actions return false for default handling.
                if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_DONE) {
                    goToSelectGender();
                    return true;
                }
                return false;
            }
        });
        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);
        setupSoftKeyboardListener();
        // Tapping anywhere in the field's layout focuses the field and opens the keyboard, not
        // only taps on the text itself.
        mEditTextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEtNickname.requestFocus();
                KeyboardUtils.showSoftInput(mEtNickname);
            }
        });
    }

    @Override
    protected int getStatusBarColorRes() {
        // Besides returning a transparent colour, this makes the status bar transparent and pads
        // the content down by its height, so the layout does not sit under it.
        StatusBarUtil.setTransparent(this);
        BarUtils.addMarginTopEqualStatusBarHeight(findViewById(android.R.id.content));
        return R.color.common_transparent;
    }

    @Override
    public void onImageUploaded(UploadImageResponse response) {
        // Stores the uploaded path and URL both locally and in Information, as onAvatarUploaded
        // does with its pair.
        avatarPath = response.path;
        avatarUrl  = response.url;
        information.avatarPath = avatarPath;
        information.avatarUrl = avatarUrl;
        updateNextButtonState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void close(CloseLoginEvent event) {
        finish();
    }

    @Nullable
    @Override
    protected PersonalFillPresenter createPresenter() {
        return new PersonalFillPresenter();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Non-OK results are ignored for every request code, so cancelling the picker, camera or
        // crop leaves the current avatar as it is.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 200:
                    CropImageBuilder builder = CropImageBuilder.with(this);
                    // The gallery path is cropped at a 1:1 ratio, and the crop returns under
                    // request code 400.
                    builder.setSourcePath(SingleImagePickerActivity.Companion.getPathFromResult(data));//图片路径
                    builder.setRequestCode(400);
                    builder.setAspectRatio(1);
                    builder.build().start();
                    break;
                case 300:
                    CropImageBuilder builder1 = CropImageBuilder.with(this);
                    // The camera screen returns its file path under the "filePath" extra and then
                    // goes through the same square crop.
                    builder1.setSourcePath(data.getStringExtra("filePath"));//图片路径
                    builder1.setRequestCode(400);
                    builder1.setAspectRatio(1);
                    builder1.build().start();
                    break;
                case 400:
                    String crop_file_path = data.getStringExtra("cropimage_savepath");
                    information.localAvatarPath = crop_file_path;
                    avatarFile = new File(crop_file_path);
                    ImageLoaderUtil.getInstance().loadImage("file://" + crop_file_path, avatar, null);
                    iv_camera_mask.setVisibility(View.VISIBLE);
                    // The upload starts only when the cropped file exists on disk.
                    if (FileUtils.isFileExists(avatarFile)) {
                        mPresenter.uploadImage(avatarFile);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN hides the keyboard, and the event still goes on to the default
        // handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            KeyboardUtils.hideSoftInput(this);
        }
        return super.onTouchEvent(event);
    }

    @OnClick({R2.id.avatar, R2.id.next, R2.id.iv_clear})
    public void onViewClicked(View view) {
        int id = view.getId();
        if (id == R.id.avatar) {
            hideKeyboard(this);
            ImagePickDialog dialog = new ImagePickDialog(this);
            // Each avatar tap builds a new dialog and permission helper.
            dialog.show(true, true);
            dialog.setClickListener(new ImagePickDialog.ClickListener() {

                @Override
                public void onGalleryClick() {
                    PermissionHelper helper = new PermissionHelper(FillInformationActivity.this);
                    helper.setOnGrantedListener(permission -> onStorageGranted(permission));
                    // Gallery access needs the storage group, and the camera needs both the camera
                    // and storage groups; the picker or camera opens only from the granted
                    // listener.
                    helper.request("android.permission-group.STORAGE");
                }

                private void onStorageGranted(String permission) {
                    openImagePicker();
                }

                private void onCameraGranted(String permission) {
                    openCamera();
                }

                @Override
                public void onCameraClick() {
                    PermissionHelper helper = new PermissionHelper(FillInformationActivity.this);
                    helper.setOnGrantedListener(permission ->  onCameraGranted(permission));
                    helper.request("android.permission-group.CAMERA", "android.permission-group.STORAGE");
                }
            });

        } else if (id == R.id.next) {
            goToSelectGender();
        } else if (id == R.id.iv_clear) {
            // Clearing the text fires the TextWatcher, which hides the clear button and disables
            // next.
            mEtNickname.setText("");
        }
    }

    @Override
    public void onUpdateInfoFailed() {

    }

    @Override
    public void onAvatarUploaded(Pair<String, String> url) {
        avatarPath = url.getFirst();
        avatarUrl  = url.getSecond();
        information.avatarPath = avatarPath;
        information.avatarUrl = avatarUrl;
        updateNextButtonState();
    }

    @Override
    public void onUploadImageFailed() {
        // Only the path and URL are reset; avatarFile keeps the cropped file, so the next button's
        // state is not changed here.
        avatarPath = "";
        avatarUrl = "";
        information.avatarUrl = "";
        information.avatarPath = "";
        ToastUtils.show(getString(R.string.upload_avatar_failed));
    }
}
