/*
 * Forwards the resource's chat message to the picked contacts through the shared sendToContacts
 * loop, which handle reaches via share.
 */
package vchat.common.provider.userchoose;

import android.app.Activity;

import java.util.List;

import vchat.common.entity.SearchTransmitBean;
import vchat.common.entity.TransmitResourceBean;

/**
 * Forwards a chat message to the picked contacts.
 */
public class TransmitMessageHandler extends BaseHandler {

    @Override
    public int getHandlerType() {
        return 1;
    }

    @Override
    public void share(Activity activity, List<SearchTransmitBean> contacts, TransmitResourceBean resourceBean) {
        // With no message in the resource, sendToContacts returns without sending anything.
        sendToContacts(activity, contacts, resourceBean.getMessage());
    }
}
