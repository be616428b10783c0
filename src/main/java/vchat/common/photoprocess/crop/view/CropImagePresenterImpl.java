/*
 * Loads an image file into a CropImageView at a reduced size and saves the user's cropped result
 * as a file. loadImage queues a DecodeWhenLaidOut on the view, and that object runs a DecodeTask.
 * The task reads the image's rotation, decodes it subsampled to the view's size through
 * decodeSampledBitmap and calculateInSampleSize, rotates it by that degree and sets it on the
 * view. saveCropped runs separately once the user confirms: it takes the cropped bitmap from the
 * view, writes it to a file and reports either the path or an error to the view.
 */
package vchat.common.photoprocess.crop.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.blankj.utilcode.util.ImageUtils;
import com.kevin.core.utils.LogUtil;

import javax.annotation.Nonnull;

import vchat.common.analytics.Analytics;
import vchat.common.mvp.ExecPresenter;
import vchat.common.mvp.LocaleException;
import vchat.common.photoprocess.crop.handle.CropUtil;
import vchat.common.util.SavePathUtils;

public class CropImagePresenterImpl extends CropImageContract.Presenter {
    /**
     * Returns the decode subsampling factor, which is the smaller of the rounded height and width
     * ratios between image and target, or 1 when the image already fits. Example: a 4000x3000
     * image rotated 90 degrees is treated as 3000 wide and 4000 tall; against a 1080x1920 view the
     * ratios are round(4000/1920) = 2 and round(3000/1080) = 3, which gives 2.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight, int rotateDegree) {
        int realHeight = options.outHeight;
        int realWidth = options.outWidth;
        // a rotated image swaps its width and height
        if ((rotateDegree == 270) || (rotateDegree == 90)) {
            realWidth = realHeight;
            realHeight = options.outWidth;
        }
        LogUtil.debug("lena_crop", "width:" + realWidth + " height:" + realHeight + " reqWidth:" + reqWidth + "reqHeight:" + reqHeight);
        int inSampleSize = 1;
        if ((realHeight > reqHeight) || (realWidth > reqWidth)) {
            int heightRatio = Math.round((float) realHeight / reqHeight);
            int widthRatio = Math.round((float) realWidth / reqWidth);

            inSampleSize = Math.min(heightRatio, widthRatio);
            LogUtil.debug("lena_crop", "w_ratio:" + widthRatio + " h_ratio:" + heightRatio);
        }
        LogUtil.debug("lena_crop", "samplesize:" + inSampleSize);
        return inSampleSize;
    }

    /**
     * Decodes in two passes. The first, with inJustDecodeBounds, only fills outWidth and outHeight
     * without allocating pixels, and calculateInSampleSize needs those; the second decodes the
     * real bitmap at that sample size. The view must already be laid out so that its width and
     * height are meaningful.
     */
    final Bitmap decodeSampledBitmap(String path, CropImageView cropImageView, int degree) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // RGB_565 stores two bytes per pixel and no alpha, half the memory of ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        BitmapFactory.decodeFile(path, options);
        int height = cropImageView.getHeight();
        int width = cropImageView.getWidth();
        LogUtil.info("lena_crop", "原始图片宽高=》width：" + options.outWidth + " height:" + options.outHeight);
        LogUtil.info("lena_crop", "控件宽高=》width：" + cropImageView.getWidth() + " height:" + cropImageView.getHeight());
        options.inSampleSize = calculateInSampleSize(options, width, height, degree);
        options.inJustDecodeBounds = false;
        // Stops the decoder from applying density scaling on top of the subsampling.
        options.inScaled = false;
        return BitmapFactory.decodeFile(path, options);
    }

    @Override
    void saveCropped(final String savePath, final String resourcePath, final CropImageView view) {
        execInternal(new ExecPresenter.Exec<String>() {
            @Override
            protected String compute()
                    throws Exception {
                Bitmap bm = view.getCroppedImage();
                String newPath = savePath;
                // When savePath is empty, SavePathUtils derives a path from the source path and
                // the .jpg extension.
                if (TextUtils.isEmpty(newPath)) {
                    newPath = SavePathUtils.getFilePath(resourcePath, ".jpg");
                }
                // If the view returns no bitmap, nothing is written, yet the path is still
                // returned and passed to onCropSaved.
                if (bm != null) {
                    ImageUtils.save(bm, newPath, Bitmap.CompressFormat.PNG);
                }
                return newPath;
            }

            @Override
            protected void onResult(String result) {
                if (CropImagePresenterImpl.this.isViewAttached()) {
                    ((CropImageContract.View) CropImagePresenterImpl.this.mView).onCropSaved(result);
                }
            }

            @Override
            protected void reportError(@Nonnull LocaleException localException) {
                // The base handling runs first; the view is then told, so that it closes as
                // cancelled.
                super.reportError(localException);
                if (CropImagePresenterImpl.this.isViewAttached()) {
                    ((CropImageContract.View) CropImagePresenterImpl.this.mView).onCropError();
                }
            }
        });
    }

    @Override
    void loadImage(final String resourcePath, final CropImageView view) {
        // decodeSampledBitmap reads the view's width and height, which stay zero until the view
        // has been measured and laid out. Posting to the view defers the decode until the view's
        // queue runs it.
        view.post(new DecodeWhenLaidOut(this, resourcePath, view));
    }

    static class DecodeWhenLaidOut implements Runnable {
        final CropImagePresenterImpl presenter;
        final String resourcePath;
        final CropImageView view;

        DecodeWhenLaidOut(CropImagePresenterImpl presenter, String resourcePath, CropImageView view) {
            this.presenter = presenter;
            this.resourcePath = resourcePath;
            this.view = view;
        }

        @Override
        public void run() {
            presenter.execNow(new DecodeTask(this, false));
        }
    }

    static class DecodeTask extends ExecPresenter.Exec<Bitmap> {
        final DecodeWhenLaidOut start;

        DecodeTask(DecodeWhenLaidOut start, boolean showProgress) {
            super(showProgress);
            this.start = start;
        }

        @Override
        protected Bitmap compute() throws Exception {
            // Any failure is caught here instead of reaching Exec's error handling: the stack
            // trace is printed, the exception's cause is recorded with Analytics and null is
            // returned.
            try {
                int degree = CropUtil.getImageDegree(start.resourcePath);
                LogUtil.info("lena_crop", "image degree:" + degree);
                Bitmap bitmap = start.presenter.decodeSampledBitmap(start.resourcePath, start.view, degree);
                // Rotation happens after subsampling, on the smaller bitmap. calculateInSampleSize
                // has already swapped width and height for 90 and 270 degrees, so the sample size
                // matches the upright orientation.
                if (degree != 0) {
                    bitmap = CropUtil.rotateBitmap(bitmap, degree);
                }
                return bitmap;
            } catch (Exception exception) {
                exception.printStackTrace();
                Analytics.getInstance().recordException2(exception.getCause());
            }
            return null;
        }

        @Override
        protected void onResult(Bitmap bitmap) {
            // A null result from a failed decode leaves the view without an image.
            if ((bitmap != null) && (!bitmap.isRecycled())) {
                start.view.setImageBitmap(bitmap);
            }
        }
    }
}
