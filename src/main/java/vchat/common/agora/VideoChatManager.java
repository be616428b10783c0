/*
 * Holds one process-wide RTC engine for video calls and wraps the calls the app makes on it. init
 * reads the encoder settings from the config, releases the voice engine, creates the engine with
 * the caller's event handler and then applies channel, audio and video settings through
 * configureEngine. Callers then join a channel, attach views with setupVideoView, mute, preview or
 * mix audio, and finally call release, after which the next init builds a new engine. The engine
 * methods other than init and setupVideoView return early, or return -1 for the mute calls, while
 * no engine exists.
 */
package vchat.common.agora;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import com.kevin.core.app.KlCore;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.BeautyOptions;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import vchat.common.R;
import vchat.common.entity.response.ConfigInfo;
import vchat.common.manager.ConfigManager;
import vchat.common.manager.UserManager;
import vchat.common.util.SavePathUtils;

public class VideoChatManager {

    private static final String TAG = "VideoChatManager";

    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static final VideoChatManager INSTANCE = new VideoChatManager();
    /**
     * Null before init and after release; most methods check it before touching the SDK.
     */
    private RtcEngine rtcEngine;

    /**
     * Set in init before the engine is created and read by configureEngine for the audio profile
     * and the video encoder.
     */
    private ConfigInfo.Encoder encoderConfig;

    private VideoChatManager() {
    }

    /**
     * Only the exact values 1, 7, 10, 15, 24 and 30 map to a matching rate; anything else, for
     * example 20 or 0, falls back to 15 fps.
     */
    private VideoEncoderConfiguration.FRAME_RATE toFrameRate(int fps) {
        switch (fps) {
            case 1:
                return VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_1;
            case 7:
                return VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_7;
            case 10:
                return VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_10;
            case 15:
                return VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15;
            case 24:
                return VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_24;
            case 30:
                return VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_30;
            default:
                return VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15;
        }
    }

    public static VideoChatManager getInstance() {
        return INSTANCE;
    }

    private boolean isSpeakerphoneEnabled() {
        if (rtcEngine == null) {
            return false;
        }
        return rtcEngine.isSpeakerphoneEnabled();
    }

    public void turnOffSpeakerphone() {
        if (rtcEngine == null) {
            return;
        }
        // The speaker is only switched off when it is currently on.
        if (isSpeakerphoneEnabled()) {
            rtcEngine.setEnableSpeakerphone(false);
        }
    }

    /**
     * Requires init to have run, because the engine is used here without a check. The uid is
     * narrowed to int, so a value above the int range wraps; for example 2^32 + 5 becomes 5.
     */
    public View setupVideoView(long uid) {
        SurfaceView videoView = RtcEngine.CreateRendererView(KlCore.getAppContext());
        // A uid equal to the signed-in user's id binds the view as the local preview; any other
        // uid binds it to that remote stream.
        if (uid == UserManager.getInstance().getUser().userId) {
            rtcEngine.setupLocalVideo(new VideoCanvas(videoView, 1, (int) uid));
        } else {
            rtcEngine.setupRemoteVideo(new VideoCanvas(videoView, 1, (int) uid));
        }
        return videoView;
    }

    public void init(Context context, IRtcEngineEventHandler iRtcEngineEventHandler) {
        try {
            encoderConfig = ConfigManager.getInstance().getConfig().encoder;
            if (encoderConfig == null) {
                // Settings from before the server sent an encoder: the SDK's usual defaults.
                encoderConfig = new ConfigInfo.Encoder();
            }
            VoiceEngineManager.getInstance().release();
            // The app id comes from a string resource, and the handler receives every engine
            // callback for this engine's lifetime.
            rtcEngine = RtcEngine.create(context, context.getString(R.string.agora_app_id), iRtcEngineEventHandler);
            rtcEngine.setLocalVideoMirrorMode(Constants.VIDEO_MIRROR_MODE_ENABLED);
            rtcEngine.setLogFilter(Constants.LOG_FILTER_DEBUG);

            rtcEngine.setParameters("{\"che.video.android_codec_parameter_exynos\":1}");

            // One log file per calendar day, named with a yyyyMMdd stamp, so every init on the
            // same day writes to the same file.
            String pathLog = SavePathUtils.LOG_DIR + new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date()) + ".log";
            rtcEngine.setLogFile(pathLog);

            // Runs after the engine exists, so its null guard passes and the settings apply to
            // this new engine.
            configureEngine();

        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }

