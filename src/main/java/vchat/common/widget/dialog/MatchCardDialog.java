package vchat.common.widget.dialog;

import android.content.Context;

import androidx.annotation.NonNull;

import vchat.common.R;

/**
 * A task rewarded match cards (free video matches); count is shown as given, e.g. "x3".
 */
public class MatchCardDialog extends RewardCardDialog {

    public MatchCardDialog(@NonNull Context context, String count) {
        super(context, R.string.task_match_card_title, count, R.string.task_match_card_content);
    }
}
