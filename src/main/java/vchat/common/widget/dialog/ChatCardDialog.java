package vchat.common.widget.dialog;

import android.content.Context;

import androidx.annotation.NonNull;

import vchat.common.R;

/**
 * A task rewarded chat cards (free messages); count is shown as given, e.g. "x3".
 */
public class ChatCardDialog extends RewardCardDialog {

    public ChatCardDialog(@NonNull Context context, String count) {
        // Title and content are string resources; count is a ready string.
        super(context, R.string.task_chat_card_title, count, R.string.task_chat_card_content);
    }
}