    public void joinChannel(String token, String channel, String optionalInfo, int optionalUid) {
        if (rtcEngine == null) {
            return;
        }

        // Web SDK interoperability is switched on again before every join.
        rtcEngine.enableWebSdkInteroperability(true);
        rtcEngine.joinChannel(token, channel, optionalInfo, optionalUid);
    }

    public void leaveChannel() {
        if (rtcEngine == null) {
            return;
        }

        rtcEngine.leaveChannel();
    }

    /**
     * Leaves the channel and drops the engine (a call screen closed); the next init creates a new
     * one.
     */
    public void release() {
        if (rtcEngine == null) {
            return;
        }
        // Mixing and preview are stopped and the channel is left before the reference is dropped,
        // so nothing keeps playing on the engine that is being discarded.
        rtcEngine.stopAudioMixing();
        rtcEngine.leaveChannel();
        rtcEngine.stopPreview();
        rtcEngine = null;
    }

    /**
     * Returns the SDK's result code, or -1 when no engine exists; muteLocalVideo works the same
     * way.
     */
    public int muteLocalAudio(boolean mute) {
        if (rtcEngine == null) {
            return -1;
        }

        return rtcEngine.muteLocalAudioStream(mute);
    }

    public int muteLocalVideo(boolean mute) {
        if (rtcEngine == null) {
            return -1;
        }

        return rtcEngine.muteLocalVideoStream(mute);
    }

    /**
     * Sets the client as a broadcaster in a live-broadcasting channel, applies the configured
     * audio profile and scene, enables video, adds default beauty options for users where
     * isMcnUser is true, sets the encoder to the configured size, frame rate and bitrate in fixed
     * portrait, and routes audio to the speaker by default.
     */
    public void configureEngine() {
        if (rtcEngine == null) {
            return;
        }
        rtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
        rtcEngine.setClientRole(Constants.CLIENT_ROLE_BROADCASTER);

        rtcEngine.setAudioProfile(encoderConfig.aprofile, encoderConfig.ascene);

        rtcEngine.enableVideo();

        if (UserManager.getInstance().getUser().isMcnUser()) {
            BeautyOptions beautyOptions = new BeautyOptions();
            rtcEngine.setBeautyEffectOptions(true, beautyOptions);
        }

        rtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(
                new VideoEncoderConfiguration.VideoDimensions(encoderConfig.width, encoderConfig.height),
                toFrameRate(encoderConfig.fps),
                encoderConfig.bitrate,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT));

        rtcEngine.setDefaultAudioRoutetoSpeakerphone(true);
    }

    public void playAudioMixing(String filePath) {
        if (rtcEngine == null) {
            return;
        }

        try {
            // Loops the file indefinitely (cycle -1), plays it to the local user only (loopback)
            // and replaces the microphone input; any exception is swallowed.
            rtcEngine.startAudioMixing(filePath, true, true, -1);
        } catch (Exception e) {
        }
    }

    public void startPreview() {
        if (rtcEngine == null) {
            return;
        }

        rtcEngine.startPreview();
    }

    public void stopAudioMixing() {
        if (rtcEngine == null) {
            return;
        }

        try {
            // Exceptions are swallowed here as in playAudioMixing, so stopping mixing when none is
            // running does not throw.
            rtcEngine.stopAudioMixing();
        } catch (Exception e) {
        }
    }
}
