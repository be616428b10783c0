/*
 * Collects an optional signature as one step of a sign-up flow, between screens that pass the same
 * Information object along. The object arrives in the launching intent under "information" and is
 * forwarded unchanged, except for its signature, to SelectBirthdayActivity by either the Next or
 * the Skip button. A text watcher keeps the Next button and the character counter in step with the
 * input. The activity registers with EventBus in initViews and unregisters in onDestroy, so a
 * posted CloseLoginEvent finishes it while it is alive.
 */
package vchat.account.login.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.innotech.deercommon.base.BaseActivity;
import com.innotech.deercommon.ui.FaceToolbar;
import com.innotech.deercommon.utils.StatusBarUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import vchat.account.R;
import vchat.account.R2;
import vchat.account.login.bean.Information;
import vchat.common.event.CloseLoginEvent;

public class FillSignatureActivity extends BaseActivity {

    @BindView(R2.id.toolbar)
    FaceToolbar toolbar;
    @BindView(R2.id.progress)
    ProgressBar progressBar;
    @BindView(R2.id.next)
    TextView next;
    @BindView(R2.id.signature)
    EditText signature;
    @BindView(R2.id.number)
    TextView number;

    /**
     * Shared by both buttons: Next writes the typed text into it, Skip writes an empty string,
     * then the same instance is handed on.
     */
    private Information information;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_fill_signature;
    }

    @Override
    protected int getStatusBarColor() {
        StatusBarUtil.setTransparent(this);
        // The status bar is made transparent, so the content view gets a top margin equal to the
        // status bar height to keep it from drawing underneath.
        BarUtils.addMarginTopEqualStatusBarHeight(findViewById(android.R.id.content));
        return R.color.common_transparent;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        information = (Information) getIntent().getSerializableExtra("information");

        // Fixed progress value for this step of the flow.
        progressBar.setProgress(75);
        toolbar.setBackClickListener(this::onBackClicked);

        setupSkipButton();

        signature.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the whole current text rather than the changed range. Typing "hi" gives
                // length 2, enables Next and shows "2/50"; clearing the field disables Next. The
                // 50 is only shown here; this watcher does not cap the input.
                int length = signature.getText().toString().length();
                next.setEnabled(length != 0);
                number.setText(length + "/50");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Without this registration close() is never delivered; onDestroy removes it so the bus
        // stops holding the finished activity.
        EventBus.getDefault().register(this);
    }

    /**
     * Delivered on the main thread, so finish() runs on the UI thread whatever thread posted the
     * event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void close(CloseLoginEvent event) {
        finish();
    }

    private void setupSkipButton() {
        TextView rightBtn = toolbar.getRightText();
        // The cast requires the toolbar's right text to sit in a RelativeLayout; any other parent
        // type throws ClassCastException.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rightBtn.getLayoutParams();
        lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        rightBtn.setLayoutParams(lp);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setText(getString(R.string.skip));
        rightBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        rightBtn.setPadding(SizeUtils.dp2px(5f), 0, SizeUtils.dp2px(5f), 0);
        rightBtn.setTextColor(Color.parseColor("#FFFD4109"));
        rightBtn.setBackgroundResource(R.drawable.shape_bg_information_skip);
        rightBtn.setOnClickListener(this::onSkipClicked);
    }

    private void onBackClicked(View clickView) {
        finish();
    }

    private void onSkipClicked(View clickView) {
        // Skip clears any earlier signature instead of keeping it, then navigates exactly as Next
        // does.
        information.signature = "";
        Intent intent = new Intent(this, SelectBirthdayActivity.class);
        intent.putExtra("information", information);
        startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills the @BindView fields; they stay null until this call.
        ButterKnife.bind(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An activity only receives touches that no view consumed, so tapping an empty area hides
        // the keyboard; the event still goes on to the default handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            KeyboardUtils.hideSoftInput(this);
        }
        return super.onTouchEvent(event);
    }

    @OnClick(R2.id.next)
    public void onViewClicked() {

        // With no extra in the intent the typed text is dropped, yet navigation still happens with
        // a null extra.
        if (information != null) {
            information.signature = signature.getText().toString();
        }
        startActivity(new Intent(this, SelectBirthdayActivity.class).putExtra("information", information));
    }
}
