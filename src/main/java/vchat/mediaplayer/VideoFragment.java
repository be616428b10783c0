/*
 * Shows one video page of a swipeable media viewer. The arguments bundle supplies a
 * VideoPlayerBean whose cover is loaded at once; tapping the start button runs loadVideo, which
 * plays a non-empty local file, else an already cached .mp4 for an http url, else downloads that
 * url first, else plays the url as given. A static Handler posts hideControlsTask two seconds
 * after creation, after each touch and after each load, and the task hides the start and close
 * buttons only while the video is playing. The host activity calls setCurrent right after creating
 * the fragment, and calls pauseVideo and cancelHide when the user leaves the page; onDestroy
 * pauses, stops and clears the pending callbacks.
 */
package vchat.mediaplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.kevin.core.imageloader.FaceImageView;

import java.io.File;

import vchat.common.R;
import vchat.common.base.view.BaseFragmentOlder;
import vchat.common.im.MessageFileDownloadManager;
import vchat.common.im.bean.DisplayMessage;
import vchat.common.util.ImageLoaderUtil;
import vchat.common.util.SavePathUtils;
import vchat.common.widget.CommonToast;
import vchat.common.widget.QttVideoView;

public class VideoFragment extends BaseFragmentOlder {
    private FaceImageView coverImage;
    private AppCompatImageView startButton;
    private AppCompatImageView downloadButton;
    private AppCompatImageView silenceButton;
    private AppCompatImageView closeButton;
    private QttVideoView videoView;
    /**
     * Set only through setCurrent; when true, onComplete mutes the player and shows the silence
     * button.
     */
    private boolean isCurrent = false;
    /**
     * Built lazily by the first showLoading call and reused for every later loading spinner.
     */
    private RotateAnimation rotateAnimation;
    private VideoPlayerBean videoBean;
    /**
     * Static, so one Handler, bound to the thread that loaded the class, is shared by every
     * VideoFragment instance.
     */
    private static Handler handler = new Handler();
    /**
     * Page index read from the arguments and passed back to the activity's updateVideoPath after a
     * download.
     */
    private int position;
    /**
     * Kept in a field so the same Runnable instance can be removed with removeCallbacks before it
     * is reposted.
     */
    private Runnable hideControlsTask = () -> hideControls();

    public VideoFragment() {
    }

