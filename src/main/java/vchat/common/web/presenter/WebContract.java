package vchat.common.web.presenter;

import vchat.common.mvp.ForegroundPresenter;
import vchat.common.mvp.ForegroundView;

/**
 * Web page screen: the presenter saves images from the page and uploads media the page asked for.
 */
public interface WebContract {

    interface View extends ForegroundView {
        void onDownloadSuccess(String callback, String path);
        void onMediaResCleared();

        //媒体上传成功后的回调
        void onMediaUploaded(String remoteUrl, String localUrl, int type);

        //下载图片失败回调
        void onDownloadFailed(String callback);
    }

    abstract class Presenter extends ForegroundPresenter<View> {
        /** Saves the image at imgUrl to the gallery, then tells the page's callback. */
        public abstract void downloadImage(String imgUrl, String callback);

        /** Uploads the local file at url; type 0 is an image, 1 a video. */
        public abstract void uploadMedia(String url, int type);
    }
}
