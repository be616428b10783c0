/*
 * Wraps the QKM player in a FrameLayout with a cover image, a Lottie loading animation and a
 * hidden play button. Callers set a url, then call prepare or play. Info code 12 marks the player
 * as preparing; onPrepared then sets prepared and starts playback when autoplay is on or a start
 * is pending. The first rendered frame hides the cover, buffering toggles the loading view, and
 * errors stop the player. The paused, stopped, prepared and pendingStart flags decide what
 * startPlay, pause, resume and stop do, and subclasses hook in through onPrepared2, onFirstFrame,
 * onPlaybackCompleted and onError3.
 */
package vchat.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.kevin.core.imageloader.FaceImageView;
import com.kevin.core.utils.LogUtil;
import com.qukan.media.player.QkmPlayData;
import com.qukan.media.player.utils.IQkmPlayer;

import vchat.common.R;

public class QttVideoView extends FrameLayout {
    QttExtendVideoView player;

    LottieAnimationView loadingView;
    public FaceImageView cover;
    AppCompatImageView playButton;

    /**
     * Set only by pause when something was playing; resume uses it to restart in place.
     */
    boolean paused = false;
    /**
     * Set by stop and cleared by prepare or by a real start.
     */
    boolean stopped = false;
    /**
     * True between onPrepared and the next prepare, stop or code-12 info; startPlay only starts
     * the player when it is set.
     */
    boolean prepared = false;
    boolean autoPlay = true;

    /**
     * Remembers a startPlay made before the video was ready so onPrepared starts it; pause, resume
     * and stop cancel it.
     */
    boolean pendingStart = false;

    // 是否正在准备
    protected boolean preparing;

    String videoUrl;
    protected String thumbnail;

    /**
     * Optional outside listener that mirrors the player callbacks.
     */
    IVideoPlayer playerListener = null;

    public interface IVideoPlayer {
        void onPrepared();

        void onError(int errCode);

        void onComplete();

        void onRenderStart2();

        void onBufferingStart2();

        void onBufferingEnd2();

    }

    public QttVideoView(@NonNull Context context) {
        this(context, null);
    }

    public QttVideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public QttVideoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Inflates the layout into this view and binds its four children; the layout must provide
        // all of them.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.view_qttvideo, this);
        cover = root.findViewById(R.id.thumbnail);
        playButton = root.findViewById(R.id.video_play_btn);
        player = root.findViewById(R.id.qtt_video_player);
        loadingView = root.findViewById(R.id.loading_view);

        player.setVisibility(VISIBLE);

        loadingView.setScale(0.5f);
        loadingView.setAnimation("pulltorefresh_animation.json");
        loadingView.setRepeatCount(LottieDrawable.INFINITE);


        // Configured once in the constructor; getAspectRatio and getPlayerMode run here before
        // subclass fields are initialised, so overrides must not depend on those fields.
        player.QkmSetVerion(15)
            .QkmEnableMediaCodec(false)
            .QkmSetAspectRatio(getAspectRatio())
            .QkmSetLoop(false)
            .QkmSetLogLevel(Log.ERROR)
            .QkmSetVolume(1f)
            .QkmSetPlayerMode(getPlayerMode())
            .QkmInitPlayer();

        initPlayerListener();

        playButton.setVisibility(GONE);

