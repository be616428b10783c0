/*
 * Gallery page for a video. In thumbnail mode it only shows a cover image and forwards clicks to
 * the listener once the cover has loaded. Otherwise it prepares the video without starting it and
 * shows a play button over the cover. Playback is then driven by the wasPaused flag, the button's
 * visibility, and a countdown that hides the button after resuming. Leaving the page through
 * onPause or a hidden visibility hint pauses or stops the player, and onDestroyView releases it.
 */
package vchat.common.widget.mediagallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.kevin.core.imageloader.FaceImageView;
import com.kevin.core.imageloader.OnImageLoadedListener;
import com.kevin.core.rxtools.RxTools;
import com.kevin.core.utils.LogUtil;

import rx.Subscriber;

import vchat.common.R;
import vchat.common.widget.QttVideoView;

/**
 * 视频播放页面
 */
public class MGVideoFragment extends BaseMgFragment {

    FaceImageView thumbnailView;
    ImageView playButton;

    GalleryVideoView videoView;
    View foregroundLayout;

    /**
     * Subscription for the pending hide-button countdown; it is unsubscribed before a new one
     * starts and when playback pauses, stops or completes, or when the view is destroyed.
     */
    Subscriber hideTimer;
    /**
     * Set by the cover's first progress callback and cleared on failure; both click listeners
     * below check it.
     */
    boolean thumbnailLoaded = false;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_mg_video;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        thumbnailView = view.findViewById(R.id.thumbnail);
        playButton = view.findViewById(R.id.gallery_video_play_btn);
        videoView = view.findViewById(R.id.video_view);
        foregroundLayout = view.findViewById(R.id.forground_layout);
        if (thumbnailMode) {
            thumbnailView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnailView.setPlaceholder(new ColorDrawable(0xfff5f5f5));
            thumbnailView.setOnImageLoadedListener(new OnImageLoadedListener() {
                @Override
                public void onLoadFailed(Throwable e) {
                    LogUtil.info("arlo_mgvideo", "set img failed");
                    thumbnailLoaded = false;
                }

                @Override
                public void onProgress(int max, int progress) {
                    LogUtil.info("arlo_mgvideo", "set img success");
                    thumbnailLoaded = true;
                }
            });
            thumbnailView.loadUrl(mediaInfo.getThumbnail());
            playButton.setOnClickListener(v -> {
                if (thumbnailLoaded && listener != null) {
                    listener.onItemClick(position);
                }
            });
            thumbnailView.setOnClickListener(v -> {
                if (thumbnailLoaded && listener != null) {
                    listener.onItemClick(position);
                }
            });
        } else {
            // Player callbacks are bound before the URL is set and prepare is called, so render
            // start hides the cover and completion restores it.
            videoView.setVisibility(View.VISIBLE);

            bindPlayerListener();

            foregroundLayout.setVisibility(View.VISIBLE);
            foregroundLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.common_transparent));

            playButton.setVisibility(View.VISIBLE);
            thumbnailView.loadUrl(mediaInfo.getThumbnail());
            playButton.setOnClickListener(v -> {
                LogUtil.debug("arlo_player", "button visible :" + (playButton.getVisibility() == View.VISIBLE));
                togglePlayback();
            });

            // Taps on the cover, the video surface and the foreground overlay all go to
            // onVideoTapped.
            thumbnailView.setOnClickListener(v -> onVideoTapped());

            videoView.setOnClickListener(v -> onVideoTapped());
            foregroundLayout.setOnClickListener((v -> onVideoTapped()));
            setPlayButtonVisible(true);
            videoView.setVideoUrl(mediaInfo.getVideoUrl());
            // Nothing starts playing here; startPlay is only reached later through togglePlayback.
            videoView.prepare(false);
        }
    }

    /**
     * 处理视频区域点击
     */
    private void onVideoTapped() {
        // The button's visibility stands in for player state: it is visible after setup, pause,
        // stop or completion, and hidden once playback starts or buffering begins. A tap therefore
        // toggles playback when the button shows and closes the activity while the video plays.
        boolean showPlayBtn = playButton.getVisibility() == View.VISIBLE;
        LogUtil.debug("arlo_player", "button visible :" + (playButton.getVisibility() == View.VISIBLE));
        if (showPlayBtn) {
            togglePlayback();
        } else {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    /**
     * 绑定播放器回调
     */
    private void bindPlayerListener() {
        videoView.setVideoPlayerListener(new QttVideoView.IVideoPlayer() {
            @Override
            public void onPrepared() {

            }

            @Override
            public void onRenderStart2() {
                // The first rendered frame removes the cover so the video surface is visible.
                thumbnailView.setVisibility(View.GONE);
            }

            @Override
            public void onBufferingStart2() {
                // Buffering hides the play button; nothing shows it again when buffering ends.
                setPlayButtonVisible(false);
            }

            @Override
            public void onBufferingEnd2() {

            }

            @Override
            public void onComplete() {
                onPlaybackCompleted();
            }

            @Override
            public void onError(int code) {
                // 播放器错误, 暂停
                pausePlayback();
            }
        });
    }

    /**
     * 切换播放与暂停
     */
    private void
    togglePlayback() {
        // Example: playing goes to pausePlayback; after a pause, wasPaused is true and
        // stopPlayback restarts with the hide countdown; on a fresh or stopped player, resetPlayer
        // starts without a countdown.
        if (videoView.isPlaying()) {
            pausePlayback();
        } else {
            if (wasPaused) {
                stopPlayback();
            } else {
                resetPlayer();
            }
        }
    }

    /**
     * True only between pausePlayback and the next stopPlayback, resetPlayer, resumePlayback or
     * completion; togglePlayback uses it to choose which start path to take.
     */
    boolean wasPaused = false;

    /**
     * 暂停后继续播放, 并开始隐藏播放按钮倒计时
     */
    private void stopPlayback() {
        // Same steps as resetPlayer, plus the countdown that hides the button.
        wasPaused = false;
        setPlayButtonVisible(false);
        thumbnailView.setVisibility(View.GONE);
        videoView.startPlay();
        startHideCountdown();
    }

    /**
     * 设置播放按钮显示
     */
    private void setPlayButtonVisible(boolean visible) {
        playButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * 开始播放
     */
    private void resetPlayer() {
        wasPaused = false;
        setPlayButtonVisible(false);
        thumbnailView.setVisibility(View.GONE);
        videoView.startPlay();
    }

    /**
     * 播放完成
     */
    private void onPlaybackCompleted() {
        wasPaused = false;
        // The pending countdown is cancelled so it cannot hide the play button restored below.
        if (hideTimer != null) {
            hideTimer.unsubscribe();
        }
        thumbnailView.setVisibility(View.VISIBLE);
        setPlayButtonVisible(true);
        videoView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only full mode creates a player and a timer to release.
        if (!thumbnailMode) {
            if (videoView != null) {
                videoView.destroy();
            }
            if (hideTimer != null) {
                hideTimer.unsubscribe();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!thumbnailMode) {
            // Leaving the foreground stops the player and clears wasPaused, so the next tap goes
            // through resetPlayer.
            resumePlayback();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * 开始隐藏播放按钮倒计时
     */
    private void startHideCountdown() {
        if (hideTimer != null) {
            hideTimer.unsubscribe();
        }
        // A countdown of 3 whose completion hides the play button; the other callbacks do nothing.
        hideTimer = RxTools.countDown(3, new RxTools.IRxCountDown() {
            @Override
            public void onStart() {

            }

            @Override
            public void onTick(int time) {

            }

            @Override
            public void onComplete() {
                setPlayButtonVisible(false);
            }

            @Override
            public void onError() {

            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LogUtil.verbose("arlo_player", "current pos:" + position);
        LogUtil.verbose("arlo_player", "isVisibleToUser :" + isVisibleToUser);
        // When swiped away, a playing video is paused, so wasPaused lets a later tap resume it; in
        // any other state the player is stopped and the cover and button are restored.
        if (!thumbnailMode) {
            if (!isVisibleToUser) {
                if (videoView.isPlaying()) {
                    pausePlayback();
                } else {
                    resumePlayback();
                }
            }
        }
    }

    public void pausePlayback() {
        // This does nothing unless the video is playing, so wasPaused is only set for a real
        // pause.
        if (videoView.isPlaying()) {
            wasPaused = true;
            if (hideTimer != null) {
                hideTimer.unsubscribe();
            }
            setPlayButtonVisible(true);
            videoView.pause();
        }
    }

    public void resumePlayback() {
        // Clears wasPaused, cancels the countdown, puts the cover and play button back, then stops
        // the player; the next togglePlayback takes the resetPlayer path.
        wasPaused = false;
        if (hideTimer != null) {
            hideTimer.unsubscribe();
        }
        thumbnailView.setVisibility(View.VISIBLE);
        setPlayButtonVisible(true);
        videoView.stop();
    }


}
