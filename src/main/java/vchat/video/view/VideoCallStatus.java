/*
 * A process-wide flag recording whether a video call is in progress.
 */
package vchat.video.view;

public class VideoCallStatus {
    public static boolean inCall = false;
}
