package vchat.common.photoprocess.crop.view;

import vchat.common.mvp.ForegroundView;

public interface CropImageContract$View extends ForegroundView {
    /**
     * The activity finishes in response to both callbacks; an error returns result code 0.
     */
    void onCropError();

    void onCropSaved(String path);
}
