/*
 * Edits the current user's profile: avatar, nickname, birthday, signature (stored as profile) and
 * interests. onCreate takes the UserInfo from UserManager and fills the views; each field is then
 * edited through its own dialog or picker. A confirmed change mutates that shared userInfo, pushes
 * it back into UserManager and calls saveUserInfo, which posts UpdateUserEvent and sends the
 * fields through the presenter. The avatar goes gallery (request 200) or camera (300), then a
 * square crop (400), then presenter.uploadImage, and onAvatarUploaded stores the result; the
 * request codes chain these steps through onActivityResult.
 */
package vchat.account.login.view;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.FileUtils;
import com.kevin.core.imageloader.FaceImageView;
import com.kevin.core.utils.DateUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import kotlin.Pair;

import org.greenrobot.eventbus.EventBus;

import vchat.account.R;
import vchat.account.login.contract.PersonalFillContract;
import vchat.account.login.presenter.PersonalFillPresenter;
import vchat.common.entity.response.ConfigInfo;
import vchat.common.entity.response.UploadImageResponse;
import vchat.common.entity.response.UserInfo;
import vchat.common.event.UpdateUserEvent;
import vchat.common.helper.PermissionHelper;
import vchat.common.manager.ConfigManager;
import vchat.common.manager.UserManager;
import vchat.common.mvp.ForegroundActivity;
import vchat.common.photoprocess.crop.view.CropImageBuilder;
import vchat.common.picker.SingleImagePickerActivity;
import vchat.common.util.TagUtils;
import vchat.common.widget.ContactTitleBar;
import vchat.common.widget.dialog.ImagePickDialog;

@Route(path = "/account/login/info_edit")
public class InfoEditActivity extends ForegroundActivity<PersonalFillPresenter> implements PersonalFillContract.View, View.OnClickListener {

    private FaceImageView avatarView;
    private ContactTitleBar titleBar;
    private AppCompatTextView nameText, birthdayText, signatureText, interestsText;
    private UserInfo userInfo;
    private File avatarFile;
    /**
     * Month is 0-based, as in Calendar and DatePicker; these three seed the birthday picker and
     * are refreshed whenever a date is chosen.
     */
    private int birthMonth;
    private int birthDay;
    private int birthYear;

    /**
     * Holds the "/"-joined interest names that are shown. fillUserInfo appends to it, and the
     * interest dialog clears it with setLength(0) before rebuilding.
     */
    private StringBuffer list = new StringBuffer();

    @Nullable
    @Override
    protected PersonalFillPresenter createPresenter() {
        return new PersonalFillPresenter();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored; on success each case reads extras from data.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 400://裁剪图片完成

                    String uri = data.getStringExtra("cropimage_savepath");
                    avatarFile = new File(uri);
                    avatarView.reset();
                    avatarView.loadImage("file://" + uri);

                    if (FileUtils.isFileExists(avatarFile)) {
                        presenter.uploadImage(avatarFile);
                    }
                    break;

                case 300://拍照完成

                    // The camera's path comes back under "filePath" and is sent to the cropper
                    // with request 400 and aspect ratio 1 (square), so its result arrives in case
                    // 400 above.
                    CropImageBuilder cameraBuilder = CropImageBuilder.with(this);
                    cameraBuilder.setSourcePath(data.getStringExtra("filePath"));
                    cameraBuilder.setRequestCode(400);
                    cameraBuilder.setAspectRatio(1);
                    cameraBuilder.build().start();
                    break;

                case 200://从相册选取图片完成

                    CropImageBuilder galleryBuilder = CropImageBuilder.with(this);
                    // The gallery picker's result is decoded by its own helper, then follows the
                    // same square crop into case 400.
                    galleryBuilder.setSourcePath(SingleImagePickerActivity.Companion.getPathFromResult(data));
                    galleryBuilder.setRequestCode(400);
                    galleryBuilder.setAspectRatio(1);
                    galleryBuilder.build().start();
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // One listener serves all five views registered in onCreate; the choice is made by view
        // id.
        if (v.getId() == R.id.face_image_view) {
            ImagePickDialog imagePickDialog = new ImagePickDialog(this);
            imagePickDialog.show(true, true);
            imagePickDialog.setClickListener(new ImagePickDialog.ClickListener() {
                @Override
                public void onGalleryClick() {
                    PermissionHelper permissionHelper = new PermissionHelper(InfoEditActivity.this);
                    // The picker opens only from the granted callback; if permission is refused
                    // nothing happens.
                    permissionHelper.setOnGrantedListener(s -> {
                        pickImageFromGallery();
                    });
                    permissionHelper.request(Manifest.permission_group.STORAGE);
                }

                @Override
                public void onCameraClick() {
                    PermissionHelper permissionHelper = new PermissionHelper(InfoEditActivity.this);
                    permissionHelper.setOnGrantedListener(s -> {
                        openCamera();
                    });
                    // Camera capture asks for both the camera and the storage groups; the gallery
                    // needs storage only.
                    permissionHelper.request(Manifest.permission_group.CAMERA, Manifest.permission_group.STORAGE);
                }
            });
        } else if (v.getId() == R.id.name) {
            showNameDialog();
        } else if (v.getId() == R.id.birthday) {
            showBirthdayPicker();
        } else if (v.getId() == R.id.signature) {
            showSignatureDialog();
        } else if (v.getId() == R.id.interests) {
            showInterestDialog();
        }
    }

