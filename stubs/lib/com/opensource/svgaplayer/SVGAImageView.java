/* Stand-in for SVGAPlayer 2.x (not served): SVGAImageView. It draws nothing of the movie (it is a
 * plain ImageView), but plays it in time: each loop lasts frames / fps of the video item, onRepeat
 * is called between loops and onFinished after the last one (loops <= 0 plays until stopped), all
 * on the main thread. */
package com.opensource.svgaplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SVGAImageView extends ImageView {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loopEnd = this::onLoopEnd;

    private SVGAVideoEntity videoItem;
    private SVGACallback callback;
    private int loops;
    private int loopsDone;

    public SVGAImageView(Context context) {
        this(context, null);
    }

    public SVGAImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SVGAImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setVideoItem(SVGAVideoEntity videoItem) {
        this.videoItem = videoItem;
    }

    /** Number of loops to play; 0 or less loops until stopped. */
    public void setLoops(int loops) {
        this.loops = loops;
    }

    public void setCallback(SVGACallback callback) {
        this.callback = callback;
    }

    /**
     * onStep and onPause are never called in this stub, unlike SVGAPlayer, which reports each
     * frame to onStep while it plays.
     */
    public void startAnimation() {
        playFrom(0);
    }

    public void stopAnimation() {
        handler.removeCallbacks(loopEnd);
    }

    /** Moves to frame; with andPlay the animation plays on from there. */
    public void stepToFrame(int frame, boolean andPlay) {
        handler.removeCallbacks(loopEnd);
        if (andPlay) {
            playFrom(frame);
        }
    }

    private void playFrom(int frame) {
        handler.removeCallbacks(loopEnd);
        if (videoItem == null) {
            return;
        }
        loopsDone = 0;
        int remaining = Math.max(0, videoItem.frames - Math.max(0, frame));
        handler.postDelayed(loopEnd, remaining * 1000L / videoItem.fps);
    }

    private void onLoopEnd() {
        if (videoItem == null) {
            return;
        }
        loopsDone++;
        if (loops > 0 && loopsDone >= loops) {
            if (callback != null) {
                callback.onFinished();
            }
            return;
        }
        if (callback != null) {
            callback.onRepeat();
        }
        handler.postDelayed(loopEnd, videoItem.frames * 1000L / videoItem.fps);
    }
}
