package vchat.common.im.bean;

import io.rong.imlib.model.MessageContent;

import vchat.common.entity.WebLink;
import vchat.common.voice.Adventure;

/**
 * One row of a voice room's message list. type says what the row is (0 text, 1 notice, 2 gift,
 * 3 welcome, 4 tip, 5 leave, 6 join / game, 7 adventure, 8 web link); the content, text, notice
 * action, web link or adventure it carries depend on the type.
 */
public class RoomMessage {

    /**
     * The type decides which of the fields below are set; the rest stay null or 0.
     */
    private int type;
    private MessageContent content;
    private String textContent;
    /**
     * Meaningful only on notice rows (type 1).
     */
    private int notifyAction;
    private WebLink mWebLink;
    private Adventure adventure;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Returns what setContent stored; null when the row was built without it.
     */
    public MessageContent getMessageContent() {
        return content;
    }

    public void setContent(MessageContent content) {
        this.content = content;
    }

    public String getTextContent() {
        return textContent;
    }

    public void setTextContent(String textContent) {
        this.textContent = textContent;
    }

    public int getNotifyAction() {
        return notifyAction;
    }

    public void setNotifyAction(int notifyAction) {
        this.notifyAction = notifyAction;
    }

    public WebLink getWebLink() {
        return mWebLink;
    }

    /**
     * Sets the link that getWebLink returns.
     */
    public void setmWebLink(WebLink webLink) {
        this.mWebLink = webLink;
    }

    public Adventure getAdventure() {
        return adventure;
    }

    public void setAdventure(Adventure adventure) {
        this.adventure = adventure;
    }
}
