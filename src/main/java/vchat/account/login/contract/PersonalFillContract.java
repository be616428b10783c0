package vchat.account.login.contract;

import java.io.File;
import java.util.Map;

import kotlin.Pair;

import vchat.account.login.bean.Information;
import vchat.common.entity.response.UploadImageResponse;
import vchat.common.mvp.ForegroundPresenter;
import vchat.common.mvp.ForegroundView;

/**
 * Filling in and editing the user's own profile: the sign-up screens and the profile editors.
 */
public interface PersonalFillContract {

    interface View extends ForegroundView {
        /**
         * An image went up through the UploadAvatar endpoint (path and address). Every screen of
         * this contract implements it; PersonalFillPresenter uploads through OSS and answers with
         * onAvatarUploaded instead.
         */
        void onImageUploaded(UploadImageResponse response);

        /** uploadImage finished: first is the stored path (what the profile saves), second the address. */
        void onAvatarUploaded(Pair<String, String> pathAndUrl);

        /**
         * uploadImage failed; the presenter shows no message itself, so the screen must.
         */
        void onUploadImageFailed();

        /** The server refused or missed a profile update. */
        void onUpdateInfoFailed();
    }

    abstract class Presenter extends ForegroundPresenter<View> {
        /** Uploads an image file (an avatar or a verification photo). */
        public abstract void uploadImage(File file);

        /** Saves the profile collected by the sign-up screens, which ends the sign-up. */
        public abstract void updateUserInfo(Information information);

        /** Saves a new avatar, given as the stored path from onAvatarUploaded. */
        public abstract void updateAvatar(String avatarPath);

        /** Saves the given profile fields, keyed by their wire names (nickname, birthday, ...). */
        public abstract void updateUserInfoFields(Map<String, Object> fields);
    }
}
