/*
 * Plays queued SVGA movies on one view in the order given. play() adds to the deque and starts
 * playback only when idle; the finish callback set in the constructor pulls the next movie, and an
 * empty deque ends the run and tells the listener.
 */
package vchat.common.player;

import android.content.Context;
import android.util.AttributeSet;

import com.opensource.svgaplayer.SVGACallback;
import com.opensource.svgaplayer.SVGAImageView;
import com.opensource.svgaplayer.SVGAVideoEntity;

import java.util.ArrayDeque;

/**
 * Plays SVGA effects one after another: an effect given while one plays waits its turn. The
 * callback hears when the last queued effect has finished.
 */
public class SvgaQueuePlayer extends SVGAImageView {

    public interface CallBack {
        void onAllFinished();
    }

    private final ArrayDeque<SVGAVideoEntity> queue = new ArrayDeque<>();
    private boolean playing;
    private CallBack callBack;

    public SvgaQueuePlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // One loop per movie makes each movie end, so onFinished fires once and moves the queue
        // on.
        setLoops(1);
        setCallback(new SVGACallback() {
            @Override
            public void onPause() {
            }

            @Override
            public void onFinished() {
                playNext();
            }

            @Override
            public void onRepeat() {
            }

            @Override
            public void onStep(int frame, double percentage) {
            }
        });
    }

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }

    public void play(SVGAVideoEntity entity) {
        if (entity == null) {
            return;
        }
        queue.add(entity);
        // While a movie plays, the new one just waits; starting it here would cut the current one
        // off.
        if (!playing) {
            playNext();
        }
    }

    private void playNext() {
        SVGAVideoEntity next = queue.poll();
        // The queue is drained: clearing the flag lets the next play() start at once.
        if (next == null) {
            playing = false;
            if (callBack != null) {
                callBack.onAllFinished();
            }
            return;
        }
        playing = true;
        setVideoItem(next);
        startAnimation();
    }
}
