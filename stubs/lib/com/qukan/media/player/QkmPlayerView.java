/* Stand-in for the qukan media player (in-house ijkplayer wrapper with a native decoder; written
 * from the callers only): QkmPlayerView. It draws nothing and decodes nothing, but runs the
 * player's state and reports to the listeners on the main thread: preparing a source (QkmPreload,
 * or QkmPrepareAsync once a source is set) reports onInfo(12) then onPrepared; QkmStart plays
 * (at once when prepared, else as soon as it is), reports onRenderStart on the first start and
 * onCompletion when the nominal clip length has played (looping starts over). Since nothing is
 * decoded, every clip is taken to be NOMINAL_DURATION_MS long. */
package com.qukan.media.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.qukan.media.player.utils.IQkmPlayer;

public class QkmPlayerView extends FrameLayout {

    /** Info code the callers read as "a new preparation has started". */
    private static final int INFO_PREPARE = 12;
    private static final long NOMINAL_DURATION_MS = 10_000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable completion = this::onPlayedToEnd;

    private IQkmPlayer.OnErrorListener onErrorListener;
    private IQkmPlayer.OnInfoListener onInfoListener;

    private String url;
    private boolean loop;
    private boolean released;
    private boolean preparing;
    private boolean prepared;
    private boolean startRequested;
    private boolean playing;
    private boolean renderStarted;
    /** Position at the last pause/seek/start; while playing, time since startUptime is added. */
    private long positionMs;
    private long startUptime;
    /** Bumped by every new preparation or reset, so callbacks of an earlier one are dropped. */
    private int prepareToken;
    private float volume = 1f;
    private boolean muted;

    public QkmPlayerView(Context context) {
        this(context, null);
    }

    public QkmPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QkmPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // ---- options (fluent) ----

    public QkmPlayerView QkmSetVerion(int version) {
        return this;
    }

    public QkmPlayerView QkmEnableMediaCodec(boolean enable) {
        return this;
    }

    public QkmPlayerView QkmSetAspectRatio(IQkmPlayer.AspectRatio aspectRatio) {
        return this;
    }

    public QkmPlayerView QkmSetLoop(boolean loop) {
        this.loop = loop;
        return this;
    }

    public QkmPlayerView QkmSetLogLevel(int level) {
        return this;
    }

    public QkmPlayerView QkmSetVolume(float volume) {
        this.volume = volume;
        return this;
    }

    public QkmPlayerView QkmSetPlayerMode(IQkmPlayer.PlayerMode mode) {
        return this;
    }

    public QkmPlayerView QkmInitPlayer() {
        released = false;
        return this;
    }

    public void setOnErrorListener(IQkmPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnInfoListener(IQkmPlayer.OnInfoListener listener) {
        onInfoListener = listener;
    }

    // ---- source and preparation ----

    public void QkmPreload(String url, long position) {
        setSourceAndPrepare(url);
    }

    public void QkmPreload(String url, long position, long size) {
        setSourceAndPrepare(url);
    }

    public void QkmPrepareAsync() {
        if (url != null && !prepared && !preparing) {
            beginPrepare();
        }
    }

    private void setSourceAndPrepare(String url) {
        if (released) {
            return;
        }
        stopClock();
        this.url = url;
        prepared = false;
        renderStarted = false;
        positionMs = 0;
        beginPrepare();
    }

    private void beginPrepare() {
        final int token = ++prepareToken;
        preparing = true;
        handler.post(() -> {
            if (token == prepareToken && onInfoListener != null) {
                onInfoListener.onInfo(INFO_PREPARE);
            }
        });
        handler.post(() -> {
            if (token != prepareToken) {
                return;
            }
            preparing = false;
            prepared = true;
            boolean start = startRequested;
            startRequested = false;
            if (onInfoListener != null) {
                onInfoListener.onPrepared();
            }
            if (start && token == prepareToken) {
                play();
            }
        });
    }

    // ---- playback ----

    public void QkmStart() {
        if (released || url == null) {
            return;
        }
        if (prepared) {
            play();
        } else {
            startRequested = true;
        }
    }

    private void play() {
        if (playing) {
            return;
        }
        playing = true;
        startUptime = SystemClock.uptimeMillis();
        handler.postDelayed(completion, Math.max(0, NOMINAL_DURATION_MS - positionMs));
        if (!renderStarted) {
            renderStarted = true;
            final int token = prepareToken;
            handler.post(() -> {
                if (token == prepareToken && onInfoListener != null) {
                    onInfoListener.onRenderStart();
                }
            });
        }
    }

    private void onPlayedToEnd() {
        if (!playing) {
            return;
        }
        if (loop) {
            positionMs = 0;
            startUptime = SystemClock.uptimeMillis();
            handler.postDelayed(completion, NOMINAL_DURATION_MS);
        } else {
            playing = false;
            positionMs = NOMINAL_DURATION_MS;
        }
        if (onInfoListener != null) {
            onInfoListener.onCompletion(loop, (int) NOMINAL_DURATION_MS);
        }
    }

    public void QkmPause() {
        startRequested = false;
        stopClock();
    }

    public void QkmSeekTo(long position) {
        boolean wasPlaying = playing;
        stopClock();
        positionMs = Math.max(0, Math.min(position, NOMINAL_DURATION_MS));
        if (wasPlaying) {
            play();
        }
    }

    private void stopClock() {
        if (playing) {
            positionMs = QkmGetCurrentPos();
            playing = false;
        }
        handler.removeCallbacks(completion);
    }

    /** Back to idle: the source is dropped and pending callbacks are not delivered. */
    public void QkmReset() {
        stopClock();
        prepareToken++;
        url = null;
        preparing = false;
        prepared = false;
        startRequested = false;
        renderStarted = false;
        positionMs = 0;
    }

    public void QkmRelease() {
        QkmReset();
        released = true;
    }

    public void QkmDestroy() {
        QkmRelease();
        onErrorListener = null;
        onInfoListener = null;
    }

    public boolean QkmIsPlaying() {
        return playing;
    }

    public long QkmGetCurrentPos() {
        if (!playing) {
            return positionMs;
        }
        return Math.min(NOMINAL_DURATION_MS, positionMs + SystemClock.uptimeMillis() - startUptime);
    }

    public long QkmGetDuration() {
        return prepared ? NOMINAL_DURATION_MS : 0;
    }

    public void QkmMute() {
        muted = true;
    }

    public void QkmUnMute() {
        muted = false;
    }

    /** The stand-in downloads nothing, so there is no cache to clear. */
    public static void QkmClearAllCacheFiles() {
    }
}
