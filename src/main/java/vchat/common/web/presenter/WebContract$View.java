package vchat.common.web.presenter;

import vchat.common.mvp.ForegroundView;

public interface WebContract$View extends ForegroundView {
    void onDownloadSuccess(String callback, String path);
    void onMediaResCleared();

    //媒体上传成功后的回调
    void onMediaUploaded(String remoteUrl, String localUrl, int type);

    //下载图片失败回调
    void onDownloadFailed(String callback);
}
