/*
 * Shows the signed-in user's profile and lets them edit name, bio, birthday, sex, country,
 * interest tags and avatar. Data comes from the UserInfo held by UserManager and is written onto
 * the screen by populateViews, which also runs again whenever a UserInfoChangeEvent arrives. Each
 * edit follows the same order: change the in-memory userInfo, push it to UserManager.updateUser,
 * then call saveUserInfo, which posts UpdateUserEvent and sends the profile fields to the server.
 * Avatar changes go through pick or camera, then crop, then a presenter upload, and the resulting
 * URLs come back through onAvatarUploaded. The EventBus subscription is registered in initView and
 * removed in onDestroy.
 */
package vchat.account.login.view;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.SPUtils;
import com.google.android.material.internal.FlowLayout;
import com.innotech.deercommon.bean.base.BaseResponse;
import com.innotech.deercommon.ui.FaceToolbar;
import com.kevin.core.http.net.RestClient;
import com.kevin.core.http.net.RestClientBuilder;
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
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;

import vchat.account.R;
import vchat.account.R2;
import vchat.account.login.contract.PersonalFillContract;
import vchat.account.login.presenter.PersonalFillPresenter;
import vchat.common.entity.response.ConfigInfo;
import vchat.common.entity.response.UploadImageResponse;
import vchat.common.entity.response.UserInfo;
import vchat.common.event.UpdateUserEvent;
import vchat.common.event.UserInfoChangeEvent;
import vchat.common.greendao.user.User;
import vchat.common.helper.PermissionHelper;
import vchat.common.manager.ConfigManager;
import vchat.common.manager.CountryManager;
import vchat.common.manager.UserManager;
import vchat.common.mvp.ForegroundActivity;
import vchat.common.mvp.IExec;
import vchat.common.mvp.LocaleException;
import vchat.common.mvp.RxTools2Kt;
import vchat.common.photoprocess.crop.view.CropImageBuilder;
import vchat.common.picker.SingleImagePickerActivity;
import vchat.common.util.ImageLoaderUtil;
import vchat.common.util.TagUtils;
import vchat.common.widget.UserBgPreview;
import vchat.common.widget.dialog.ImagePickDialog;
import vchat.common.widget.dialog.TipsDialog;

public class MyProfileActivity extends ForegroundActivity<PersonalFillPresenter> implements PersonalFillContract.View {

    @BindView(R2.id.tv_user_tag)
    TextView tvUserTags;
    @BindView(R2.id.iv_user_gender)
    TextView sex;
    @BindView(R2.id.sex_female)
    RadioButton sexFemale;
    @BindView(R2.id.sex_male)
    RadioButton sexMale;
    @BindView(R2.id.sex_group)
    RadioGroup sexRadioGroup;
    @BindView(R2.id.btn_country)
    ImageView btnCountry;
    @BindView(R2.id.mediaGalleryView)
    UserBgPreview mMediaGalleryView;
    @BindView(R2.id.toolbar)
    FaceToolbar toolbar;
    @BindView(R2.id.user_name)
    TextView userName;
    @BindView(R2.id.user_birthday)
    TextView userBirthday;
    @BindView(R2.id.user_charge)
    TextView userCharge;
    @BindView(R2.id.user_gender)
    TextView userGender;
    @BindView(R2.id.user_nation)
    TextView userNation;
    @BindView(R2.id.user_profile)
    TextView userProfile;
    @BindView(R2.id.user_setting_profile_picture_img)
    FaceImageView userSettingProfilePictureImg;
    @BindView(R2.id.user_tags)
    FlowLayout userTags;

    /**
     * Working copy of the current user; every edit handler writes into it before saving, and
     * close() replaces it with a fresh copy from UserManager.
     */
    private UserInfo userInfo;
    private String countryCode;
    /**
     * Initial date for the birthday picker, kept in Calendar terms, so birthMonth is zero-based
     * (January is 0); set by populateViews and saveBirthday.
     */
    private int birthDay;
    private int birthMonth;
    private int birthYear;

