/*
 * Plays one video full screen with an overlay of start/pause and close buttons that hides itself
 * during playback. onCreate2 wires the views and the player listener, sets the URL, hides the
 * overlay, shows a loader and prepares the video; player callbacks and taps then drive the
 * overlay. Each auto-hide timer is held in countDownSubscriber, and a new schedule, a pause or
 * destroy cancels the old one. onStop pauses and onRestart prepares again.
 */
package vchat.common.player;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.kevin.core.http.ui.KlLoader;
import com.kevin.core.rxtools.RxTools;
import com.kevin.core.utils.LogUtil;

import rx.Subscriber;

import vchat.common.R;
import vchat.common.mvp.ForegroundActivity;
import vchat.common.widget.QttVideoView;

public class MediaPlayerActivity extends ForegroundActivity {


    String videoUrl;
    QttVideoView videoView;
    ImageView closeButton;
    ImageView startButton;
    Subscriber countDownSubscriber;
    ConstraintLayout contentLayout;
    boolean controlsShown = false;

    /**
     * Cancels the earlier timer first so at most one can hide the overlay; while the video is not
     * playing nothing is scheduled, so paused controls stay visible.
     */
    private void startHideCountDown() {
        if (countDownSubscriber != null) {
            countDownSubscriber.unsubscribe();
        }
        if(!videoView.isPlaying()){
            return;
        }
        countDownSubscriber = RxTools.countDown(3, new RxTools.IRxCountDown() {
            @Override
            public void onCount(int second) {

            }

            @Override
            public void onComplete() {
                // Checked again because playback can stop during the countdown without cancelling
                // it, for example through onError, and the controls must then stay on screen.
                if (videoView.isPlaying()) {
                    setControlsVisible(false);
                }
            }

            @Override
            public void onError() {

            }

            @Override
            public void onStart() {

            }

        });

    }

    /**
     * Shared by the button, playback completion and onStop; the timer is cancelled first so it
     * cannot hide the controls just shown.
     */
    private void pausePlayback() {
        if (countDownSubscriber != null) {
            countDownSubscriber.unsubscribe();
        }
        startButton.setImageResource(R.mipmap.ic_video_start);
        setControlsVisible(true);
        videoView.pause();
    }

    private void togglePlayback() {
        if (videoView.isPlaying()) {
            pausePlayback();
        } else {
            startButton.setImageResource(R.mipmap.ic_video_stop);
            videoView.startPlay();
            startHideCountDown();


        }
    }

    private void initPlayerListener() {
        videoView.setVideoPlayerListener(new QttVideoView.IVideoPlayer() {


            @Override
            public void onPrepared() {
                LogUtil.log("app_player", "onPrepared");
                KlLoader.dismiss();
            }

            @Override
            public void onComplete() {
                LogUtil.log("app_player", "onComplteion");
                // Rewinds to the start so the next tap on the button replays the whole video, then
                // pauses to bring the controls back.
                videoView.seekTo(0L);
                pausePlayback();
            }

            @Override
            public void onError(int code) {
                LogUtil.log("app_player", "onError:" + code);
                // The loader is closed on failure too, and the overlay returns with the start icon
                // so the user can retry or close.
                KlLoader.dismiss();
                startButton.setImageResource(R.mipmap.ic_video_start);
                setControlsVisible(true);

            }

            @Override
            public void onBufferingStart2() {

            }

            @Override
            public void onBufferingEnd2() {

            }

            @Override
            public void onRenderStart2() {

            }
        });
    }


    @Override
    protected boolean shouldUseLightStatusBar() {
        return false;
    }

    private void setControlsVisible(boolean visible) {
        controlsShown = visible;
        if (visible) {
            // ARGB with alpha 0x80 out of 0xFF, so roughly half-transparent black dims the video
            // behind the controls.
            contentLayout.setBackgroundColor(Color.parseColor("#80000000"));
        } else {
            contentLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.common_transparent));
        }
        startButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        closeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Used at creation and after onRestart; the auto-hide only starts if the player already
     * reports playing when this runs.
     */
    private void showInitialState() {
        startButton.setImageResource(R.mipmap.ic_video_stop);
        videoView.prepare(false);
        startHideCountDown();
    }

    public static void launch(Context context, String videoUrl) {
        Intent intent = new Intent(context, MediaPlayerActivity.class);
        intent.putExtra("videourl", videoUrl);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_mediaplayer;
    }

    @Override
    protected void onCreate2(Bundle savedInstanceState) {
        super.onCreate2(savedInstanceState);
        videoUrl = getIntent().getStringExtra("videourl");
        videoView = findViewById(R.id.media_player);
        closeButton = findViewById(R.id.iv_close);
        startButton = findViewById(R.id.start_play);
        contentLayout = findViewById(R.id.content_layout);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the background toggles the overlay; showing it again restarts the
                // countdown so it hides itself during playback.
                if (controlsShown) {
                    setControlsVisible(false);
                } else {
                    setControlsVisible(true);
                    startHideCountDown();
                }

            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The listener is set before the URL and prepare call so onPrepared and onError reach it;
        // one of those dismisses the loader shown below.
        initPlayerListener();
        videoView.setVideoUrl(videoUrl);
        setControlsVisible(false);
        KlLoader.show(this);
        showInitialState();
    }


    @Override
    protected int getStatusBarColor() {
        return R.color.black;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the player and cancels the countdown so no timer callback touches the views after
        // the activity is gone.
        if (videoView != null) {
            videoView.stop();
        }
        if (countDownSubscriber != null) {
            countDownSubscriber.unsubscribe();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        showInitialState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        pausePlayback();
    }
}
