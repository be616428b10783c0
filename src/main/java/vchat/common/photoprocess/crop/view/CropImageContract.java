/*
 * Pairs the crop screen's two result callbacks with two presenter calls: one loads an image into a
 * CropImageView, and one saves what it crops. The presenter methods are package-private, so only
 * this package can implement them.
 */
package vchat.common.photoprocess.crop.view;

import vchat.common.mvp.ForegroundPresenter;
import vchat.common.mvp.ForegroundView;

/**
 * The crop screen (CropImageActivity) and its presenter.
 */
public class CropImageContract {

    public interface View extends ForegroundView {
        void onCropError();

        void onCropSaved(String path);
    }

    public static abstract class Presenter extends ForegroundPresenter<View>
    {
        abstract void loadImage(String resourcePath, CropImageView view);

        abstract void saveCropped(String savePath, String resourcePath, CropImageView cropImageView);
    }
}
