/*
 * Lets the user edit the remark for a friend request and then either send it or return it to the
 * caller. onCreate reads the "from" and "user_id" extras and pre-fills the remark with a string
 * formatted with the current user's nickname. It also keeps an "n/30" counter in step with the
 * text. When the title bar's send text is tapped, a positive user id sends the request through the
 * presenter, which calls onInviteSent to set RESULT_OK and finish. Otherwise the trimmed remark is
 * returned to the caller at once as a String under the "user_id" extra.
 */
package vchat.contacts.addfriend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.kevin.core.app.KlCore;

import vchat.common.manager.UserManager;
import vchat.common.mvp.ForegroundActivity;
import vchat.common.widget.ContactTitleBar;
import vchat.contacts.R;
import vchat.contacts.R2;

@Route(path = "/contacts/requestFriend")
public class InviteFriendEditActivity extends ForegroundActivity<InviteFriendEditContract.Presenter> implements InviteFriendEditContract.View {
    @BindView(R2.id.et_remark)
    EditText etRemark;
    private TextView txtNum;
    /**
     * Read from the "from" extra and passed unchanged to the presenter; it defaults to 0 when the
     * extra is absent.
     */
    private int sourceFrom = 0;
    /**
     * The "user_id" extra, or 0 when absent; only a value above 0 makes sendInvite send a request.
     */
    private long userId = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.contacts_activity_invite_edit;
    }

    @Nullable
    @Override
    protected InviteFriendEditContract.Presenter createPresenter() {
        return new InviteFriendEditPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sourceFrom = getIntent().getIntExtra("from", 0);
        userId = getIntent().getLongExtra("user_id", 0);
        ContactTitleBar titleBar = findViewById(R.id.title_bar);
        TextView rightText = titleBar.getToolbar().getRightText();
        txtNum = (TextView) findViewById(R.id.txt_num);
        rightText.setText(R.string.contacts_invite_edit_sent_btn);
        rightText.setTextColor(0xFFFF2D53);
        rightText.setVisibility(View.VISIBLE);
        rightText.setOnClickListener(this::onSendClick);
        etRemark.setText(KlCore.getContext().getResources().getString(R.string.contacts_invite_friend_activity_des, UserManager.getInstance().getUser().getNickname()));
        // The watcher is added after the pre-filled text is set, so that setText does not reach
        // it; this call gives the counter its first value.
        updateRemarkCount();
        etRemark.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateRemarkCount();
            }
        });
        // Returns true when the key is Enter, so Enter is consumed and the remark stays on one
        // line. An editor action delivered without a KeyEvent is not consumed here.
        etRemark.setOnEditorActionListener((v, actionId, event) -> event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
        etRemark.clearFocus();
    }

    private void onSendClick(View v) {
        sendInvite();
    }

    private void sendInvite() {
        // If the editor returns null text, the screen finishes with no result set.
        if (etRemark.getText() != null) {
            String remark = etRemark.getText().toString().trim();
            // For example, user id 42 sends the request and waits for onInviteSent, while 0 or a
            // negative id returns the remark right away.
            if (userId > 0) {
                presenter.sendFriendRequest(userId, remark, sourceFrom);
            } else {
                Intent intent = new Intent();
                intent.putExtra("user_id", remark);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onInviteSent() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void updateRemarkCount() {
        // Counts the raw text, spaces included, so "hi " shows "3/30"; the 30 is fixed text in the
        // label.
        txtNum.setText(etRemark.getText().length() + "/30");
    }
}
