/*
 * Plays a video in a call screen, starting playback as soon as the player is prepared and capping
 * how long it plays with a countdown started at the first rendered frame. Player callbacks for
 * prepared, first frame and completion are passed on to an optional listener. Each countdown tick
 * compares elapsed seconds with playDuration, and the countdown's end also stops playback.
 * Stopping pauses the player and tells the listener through onStop.
 */
package vchat.video.view;

import android.content.Context;
import android.util.AttributeSet;

import com.kevin.core.rxtools.RxTools;
import com.kevin.core.utils.LogUtil;
import com.qukan.media.player.utils.IQkmPlayer;

import rx.Subscriber;

import vchat.common.widget.QttVideoView;

public class CallVideoView extends QttVideoView {

    /**
     * Static, so changing it changes the countdown length for every instance.
     */
    public static int countDownSeconds = 20;
    public CallVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public CallVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView();
    }
    private void initView() {


    }

    public interface IVideoListener {
        void onFirstFrame();
        void onPlayComplete();
        void onPrepared();
        void onStop();
    }
    IVideoListener videoListener = null;
    public void setVideoListener(IVideoListener videoListener) {
        this.videoListener = videoListener;
    }

    @Override
    protected void onFirstFrame() {
        super.onFirstFrame();
        LogUtil.info("robin_videoplayer","显示第一帧了");
        startCountDown();
        if(videoListener!=null){
            videoListener.onFirstFrame();
        }
    }

    @Override
    protected void onPlaybackCompleted() {
        super.onPlaybackCompleted();
        LogUtil.info("robin_videoplayer","complete");

        if(videoListener!=null){
            videoListener.onPlayComplete();
        }
    }

    @Override
    protected void onError3(int what, int extra, int bufferProgress) {
        super.onError3(what, extra, bufferProgress);
        LogUtil.info("robin_videoplayer","error");
        // An error ends playback through stop, so the listener gets onStop and no separate error
        // callback.
        stop();
    }

    @Override
    protected void onPrepared2() {
        super.onPrepared2();
        LogUtil.info("robin_videoplayer","prepared");
        // Playback begins on its own once prepared; callers only need to set the source.
        startPlay();
        if(videoListener!=null){
            videoListener.onPrepared();
        }
    }

    /**
     * 视频比例全屏不留白边 会截屏
     */
    @Override
    protected IQkmPlayer.AspectRatio getAspectRatio() {
        return  IQkmPlayer.AspectRatio.AR_ASPECT_FILL_PARENT;
    }


    /**
     * Defaults to 0, which stops playback on the first countdown tick.
     */
    int playDuration;//需要播放的时长（秒）
    public void setPlayDuration(int playDuration) {
        this.playDuration = playDuration;
    }

    //倒计时，已播放时长达到 playDuration 或倒计时结束时停止播放
    private void startCountDown(){
        // Cancels any earlier countdown so a second first frame does not leave two timers stopping
        // the view.
        if(countDownSubscription!=null){
            countDownSubscription.unsubscribe();
        }
        countDownSubscription = RxTools.countDown(countDownSeconds, new RxTools.IRxCountDown() {
            @Override
            public void onStart() {
            }
            @Override
            public void onTick(int time) {
                LogUtil.debug("robin_videoplayer","还剩:"+time+"s");
                // Elapsed seconds are countDownSeconds minus the remaining time; with 20 and
                // playDuration 5, the tick reporting 15 left stops it.
                if(playDuration<=countDownSeconds-time){
                    stop();
                }
            }
            @Override
            public void onComplete() {
                LogUtil.debug("robin_videoplayer", "时间到了关闭播放");
                stop();
            }
            @Override
            public void onError() {
            }
        });
    }

    Subscriber countDownSubscription ;
    @Override
    public void stop(){
        pause();
        if(videoListener!=null){
            videoListener.onStop();
        }
    }

}
