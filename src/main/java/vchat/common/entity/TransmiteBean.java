package vchat.common.entity;

import vchat.common.greendao.user.UserBase;
import vchat.common.im.bean.DisplayMessage;
import vchat.common.model.GroupChatInfo;

/**
 * One forward: a message and where it goes, a contact or (when there is no contact) a group.
 */
public class TransmiteBean {
    private final DisplayMessage displayMessage;
    private final UserBase contactBean;
    private final GroupChatInfo group;

    /**
     * No argument is checked and all fields are final, so a null message or two null targets are
     * kept exactly as given.
     */
    public TransmiteBean(DisplayMessage displayMessage, UserBase contactBean, GroupChatInfo group) {
        this.displayMessage = displayMessage;
        this.contactBean = contactBean;
        this.group = group;
    }

    public DisplayMessage getDisplayMessage() {
        return displayMessage;
    }

    public UserBase getContactBean() {
        return contactBean;
    }

    public GroupChatInfo getGroup() {
        return group;
    }
}
