/*
 * Fills an edit box from the launching intent and puts a save action in the title bar. On save, it
 * checks and shortens the text, hands it back to the caller and closes.
 */
package vchat.faceme.message.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.innotech.deercommon.utils.StatusBarUtil;

import vchat.common.base.view.TitleBaseActivity;
import vchat.common.widget.CommonToast;
import vchat.faceme.message.R;

/**
 * Edits a group's name: starts with the name in the "key" extra and, on save, returns the new
 * (trimmed, non-empty) name in the "key" extra with RESULT_OK.
 */
public class ChangeGroupNameActivity extends TitleBaseActivity {

    /**
     * Longer input is cut, not rejected: a 35-character name comes back as its first 30
     * characters.
     */
    private static final int MAX_LENGTH = 30;

    private EditText nameEdit;

    @Override
    protected int getStatusBarColor() {
        // Switches the status bar to its light style before returning white as its colour.
        StatusBarUtil.setLightStatusBar(this);
        return R.color.common_white;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_change_group_name;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        getTitleBar().setTitle(getString(R.string.groupchat_change_name));
        nameEdit = findViewById(R.id.et_group_name);
        String name = getIntent().getStringExtra("key");
        if (!TextUtils.isEmpty(name)) {
            nameEdit.setText(name);
            // Puts the cursor at the end. setSelection throws for an index past the text, so the
            // index is capped at the box's actual length.
            nameEdit.setSelection(Math.min(name.length(), nameEdit.length()));
        }
        getTitleBar().setRightText(getString(R.string.groupchat_save));
        getTitleBar().setOnRightClickListener(v -> save());
    }

    private void save() {
        // Trimming comes first, so a name of only spaces counts as empty. It shows the hint toast
        // and keeps the screen open with no result set.
        String name = nameEdit.getText().toString().trim();
        if (name.isEmpty()) {
            CommonToast.showRes(R.string.groupchat_name_hint);
            return;
        }
        if (name.length() > MAX_LENGTH) {
            name = name.substring(0, MAX_LENGTH);
        }
        // This is the only place a result is set; leaving by back returns the default cancelled
        // result.
        setResult(Activity.RESULT_OK, new Intent().putExtra("key", name));
        finish();
    }
}
