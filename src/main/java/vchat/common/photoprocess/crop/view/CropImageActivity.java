/*
 * Shows a crop screen for one image and returns the cropped file's path to the caller as an
 * activity result. start packs CropOptions into intent extras, and initViews reads them back under
 * the same keys. initViews then sizes the crop frame, wires the toolbar buttons and asks for
 * storage permission before the presenter loads the image. The confirm button hands the view to
 * the presenter's saveCropped, which calls back onCropSaved or onCropError. Back, a denied
 * permission and a crop error all finish with result code 0, while a successful save finishes with
 * -1 and the saved path.
 */
package vchat.common.photoprocess.crop.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.innotech.deercommon.ui.FaceToolbar;
import com.kevin.core.utils.BuildTypeUtil;
import com.kevin.core.utils.DensityUtil;
import com.kevin.core.utils.LogUtil;

import vchat.common.R;
import vchat.common.helper.PermissionHelper;
import vchat.common.mvp.ForegroundActivity;
import vchat.common.widget.CommonToast;

public class CropImageActivity extends ForegroundActivity<CropImageContract.Presenter> implements CropImageContract.View
{
    protected FaceToolbar toolbar;
    protected CropImageView cropImageView;
    /**
     * Source and output paths read from the intent; savePath may be null or empty, in which case
     * the presenter derives one from the source path.
     */
    String resourcePath, savePath;
    /**
     * Crop frame size in pixels; zero in either one means no size was given, and the 300dp square
     * default is used unless aspectRatio supplies one.
     */
    int cropWidth = 0, cropHeight = 0;
    /**
     * When non-zero, this replaces cropWidth and cropHeight in initViews.
     */
    float aspectRatio = 0;
    int cropRatio = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_cropimage;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        Window window = getWindow();

