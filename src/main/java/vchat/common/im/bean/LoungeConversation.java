package vchat.common.im.bean;

/**
 * The lounge row of the conversation list; opening it shows the message box.
 */
public class LoungeConversation extends DisplayConversation {
}
