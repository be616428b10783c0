package vchat.common.photoprocess.crop.view;

import android.graphics.Bitmap;

import com.kevin.core.utils.LogUtil;

import vchat.common.analytics.Analytics;
import vchat.common.mvp.ExecPresenter;
import vchat.common.photoprocess.crop.handle.CropUtil;

/**
 * Decodes the source image sampled to the view and rotated upright, then shows it.
 */
class CropImagePresenterImpl$1$1 extends ExecPresenter.Exec<Bitmap>
{
    final CropImagePresenterImpl$1 this$1;

    CropImagePresenterImpl$1$1(CropImagePresenterImpl$1 outer, boolean showProgress)
    {
        super(showProgress);
        this$1 = outer;
    }
    
    @Override
    protected Bitmap compute()
            throws Exception
    {
        // Any failure is recorded and yields null, so the error path never runs and the view keeps
        // no image.
        try
        {
            int degree = CropUtil.getImageDegree(this$1.val$resourcePath);
            LogUtil.info("lena_crop", "image degree:" + degree);
            CropImagePresenterImpl$1 outer = this$1;
            Bitmap bitmap = outer.this$0.decodeSampledBitmap(outer.val$resourcePath, outer.val$view, degree);
            // Degree 0 needs no rotation; other degrees are handed to rotateBitmap.
            if (degree != 0) {
                bitmap = CropUtil.rotateBitmap(bitmap, degree);
            }
            return bitmap;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            Analytics.getInstance().recordException2(exception.getCause());
        }
        return null;
    }
    
    @Override
    protected void onResult(Bitmap bitmap)
    {
        // A null or recycled bitmap is never handed to the view.
        if ((bitmap != null) && (!bitmap.isRecycled())) {
            this$1.val$view.setImageBitmap(bitmap);
        }
    }
}
