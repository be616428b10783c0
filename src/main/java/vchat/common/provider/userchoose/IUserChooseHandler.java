package vchat.common.provider.userchoose;

import android.app.Activity;

import java.util.List;

import vchat.common.entity.SearchTransmitBean;
import vchat.common.entity.TransmitResourceBean;

/**
 * What the contact chooser (/contacts/search/transmit) does with the contacts picked for a
 * resource: forward a message, share a group's card...
 */
public interface IUserChooseHandler {

    /** Which kind of resource the handler serves. */
    int getHandlerType();

    /** How many contacts may be picked at most. */
    int getMaxCount();

    /** Sends the resource to the picked contacts (users and groups). */
    void handle(Activity activity, List<SearchTransmitBean> contacts, TransmitResourceBean resourceBean);
}
