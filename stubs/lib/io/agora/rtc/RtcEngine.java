/*
 * Stand-in for io.agora.rtc.RtcEngine of the Agora RTC SDK 3.4.0 (io.agora.rtc:full-sdk; its media
 * engine is native code for Android ABIs and needs Agora's servers, so it cannot run here).
 * Only the members the app calls, with the SDK's names and signatures. No audio or video is
 * captured, sent or drawn; channel membership is kept in process: joinChannel reports
 * onJoinChannelSuccess, engines in the same channel see each other through onUserJoined (and
 * onFirstRemoteAudioFrame while the other side sends audio, i.e. its audio module and local audio
 * are enabled and not muted, and this side's audio module is enabled), muteLocalVideoStream is
 * reported to the others through onUserMuteVideo, leaveChannel reports onUserOffline to the
 * others. Every callback is posted to the main thread. Unlike the SDK, each
 * create() makes a new engine, so that two engines in one process can meet in a channel.
 */
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import io.agora.rtc.video.BeautyOptions;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

public class RtcEngine {

    private static final String TAG = "RtcEngine";
    private static final int ERR_INVALID_ARGUMENT = -2;
    private static final int ERR_JOIN_CHANNEL_REJECTED = -17;

    /** Channel name -> engines in it, in join order. Guarded by itself. */
    private static final Map<String, List<RtcEngine>> CHANNELS = new HashMap<>();
    private static final Random RANDOM = new Random();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final IRtcEngineEventHandler handler;

