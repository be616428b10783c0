/*
 * Shows one image message full-screen inside the media player. newInstance packs the player bean,
 * index and message into the arguments; onCreateView inflates the layout and initViews reads them
 * back. initViews shows the thumbnail, then either loads an existing local file or shows the
 * content URI and downloads the full image behind a spinning indicator. hasLocalFile, set by
 * either path, gates saving to the gallery; tapping the root view closes the host activity.
 */
package vchat.mediaplayer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.blankj.utilcode.util.FileUtils;
import com.kevin.core.imageloader.FaceImageView;

import java.io.File;

import vchat.common.R;
import vchat.common.base.view.BaseFragmentOlder;
import vchat.common.greendao.im.ImImageBean;
import vchat.common.im.MessageFileDownloadManager;
import vchat.common.im.bean.DisplayMessage;
import vchat.common.util.ImageLoaderUtil;
import vchat.common.util.SavePathUtils;
import vchat.common.widget.CommonToast;

public class ImageFragment extends BaseFragmentOlder {

    private VideoPlayerBean videoBean;
    private FaceImageView  thumbView;
    private FaceImageView  imageView;
    private DisplayMessage message;
    /**
     * Becomes true once a non-empty local file is found or a download succeeds; saveImage does
     * nothing while it is false.
     */
    private boolean hasLocalFile = false;
    private AppCompatImageView loadingView;
    private RotateAnimation loadingAnimation;

    /**
     * Looks the file up again before copying, so a file deleted since loading is skipped.
     */
    private void saveImage(View v) {
        if (!hasLocalFile) {
            return;
        }
        File localFile = getLocalFile(message);
        if (localFile != null) {
            saveToGallery(localFile);
        }
    }

    private void onCloseClicked(View v) {
        ((Activity) context).finish();
    }

    /**
     * The argument keys must match those read back in initViews.
     */
    public static ImageFragment newInstance(VideoPlayerBean videoBean, int currentIndex, DisplayMessage message) {
        ImageFragment fragment = new ImageFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("video_bean", videoBean);
        bundle.putInt("current", currentIndex);
        bundle.putParcelable("message", message);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The rotation is built once and reused: one full turn about the view's centre every 1500 ms,
     * linear, repeating forever. A null view is ignored.
     */
    private void startLoading(AppCompatImageView loading) {
        if (loading != null) {
            loading.setVisibility(View.VISIBLE);
            if (loadingAnimation == null) {
                loadingAnimation = new RotateAnimation(0, 360,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                loadingAnimation.setDuration(1500);
                loadingAnimation.setFillAfter(true);
                loadingAnimation.setInterpolator(new LinearInterpolator());
                loadingAnimation.setRepeatMode(Animation.RESTART);
                loadingAnimation.setRepeatCount(Animation.INFINITE);
            }
            loading.startAnimation(loadingAnimation);
        }
    }

    private void stopLoading(AppCompatImageView loading) {
        loading.setVisibility(View.GONE);
        loading.clearAnimation();
    }

    private void initViews(View v) {
        if (getArguments() != null) {
            message = getArguments().getParcelable("message");
            getArguments().getInt("current");
            videoBean = (VideoPlayerBean) getArguments().getSerializable("video_bean");
        }

        thumbView = (FaceImageView) v.findViewById(R.id
                .image_thumb);
        imageView = (FaceImageView) v.findViewById(R.id
                .image);
        loadingView = v.findViewById(R.id
                .loading);

        // The thumbnail loads right away, whether or not a full-size image exists.
        ImageLoaderUtil.getInstance().load(videoBean.thumbUrl, thumbView);

        // Requires a message argument whose content is an ImImageBean, because of the cast below.
        File localFile = getLocalFile(message);


        ImImageBean msgContent = (ImImageBean) message.getContent();
        if (localFile != null) {
            hasLocalFile = true;
            ImageLoaderUtil.getInstance().load(localFile.getAbsolutePath(), imageView);
        } else {
            // Without a local file the content URI path is shown first. If there is no media URL,
            // nothing is downloaded and saving stays disabled.
            ImageLoaderUtil.getInstance().load(msgContent.uri.getPath(), imageView);
            //下载大图
            if (msgContent.getMediaUrl() != null) {
                loadingView.setVisibility(View.VISIBLE);
                startLoading(loadingView);
                // SavePathUtils derives the download target from the media URL with a .jpg
                // extension.
                String fileNamePre = SavePathUtils.getFilePath(msgContent.getMediaUrl().toString(), ".jpg");
                new MessageFileDownloadManager().download(msgContent.getMediaUrl().toString(), fileNamePre, new MessageFileDownloadManager.IMessageDownload() {

                    @Override
                    public void onFailure(Throwable t) {
                        stopLoading(loadingView);
                    }

                    @Override
                    public void onSuccess(String filepath) {
                        hasLocalFile = true;
                        // Storing the downloaded path on the message content lets later
                        // getLocalFile calls find it.
                        msgContent.setLocalPath(Uri.parse(filepath));
                        // The loading spinner is stopped on success as well as on failure.
                        stopLoading(loadingView);
                        // The path and flag are still recorded when the fragment is not visible;
                        // only the display update is skipped.
                        if (!isVisible()) return;
                        ImageLoaderUtil.getInstance().load(filepath, imageView);

                    }

                    @Override
                    public void onProgress(int value, int maxValue) {
                    }

                });
            }
        }

        // The download icon saves the image; a tap elsewhere on the root closes the viewer.
        v.findViewById(R.id.iv_down).setOnClickListener(view -> saveImage(view));
        v.setOnClickListener(v1 -> onCloseClicked(v1));

    }


    /**
     * Copies the file to the image save directory under a name built from the current time in
     * milliseconds, then broadcasts a media scan so the gallery picks up the copy. The toast is
     * shown even when no activity is attached to send the broadcast.
     */
    public void saveToGallery(File file) {
        //保存到自定义目录
        File newFile = new File(SavePathUtils.imageSavePath + System.currentTimeMillis() + ".jpg");
        FileUtils.copy(file, newFile);
        //通知系统
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(newFile);
        intent.setData(uri);
        if (getActivity() != null) {
            getActivity().sendBroadcast(intent);
        }
        CommonToast.show(context.getString(R.string.image_save_path));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the layout's root layout params are not applied against a
        // container.
        View v = inflater.inflate(R.layout.layout_video_player_image, null, false);
        initViews(v);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Nullable
    public File getLocalFile(DisplayMessage dm) {
        ImImageBean msgContent = (ImImageBean) dm.getContent();
        if (msgContent.getLocalPath() == null || TextUtils.isEmpty(msgContent.getLocalPath().toString()))
            return null;

        String localPath = msgContent.getLocalPath().toString();
        if (localPath.startsWith("file://")) {
            localPath = localPath.replace("file://", "");
        }

        File file = new File(localPath);

        if (file.exists() && file.length() > 0) {
            return file;
        } else {
            return null;
        }
    }
}