    /**
     * On each finger-down, shows the start and close buttons and restarts the two-second hide
     * timer; returning false leaves the event to the video view's own handling.
     */
    private boolean onVideoTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startButton.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
            if (handler != null) {
                handler.removeCallbacks(hideControlsTask);
                handler.postDelayed(hideControlsTask, 2000);
            }
        }
        return false;
    }

    /**
     * Packs the values that initViews reads back; the bean goes in as Serializable and the message
     * as Parcelable.
     */
    public static VideoFragment newInstance(VideoPlayerBean bean, boolean isCurrent, int position, DisplayMessage message) {
        VideoFragment fragment = new VideoFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("video_bean", bean);
        bundle.putBoolean("current", isCurrent);
        bundle.putInt("position", position);
        bundle.putParcelable("message", message);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void resumeVideo() {
        videoView.resume();
    }

    private void startPlayback() {
        videoView.play(true);
    }

    /**
     * Called from initViews right after videoView is looked up; if the view is missing, touches
     * are left unhandled.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupTouchListener() {
        if (videoView == null) {
            return;
        }
        videoView.setOnTouchListener((v, event) -> onVideoTouch(v, event));
    }

    /**
     * Turns the start button into a spinner: a 1500 ms linear rotation about the view's centre
     * (pivot type 1 is relative to self, at 0.5 and 0.5) that restarts endlessly.
     */
    private void showLoading(AppCompatImageView startButton) {
        if (startButton != null) {
            startButton.setImageResource(R.mipmap.ic_video_loading);
            startButton.setVisibility(View.VISIBLE);
            if (rotateAnimation == null) {
                rotateAnimation = new RotateAnimation(0.0f, 360.0f, 1, 0.5f, 1, 0.5f);
                rotateAnimation.setDuration(1500);
                rotateAnimation.setFillAfter(true);
                rotateAnimation.setInterpolator(new LinearInterpolator());
                rotateAnimation.setRepeatMode(Animation.RESTART);
                rotateAnimation.setRepeatCount(Animation.INFINITE);
            }
            startButton.startAnimation(rotateAnimation);
        }
    }

    /**
     * Picks a source in order and returns at the first one that plays: an existing non-empty file
     * at localPath, a cached copy at SavePathUtils.getFilePath(url, ".mp4") for http urls, a fresh
     * download to that same path, and finally any non-http url handed to the player unchanged. If
     * both url and localPath are empty, nothing happens.
     */
    private void loadVideo(VideoPlayerBean videoBean2) {
        if (videoBean2 == null) {
            return;
        }
        if (!TextUtils.isEmpty(videoBean2.url) || !TextUtils.isEmpty(videoBean2.localPath)) {
            // The button is hidden at once and the hide timer restarted, so the controls disappear
            // shortly after playback starts.
            startButton.setImageResource(R.mipmap.ic_video_stop);
            startButton.setVisibility(View.GONE);
            if (handler != null) {
                handler.removeCallbacks(hideControlsTask);
                handler.postDelayed(hideControlsTask, 2000);
            }
            // A non-empty local copy is played directly
            if (!TextUtils.isEmpty(videoBean2.localPath)) {
                try {
                    String localPath = videoBean2.localPath;
                    if (videoBean2.localPath.startsWith("file://")) {
                        localPath = videoBean2.localPath.replace("file://", "");
                    }
                    File videoFile = new File(localPath);
                    if (videoFile.exists() && videoFile.length() > 0) {
                        videoView.setVideoUrl(localPath);
                        startButton.setImageResource(R.mipmap.ic_video_stop);
                        startPlayback();
                        return;
                    }
                } catch (Exception e) {
                }
            }
            // Reached when localPath is empty, missing or zero-length, or when checking it threw
            // an exception.
            String url = videoBean2.url;
            if (url != null) {
                // Only urls starting with "http" are cached or downloaded; any other url goes
                // straight to the player in the else branch.
                if (url.startsWith("http")) {
                    String path = SavePathUtils.getFilePath(url, ".mp4");
                    File file = new File(path);
                    // A cached download is reused and stored as the bean's localPath, so the next
                    // load takes the first branch.
                    if (file.exists()) {
                        videoBean2.localPath = file.getAbsolutePath();
                        videoView.setVideoUrl(videoBean2.localPath);
                        startButton.setImageResource(R.mipmap.ic_video_stop);
                        startPlayback();
                        return;
                    }
                    // The spinner stays until onDownloaded or onFailure calls hideLoading.
                    showLoading(startButton);
                    new MessageFileDownloadManager().download(url, path, new MessageFileDownloadManager.IMessageDownload() {
                        @Override
                        public void onSuccess(final String localPath2) {
                            // A result that arrives after the fragment stops being visible is
                            // dropped; otherwise the rest is posted through runOnUiThread, with
                            // the base class's context cast to an Activity.
                            if (!VideoFragment.this.isVisible()) {
                                return;
                            }
                            ((Activity) VideoFragment.this.context).runOnUiThread(() -> onDownloaded(localPath2, videoBean2));
                        }

                        @Override
                        public void onProgress(int progress, int total) {
                        }

                        // Skipped if the video view is gone. Otherwise it tells the activity the
                        // new path for this page, stores the path as both url and localPath so a
                        // later load plays the file directly, and starts playback.
                        private void onDownloaded(String localPath2, VideoPlayerBean bean) {
                            if (videoView != null) {
                                hideLoading(startButton);
                                if(getActivity() != null){
                                    ((VideoPlayerActivity)getActivity()).updateVideoPath(position, localPath2);
                                }
                                bean.url = localPath2;
                                bean.localPath = localPath2;
                                videoView.setVideoUrl(localPath2);
                                startButton.setImageResource(R.mipmap.ic_video_stop);
                                startPlayback();
                            }
                        }

                        // Only the spinner is removed: the button is hidden and reset to the start
                        // icon, and no message is shown.
                        @Override
                        public void onFailure(Throwable th) {
                            hideLoading(startButton);
                        }
                    });
                } else {
                    // A url that does not start with "http", such as a plain file path, is given
                    // to the player exactly as stored.
                    videoView.setVideoUrl(videoBean2.url);
                    startButton.setImageResource(R.mipmap.ic_video_stop);
                    startPlayback();
                }
            }
        }
    }

    /**
     * Resets the button to the start icon, hides it and stops the spinner animation.
     */
    private void hideLoading(AppCompatImageView startButton2) {
        startButton2.setImageResource(R.mipmap.ic_video_start);
        startButton2.setVisibility(View.GONE);
        startButton2.clearAnimation();
    }

    /**
     * Runs from the handler; the controls stay visible while paused or stopped, and any exception
     * thrown here is swallowed.
     */
    private void hideControls() {
        try {
            if (videoView.isPlaying()) {
                startButton.setVisibility(View.GONE);
                closeButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }


    /**
     * Loads the cover, then wires the player callbacks and the four buttons; it reads videoBean,
     * so it runs after initViews has read the arguments.
     */
    private void bindListeners(View root) {
        ImageLoaderUtil.getInstance().load(this.videoBean.coverUrl, this.coverImage);
        this.videoView.setVideoPlayerListener(new QttVideoView.IVideoPlayer() {
            @Override
            public void onComplete() {
                startButton.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.VISIBLE);
                startButton.setImageResource(R.mipmap.ic_video_start);
                if (isCurrent) {
                    silenceButton.setVisibility(View.VISIBLE);
                    videoView.setAudioVolume(0);
                } else {
                    silenceButton.setVisibility(View.GONE);
                }
                videoView.stop();
            }

            @Override
            public void onPrepared() {
                videoView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onRenderStart2() {
                coverImage.setVisibility(View.GONE);
            }

            @Override
            public void onError(int what) {
            }

            @Override
            public void onBufferingStart2() {
            }

            @Override
            public void onBufferingEnd2() {
            }
        });
        startButton.setOnClickListener(view -> onPlayClick(view));
        closeButton.setOnClickListener(view -> onCloseClick(view));
        silenceButton.setOnClickListener(view -> onSilenceClick(view));
        downloadButton.setOnClickListener(view -> onSaveClick(view));
    }

    private void initViews(View root) {
        this.coverImage = (FaceImageView) root.findViewById(R.id.image);
        this.videoView = (QttVideoView) root.findViewById(R.id.video_view);
        // Must come after videoView is assigned, because setupTouchListener returns early on null.
        setupTouchListener();

        this.startButton = (AppCompatImageView) root.findViewById(R.id.start);
        this.downloadButton = (AppCompatImageView) root.findViewById(R.id.iv_down);
        this.silenceButton = (AppCompatImageView) root.findViewById(R.id.iv_silence);
        this.closeButton = (AppCompatImageView) root.findViewById(R.id.iv_close);
        if (getArguments() != null) {
            DisplayMessage message = (DisplayMessage) getArguments().getParcelable("message");
            position = getArguments().getInt("position");
            getArguments().getBoolean("current");
            videoBean = (VideoPlayerBean) getArguments().getSerializable("video_bean");
        }
        // The host activity makes the status bar translucent, so both buttons get a top margin of
        // the bar height plus 8 dp; for example, a 48 px bar at density 2 gives 48 + 16 = 64 px.
        if (Build.VERSION.SDK_INT >= 19) {
            ViewGroup.MarginLayoutParams closeBtnParams = (ViewGroup.MarginLayoutParams) closeButton.getLayoutParams();
            closeBtnParams.topMargin = BarUtils.getStatusBarHeight() + SizeUtils.dp2px(8);
            closeButton.setLayoutParams(closeBtnParams);
            ViewGroup.MarginLayoutParams silenceBtnParams = (ViewGroup.MarginLayoutParams) silenceButton.getLayoutParams();
            silenceBtnParams.topMargin = BarUtils.getStatusBarHeight() + SizeUtils.dp2px(8);
            silenceButton.setLayoutParams(silenceBtnParams);
        }

        bindListeners(root);
        // Starts the first two-second hide timer, so the controls disappear if a video is already
        // playing by then.
        handler.postDelayed(hideControlsTask, 2000);
    }

    private void onCloseClick(View view) {
        getActivity().finish();
    }

    /**
     * Works as a three-way toggle: playing pauses, paused resumes, and any other state loads from
     * scratch through loadVideo. The icon shows the action the next tap will take.
     */
    private void onPlayClick(View view) {
        if (videoView != null) {
            if (videoView.isPlaying()) {
                startButton.setImageResource(R.mipmap.ic_video_start);
                videoView.pause();
            } else if (videoView.isPaused()) {
                startButton.setImageResource(R.mipmap.ic_video_stop);
                resumeVideo();
            } else {
                startButton.setImageResource(R.mipmap.ic_video_stop);
                loadVideo(videoBean);
            }
        }
    }

    /**
     * Unmutes by setting the volume to 1 and hides the button; the mute comes back only at a later
     * onComplete while isCurrent is true.
     */
    private void onSilenceClick(View view) {
        silenceButton.setVisibility(View.GONE);
        videoView.setAudioVolume(1);
    }

    private void onSaveClick(View view) {
        try {
            File videoFile = new File(videoBean.localPath.replace("file:///", "/"));
            File newFile = new File(SavePathUtils.saveDir + System.currentTimeMillis() + ".mp4");
            FileUtils.copy(videoFile, newFile);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(newFile);
            intent.setData(uri);
            context.sendBroadcast(intent);
            CommonToast.show(context.getString(R.string.video_save_path));
        } catch (Exception e) {
        }
    }

    /**
     * Removes the hide task and then everything still queued on the shared static handler,
     * including tasks posted by other fragments.
     */
    void cancelHide()
    {
        if (handler != null) {
            handler.removeCallbacks(hideControlsTask);
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * The activity calls this right after newInstance; it only affects what onComplete does.
     */
    public void setCurrent(boolean current) {
        isCurrent = current;
    }

    /**
     * Acts only while playing: it pauses and brings back the start button, with the start icon,
     * and the close button. Before onCreateView, videoView is null and it does nothing.
     */
    public void pauseVideo() {
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
            startButton.setVisibility(View.VISIBLE);
            startButton.setImageResource(R.mipmap.ic_video_start);
            closeButton.setVisibility(View.VISIBLE);
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so layout_* attributes on the layout's root view are ignored.
        View root = inflater.inflate(R.layout.layout_video_player_video, null, false);
        initViews(root);
        return root;
    }

    /**
     * Pauses and stops playback and clears the handler queue before nulling the task, so no posted
     * hideControls runs after destruction.
     */
    @Override
    public void onDestroy() {
        pauseVideo();
        if(videoView != null) {
            videoView.stop();
        }
        cancelHide();
        hideControlsTask = null;
        super.onDestroy();
    }
}
