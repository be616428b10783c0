/*
 * Builds the entry row in code (icon, weighted title, count badge) and forwards taps on the whole
 * row to an IConversationTop. The listener is read at tap time, so it can be set after
 * construction. Taps before setListener, or after a null listener is set, do nothing.
 * setNewFriendCount keeps the badge's text and visibility in step with the count.
 */
package vchat.faceme.message.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kevin.core.imageloader.FaceImageView;

import vchat.faceme.message.R;

/**
 * The header of the conversation list: the "New friends" entry with the number of friend requests
 * not seen yet; a tap opens the friend request list.
 */
public class ConversationTopBar extends LinearLayout {

    public interface IConversationTop {
        void onNewFriendClick();
    }

    private final TextView countView;
    private IConversationTop listener;

    public ConversationTopBar(Context context) {
        this(context, null);
    }

    public ConversationTopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(16), dp(10), dp(16), dp(10));
        // These params are set at construction; a parent that adds the bar with explicit params
        // replaces them.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        FaceImageView icon = new FaceImageView(context);
        icon.loadRes(R.mipmap.ic_free_messagers);
        addView(icon, new LayoutParams(dp(48), dp(48)));
        TextView title = new TextView(context);
        title.setText(R.string.conversation_new_friends);
        title.setTextSize(16);
        title.setTextColor(Color.parseColor("#222222"));
        title.setPadding(dp(12), 0, 0, 0);
        // Weight 1 on the title pushes the badge to the row's right end.
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        countView = new TextView(context);
        countView.setTextSize(11);
        countView.setTextColor(Color.WHITE);
        countView.setGravity(Gravity.CENTER);
        // The minimum width equals the 18 dp height, so a single-digit badge is never narrower
        // than it is tall.
        countView.setMinWidth(dp(18));
        countView.setPadding(dp(5), 0, dp(5), 0);
        countView.setBackgroundResource(R.drawable.common_circle_red_bg);
        countView.setVisibility(GONE);
        addView(countView, new LayoutParams(LayoutParams.WRAP_CONTENT, dp(18)));
        setOnClickListener(v -> {
            if (listener != null) {
                listener.onNewFriendClick();
            }
        });
    }

    public void setListener(IConversationTop listener) {
        this.listener = listener;
    }

    /** 0 hides the count. */
    public void setNewFriendCount(int count) {
        countView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        // The text is set even while the badge is hidden. Counts over 99 show as "99+", so 150
        // shows "99+" and 42 shows "42". A negative count hides the badge, just like 0.
        countView.setText(count > 99 ? "99+" : String.valueOf(count));
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
