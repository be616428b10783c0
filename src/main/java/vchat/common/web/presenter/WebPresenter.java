/*
 * Runs two background jobs for the web screen through execInternal: saving a remote image to the
 * save directory and the device gallery, and uploading a local file through UploadManager. Each
 * job is an ExecPresenter.Exec. Its compute does the work off the view, onResult passes the value
 * to the view, and reportError runs the base handling before telling the view about the failure.
 * The callback name or local path and type from the request travel through the closure, so the
 * view can route each answer back to the page that asked.
 */
package vchat.common.web.presenter;

import com.kevin.core.app.KlCore;
import com.kevin.core.utils.LogUtil;

import java.io.File;

import org.jetbrains.annotations.NotNull;

import vchat.common.manager.DownloadHelper;
import vchat.common.manager.UploadManager;
import vchat.common.mvp.ExecPresenter;
import vchat.common.mvp.LocaleException;
import vchat.common.util.ImageUtil;
import vchat.common.util.SavePathUtils;

public class WebPresenter extends WebContract.Presenter {
    public void downloadImage(String imgUrl, String callback) {
        execInternal(new ExecPresenter.Exec<String>(false) {

            @Override
            protected void reportError(@NotNull LocaleException exception) {
                // Base handling runs first. The view is only notified while attached, and it gets
                // back the page's callback name so the failure reaches the same script function.
                super.reportError(exception);
                if (isViewAttached()){
                    view.onDownloadFailed(callback);
                }
            }

            @Override
            protected String compute() throws Exception {
                // The name is the current millisecond count plus .jpg under SavePathUtils.saveDir.
                // For example, at 1234 ms the file is saveDir + "1234.jpg".
                File fileSave = new File(SavePathUtils.saveDir + System.currentTimeMillis() + ".jpg");
                DownloadHelper manager = new DownloadHelper();
                manager.download(imgUrl, fileSave);
                LogUtil.debug("morgan","下载成功"+fileSave);
                // The file is registered with the gallery only after the download returns. Its
                // absolute path becomes the value handed to onResult.
                ImageUtil.addToGallery(KlCore.getContext(),fileSave);
                return fileSave.getAbsolutePath();
            }

            @Override
            protected void onResult(String data) {
                if (isViewAttached()){
                    view.onDownloadSuccess(callback,data);
                }
            }
        });
    }

    public void uploadMedia(String url, int type) {
        execInternal(new ExecPresenter.Exec<String>() {

            @Override
            protected void reportError(@NotNull LocaleException exception) {
                super.reportError(exception);
                // This job checks only that view is non-null, not isViewAttached.
                if (view!=null){
                    view.onMediaResCleared();
                }
            }

            @Override
            protected String compute() throws Exception {
                UploadManager manager = UploadManager.INSTANCE;
                // The remote path returned here becomes the first argument of onMediaUploaded. The
                // original local path and type are passed beside it.
                String remotePath = manager.uploadFile(new File(url));
                return remotePath;
            }

            @Override
            protected void onResult(String data) {
                if (view!=null){
                    view.onMediaUploaded(data,url,type);
                }
            }
        });
    }
}
