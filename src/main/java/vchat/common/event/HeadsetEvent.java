/*
 * Carries no data: the constructor accepts an int and stores nothing.
 */
package vchat.common.event;

public class HeadsetEvent {
    public HeadsetEvent(int isHeadphoneOnline) {
    }
}
