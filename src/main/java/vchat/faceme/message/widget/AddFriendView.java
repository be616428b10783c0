/*
 * Add-friend bar with an action button and a description line. It inflates its layout into itself
 * and binds both text views by id. Button clicks go to an optional IButtonAction. setTipContent
 * formats a tip with the nickname, passes the view, nickname, text and 95dp converted to pixels to
 * TextCaculateUtil.fitText, then sets the text.
 */
package vchat.faceme.message.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import vchat.common.util.DisplayUtil;
import vchat.faceme.message.R;
import vchat.faceme.message.utily.TextCaculateUtil;

public class AddFriendView extends LinearLayout {

    @BindView(3243)
    TextView btnAddfriend;
    @BindView(4271)
    TextView tvAddfriendDesc;

    /**
     * Null until setAddFriendListener is called; clicks with no listener do nothing.
     */
    IButtonAction actionListener = null;

    public AddFriendView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public AddFriendView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Binds against the inflated root, which is this view itself because inflate attaches the
        // layout to it.
        ButterKnife.bind(inflate(getContext(), R.layout.view_conversation_addfriend, this), this);
    }


    public TextView getActionButton() {
        return btnAddfriend;
    }

    @OnClick(3243)
    public void onViewClicked() {
        if (actionListener != null) {
            actionListener.onActionClick();
        }
    }

    public void setActionText(String txt) {
        btnAddfriend.setText(txt);
    }

    public void setActionTextColor(int textColor) {
        // Takes a color resource id, not a color value; it is resolved through the context.
        btnAddfriend.setTextColor(ContextCompat.getColor(getContext(), textColor));
    }

    public void setAddFriendListener(IButtonAction action) {
        actionListener = action;
    }

    public void setTipContent(String nickname) {
        String tip = getContext().getString(R.string.message_add_friend_tip);
        // The tip string is a format pattern, and nickname fills its placeholder.
        String content = String.format(tip, nickname);
        TextCaculateUtil.fitText(tvAddfriendDesc, nickname, content, DisplayUtil.dip2px(getContext(), 95.0F));
        tvAddfriendDesc.setText(content);
    }

    public interface IButtonAction {
        void onActionClick();
    }
}