    private ImageView rightDotImage;
    /**
     * Last cropped avatar image; it is uploaded only if the file actually exists on disk.
     */
    private File avatarFile;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_profile;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        ButterKnife.bind(this);
        // The country row can be edited only while forbidUpdateNation is 0; onCountryChanged sets
        // it to 1, which hides the button after one change.
        if (UserManager.getInstance().getUser().forbidUpdateNation == 0) {
            btnCountry.setVisibility(View.VISIBLE);
        } else {
            btnCountry.setVisibility(View.GONE);
        }
        toolbar.setOnLeftClickListener(this::closePage);
        toolbar.getLeftImage().setImageResource(R.drawable.icon_back_shadow);
        toolbar.setOnRightClickListener(this::openPhotoWall);
        rightDotImage = toolbar.getRightDotImage();
        // The dot on the right toolbar icon is tracked per user, because the preference key is
        // "read_profile" plus nickId; it shows until openPhotoWall stores true under that key.
        if (SPUtils.getInstance().getBoolean("read_profile" + UserManager.getInstance().getUser().nickId, false)) {
            rightDotImage.setVisibility(View.GONE);
        } else {
            rightDotImage.setVisibility(View.VISIBLE);
        }

        toolbar.getRightLayout().setVisibility(View.VISIBLE);
        toolbar.getRightImage2().setVisibility(View.GONE);
        toolbar.getRightImage1().setImageResource(R.drawable.icon_profile_camera);

