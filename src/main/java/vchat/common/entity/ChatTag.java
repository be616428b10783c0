package vchat.common.entity;

import java.io.Serializable;
import java.util.List;

/**
 * A chat-interest tag from the config (chat_tags): what a user records a voice intro about. The
 * example lines are shown while recording; auto_list holds the canned replies sent for the tag.
 */
public class ChatTag implements Serializable {

    /**
     * Serializable: every field must stay serializable, or putting a tag into an Intent or Bundle
     * fails.
     */
    private int id;
    private String name;
    private String icon;
    private String description;
    private List<String> example;
    private String list_tips;
    private List<String> auto_list;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Null, not empty, when the config has no example list.
     */
    public List<String> getExample() {
        return example;
    }

    /** The line shown after a user's name in the lists, e.g. "likes to sing". */
    public String getListTips() {
        return list_tips;
    }

    public List<String> getAuto_list() {
        return auto_list;
    }
}