    // Engine state, guarded by CHANNELS.
    private String channel;
    private int uid;
    private long joinTime;
    private boolean audioMuted;
    private boolean videoMuted;
    private boolean videoEnabled;
    /** enableAudio/disableAudio: the whole audio module (sending and playing). */
    private boolean audioEnabled = true;
    /** enableLocalAudio: capturing from the microphone. */
    private boolean localAudioEnabled = true;
    private boolean previewing;
    private boolean defaultRouteToSpeaker;
    private boolean speakerphone;
    private String audioMixingFile;
    private VideoEncoderConfiguration encoderConfiguration;
    private VideoCanvas localCanvas;
    private final Map<Integer, VideoCanvas> remoteCanvases = new HashMap<>();
    /** Remote uids whose first audio frame was already reported to this engine. */
    private final Set<Integer> heardUids = new HashSet<>();

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler)
            throws Exception {
        if (context == null || appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("context and appId are required");
        }
        Log.d(TAG, "create engine for app id " + appId);
        return new RtcEngine(handler);
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    /**
     * The token is not checked here, unlike the SDK, whose servers refuse a join with an invalid
     * or expired token.
     */
    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        if (channelName == null || channelName.isEmpty()) {
            return ERR_INVALID_ARGUMENT;
        }
        synchronized (CHANNELS) {
            if (channel != null) {
                return ERR_JOIN_CHANNEL_REJECTED;
            }
            channel = channelName;
            uid = optionalUid != 0 ? optionalUid : 1 + RANDOM.nextInt(Integer.MAX_VALUE - 1);
            joinTime = SystemClock.elapsedRealtime();
            speakerphone = defaultRouteToSpeaker;
            heardUids.clear();
            List<RtcEngine> members = CHANNELS.get(channelName);
            if (members == null) {
                members = new ArrayList<>();
                CHANNELS.put(channelName, members);
            }
            final String joined = channelName;
            final int myUid = uid;
            post(h -> h.onJoinChannelSuccess(joined, myUid, 0));
            for (RtcEngine peer : members) {
                final int peerElapsed = peer.elapsed();
                peer.post(h -> h.onUserJoined(myUid, peerElapsed));
                final int peerUid = peer.uid;
                post(h -> h.onUserJoined(peerUid, 0));
                if (sendsAudio()) {
                    peer.reportFirstAudioFrame(this);
                }
                if (peer.sendsAudio()) {
                    reportFirstAudioFrame(peer);
                }
                if (videoMuted) {
                    peer.post(h -> h.onUserMuteVideo(myUid, true));
                }
                if (peer.videoMuted) {
                    post(h -> h.onUserMuteVideo(peerUid, true));
                }
            }
            members.add(this);
            Log.d(TAG, "uid " + uid + " joined " + channelName + " (" + members.size() + " in channel)");
        }
        return 0;
    }

    public int leaveChannel() {
        synchronized (CHANNELS) {
            if (channel == null) {
                return 0;
            }
            List<RtcEngine> members = CHANNELS.get(channel);
            members.remove(this);
            if (members.isEmpty()) {
                CHANNELS.remove(channel);
            }
            final int myUid = uid;
            for (RtcEngine peer : members) {
                peer.heardUids.remove(myUid);
                peer.remoteCanvases.remove(myUid);
                peer.post(h -> h.onUserOffline(myUid, Constants.USER_OFFLINE_QUIT));
            }
            Log.d(TAG, "uid " + uid + " left " + channel);
            channel = null;
            previewing = false;
            remoteCanvases.clear();
            heardUids.clear();
        }
        return 0;
    }

    public int enableWebSdkInteroperability(boolean enabled) {
        return 0;
    }

    public int setChannelProfile(int profile) {
        Log.d(TAG, "channel profile " + profile);
        return 0;
    }

    /**
     * The role is only logged: every engine here is reported by onUserJoined and may send. In the
     * SDK, an audience member in live broadcasting is not reported by onUserJoined and sends
     * nothing.
     */
    public int setClientRole(int role) {
        Log.d(TAG, "client role " + role);
        return 0;
    }

    public int setAudioProfile(int profile, int scenario) {
        Log.d(TAG, "audio profile " + profile + ", scenario " + scenario);
        return 0;
    }

    public int enableVideo() {
        synchronized (CHANNELS) {
            videoEnabled = true;
        }
        return 0;
    }

    public int disableVideo() {
        synchronized (CHANNELS) {
            videoEnabled = false;
        }
        return 0;
    }

    public int enableAudio() {
        synchronized (CHANNELS) {
            audioEnabled = true;
            audioChanged();
        }
        return 0;
    }

    public int disableAudio() {
        synchronized (CHANNELS) {
            audioEnabled = false;
        }
        return 0;
    }

    public int enableLocalAudio(boolean enabled) {
        synchronized (CHANNELS) {
            localAudioEnabled = enabled;
            audioChanged();
        }
        return 0;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        if (config == null) {
            return ERR_INVALID_ARGUMENT;
        }
        synchronized (CHANNELS) {
            encoderConfiguration = config;
        }
        return 0;
    }

    public int setBeautyEffectOptions(boolean enabled, BeautyOptions options) {
        Log.d(TAG, "beauty effect " + (enabled ? "on" : "off"));
        return 0;
    }

    public int setupLocalVideo(VideoCanvas local) {
        synchronized (CHANNELS) {
            localCanvas = local;
        }
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas remote) {
        if (remote == null) {
            return ERR_INVALID_ARGUMENT;
        }
        synchronized (CHANNELS) {
            remoteCanvases.put(remote.uid, remote);
        }
        return 0;
    }

    public int startPreview() {
        synchronized (CHANNELS) {
            previewing = true;
        }
        return 0;
    }

    public int stopPreview() {
        synchronized (CHANNELS) {
            previewing = false;
        }
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        synchronized (CHANNELS) {
            audioMuted = muted;
            audioChanged();
        }
        return 0;
    }

    /** The others in the channel hear of a change through onUserMuteVideo. */
    public int muteLocalVideoStream(boolean muted) {
        synchronized (CHANNELS) {
            boolean changed = videoMuted != muted;
            videoMuted = muted;
            if (changed && channel != null) {
                final int myUid = uid;
                for (RtcEngine peer : CHANNELS.get(channel)) {
                    if (peer != this) {
                        peer.post(h -> h.onUserMuteVideo(myUid, muted));
                    }
                }
            }
        }
        return 0;
    }

    public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        synchronized (CHANNELS) {
            defaultRouteToSpeaker = defaultToSpeaker;
        }
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        synchronized (CHANNELS) {
            speakerphone = enabled;
        }
        return 0;
    }

    public boolean isSpeakerphoneEnabled() {
        synchronized (CHANNELS) {
            return speakerphone;
        }
    }

    public int startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle) {
        if (filePath == null || filePath.isEmpty()) {
            return ERR_INVALID_ARGUMENT;
        }
        synchronized (CHANNELS) {
            audioMixingFile = filePath;
        }
        Log.d(TAG, "audio mixing " + filePath + " (cycle " + cycle + ")");
        return 0;
    }

    public int stopAudioMixing() {
        synchronized (CHANNELS) {
            audioMixingFile = null;
        }
        return 0;
    }

    public int setLocalVideoMirrorMode(int mode) {
        return 0;
    }

    public int setLogFile(String filePath) {
        Log.d(TAG, "log file " + filePath);
        return 0;
    }

    public int setLogFilter(int filter) {
        return 0;
    }

    /** Like the SDK, a parameter string that is not a JSON object is refused. */
    public int setParameters(String parameters) {
        try {
            new JSONObject(parameters);
            return 0;
        } catch (JSONException | NullPointerException e) {
            return ERR_INVALID_ARGUMENT;
        }
    }

    private boolean sendsAudio() {
        return audioEnabled && localAudioEnabled && !audioMuted;
    }

    /** After an audio setting changed: the first frames that can now flow, either way. Caller holds CHANNELS. */
    private void audioChanged() {
        if (channel == null) {
            return;
        }
        for (RtcEngine peer : CHANNELS.get(channel)) {
            if (peer != this) {
                if (sendsAudio()) {
                    peer.reportFirstAudioFrame(this);
                }
                if (peer.sendsAudio()) {
                    reportFirstAudioFrame(peer);
                }
            }
        }
    }

    /** Reports the first audio frame of remote to this engine once per join, while its audio module is on. Caller holds CHANNELS. */
    private void reportFirstAudioFrame(RtcEngine remote) {
        if (audioEnabled && heardUids.add(remote.uid)) {
            final int remoteUid = remote.uid;
            final int elapsed = elapsed();
            post(h -> h.onFirstRemoteAudioFrame(remoteUid, elapsed));
        }
    }

    private int elapsed() {
        return (int) (SystemClock.elapsedRealtime() - joinTime);
    }

    private interface Callback {
        void call(IRtcEngineEventHandler handler);
    }

    /**
     * Unlike the SDK, which calls its handler on its own thread, this stub calls it on the main
     * thread. onError and onConnectionLost are never called here.
     */
    private void post(Callback callback) {
        if (handler != null) {
            mainHandler.post(() -> callback.call(handler));
        }
    }
}
