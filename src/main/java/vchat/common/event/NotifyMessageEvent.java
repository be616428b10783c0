package vchat.common.event;

import vchat.common.greendao.user.UserBase;

/**
 * A chat message from user arrived while in a voice room; the content set by the publisher is the
 * message read by the subscriber.
 */
public class NotifyMessageEvent {
    private UserBase user;
    private String message;

    public UserBase getUser() {
        return user;
    }

    public void setUser(UserBase user) {
        this.user = user;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Stores into message, which getMessage reads back; there is no setMessage.
     */
    public void setContent(String content) {
        this.message = content;
    }
}
