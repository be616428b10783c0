/*
 * Flow of the screen: the take-photo button asks for camera and storage permission. Once
 * permission is granted, the camera route opens with request code 300. A photo file that comes
 * back and exists is previewed and uploaded through the presenter, with the button disabled
 * meanwhile. Either upload callback records the server path in information and opens the birthday
 * step. A failed upload re-enables the button. The EventBus registration is added in initView and
 * removed in onDestroy, and a CloseLoginEvent closes the screen.
 */
package vchat.account.login.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.OnClick;

import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.FileUtils;
import com.innotech.deercommon.ui.FaceToolbar;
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
import vchat.common.mvp.ForegroundActivity;
import vchat.common.widget.ToastUtils;

/**
 * Sign-up step for users who did not choose male: they take a selfie, which is uploaded and sent
 * with the profile (Information.verifyPhoto) for review, then go on to the birthday step. "Change
 * gender" returns RESULT_OK, which makes SelectGenderActivity clear the choice. Expects an
 * Information extra under "information".
 */
public class VerifyGenderActivity extends ForegroundActivity<PersonalFillPresenter> implements
        PersonalFillContract.View {

    @BindView(R2.id.toolbar)
    FaceToolbar toolbar;
    @BindView(R2.id.photo)
    FaceImageView photo;
    @BindView(R2.id.take_photo)
    TextView takePhoto;

    private Information information;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_verify_gender;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        toolbar.setOnBackClickListener(v -> finish());
        // goToBirthday writes the photo path into this object and passes it on to the next step.
        information = (Information) getIntent().getSerializableExtra("information");
        // Registered here and unregistered in onDestroy, so close() only receives events while
        // this screen exists.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    protected PersonalFillPresenter createPresenter() {
        return new PersonalFillPresenter();
    }

    @OnClick({R2.id.take_photo, R2.id.change_gender})
    public void onViewClicked(View view) {
        if (view.getId() == R.id.take_photo) {
            PermissionHelper helper = new PermissionHelper(this);
            // The camera opens only from this granted callback.
            helper.setOnGrantedListener(permission -> openCamera());
            helper.request("android.permission-group.CAMERA", "android.permission-group.STORAGE");
        } else if (view.getId() == R.id.change_gender) {
            // No data goes with the result; the result code alone tells the gender screen what
            // happened.
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    private void openCamera() {
        // The camera screen returns the photo's path in the "filePath" extra.
        ARouter.getInstance().build("/camera/camera").navigation(this, 300);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only answers to openCamera's request code 300 are handled; a cancelled camera or any
        // other request leaves the screen as it was.
        if (requestCode == 300 && resultCode == Activity.RESULT_OK && data != null) {
            String path = data.getStringExtra("filePath");
            File file = path == null ? null : new File(path);
            // Only a file that actually exists is shown and uploaded.
            if (FileUtils.isFileExists(file)) {
                photo.loadImage("file://" + path);
                // Stops a second capture and upload while the first is in flight. One of the
                // upload callbacks turns the button back on.
                takePhoto.setEnabled(false);
                // The result arrives through onImageUploaded, onAvatarUploaded or
                // onUploadImageFailed.
                mPresenter.uploadImage(file);
            }
        }
    }

    private void goToBirthday(String photoPath) {
        // Re-enabled so the user can take another photo after coming back from the birthday step.
        takePhoto.setEnabled(true);
        // Stores the path the server returned, not the local file path.
        information.verifyPhoto = photoPath;
        startActivity(new Intent(this, SelectBirthdayActivity.class)
                .putExtra("information", information));
    }

    @Override
    public void onImageUploaded(UploadImageResponse response) {
        goToBirthday(response.path);
    }

    @Override
    public void onAvatarUploaded(Pair<String, String> pathAndUrl) {
        // The first item of the pair is the server path; the URL is not used here.
        goToBirthday(pathAndUrl.getFirst());
    }

    @Override
    public void onUploadImageFailed() {
        takePhoto.setEnabled(true);
        ToastUtils.show(getString(R.string.upload_avatar_failed));
    }

    @Override
    public void onUpdateInfoFailed() {
        // This screen saves nothing itself; the profile is saved at the birthday step.
    }

    /**
     * Runs on the main thread, which finish() needs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void close(CloseLoginEvent event) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
