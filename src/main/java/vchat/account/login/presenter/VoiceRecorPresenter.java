/*
 * Uploads a recorded voice file through UploadManager, then gives the view the local path with the
 * returned URL, but only if a view is still attached.
 */
package vchat.account.login.presenter;

import java.io.File;

import org.jetbrains.annotations.NotNull;

import vchat.account.login.contract.VoiceRecordContract;
import vchat.common.manager.UploadManager;
import vchat.common.mvp.ExecPresenter;

public class VoiceRecorPresenter extends VoiceRecordContract.Presenter {

    public void uploadVoice(@NotNull String filePath) {
        execInternal(new ExecPresenter.Exec<String>() {

            @Override
            protected String compute() throws Exception {
                return UploadManager.INSTANCE.uploadFile(new File(filePath));
            }

            @Override
            protected void onResult(String url) {
                // If the view has detached while the upload ran, the URL is dropped.
                if (isViewAttached()) {
                    view.onUploadSuccess(filePath, url);
                }
            }
        });
    }

}
