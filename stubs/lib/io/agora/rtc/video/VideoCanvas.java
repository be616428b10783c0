/*
 * Stand-in for io.agora.rtc.video.VideoCanvas of the Agora RTC SDK 3.4.0 (native SDK, cannot run
 * here): binds a renderer view to a uid; the stand-in engine draws nothing into it.
 */
package io.agora.rtc.video;

import android.view.View;

public class VideoCanvas {
    public View view;
    public int renderMode;
    public int uid;

    public VideoCanvas(View view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
