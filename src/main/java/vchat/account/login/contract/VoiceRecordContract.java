package vchat.account.login.contract;

import vchat.common.mvp.ForegroundPresenter;
import vchat.common.mvp.ForegroundView;

/**
 * Recording a voice intro for a chat tag and uploading it.
 */
public interface VoiceRecordContract {

    /**
     * The view learns only of success; the contract has no failure callback.
     */
    interface View extends ForegroundView {
        /** The recording at localPath went up; url is where it is now. */
        void onUploadSuccess(String localPath, String url);
    }

    abstract class Presenter extends ForegroundPresenter<View> {
        public abstract void uploadVoice(String filePath);
    }
}
