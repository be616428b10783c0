/*
 * Stand-in for io.agora.rtc.IRtcEngineEventHandler of the Agora RTC SDK 3.4.0
 * (io.agora.rtc:full-sdk; its media engine is native code that cannot run here). Only the
 * callbacks the app overrides; the stand-in RtcEngine calls them on the main thread.
 */
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {

    public void onError(int err) {
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onUserMuteVideo(int uid, boolean muted) {
    }

    public void onConnectionLost() {
    }

    public void onFirstRemoteAudioFrame(int uid, int elapsed) {
    }
}
