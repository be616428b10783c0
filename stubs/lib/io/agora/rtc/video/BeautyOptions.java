/*
 * Stand-in for io.agora.rtc.video.BeautyOptions of the Agora RTC SDK 3.4.0 (native SDK, cannot run
 * here): the app only passes default options to RtcEngine.setBeautyEffectOptions.
 */
package io.agora.rtc.video;

public class BeautyOptions {

    public BeautyOptions() {
    }
}
