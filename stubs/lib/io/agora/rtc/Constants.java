/*
 * Stand-in for io.agora.rtc.Constants of the Agora RTC SDK 3.4.0 (native SDK, cannot run here):
 * only the constants the app and the stand-in RtcEngine use, with the SDK's values.
 */
package io.agora.rtc;

public class Constants {
    public static final int CHANNEL_PROFILE_LIVE_BROADCASTING = 1;
    public static final int CLIENT_ROLE_BROADCASTER = 1;
    public static final int USER_OFFLINE_QUIT = 0;
    public static final int USER_OFFLINE_DROPPED = 1;
    public static final int VIDEO_MIRROR_MODE_ENABLED = 1;
    public static final int LOG_FILTER_DEBUG = 0x080f;
}
