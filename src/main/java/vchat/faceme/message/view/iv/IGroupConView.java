/*
 * Adds group-only calls to the conversation view: mute state, group menu and group info.
 */
package vchat.faceme.message.view.iv;

import vchat.common.model.GroupChatInfo;

public interface IGroupConView  extends IConversationView{

    void setMuted(boolean mute);

    void showGroupMenu();

    void setGroupInfo(GroupChatInfo groupChatInfo);
}
