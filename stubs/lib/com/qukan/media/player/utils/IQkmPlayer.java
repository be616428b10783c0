/* Stand-in for the qukan media player (in-house, native decoder; written from the callers only):
 * IQkmPlayer, the listener interfaces and option enums QkmPlayerView uses. */
package com.qukan.media.player.utils;

import com.qukan.media.player.QkmPlayData;

public interface IQkmPlayer {

    enum AspectRatio {
        AR_ASPECT_FIT_PARENT,
        AR_ASPECT_FILL_PARENT
    }

    enum PlayerMode {
        PLAYER_MODE_MP4
    }

    interface OnErrorListener {
        void onError(int code);
    }

    interface OnInfoListener {

        void onSeekStart(int i);

        void onSeekLoadComplete(int i);

        void onBufferingStart(int i);

        void onBufferingUpdate(int i);

        void onBufferingEnd(int i);

        void onPrepared();

        void onVideoSizeChanged(int sarDen, int sarNum, int width, int height);

        void onCompletion(boolean isLoop, int playTime);

        /** 12: a new preparation has started. */
        void onInfo(int what);

        void onRenderStart();

        void onReplay(boolean playComplete);

        void onReportPlayData(QkmPlayData data);
    }
}
