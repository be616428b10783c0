/*
 * Builds the action list for one conversation row and opens it in a popup at the anchor. The
 * tapped position is mapped back to one of the handler's two callbacks.
 */
package vchat.faceme.message.utily;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import vchat.common.im.bean.DisplayConversation;
import vchat.common.im.bean.VisitorsConversation;
import vchat.faceme.message.R;
import vchat.faceme.message.widget.ConversationActionPopupWindow;

/**
 * The long-press menu of a conversation row: "Mark as read" while the row has unread messages,
 * and "Delete".
 */
public final class ConversationItemHandler {

    /**
     * Callbacks for the two menu entries; one of them runs per tap.
     */
    public interface IConversationItemHandle {
        void onMarkRead();

        void onDelete();
    }

    private ConversationItemHandler() {
    }

    public static void showActions(Activity activity, DisplayConversation conversation, View anchor,
                                   IConversationItemHandle handle) {
        // An absent or finishing activity gets no popup, and the handler is never called.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final String markRead = activity.getString(R.string.conversation_mark_read);
        final String delete = activity.getString(R.string.message_delete);
        final List<String> actions = new ArrayList<>();
        // Visitors entries never offer mark-as-read, whatever their unread count. A conversation
        // with zero unread messages gets only Delete.
        if (!(conversation instanceof VisitorsConversation) && conversation.getUnreadMessageCount() > 0) {
            actions.add(markRead);
        }
        actions.add(delete);
        ConversationActionPopupWindow window = new ConversationActionPopupWindow(activity, actions, Gravity.CENTER);
        window.show(anchor, 0, position -> {
            // The choice is matched by label rather than by index because the list holds one or
            // two entries: position 0 is Delete when mark-as-read was left out.
            if (markRead.equals(actions.get(position))) {
                handle.onMarkRead();
            } else {
                handle.onDelete();
            }
        });
    }
}
