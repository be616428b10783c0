package vchat.common.agora;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;

import com.kevin.core.app.KlCore;
import com.kevin.core.utils.LogUtil;

import java.util.HashSet;
import java.util.Set;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.BeautyOptions;
import io.agora.rtc.video.VideoCanvas;

import vchat.common.R;
import vchat.common.manager.UserManager;

/**
 * Owns the RtcEngine used by voice rooms, video matches and the night club: one channel at a time,
 * joined with the current user's id as uid. Each join returns a fresh AbsEngineRoomInfo that gets
 * that channel's engine events; leaving drops it without an exit event. Voice-room speaking is
 * tracked for the users passed to setSpeakers: a speaker counts as speaking once their audio
 * arrives (or, for the current user, while the mic is open) and stops on leaving the speakers, the
 * channel or, for the current user, on closing the mic; the VoiceEngineListener is told on the main
 * thread (first = stopped, second = started).
 */
public class VoiceEngineManager {

    private static final String TAG = "voice_engine";

    private static final VoiceEngineManager INSTANCE = new VoiceEngineManager();

    /** VideoCanvas render mode "hidden": the video fills the view, cropping what does not fit. */
    private static final int RENDER_MODE_HIDDEN = 1;

    /** onExit code for a lost connection, which has no SDK error code of its own. */
    private static final int EXIT_CONNECTION_LOST = -1;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Null until ensureEngine runs and again after release.
     */
    private RtcEngine engine;
    /**
     * Replaced on every join and cleared on leave; engine events reach only the current one.
     */
    private AbsEngineRoomInfo roomInfo;
    private String channel;
    private boolean micEnabled;

    private VoiceEngineListener listener;
    /**
     * speakers come from setSpeakers, heardUids holds remote users whose first audio frame
     * arrived, and speakingUids is the set last reported to the listener.
     */
    private final Set<Long> speakers = new HashSet<>();
    private final Set<Long> heardUids = new HashSet<>();
    private final Set<Long> speakingUids = new HashSet<>();
    /**
     * Remote users whose video is off in this channel; cleared on leave.
     */
    private final Set<Long> bannedVideoUids = new HashSet<>();

    /**
     * Counts up with each startPreview and is not reset by release. For example, after ids 1 and
     * 2, stopPreview(1) is ignored.
     */
    private int previewId;
    private boolean previewing;
    private boolean previewKeepAlive;

    private final IRtcEngineEventHandler eventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onJoinChannelSuccess(String joined, int uid, int elapsed) {
            // A late success for a channel left since names another channel and is dropped.
            AbsEngineRoomInfo room = currentRoom(joined);
            if (room != null) {
                room.onJoinedSuccess(toUserId(uid));
            }
            updateSpeaking();
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            // These events name no channel, so they go to whatever room is current.
            AbsEngineRoomInfo room = currentRoom(null);
            if (room != null) {
                room.onUserOn(toUserId(uid));
            }
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            long userId = toUserId(uid);
            AbsEngineRoomInfo room;
            // Sets and room are read under the lock, but the room is called outside it, so room
            // code never runs holding the lock.
            synchronized (VoiceEngineManager.this) {
                heardUids.remove(userId);
                bannedVideoUids.remove(userId);
                room = roomInfo;
            }
            if (room != null) {
                // True when the engine dropped the user rather than the user leaving.
                room.onUserOff(userId, reason == Constants.USER_OFFLINE_DROPPED);
            }
            // An offline user is no longer heard, so they stop counting as speaking.
            updateSpeaking();
        }

        @Override
        public void onFirstRemoteAudioFrame(int uid, int elapsed) {
            long userId = toUserId(uid);
            AbsEngineRoomInfo room;
            synchronized (VoiceEngineManager.this) {
                // From now on this user counts as speaking while among the speakers.
                heardUids.add(userId);
                room = roomInfo;
            }
            if (room != null) {
                room.onAudioFirstFrame(userId);
            }
            updateSpeaking();
        }

        @Override
        public void onUserMuteVideo(int uid, boolean muted) {
            long userId = toUserId(uid);
            AbsEngineRoomInfo room;
            synchronized (VoiceEngineManager.this) {
                if (muted) {
                    // Remembered for isBanRemoteVideo until unmuted, offline or leave.
                    bannedVideoUids.add(userId);
                } else {
                    bannedVideoUids.remove(userId);
                }
                room = roomInfo;
            }
            if (room != null) {
                if (muted) {
                    room.onRemoteFramStop(userId);
                } else {
                    room.onRemoteFramReStart(userId);
                }
            }
        }

        @Override
        public void onError(int err) {
            LogUtil.error(TAG, "engine error " + err);
            AbsEngineRoomInfo room = currentRoom(null);
            if (room != null) {
                // Every engine error is passed to the current room as an exit, with the SDK code.
                room.onExit(err);
            }
        }

