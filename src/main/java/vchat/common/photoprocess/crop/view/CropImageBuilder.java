package vchat.common.photoprocess.crop.view;

import android.app.Activity;

/**
 * Collects what CropImageActivity needs (source image, crop shape and size, request code) and
 * starts it. The cropped file comes back in the result's "cropimage_savepath" extra.
 */
public class CropImageBuilder {

    /** What the crop screen is started with; 0 means "not given" for every size value. */
    public static class CropOptions {
        public String resourcePath;
        /** Empty: the crop screen derives one from resourcePath. */
        public String savePath = "";
        public int cropWidth;
        public int cropHeight;
        public float aspectRatio;
        public int cropRatio;
        /** -1 starts without asking for a result. */
        public int requestCode = -1;
    }

    private final Activity activity;
    /**
     * Holds the defaults of CropOptions until a setter changes them.
     */
    private final CropOptions options = new CropOptions();

    private CropImageBuilder(Activity activity) {
        this.activity = activity;
    }

    public static CropImageBuilder with(Activity activity) {
        return new CropImageBuilder(activity);
    }

    public CropImageBuilder setSourcePath(String path) {
        options.resourcePath = path;
        return this;
    }

    public CropImageBuilder setRequestCode(int requestCode) {
        options.requestCode = requestCode;
        return this;
    }

    /** Width divided by height; it overrides any crop size. */
    public CropImageBuilder setAspectRatio(float aspectRatio) {
        // 0 leaves the ratio unset.
        options.aspectRatio = aspectRatio;
        return this;
    }

    /**
     * Returns the same builder; the options are read only when start is called.
     */
    public CropImageBuilder build() {
        return this;
    }

    public void start() {
        // Each call starts the crop screen again with the options as they stand.
        CropImageActivity.start(activity, options);
    }
}
