package vchat.faceme.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.blankj.utilcode.util.FileIOUtils;
import com.kevin.core.utils.LogUtil;

import java.io.File;

import vchat.common.mvp.ForegroundActivity;
import vchat.common.util.SavePathUtils;
import vchat.common.widget.CommonToast;
import vchat.faceme.R;

/**
 * Takes one photo and returns its path as the "filePath" extra with RESULT_OK. The frame comes from
 * the camera app (written to a file, then read back as JPEG bytes); the presenter turns it into the
 * preview shown over the camera view, and "use" saves that preview. Backing out before a photo
 * is shown returns RESULT_CANCELED.
 */
@Route(path = "/camera/camera")
public class CameraActivity extends ForegroundActivity<CameraContract.Presenter> implements CameraContract.View {

    private static final int REQUEST_CAPTURE = 1;

    private ImageView previewView;
    private View shutterButton;
    private View retakeButton;
    private View confirmButton;
    /**
     * Whether a photo is on screen. A cancelled capture finishes the screen only while this is
     * false.
     */
    private boolean previewShown;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_camera;
    }

    @Nullable
    @Override
    protected CameraContract.Presenter createPresenter() {
        return new CameraPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        previewView = findViewById(R.id.camera_preview);
        shutterButton = findViewById(R.id.camera_shutter);
        retakeButton = findViewById(R.id.camera_retake);
        confirmButton = findViewById(R.id.camera_confirm);

        findViewById(R.id.camera_close).setOnClickListener(v -> finish());
        shutterButton.setOnClickListener(v -> capture());
        retakeButton.setOnClickListener(v -> capture());
        confirmButton.setOnClickListener(v -> {
            // Disabled until the save answers, so a second tap cannot start a second save.
            // onSaveFailed and showPreview enable it again.
            confirmButton.setEnabled(false);
            presenter.savePhoto();
        });

        // Only a fresh start opens the camera by itself; after a recreation the preview is gone
        // and the shutter button is shown.
        if (savedInstanceState == null) {
            capture();
        }
    }

    private File frameFile() {
        // A single fixed file, so each capture writes over the last.
        return new File(SavePathUtils.getImageDir(), "camera_frame.jpg");
    }

    private void capture() {
        File frame = frameFile();
        // Removed first, so a camera app that writes nothing cannot leave an old frame to be read
        // back.
        frame.delete();
        try {
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", frame)
                    : Uri.fromFile(frame);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Lets the camera app write the photo to that content URI.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CAPTURE);
        } catch (Exception e) {
            LogUtil.e("camera_debug", "no camera app", e);
            CommonToast.showRes(R.string.picker_camera_missing);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        File frame = frameFile();
        // A cancelled capture reads nothing. The frame is deleted in both cases, so the next
        // capture starts from no file.
        byte[] bytes = resultCode == RESULT_OK ? FileIOUtils.readFile2BytesByStream(frame) : null;
        frame.delete();
        // An empty file counts as no photo.
        if (bytes != null && bytes.length > 0) {
            // the camera app's photo is already upright: no camera view's frame to turn
            presenter.processFrame(null, bytes);
        } else if (!previewShown) {
            // Nothing taken and nothing to go back to.
            finish();
        }
    }

    @Override
    public void showPreview(Bitmap bitmap) {
        previewShown = true;
        previewView.setImageBitmap(bitmap);
        previewView.setVisibility(View.VISIBLE);
        shutterButton.setVisibility(View.GONE);
        retakeButton.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.setEnabled(true);
    }

    @Override
    public void onPhotoSaved(String path) {
        Intent data = new Intent();
        data.putExtra("filePath", path);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onSaveFailed() {
        confirmButton.setEnabled(true);
        CommonToast.showRes(R.string.camera_save_failed);
    }
}