        @Override
        public void onConnectionLost() {
            LogUtil.error(TAG, "connection lost");
            AbsEngineRoomInfo room = currentRoom(null);
            if (room != null) {
                room.onExit(EXIT_CONNECTION_LOST);
            }
        }
    };

    private VoiceEngineManager() {
    }

    public static VoiceEngineManager getInstance() {
        return INSTANCE;
    }

    /**
     * Creates the engine ahead of use, so a later preview or join starts at once.
     */
    public synchronized void prepare() {
        ensureEngine();
    }

    /**
     * Leaves any channel, stops any preview and drops the engine; the next use creates a new one.
     */
    public synchronized void release() {
        // Leaving first clears the channel and tells the listener that every speaker stopped.
        leaveChannel();
        if (engine != null) {
            if (previewing) {
                engine.stopPreview();
            }
            engine = null;
        }
        previewing = false;
        LogUtil.d(TAG, "released");
    }

    /**
     * Voice-only join, used by voice rooms: video stays off and the mic starts closed until
     * setMicEnabled opens it.
     */
    public AbsEngineRoomInfo joinChannel(String token, String channelName) {
        // Audio only, and no beauty effect.
        return joinChannel(token, channelName, true, false);
    }

    /**
     * Joins channelName as the current user, leaving any channel joined before. Video is enabled
     * unless audioOnly, with the beauty effect when beauty is set; the mic starts open for video
     * joins and closed for voice-only ones.
     */
    public synchronized AbsEngineRoomInfo joinChannel(String token, String channelName, boolean audioOnly, boolean beauty) {
        ensureEngine();
        // Leaving first clears the old room, speakers and heard users before the new channel's
        // events arrive.
        leaveChannel();
        engine.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
        engine.setClientRole(Constants.CLIENT_ROLE_BROADCASTER);
        if (audioOnly) {
            engine.disableVideo();
        } else {
            engine.enableVideo();
            engine.setBeautyEffectOptions(beauty, new BeautyOptions());
        }
        // Video joins open the mic; voice joins keep it closed.
        micEnabled = !audioOnly;
        engine.muteLocalAudioStream(!micEnabled);
        engine.setDefaultAudioRoutetoSpeakerphone(true);
        AbsEngineRoomInfo room = new AbsEngineRoomInfo();
        // Set before the engine join, so the success event for this channel finds its room.
        roomInfo = room;
        channel = channelName;
        // Cast to the 32-bit uid. toUserId turns it back; for example, user 4294967295 becomes uid
        // -1 and back.
        int uid = (int) selfId();
        int result = engine.joinChannel(token, channelName, "", uid);
        LogUtil.d(TAG, "join " + channelName + " as " + uid + " -> " + result);
        // On failure, room and channel are undone and the caller gets an exception instead of a
        // room.
        if (result < 0) {
            roomInfo = null;
            channel = null;
            throw new IllegalStateException("joinChannel failed: " + result);
        }
        return room;
    }

    /**
     * Leaves the channel, if any. Listeners of the dropped room info get no further events.
     */
    public synchronized void leaveChannel() {
        // The engine is told only when a channel was joined; the state below is reset either way.
        if (engine != null && channel != null) {
            engine.leaveChannel();
            LogUtil.d(TAG, "left " + channel);
        }
        channel = null;
        roomInfo = null;
        heardUids.clear();
        bannedVideoUids.clear();
        speakers.clear();
        // With no channel nobody speaks, so everyone still speaking is reported stopped.
        updateSpeaking();
    }

    /**
     * Opens or closes the current user's microphone in the channel.
     */
    public synchronized void setMicEnabled(boolean enabled) {
        micEnabled = enabled;
        if (engine != null) {
            engine.muteLocalAudioStream(!enabled);
        }
        // The current user's speaking follows the mic.
        updateSpeaking();
    }

    public void setMuted(boolean muted) {
        setMicEnabled(!muted);
    }

    /**
     * The users whose voices count in the room: those on an open seat with the mic on.
     */
    public synchronized void setSpeakers(long[] userIds) {
        // Replaces the whole set; an empty array makes nobody speak.
        speakers.clear();
        for (long userId : userIds) {
            speakers.add(userId);
        }
        updateSpeaking();
    }

    public synchronized void setListener(VoiceEngineListener listener) {
        this.listener = listener;
    }

    /**
     * Starts or stops capturing from the microphone.
     */
    public synchronized void enableLocalAudio(boolean enabled) {
        if (engine != null) {
            engine.enableLocalAudio(enabled);
        }
    }

    /**
     * Plays the channel through the loudspeaker (true) or the earpiece / earphones (false).
     */
    public synchronized void setEnableSpeakerphone(boolean enabled) {
        if (engine != null) {
            engine.setEnableSpeakerphone(enabled);
        }
    }

    /**
     * Turns the whole audio module on or off (capture and playback).
     */
    public synchronized void enableAudio(boolean enabled) {
        if (engine == null) {
            return;
        }
        if (enabled) {
            engine.enableAudio();
        } else {
            engine.disableAudio();
        }
    }

    /**
     * Starts the local camera preview and returns its id for stopPreview. Unless keepAlive is set,
     * stopping the preview outside a channel also releases the engine.
     */
    public synchronized int startPreview(boolean keepAlive) {
        ensureEngine();
        engine.enableVideo();
        engine.startPreview();
        previewing = true;
        // The latest start decides whether stopping releases the engine.
        previewKeepAlive = keepAlive;
        // Each start gets a new id, even while a preview runs; the first is 1.
        previewId++;
        return previewId;
    }

    /**
     * Stops the preview started with this id; an older id (a preview already replaced) is ignored.
     */
    public synchronized void stopPreview(int id) {
        // Ignored when no preview runs, when the id is older, or after release.
        if (!previewing || id != previewId || engine == null) {
            return;
        }
        engine.stopPreview();
        previewing = false;
        // Outside a channel and without keepAlive, the engine goes with the preview. In a channel
        // it stays for the call.
        if (!previewKeepAlive && channel == null) {
            release();
        }
    }

    /**
     * A view showing the current user's camera.
     */
    public synchronized View createVideoView(Context context) {
        ensureEngine();
        SurfaceView view = RtcEngine.CreateRendererView(context);
        // Uid 0 stands for the local user in setupLocalVideo.
        engine.setupLocalVideo(new VideoCanvas(view, RENDER_MODE_HIDDEN, 0));
        return view;
    }

    /**
     * A view showing the video of the given user: the local camera for the current user, else that
     * user's stream in the channel.
     */
    public synchronized View createVideoView(long userId) {
        if (userId == selfId()) {
            return createVideoView(KlCore.getAppContext());
        }
        ensureEngine();
        SurfaceView view = RtcEngine.CreateRendererView(KlCore.getAppContext());
        // The cast gives back the 32-bit uid the channel uses.
        engine.setupRemoteVideo(new VideoCanvas(view, RENDER_MODE_HIDDEN, (int) userId));
        return view;
    }

    /**
     * Whether the user has turned their video off in the current channel.
     */
    public synchronized boolean isBanRemoteVideo(long userId) {
        return bannedVideoUids.contains(userId);
    }

    private void ensureEngine() {
        if (engine != null) {
            return;
        }
        Context context = KlCore.getAppContext();
        try {
            // All engine events go to the one eventHandler, which routes them to roomInfo.
            engine = RtcEngine.create(context, context.getString(R.string.agora_app_id), eventHandler);
        } catch (Exception e) {
            // Creation failure reaches every caller unchecked, and engine stays null for the next
            // try.
            throw new RuntimeException("RtcEngine create failed", e);
        }
        LogUtil.d(TAG, "engine created");
    }

    /**
     * Synchronized, so engine events read channel and room under the same lock as join and leave.
     */
    private synchronized AbsEngineRoomInfo currentRoom(String joinedChannel) {
        // A null joinedChannel matches any channel and just returns the current room.
        if (joinedChannel != null && !joinedChannel.equals(channel)) {
            return null;
        }
        return roomInfo;
    }

    /**
     * Recomputes who is speaking and tells the listener about each change.
     */
    private synchronized void updateSpeaking() {
        Set<Long> now = new HashSet<>();
        if (channel != null) {
            long self = selfId();
            for (Long userId : speakers) {
                // The current user counts by the mic, as their own audio never comes as a remote
                // first frame. Others count once heard.
                if (userId == self ? micEnabled : heardUids.contains(userId)) {
                    now.add(userId);
                }
            }
        }
        // Read once, so all posts of one update go to the same listener.
        final VoiceEngineListener target = listener;
        for (final Long userId : speakingUids) {
            if (!now.contains(userId) && target != null) {
                // Stops are posted before starts, and both run on the main thread outside this
                // lock.
                mainHandler.post(() -> target.onVoiceEventFirst(userId));
            }
        }
        for (final Long userId : now) {
            if (!speakingUids.contains(userId) && target != null) {
                mainHandler.post(() -> target.onVoiceEventSecond(userId));
            }
        }
        // Replaced even with no listener, so a listener set later hears only later changes.
        speakingUids.clear();
        speakingUids.addAll(now);
    }

    private static long selfId() {
        return UserManager.getInstance().getUser().userId;
    }

    /** Agora uids are unsigned 32-bit values. */
    private static long toUserId(int uid) {
        // For example, uid -1 gives 4294967295, where a plain widening would give -1.
        return uid & 0xFFFFFFFFL;
    }
}