        userInfo = UserManager.getInstance().getUser();
        // Any checked id other than the male button counts as female, so sex becomes 1 for male
        // and 2 otherwise; the change is saved at once, with no confirm step.
        sexRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.sex_male) {
                    userInfo.sex = 1;
                } else {
                    userInfo.sex = 2;
                }
                UserManager.getInstance().updateUser(userInfo);
                saveUserInfo();
            }
        });
        populateViews();
        // Registration here is paired with unregister in onDestroy; without it, close() would
        // never receive UserInfoChangeEvent.
        EventBus.getDefault().register(this);
    }

    /**
     * Runs on the main thread because populateViews touches views; it reloads userInfo from
     * UserManager so edits made elsewhere replace the local copy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void close(UserInfoChangeEvent event) {
        userInfo = UserManager.getInstance().getUser();
        populateViews();
    }

    @Nullable
    @Override
    protected PersonalFillPresenter createPresenter() {
        return new PersonalFillPresenter();
    }

    // Request codes: 1 country selection, 200 gallery, 300 camera, 400 crop result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // A country result is not applied straight away; the user must confirm a tips dialog
            // first, and only the confirm button calls onCountryChanged with the returned intent.
            if (requestCode == 1) {
                TipsDialog.TipsDialogBuilder builder = TipsDialog.builder();
                builder.setTitle(null);
                builder.setContent(getString(R.string.change_country_tips));
                builder.setConfirmListener((dialog, v) -> onCountryChanged(data, dialog, v));
                builder.setCancelText("Cancel");
                builder.setConfirmText("Ok");
                builder.build(MyProfileActivity.this).show();
            }
        }

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Gallery and camera results are both sent to the cropper with a 1.0 aspect ratio,
                // giving a square image, and with request code 400, so the crop result comes back
                // to this same method.
                case 200:
                    CropImageBuilder uCropBuilder = CropImageBuilder.with(this);
                    uCropBuilder.setSourcePath(SingleImagePickerActivity.Companion.getPathFromResult(data));
                    uCropBuilder.setRequestCode(400);
                    uCropBuilder.setAspectRatio(1.0F);
                    uCropBuilder.build().start();

                    break;
                case 300:
                    CropImageBuilder uCropBuilder2 = CropImageBuilder.with(this);
                    // The camera screen returns the image path in the "filePath" extra, while the
                    // gallery path is read through the picker's own helper.
                    uCropBuilder2.setSourcePath(data.getStringExtra("filePath"));
                    uCropBuilder2.setRequestCode(400);
                    uCropBuilder2.setAspectRatio(1.0F);
                    uCropBuilder2.build().start();

                    break;
                case 400:
                    String filePath = data.getStringExtra("cropimage_savepath");
                    File executeFile = new File(filePath);
                    avatarFile = executeFile;

                    ImageLoaderUtil.getInstance().loadImage("file://" + filePath, userSettingProfilePictureImg, null);

                    if (FileUtils.isFileExists(avatarFile)) {
                        presenter.uploadImage(avatarFile);
                    }
                    break;
            }
        }
    }

    @OnClick({R2.id.user_setting_profile_picture_img, R2.id.btn_birthday, R2.id.btn_user_name, R2.id
            .btn_tag, R2.id.btn_country, R2.id.btn_user_profile})
    public void onViewClicked(View view) {
        // The image views are added to the clicked view's handlers inside this one method, so each
        // branch builds a fresh dialog every time its row is tapped.
        if (view.getId() == R.id.user_setting_profile_picture_img) {
            ImagePickDialog dialog = new ImagePickDialog(this);
            dialog.show(true, true);
            dialog.setClickListener(new ImagePickDialog.ClickListener() {
                @Override
                public void onGalleryClick() {
                    // Gallery picking needs the storage permission group, and camera capture needs
                    // camera plus storage; each picker opens only from the granted callback.
                    PermissionHelper helper = new PermissionHelper(MyProfileActivity.this);
                    helper.setOnGrantedListener(s -> onGalleryPicked(s));
                    helper.request("android.permission-group.STORAGE");
                }

                private void onGalleryPicked(String s) {
                    openGalleryPicker();
                }

                @Override
                public void onCameraClick() {
                    PermissionHelper helper = new PermissionHelper(MyProfileActivity.this);
                    helper.setOnGrantedListener(s -> onCameraPicked(s));
                    helper.request("android.permission-group.CAMERA", "android.permission-group.STORAGE");
                }

                private void onCameraPicked(String s) {
                    openCamera();
                }
            });
        } else if (view.getId() == R.id.btn_birthday) {
            showBirthdayPicker();
        } else if (view.getId() == R.id.btn_tag) {
            SelectTagDialog tagDialog = new SelectTagDialog(this);
            tagDialog.show(true, true);
            tagDialog.setOnConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The confirm handler rebuilds the tag layout from the dialog's selection,
                    // inflating one user_tag_text view per tag and collecting the ids in the same
                    // order.
                    List<ConfigInfo.UserTags> list = tagDialog.getSelectedTags();
                    userTags.removeAllViews();
                    List<Integer> ids = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        TextView tv = (TextView) View.inflate(MyProfileActivity.this, R.layout.user_tag_text, null);
                        tv.setText(list.get(i).name);
                        ids.add(list.get(i).id);
                        userTags.addView(tv);
                    }
                    tagDialog.dismiss();

                    // With at least one tag, the tag layout is shown and the tvUserTags text is
                    // hidden; with no tags, the text is shown instead.
                    if (list != null && list.size() > 0) {
                        userTags.setVisibility(View.VISIBLE);
                        tvUserTags.setVisibility(View.GONE);
                    } else {
                        userTags.setVisibility(View.GONE);
                        tvUserTags.setVisibility(View.VISIBLE);
                    }

                    // The selected ids replace userInterests entirely, so clearing every tag saves
                    // an empty array.
                    userInfo.userInterests = ids.toArray(new Integer[ids.size()]);
                    UserManager.getInstance().updateUser(userInfo);
                    saveUserInfo();
                }
            });
            // The dialog is given all configured interests first and then the user's current ids,
            // so the current tags start out selected.
            tagDialog.setTags(ConfigManager.getInstance().getConfig().interests);
            tagDialog.setSelectedTagIds(userInfo.userInterests);

        } else if (view.getId() == R.id.btn_country) {
            startActivityForResult(new Intent(this, CountrySelectActivity.class).putExtra("code", countryCode), 1);
        } else if (view.getId() == R.id.btn_user_name) {
            EditTextDialog nameDialog = new EditTextDialog(this);
            nameDialog.show(true, true);
            nameDialog.setText(userInfo.nickname);
            nameDialog.setOnConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The name is trimmed, and a blank result changes nothing, though the dialog
                    // still closes; the bio below is not trimmed but is also ignored when empty.
                    String name = nameDialog.getText().trim();
                    if (!TextUtils.isEmpty(name)) {
                        userInfo.nickname = name;
                        userName.setText(name);
                        // Filled-in values use the grey text colour #FF666666, matching what
                        // populateViews applies to saved values.
                        userName.setTextColor(Color.parseColor("#FF666666"));

                        UserManager.getInstance().updateUser(userInfo);
                        saveUserInfo();
                    }
                    nameDialog.dismiss();
                }
            });

        } else if (view.getId() == R.id.btn_user_profile) {
            EditProfileDialog profileDialog = new EditProfileDialog(this);
            profileDialog.show(true, true);
            profileDialog.setText(userInfo.profile);
            profileDialog.setOnConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String name = profileDialog.getText();
                    if (!TextUtils.isEmpty(name)) {
                        userInfo.profile = name;
                        userProfile.setText(name);
                        userProfile.setTextColor(Color.parseColor("#FF666666"));
                        UserManager.getInstance().updateUser(userInfo);
                        saveUserInfo();
                    }
                    profileDialog.dismiss();
                }
            });
        }
    }

    /**
     * Reads the picked country's name and numeric nation from the intent extras, shows the name,
     * and locks further country changes by setting forbidUpdateNation to 1 before saving.
     */
    private boolean onCountryChanged(Intent data, TipsDialog dialog, View v) {
        String code = data.getStringExtra("code");
        String flag = data.getStringExtra("flag");
        String name = data.getStringExtra("name");
        userNation.setText(name);
        userNation.setTextColor(Color.parseColor("#FF666666"));
        userInfo.nation = data.getIntExtra("nation", 0);
        userInfo.forbidUpdateNation = 1;

        UserManager.getInstance().updateUser(userInfo);
        saveUserInfo();
        btnCountry.setVisibility(View.GONE);
        return false;
    }

    /**
     * Stores the picked date and formats it as day/month/year with two-digit day and month; month
     * arrives zero-based, hence the +1. For example, year 2000, month 0 and day 5 give
     * "05/01/2000".
     */
    private void saveBirthday(DatePicker view, int year, int month, int day) {
        birthDay = day;
        birthMonth = month;
        birthYear = year;
        String birthdayStr = String.format("%02d", day) + "/" + String.format("%02d", month + 1) + "/" + year;
        userBirthday.setText(birthdayStr);
        userInfo.birthday = birthdayStr;

        UserManager.getInstance().updateUser(userInfo);
        saveUserInfo();
    }

    private void closePage(View view) {
        this.finish();
    }

    private void openPhotoWall(View view) {
        // Marking the photo wall as seen here is what keeps the dot hidden on later visits,
        // because initView reads this same key.
        SPUtils.getInstance().put("read_profile" + UserManager.getInstance().getUser().nickId, true);
        rightDotImage.setVisibility(View.GONE);
        ARouter.getInstance().build("/contacts/photo_wall").navigation();
    }

    private void openGalleryPicker() {
        SingleImagePickerActivity.Companion.start(this, 200);
    }

    private void openCamera() {
        ARouter.getInstance().build("/camera/camera").navigation(this, 300);
    }

    @Override
    public void onImageUploaded(UploadImageResponse response) {
    }

    @Override
    public void onAvatarUploaded(Pair<String, String> urls) {
        userInfo.avatar = urls.getSecond();
        uploadAvatar(urls.getFirst());
        UserManager.getInstance().updateUser(userInfo);
    }

    /**
     * Sends only the avatar field to the same UpdateUserInfo endpoint that saveUserInfo uses; on
     * success the user is persisted locally through saveUser.
     */
    private void uploadAvatar(final String imageUrl) {
        final Map<String, Object> map = new WeakHashMap<>();
        map.put("avatar", imageUrl);
        RxTools2Kt.exec(new IExec<BaseResponse>() {
            @Override
            public BaseResponse doInBackground() throws Exception {
                RestClientBuilder builder = RestClient.builder();
                builder.url("/xchat/user/userApi/UpdateUserInfo");
                builder.params(map);
                return builder.build(BaseResponse.class).execute();
            }

            @Override
            public void onSuccess(BaseResponse baseResponse) {
                UserManager.getInstance().saveUser();
            }

            @Override
            public void onError(@NotNull LocaleException e) {
            }
        });
    }

    /**
     * Posts UpdateUserEvent before the request, so listeners are told about the change whether or
     * not the server call succeeds. It then sends the whole editable profile each time, not just
     * the field that changed.
     */
    private void saveUserInfo() {
        EventBus.getDefault().post(new UpdateUserEvent());
        final Map<String, Object> map = new WeakHashMap<>();
        map.put("nickname", userInfo.nickname);
        // The profile key is left out when the bio is empty, while nickname, interests, sex,
        // birthday and nation are always included.
        if (!TextUtils.isEmpty(userInfo.profile)) {
            map.put("profile", userInfo.profile);
        }
        map.put("user_interests", userInfo.userInterests);
        map.put("sex", userInfo.sex);
        map.put("birthday", userInfo.birthday);
        map.put("nation", userInfo.nation);
        RxTools2Kt.exec(new IExec<BaseResponse>() {
            @Override
            public BaseResponse doInBackground() throws Exception {
                RestClientBuilder builder = RestClient.builder();
                builder.url("/xchat/user/userApi/UpdateUserInfo");
                builder.params(map);
                return builder.build(BaseResponse.class).execute();
            }

            @Override
            public void onSuccess(BaseResponse baseResponse) {
                // Local persistence runs only after the server accepts the update; updateUser
                // before this call changes only the in-memory user.
                UserManager.getInstance().saveUser();
            }

            @Override
            public void onError(@NotNull LocaleException e) {
            }
        });
    }

    @Override
    public void onUploadImageFailed() {
    }

    @Override
    public void onUpdateInfoFailed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Does nothing when there is no user, which leaves every field at its layout default.
     */
    private void populateViews() {
        if (userInfo != null) {
            // If the stored birthday cannot be parsed, the picker's starting date falls back to
            // today.
            Calendar calendar = DateUtil.parseCalendar(userInfo.birthday, DateUtil.DEFAULT_FORMAT);
            if (calendar == null) {
                calendar = Calendar.getInstance();
                calendar.setTime(new Date());
            }

            birthDay = calendar.get(Calendar.DAY_OF_MONTH);
            birthMonth = calendar.get(Calendar.MONTH);
            birthYear = calendar.get(Calendar.YEAR);

            // The media gallery is bound to the owner user each time this runs, including every
            // refresh triggered by UserInfoChangeEvent.
            mMediaGalleryView.bindUser(User.createOwner(), getSupportFragmentManager());
            ImageLoaderUtil.getInstance().loadImage(userInfo.avatar, userSettingProfilePictureImg, null);

            if (!TextUtils.isEmpty(userInfo.nickname)) {
                userName.setText(userInfo.nickname);
                userName.setTextColor(Color.parseColor("#FF666666"));
            }
            if (!TextUtils.isEmpty(userInfo.birthday)) {
                userBirthday.setText(userInfo.birthday);
                userBirthday.setTextColor(Color.parseColor("#FF666666"));
            }

            if (!TextUtils.isEmpty(userInfo.profile)) {
                userProfile.setText(userInfo.profile);
                userProfile.setTextColor(Color.parseColor("#FF666666"));
            }

            // The country name is looked up from the user's nation code in doInBackground; the
            // label is replaced only when a non-empty name comes back.
            RxTools2Kt.exec(new IExec<String>() {
                @Override
                public String doInBackground() throws Exception {
                    return CountryManager.Companion.getInstance().getCountryMap().get(userInfo.nation).getName();
                }

                @Override
                public void onSuccess(String s) {
                    if (!TextUtils.isEmpty(s)) {
                        userNation.setText(s);
                        userNation.setTextColor(Color.parseColor("#FF666666"));
                    }
                }

                @Override
                public void onError(@NotNull LocaleException e) {

                }
            });

            // Only sex values 1 and 2 set the label; any other value leaves it unchanged.
            switch (userInfo.sex) {
                case 1:
                    sex.setText(getString(R.string.male));
                    break;
                case 2:
                    sex.setText(getString(R.string.female));
                    break;
            }

            String[] userTagStr = TagUtils.getTagNames(userInfo.userInterests);
            // Tag views are rebuilt only when TagUtils returns names. The empty-state text is
            // chosen by the number of views added, so an empty array shows tvUserTags.
            if (userTagStr != null) {
                userTags.removeAllViews();
                for (int i = 0; i < userTagStr.length; i++) {
                    TextView tv = (TextView) View.inflate(MyProfileActivity.this, R.layout.user_tag_text, null);
                    tv.setText(userTagStr[i]);
                    userTags.addView(tv);
                }
                if (userTags.getChildCount() > 0) {
                    userTags.setVisibility(View.VISIBLE);
                    tvUserTags.setVisibility(View.GONE);
                } else {
                    userTags.setVisibility(View.GONE);
                    tvUserTags.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The dialog is created on today's date and then moved to the stored birthday with updateDate;
     * the max date is set between those two steps.
     */
    private void showBirthdayPicker() {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, (view, year, month, day) -> {
            saveBirthday(view, year, month, day);
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

        // Latest selectable birthday is 16 years before today
        c.set(Calendar.YEAR, c.get(Calendar.YEAR) - 16);
        // The max date is today shifted back 16 years in the same Calendar; for a day D of year Y,
        // nothing after day D of year Y−16 can be picked.
        datePickerDialog.getDatePicker().setMaxDate(c.getTimeInMillis());
        datePickerDialog.updateDate(birthYear, birthMonth, birthDay);
        datePickerDialog.show();
    }
}