    private void showInterestDialog() {
        SelectTagDialog seleDia = new SelectTagDialog(this);
        seleDia.show(true, true);
        seleDia.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the display text and the id list in the same pass, so names and ids keep
                // the dialog's selection order.
                List<ConfigInfo.UserTags> list = seleDia.getSelectedTags();
                List<Integer> userInterests = new ArrayList<>();
                InfoEditActivity.this.list.setLength(0);
                for (int i = 0; i < list.size(); i++) {
                    InfoEditActivity.this.list.append(list.get(i).name);
                    InfoEditActivity.this.list.append("/");
                    userInterests.add(list.get(i).id);
                }

                // Each name is followed by "/", and the last one is cut off; an empty selection
                // shows the no-interests text instead.
                if (InfoEditActivity.this.list.length() == 0) {
                    interestsText.setText(R.string.no_interests_yet);
                } else {
                    interestsText.setText(InfoEditActivity.this.list.toString().substring(0, InfoEditActivity.this.list.length() - 1));
                }
                seleDia.dismiss();
                // Replaces the whole interest array; an empty selection stores an empty array
                // rather than null.
                userInfo.userInterests = userInterests.toArray(new Integer[userInterests.size()]);
                UserManager.getInstance().updateUser(userInfo);
                saveUserInfo();
            }
        });
        seleDia.setTags(ConfigManager.getInstance().getConfig().interests);
        // The dialog gets every configured tag first, then the user's current ids as the
        // preselection.
        seleDia.setSelectedTagIds(this.userInfo.userInterests);
    }

    private void showNameDialog() {
        EditTextDialog editTextDialog = new EditTextDialog(this);
        editTextDialog.show(true, true);
        editTextDialog.setText(userInfo.nickname);
        editTextDialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is trimmed; a blank result keeps the old nickname, but the dialog is
                // still dismissed.
                String name = editTextDialog.getText().trim();
                if (!TextUtils.isEmpty(name)) {
                    userInfo.nickname = name;
                    nameText.setText(name);
                    UserManager.getInstance().updateUser(userInfo);
                    saveUserInfo();
                }
                editTextDialog.dismiss();
            }
        });
    }

    private void showSignatureDialog() {
        EditProfileDialog editProfileDialog = new EditProfileDialog(this);
        editProfileDialog.show(true, true);
        editProfileDialog.setText(userInfo.profile);
        editProfileDialog.setOnConfirmListener(v -> onSignatureConfirmed(editProfileDialog, v));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_edit);
        avatarView = (FaceImageView) findViewById(R.id.face_image_view);
        nameText = (AppCompatTextView) findViewById(R.id.name);
        titleBar = (ContactTitleBar) findViewById(R.id.title_bar);
        birthdayText = (AppCompatTextView) findViewById(R.id.birthday);
        signatureText = (AppCompatTextView) findViewById(R.id.signature);
        interestsText = (AppCompatTextView) findViewById(R.id.interests);

        avatarView.setOnClickListener(this);
        nameText.setOnClickListener(this);
        birthdayText.setOnClickListener(this);
        signatureText.setOnClickListener(this);
        interestsText.setOnClickListener(this);
        titleBar.getToolbar().setTitle("Edit");
        userInfo = UserManager.getInstance().getUser();
        fillUserInfo();
    }

    private void fillUserInfo() {
        if (userInfo != null) {
            // Falls back to today when the stored birthday is missing or does not parse with
            // DateUtil.DATE_PATTERN, so the picker always has a start date.
            Calendar birthCalendar = DateUtil.parseCalendar(userInfo.birthday, DateUtil.DATE_PATTERN);
            if (birthCalendar == null) {
                birthCalendar = Calendar.getInstance();
                birthCalendar.setTime(new Date());
            }
            birthDay = birthCalendar.get(Calendar.DAY_OF_MONTH);
            birthMonth = birthCalendar.get(Calendar.MONTH);
            birthYear = birthCalendar.get(Calendar.YEAR);
            avatarView.reset();
            avatarView.loadImage(userInfo.avatar);
            // Empty nickname or birthday leave the layout's default text in place.
            if (!TextUtils.isEmpty(userInfo.nickname)) {
                nameText.setText(userInfo.nickname);
            }
            if (!TextUtils.isEmpty(userInfo.birthday)) {
                birthdayText.setText(userInfo.birthday);
            }

            if (!TextUtils.isEmpty(userInfo.profile)) {
                signatureText.setText(userInfo.profile);
            } else {
                signatureText.setText(R.string.not_filled);
            }

            // Names are joined with "/" and the last slash dropped: ["Music", "Travel"] becomes
            // "Music/Travel". A null result shows the no-interests text.
            String[] names = TagUtils.getTagNames(userInfo.userInterests);
            if (names != null) {
                for (int i = 0; i < names.length; i++) {
                    list.append(names[i]).append("/");
                }
                interestsText.setText(list.subSequence(0, list.length() - 1));
            } else {
                interestsText.setText(R.string.no_interests_yet);
            }
        }
    }

    private void onSignatureConfirmed(EditProfileDialog editProfileDialog, View v) {
        String sign = editProfileDialog.getText();
        // Unlike the name, the signature is not trimmed; an empty one leaves the old profile
        // untouched.
        if (!TextUtils.isEmpty(sign)) {
            userInfo.profile = sign;
            signatureText.setText(sign);
            UserManager.getInstance().updateUser(userInfo);
            saveUserInfo();
        }
        editProfileDialog.dismiss();
    }

    private void onBirthdaySelected(DatePicker view, int year, int month, int dayOfMonth) {
        this.birthDay = dayOfMonth;
        this.birthMonth = month;
        this.birthYear = year;
        // Gives dd/MM/yyyy with month shifted from 0-based: year 2000, month 0, day 5 becomes
        // "05/01/2000".
        String birthday = String.format("%02d", dayOfMonth) + "/" + String.format("%02d", (month + 1)) + "/" + year;
        birthdayText.setText(birthday);
        userInfo.birthday = birthday;
        UserManager.getInstance().updateUser(userInfo);
        saveUserInfo();
    }

    private void showBirthdayPicker() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        DatePickerDialog dpDialog = new DatePickerDialog(this, this::onBirthdaySelected, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // The latest date allowed is today minus 16 years, so no later birthday can be chosen.
        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 16);
        dpDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
        // Moves the picker from today to the stored or last chosen birthday before it is shown.
        dpDialog.updateDate(birthYear, birthMonth, birthDay);
        dpDialog.show();
    }

    private void pickImageFromGallery() {
        // Request code 200 brings the result to the gallery case in onActivityResult.
        SingleImagePickerActivity.Companion.start(this, 200);
    }

    private void openCamera() {
        // Request code 300 brings the result to the camera case in onActivityResult.
        ARouter.getInstance().build("/camera/camera")
                .navigation(this, 300);
    }

    private void saveUserInfo() {
        // Posted before the server request, so subscribers see the local change at once.
        EventBus.getDefault().post(new UpdateUserEvent());
        Map<String, Object> fields = new WeakHashMap<>();
        fields.put("nickname", userInfo.nickname);
        // Nickname, interests and birthday are always sent; profile only when non-empty.
        if (!TextUtils.isEmpty(userInfo.profile)) {
            fields.put("profile", userInfo.profile);
        }
        fields.put("user_interests", userInfo.userInterests);
        fields.put("birthday", userInfo.birthday);
        presenter.updateUserInfoFields(fields);
    }

    @Override
    public void onImageUploaded(UploadImageResponse data) {

    }

    @Override
    public void onUploadImageFailed() {

    }

    @Override
    public void onAvatarUploaded(Pair<String, String> avatar) {
        // The second value becomes the local avatar, the first is passed to
        // presenter.updateAvatar; UserManager then gets the updated user.
        userInfo.avatar = avatar.getSecond();
        presenter.updateAvatar(avatar.getFirst());
        UserManager.getInstance().updateUser(userInfo);
    }

    @Override
    public void onUpdateInfoFailed() {

    }
}