        // Keeps the screen awake while this player view is shown.
        player.setKeepScreenOn(true);
    }

    private void initPlayerListener() {
        player.setOnErrorListener(new IQkmPlayer.OnErrorListener() {
            @Override
            public void onError(int code) {
                LogUtil.info("app_player", "错误 code:" + code);
                if (playerListener != null) {
                    playerListener.onError(code);
                }
                // Resets the player and flags before onError3, so subclasses react with the
                // stopped state already in place.
                stop();
                onError3(code, 0, 0);
            }
        });

        player.setOnInfoListener(new IQkmPlayer.OnInfoListener() {
            @Override
            public void onBufferingStart(int i) {
                LogUtil.info("app_player", "onBufferingStart");
                if (playerListener != null) {
                    playerListener.onBufferingStart2();
                }
                if (shouldShowLoading()) {
                    showLoading();
                }
            }

            @Override
            public void onBufferingUpdate(int i) {
            }

            @Override
            public void onBufferingEnd(int i) {
                LogUtil.info("app_player", "onBufferingEnd");
                if (playerListener != null) {
                    playerListener.onBufferingEnd2();
                }
                if (shouldShowLoading()) {
                    hideLoading();
                }
            }

            @Override
            public void onInfo(int i) {
                // Info code 12 clears prepared, so a startPlay arriving now becomes pending
                // instead of starting.
                if (i == 12) {
                    LogUtil.info("app_player", "QKM_MEDIA_INFO_PREPARE");
                    preparing = true;
                    prepared = false;
                    if (shouldShowLoading()) {
                        showLoading();
                    }
                }
            }

            @Override
            public void onSeekLoadComplete(int i) {
            }

            @Override
            public void onSeekStart(int i) {
            }

            @Override
            public void onReportPlayData(QkmPlayData data) {
            }

            @Override
            public void onReplay(boolean playComplete) {

            }

            @Override
            public void onVideoSizeChanged(int sarDen, int sarNum, int width, int height) {
            }

            @Override
            public void onPrepared() {
                LogUtil.info("app_player", "onPrepared:");
                // The subclass hook runs before the flags flip, so it still sees prepared as
                // false.
                onPrepared2();
                preparing = false;
                prepared = true;

                if (shouldShowLoading()) {
                    hideLoading();
                }

                // Example: with autoplay off, play(true) sets pendingStart through startPlay; here
                // prepared is now true, so startPlay calls QkmStart, and pendingStart is cleared
                // afterwards.
                if (isAutoPlay() || pendingStart) {
                    startPlay();
                }
                if (playerListener != null) {
                    playerListener.onPrepared();
                }

                pendingStart = false;
            }

            @Override
            public void onCompletion(boolean isLoop, int playTime) {
                LogUtil.info("app_player", "onCompletion");
                onPlaybackCompleted();
                if (playerListener != null) {
                    playerListener.onComplete();
                }
            }

            @Override
            public void onRenderStart() {
                onFirstFrame();
                LogUtil.info("app_player", "firstFrameShow");
                // The cover remains visible until the first frame is drawn.
                cover.setVisibility(View.GONE);
                if (shouldShowLoading()) {
                    hideLoading();
                }
                if (playerListener != null) {
                    playerListener.onRenderStart2();
                }
            }

        });
    }

    /**
     * Hook read once during construction; the default fits the video inside the view.
     */
    protected IQkmPlayer.AspectRatio getAspectRatio() {
        return IQkmPlayer.AspectRatio.AR_ASPECT_FIT_PARENT;
    }

    /**
     * Hook read once during construction; the default is MP4 mode.
     */
    protected IQkmPlayer.PlayerMode getPlayerMode() {
        return IQkmPlayer.PlayerMode.PLAYER_MODE_MP4;
    }


    /**
     * 播放结束回调
     */
    protected void onPlaybackCompleted() {
    }

    /**
     * 播放第一帧回调
     */
    protected void onFirstFrame() {
    }

    protected void onPrepared2() {

    }

    /**
     * Needed to show the cover again once a first frame has hidden it.
     */
    public void showThumbnail(String thumbnail) {
        setThumbnail(thumbnail);
        cover.setVisibility(View.VISIBLE);
    }

    public void hideCover() {
        cover.setVisibility(View.GONE);
    }

    private void showLoading() {
        loadingView.playAnimation();
        loadingView.setVisibility(VISIBLE);
    }

    private void hideLoading() {
        loadingView.cancelAnimation();
        loadingView.setVisibility(GONE);
    }

    /**
     * Subclasses return false to keep the loading animation off, though stop hides it regardless.
     */
    public boolean shouldShowLoading() {
        return true;
    }

    public void setThumbnail(String thumbnailUrl) {
        thumbnail = thumbnailUrl;
        cover.scaleType(ImageView.ScaleType.CENTER_CROP);
        cover.loadUrl(this.thumbnail);
    }

    public void setCoverDrawable(@DrawableRes int resId) {
        cover.scaleType(ImageView.ScaleType.CENTER_CROP);
        cover.loadResource(resId);
    }

    public FaceImageView getCover() {
        return cover;
    }

    public void setVideoUrl(String url) {
        videoUrl = url;
    }

    protected boolean isAutoPlay() {
        return autoPlay;
    }

    public void prepare(boolean loop) {
        LogUtil.info("app_player", "prepare:" + videoUrl);
        // Clears the state flags but not pendingStart, so a start requested earlier still fires
        // when this preparation completes.
        paused = false;
        prepared = false;
        stopped = false;
        player.QkmPrepareAsync();
        player.QkmSeekTo(0L);
        player.QkmSetLoop(loop);
        // Loads videoUrl, which must already be set with setVideoUrl.
        player.QkmPreload(videoUrl, 100L);

        // Loading is shown now only when autoplay will follow; otherwise it appears when startPlay
        // is called.
        if (shouldShowLoading() && isAutoPlay()) {
            showLoading();
        }
    }

    public void startPlay() {
        LogUtil.info("app_player", "startPlay => isPlaying:" + player.QkmIsPlaying() + " isPrepared:" + prepared + " mVideoUrl:" + videoUrl);
        // Three cases: prepared and idle starts now, not prepared defers to onPrepared through
        // pendingStart, and already playing does nothing.
        if (!player.QkmIsPlaying() && prepared) {
            paused = false;
            stopped = false;
            player.QkmStart();
        } else if (!prepared) {
            pendingStart = true;
            if (shouldShowLoading()) {
                showLoading();
            }
        }
    }

    public void pause() {
        LogUtil.info("app_player", "pause");
        // Only a playing video becomes paused; pausing an idle or still-preparing view just
        // cancels a pending start.
        if (player.QkmIsPlaying()) {
            paused = true;
            stopped = false;
            player.QkmPause();
        }

        pendingStart = false;
    }

    public void stop() {
        LogUtil.info("app_player", "stop");
        paused = false;
        stopped = true;
        prepared = false;

        pendingStart = false;
        // QkmReset runs after the flags are cleared, and prepared stays false, so playing again
        // goes through prepare.
        player.QkmReset();
        hideLoading();
    }

    /**
     * Prepares the current url without looping and, with start, plays it as soon as it is
     * ready.
     */
    public void play(boolean start) {
        prepare(false);
        if (start) {
            startPlay();
        }
    }

    public void resume() {
        LogUtil.info("app_player", "resume");
        // Only undoes a pause; a stopped or merely prepared video is left as it is by this method.
        if (paused) {
            paused = false;
            player.QkmStart();
        }
        pendingStart = false;
    }

    public void destroy() {
        LogUtil.info("app_player", "destroy");
        // Only releases the player; the state flags are left unchanged.
        if (player != null) {
            player.QkmRelease();
        }

    }


    public void setMute(boolean mute) {
        LogUtil.info("app_player", "mute:" + mute);
        if (mute) {
            // Muting also sets the volume to 0, while unmuting only calls QkmUnMute.
            player.QkmMute();
            player.QkmSetVolume(0.0f);
        } else {
            player.QkmUnMute();
        }
    }

    public void setVideoPlayerListener(IVideoPlayer playerListener) {
        this.playerListener = playerListener;
    }

    public String getCurrentUrl() {
        return videoUrl;
    }

    public boolean isPlaying() {
        return player.QkmIsPlaying();
    }

    public long getCurrentPos() {
        return player.QkmGetCurrentPos();
    }

    public long getDuration() {
        return player.QkmGetDuration();
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Seeks without changing any state flags.
     */
    public void seekTo(long pos) {
        player.QkmSeekTo(pos);
    }

    /**
     * Default error hook only logs; it is called after stop with the player error code and two
     * zeros.
     */
    protected void onError3(int i, int i1, int i2) {
        LogUtil.info("app_player", "onError");
    }

    public void setAudioVolume(float volume) {
        player.QkmSetVolume(volume);
    }

    public SurfaceView getSurfaceView() {
        return null;
    }

}
