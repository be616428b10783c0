package vchat.common.provider.userchoose;

import vchat.common.entity.TransmitResourceBean;

/**
 * The chooser's handler for a resource: a group's card (a local resource) or a chat message to
 * forward; null when the resource holds neither.
 */
public final class ChooseUserHandlerFactory {

    private ChooseUserHandlerFactory() {
    }

    public static IUserChooseHandler getHandler(TransmitResourceBean resourceBean) {
        if (resourceBean == null) {
            return null;
        }
        // A local resource takes precedence: a resource holding both a local resource and a
        // message gets the group card handler.
        if (resourceBean.getResourceLocal() != null) {
            return new GroupCardShareHandler();
        }
        if (resourceBean.getMessage() != null) {
            return new TransmitMessageHandler();
        }
        return null;
    }
}