        // translucent status bar
        WindowManager.LayoutParams localLayoutParams = window.getAttributes();
        localLayoutParams.flags |= 67108864;
        this.toolbar = ((FaceToolbar) findViewById(R.id.face_toolbar));
        this.cropImageView = ((CropImageView) findViewById(R.id.crop_image));
        this.toolbar.setLeftImage(R.mipmap.topbar_back_white);
        this.toolbar.setTitle(getString(R.string.crop));
        this.toolbar.setTitleColor(R.color.white);
        TextView rightText = this.toolbar.getRightText();
        rightText.setVisibility(View.VISIBLE);
        rightText.setText(getString(R.string.ok));
        rightText.setBackgroundResource(R.drawable.common_red_allcornor16_bg);
        RelativeLayout.LayoutParams rightLp = (RelativeLayout.LayoutParams) rightText.getLayoutParams();
        rightLp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        rightLp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        rightText.setLayoutParams(rightLp);
        rightText.setPadding(DensityUtil.dip2px(this, 21.0F), DensityUtil.dip2px(this, 5.0F), DensityUtil.dip2px(this, 21.0F), DensityUtil.dip2px(this, 5.0F));
        this.toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.black));
        // These extra keys must match the ones written in start; a missing extra falls back to
        // null or zero, which selects the defaults below.
        this.resourcePath = getIntent().getStringExtra("cropimage_resource");
        this.savePath = getIntent().getStringExtra("cropimage_savepath");
        this.aspectRatio = getIntent().getFloatExtra("aspect_ratio", 0.0F);
        this.cropWidth = getIntent().getIntExtra("crop_width", 0);
        this.cropHeight = getIntent().getIntExtra("crop_height", 0);
        this.cropRatio = getIntent().getIntExtra("crop_ratio", 0);
        this.cropImageView.setNeedCornor(false);
        this.cropImageView.setImageHandleTarget(true);
        // A given aspect ratio replaces any explicit size: the frame spans the screen width less a
        // 32dp margin on each side. Example: a 1080px screen at density 3 gives cropWidth = 1080 -
        // 96 * 2 = 888, and aspectRatio 1.5 gives cropHeight = (int) (888 / 1.5) = 592.
        if (this.aspectRatio != 0) {
            this.cropWidth = (DensityUtil.getScreenWidth() - DensityUtil.dip2px(this, 32.0F) * 2);
            this.cropHeight = ((int) (this.cropWidth / this.aspectRatio));
        }
        LogUtil.debug("lena_crop", "crop width:" + this.cropWidth + " height:" + this.cropHeight);
        this.cropImageView.setCropShape(this.cropRatio);
        // If either dimension is still zero, for example with no ratio and no size in the extras,
        // a 300dp square frame is used instead.
        if ((this.cropWidth != 0) && (this.cropHeight != 0)) {
            this.cropImageView.setCropSize(this.cropWidth, this.cropHeight);
        } else {
            this.cropImageView.setCropSize(DensityUtil.dip2px(this, 300.0F), DensityUtil.dip2px(this, 300.0F));
        }
        this.toolbar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result code 0 is Activity.RESULT_CANCELED, so the caller sees the crop as
                // cancelled.
                setResult(0);
                finish();
            }
        });
        this.toolbar.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCroppedImage();
            }
        });
        // The image is loaded only after storage access is granted; a denial closes the screen as
        // cancelled, so nothing is shown without permission.
        PermissionHelper permissionHelper = new PermissionHelper(this);
        permissionHelper.setOnGrantedListener(path -> loadResourceImage(path));
        permissionHelper.setDeniedListener(new PermissionHelper.PermissionFailListener() {
            @Override
            public void onFail(String permission, String deniedMsg, int grantResult) {
                finishWithCancel();
            }
        });
        permissionHelper.request("android.permission-group.STORAGE");
    }

    /**
     * Loads the path taken from the intent; when that path is empty, nothing is loaded and the
     * crop view stays blank.
     */
    private void loadResourceImage(String path) {
        if (!TextUtils.isEmpty(this.resourcePath)) {
            mPresenter.loadImage(this.resourcePath, this.cropImageView);
        }
    }

    private void finishWithCancel() {
        setResult(0);
        finish();
    }

    @Override
    @Nullable
    protected CropImageContract.Presenter createPresenter() {
        return new CropImagePresenterImpl();
    }

    /**
     * Copies every crop option into the extras that initViews reads. Only an Activity context
     * starts the screen. A requestCode of -1 starts it without asking for a result, so no caller
     * receives the path sent back by onCropSaved; any other code lets the caller read that path in
     * onActivityResult.
     */
    public static void start(Context pContext, CropImageBuilder.CropOptions pOptions) {
        Intent intent = new Intent(pContext, CropImageActivity.class);
        intent.putExtra("cropimage_resource", pOptions.resourcePath);
        intent.putExtra("cropimage_savepath", pOptions.savePath);
        intent.putExtra("crop_width", pOptions.cropWidth);
        intent.putExtra("crop_height", pOptions.cropHeight);
        intent.putExtra("aspect_ratio", pOptions.aspectRatio);
        intent.putExtra("crop_ratio", pOptions.cropRatio);
        if ((pContext instanceof Activity)) {
            if (pOptions.requestCode != -1) {
                ((Activity) pContext).startActivityForResult(intent, pOptions.requestCode);
            } else {
                pContext.startActivity(intent);
            }
        }
    }

    public void saveCroppedImage() {
        // Without a source path there is nothing to crop, and the screen stays open; the toast
        // appears only in non-release builds.
        if (TextUtils.isEmpty(this.resourcePath)) {
            if (!BuildTypeUtil.isRelease()) {
                CommonToast.show("no resource image");
            }
            return;
        }

        // Saving runs asynchronously, and the presenter reports back through onCropSaved or
        // onCropError.
        this.mPresenter.saveCropped(this.savePath, this.resourcePath, this.cropImageView);
    }

    @Override
    public void onCropError() {
        finishWithCancel();
    }

    @Override
    public void onCropSaved(String path) {
        LogUtil.debug("lena_cropimage", "saved image path:" + path);
        // Result code -1 is Activity.RESULT_OK. The path comes back under the same extra key used
        // to pass savePath in, and it can differ from the input when savePath was empty and the
        // presenter chose one.
        Intent data = new Intent();
        data.putExtra("cropimage_savepath", path);
        setResult(-1, data);
        finish();
    }

    @Override
    protected boolean shouldUseLightStatusBar() {
        return false;
    }
}
