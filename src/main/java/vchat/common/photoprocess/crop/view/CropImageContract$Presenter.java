package vchat.common.photoprocess.crop.view;

import vchat.common.mvp.ForegroundPresenter;

public abstract class CropImageContract$Presenter extends ForegroundPresenter<CropImageContract$View>
{
    /**
     * Implementations may defer the load until the view has a size.
     */
    abstract void loadImage(String resourcePath, CropImageView view);

    /**
     * An empty savePath lets the implementation derive a path from resourcePath.
     */
    abstract void saveCropped(String savePath, String resourcePath, CropImageView cropImageView);
}
