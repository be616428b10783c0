/*
 * Builds one row per online user from setData, with a circular avatar, nickname and a checkbox
 * that starts checked. It also holds an editable greeting and a send button. The checks list runs
 * parallel to the users list by index. On send, the users whose boxes are checked are gathered
 * with the edited text and passed to the listener.
 */
package vchat.common.widget.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kevin.core.imageloader.FaceImageView;
import com.kevin.core.utils.DensityUtil;

import java.util.ArrayList;
import java.util.List;

import vchat.common.R;
import vchat.common.entity.LureInfo;

/**
 * The online users a greeting can go to: one checkable row per user (all checked at first), the
 * greeting (editable) and a send button that hands the text and the checked users to the listener.
 */
public class OnlineListView extends LinearLayout {

    /**
     * Receives the greeting as edited and only the checked users. The list is never empty, because
     * onSend skips the call when nothing is checked.
     */
    public interface Listener {
        void onSelected(String text, List<LureInfo.OnlineUser> users);
    }

    private final LinearLayout rows;
    private final EditText message;
    /**
     * Entry i is the checkbox of users.get(i); setData rebuilds both together so the indexes stay
     * aligned.
     */
    private final List<CheckBox> checks = new ArrayList<>();
    private List<LureInfo.OnlineUser> users = new ArrayList<>();
    private Listener listener;

    public OnlineListView(Context context) {
        this(context, null);
    }

    public OnlineListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        rows = new LinearLayout(context);
        rows.setOrientation(VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        message = new EditText(context);
        addView(message, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        Button send = new Button(context);
        send.setText(R.string.home_online_send);
        send.setOnClickListener(v -> onSend());
        addView(send, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** users: the users to offer (null for none); text: the greeting shown for editing. */
    public void setData(List<LureInfo.OnlineUser> users, String text) {
        // The given list itself is kept, not copied, because onSend reads users by checkbox index.
        this.users = users != null ? users : new ArrayList<>();
        message.setText(text);
        // Old rows and checkboxes are cleared first; otherwise a second call would stack new rows
        // under the old ones.
        rows.removeAllViews();
        checks.clear();
        int size = DensityUtil.dip2px(getContext(), 40);
        for (LureInfo.OnlineUser user : this.users) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            FaceImageView avatar = new FaceImageView(getContext());
            avatar.asCircle();
            avatar.load(user.getAvatar());
            row.addView(avatar, new LayoutParams(size, size));
            TextView name = new TextView(getContext());
            name.setText(user.getShowNickname());
            name.setPadding(DensityUtil.dip2px(getContext(), 8), 0, 0, 0);
            // A width of 0 with weight 1 lets the name take the leftover width, pushing the
            // checkbox to the row's end.
            row.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            CheckBox check = new CheckBox(getContext());
            check.setChecked(true);
            row.addView(check);
            // A tap anywhere on the row flips its checkbox, not only a tap on the box.
            row.setOnClickListener(v -> check.toggle());
            checks.add(check);
            rows.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Walks the checkboxes in order. For example, with three users and the second unchecked,
     * picked is the first and third. Nothing is sent when there is no listener or no box is
     * checked.
     */
    private void onSend() {
        List<LureInfo.OnlineUser> picked = new ArrayList<>();
        for (int i = 0; i < checks.size(); i++) {
            if (checks.get(i).isChecked()) {
                picked.add(users.get(i));
            }
        }
        if (listener != null && !picked.isEmpty()) {
            listener.onSelected(message.getText().toString(), picked);
        }
    }
}
