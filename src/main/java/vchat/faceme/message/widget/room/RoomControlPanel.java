/*
 * A voice room's bottom bar that switches between a toolbar mode (gift, task-center and wheel
 * buttons over a clear background) and an input mode (white background, send button, VIP logo),
 * with an emoji panel shown in a fragment container below. Soft-keyboard changes reported by
 * SoftKeyboardStateHelper and the button clicks drive these switches, and results go out to the
 * host through the IRoomPannel listener. Each text change is checked against the previous text,
 * and an EventBus event is posted when the input turns from blank to non-blank or back. A VIP tip
 * popup is anchored above the logo and closed by a countdown timer that restarts each time it
 * shows. The host must call setActivity before the emoji panel, the popup, the empty-send dialog
 * or openKeyboard are used, since each of them reads the activity.
 */
package vchat.faceme.message.widget.room;

import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.SPUtils;
import com.kevin.core.utils.DensityUtil;

import org.greenrobot.eventbus.EventBus;

import vchat.common.analytics.Analytics;
import vchat.common.event.ConversationEditTextEvent;
import vchat.common.manager.LocalH5Provider;
import vchat.common.manager.VipManager;
import vchat.common.util.SoftKeyboardStateHelper;
import vchat.common.voice.manager.RoomManager;
import vchat.common.widget.dialog.TipsDialog;
import vchat.faceme.message.R;
import vchat.faceme.message.provider.messageprovider.ConversationProvider;
import vchat.faceme.message.view.fragment.EmotionEmojiFragment;

public class RoomControlPanel extends FrameLayout {

    /**
     * Text seen on the previous change, compared in handleTextChange to detect blank/non-blank
     * transitions; starting empty means the first non-blank input counts as a transition.
     */
    String lastText = "";
    /**
     * May stay null; every call site checks it before notifying.
     */
    IRoomPannel roomPannelListener = null;

    /**
     * Created in initView and only driven through restartDismissTimer; its finish closes the
     * popup.
     */
    private CountDownTimer dismissTimer;
    /**
     * False until setVipInfo is called; decides whether the first-time tip appears and what a logo
     * click does.
     */
    private boolean isVip;
    /**
     * Built lazily by the first showPopupTip call and reused afterwards, so each dismissal checks
     * it for null first.
     */
    private PopupWindow noVipPopup;

    @BindView(R.id.bottom_container)
    FrameLayout mBottomContainer;

    @BindView(R.id.iv_vip_logo)
    AppCompatImageView mVipLogo;

    @BindView(R.id.room_bottom_edit_text)
    AppCompatEditText mEditInput;
    @BindView(R.id.room_bottom_edit_layout)
    RelativeLayout mEditLayout;
    @BindView(R.id.room_control_panel_red_dot)
    ImageView mRedDot;

    @BindView(R.id.btn_emoji)
    AppCompatImageView btnEmoji;

    @BindView(R.id.btn_room_game)
    AppCompatImageView btnTastCenter;

    @BindView(R.id.btn_room_headdraw)
    AppCompatImageView btnWheelGame;

    @BindView(R.id.cl_gift)
    ConstraintLayout btnGift;

    @BindView(R.id.btn_send)
    AppCompatImageView btnSend;

    @BindView(R.id.main_room_layout)
    LinearLayout mRootLayout;

    @BindView(R.id.viewLine)
    View viewLine;

    private AppCompatActivity activity;

    public interface IRoomPannel {
        void onKeyboardHidden();

        void onBottomPanelShown(); // 底部面板显示

        void onSendMessage(String text);  // 发送消息

        void onGameClicked(); //tast center游戏

        void onHeadDrawClicked(); //抽头像游戏

        void onGiftClicked();

        void onKeyboardShown();

    }

    public RoomControlPanel(@NonNull Context context, @Nullable AttributeSet attrs) {
        // Passes -1 as defStyleAttr, so the full set-up in the three-argument constructor runs for
        // XML inflation too.
        this(context, attrs, -1);
    }

    public RoomControlPanel(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * The provider's flag uses plain emptiness, so whitespace counts as input there, while the
     * events use isBlank. Example: "" to "a" posts type 0; "a" to "ab" posts nothing; "ab" to "  "
     * posts type 1 even though the provider now sees non-empty text.
     */
    private void handleTextChange(String str) {
        ConversationProvider.getInstance().setInputEmpty(TextUtils.isEmpty(str));
        if (isBlank(lastText) && !isBlank(str)) {
            ConversationEditTextEvent event = new ConversationEditTextEvent();
            event.setType(0);
            EventBus.getDefault().post(event);
        } else if (!isBlank(lastText) && isBlank(str)) {
            ConversationEditTextEvent event1 = new ConversationEditTextEvent();
            event1.setType(1);
            EventBus.getDefault().post(event1);
        }
        // Stored only after the comparison, so the next change is judged against this value.
        lastText = str;
    }

    private void initView() {
        // Inflating attaches the layout to this view, and binding must come before anything
        // touches the bound fields below.
        View root = inflate(getContext(), R.layout.view_roomcontrolpanel, this);
        ButterKnife.bind(root);
        setListenerFotEditText(mEditInput);
        // Runs for 3000 ms in total; the 1000 ms ticks do nothing, only onFinish matters.
        dismissTimer = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (noVipPopup != null) {
                    noVipPopup.dismiss();
                }
            }
        };
        // The panel starts in toolbar mode.
        showToolbarLayout();
    }

    /**
     * True for null, empty, whitespace-only or newline-only text; trim already strips newlines
     * because they sort below the space character.
     */
    private boolean isBlank(String str) {
        if (TextUtils.isEmpty(str)) return true;
        if (TextUtils.isEmpty(str.trim())) {
            return true;
        }
        if (TextUtils.isEmpty(str.replace("\n", ""))) {
            return true;
        }
        return false;
    }

    /**
     * The keyboard is hidden first, and the container and input mode are applied 200 ms later,
     * giving the keyboard time to close before the emoji area is revealed.
     */
    private void showBottomPanel() {
        KeyboardUtils.hideSoftInput(mEditInput);
        mEditInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBottomContainer.setVisibility(VISIBLE);
                showInputLayout();
            }
        }, 200);
    }

    private void showNoVipTips() {
        showPopupTip(getContext().getString(R.string.open_vip_to_get_your_premium_badge_now));
    }

    /**
     * Toolbar mode uses no background and 12dp/20dp top/bottom padding, and shows the three action
     * buttons and the divider. Any open tip is dismissed because its anchor, the VIP logo, is
     * hidden here.
     */
    private void showToolbarLayout() {
        mRootLayout.setBackground(null);
        mRootLayout.setPadding(0, DensityUtil.dp2px(getContext(), 12), 0, DensityUtil.dp2px(getContext(), 20));
        mEditLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.common_room_edit_bg));
        btnEmoji.setImageResource(R.mipmap.message_emoji_icon);
        mEditInput.setTextColor(Color.WHITE);

        btnGift.setVisibility(VISIBLE);
        btnTastCenter.setVisibility(VISIBLE);
        btnWheelGame.setVisibility(VISIBLE);
        btnSend.setVisibility(GONE);
        mVipLogo.setVisibility(GONE);
        viewLine.setVisibility(VISIBLE);
        if (noVipPopup != null) {
            noVipPopup.dismiss();
        }
    }

    /**
     * Input mode is the reverse of showToolbarLayout: white background, 16dp/12dp padding, dark
     * text, and only send and the VIP logo are visible; it ends with the first-time VIP tip check.
     */
    private void showInputLayout() {
        mRootLayout.setBackgroundColor(Color.WHITE);
        mRootLayout.setPadding(0, DensityUtil.dp2px(getContext(), 16), 0, DensityUtil.dp2px(getContext(), 12));
        mEditInput.setTextColor(0xFF212121);
        mEditLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.common_transparent));
        btnEmoji.setImageResource(R.mipmap.message_emoji_icon);

        btnGift.setVisibility(GONE);
        btnTastCenter.setVisibility(GONE);
        btnWheelGame.setVisibility(GONE);
        btnSend.setVisibility(VISIBLE);
        mVipLogo.setVisibility(VISIBLE);
        viewLine.setVisibility(GONE);
        showFirstVipTipsIfNeeded();
    }

    /**
     * Shows the tip at most once while the preference stays false, and only to non-VIP users. The
     * flag is cleared before the delayed popup runs, so a failed show is not retried. VIP users
     * leave the flag untouched.
     */
    private void showFirstVipTipsIfNeeded() {
        if (SPUtils.getInstance().getBoolean("first_show_no_vip_tips", true) && !isVip) {
            // The 500 ms delay lets the now-visible logo be laid out before its screen location is
            // read.
            mVipLogo.postDelayed(this::showNoVipTips, 500);
            SPUtils.getInstance().put("first_show_no_vip_tips", false);
        }
    }

    /**
     * The popup is built once and reused; the message is set on its own content view. The popup
     * is centred horizontally on the logo's left edge and sits directly above it. For example,
     * with the logo at (300, 1800) and a 200x80 tip, the popup goes at (200, 1720). The activity
     * must be set before this runs.
     */
    private void showPopupTip(String message) {
        int[] loc = new int[2];
        if (noVipPopup == null) {
            View content = LayoutInflater.from(activity).inflate(R.layout.room_no_vip_tips, null);
            noVipPopup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        }
        View root = noVipPopup.getContentView();
        ((AppCompatTextView) root.findViewById(R.id.tv_content)).setText(message);
        // measure(0, 0) passes UNSPECIFIED specs, which gives the tip's natural wrap-content size
        // before it is shown; the offset below needs that size.
        root.measure(0, 0);
        int height = root.getMeasuredHeight();
        int width = root.getMeasuredWidth();
        mVipLogo.getLocationOnScreen(loc);
        noVipPopup.showAtLocation(mVipLogo, Gravity.NO_GRAVITY, loc[0] - width / 2, loc[1] - height);
        // Every show restarts the full 3 s window, so a tip shown again right away does not close
        // early.
        restartDismissTimer();
    }

    /**
     * Called once from initView. It wires the keyboard-state helper and the text watcher to the
     * input.
     */
    private void setListenerFotEditText(EditText editText) {
        SoftKeyboardStateHelper softKeyboardStateHelper = new SoftKeyboardStateHelper(editText);
        softKeyboardStateHelper.addListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
            @Override
            public void onKeyboardHidden() {
                if (roomPannelListener != null) {
                    roomPannelListener.onKeyboardShown();
                }
                showToolbarLayout();
                requestLayout();
            }

            @Override
            public void onKeyboardShown(int currentKeyboardHeight) {
                // When the keyboard opens, the emoji container is hidden so the two are not
                // stacked.
                mBottomContainer.setVisibility(GONE);
                showInputLayout();
                if (roomPannelListener != null) {
                    roomPannelListener.onBottomPanelShown();
                    roomPannelListener.onKeyboardHidden();
                }
                requestLayout();
            }
        });

        // Caps input at 2000 characters; pasted text longer than that is truncated.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});
        mEditInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit, including programmatic setText calls, cancels RoomManager's
                // countdown before the blank check runs.
                RoomManager.getInstance().cancelCountDown();
                handleTextChange(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Only widget 0 loads the emoji fragment, replacing whatever is already in bottom_container.
     * Any other value only sends the delayed notification. A fresh fragment is committed on each
     * call, and commit throws if the activity has already saved its state.
     */
    private void setWidget(int widget) {
        if (widget == 0) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            Fragment fragment = new EmotionEmojiFragment();
            transaction.replace(R.id.bottom_container, fragment);
            transaction.commit();
        }
        // Uses the same 200 ms as showBottomPanel and is posted after it, so the listener hears
        // about the panel once the container has been made visible.
        mEditInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (roomPannelListener != null) {
                    roomPannelListener.onBottomPanelShown();
                }
            }
        }, 200);
    }

    /**
     * Cancelling before starting resets the countdown to the full 3 s instead of leaving the old
     * run going.
     */
    private void restartDismissTimer() {
        dismissTimer.cancel();
        dismissTimer.start();
    }

    /**
     * Trims before checking, so "  hi \n" sends "hi". Clearing the field fires the text watcher,
     * which posts the non-blank-to-blank event. Whitespace-only input shows a tips dialog built on
     * the activity instead.
     */
    private void sendMessage() {
        String contnet = mEditInput.getText().toString().trim();
        if (!TextUtils.isEmpty(contnet)) {
            if (roomPannelListener != null) {
                roomPannelListener.onSendMessage(contnet);
            }
            mEditInput.setText("");
        } else {
            TipsDialog.TipsDialogBuilder builder = TipsDialog.builder();
            builder.setContent(R.string.message_text_null);
            builder.setConfirmListener(null);
            builder.build(activity).show();
        }
    }

    /**
     * The whole text is rebuilt and set again, so the watcher sees the full new string; the cursor
     * is moved to the end and input mode is applied. Does nothing if the field is not bound.
     */
    public void appendText(String text) {

        if (mEditInput != null) {
            String data = mEditInput.getText().toString() + text;
            mEditInput.setText(data);
            mEditInput.setSelection(mEditInput.getText().length());
            showInputLayout();
        }
    }

    /**
     * Has an effect only while "remind_first_pay" is still true. After the gift button clears that
     * flag, the dot stays as the click left it.
     */
    public void setRedDotVisible(boolean show) {
        if (SPUtils.getInstance().getBoolean("remind_first_pay", true)) {
            mRedDot.setVisibility(show ? VISIBLE : GONE);
        }
    }


    /**
     * Moves the cursor to the end and dispatches a DEL key-down, so the character before the
     * cursor, the last one, is removed the way a soft-keyboard backspace would remove it.
     */
    public void deleteLastChar(int type) {
        mEditInput.setFocusable(true);
        String content = mEditInput.getText().toString();
        if (!TextUtils.isEmpty(content)) {
            mEditInput.setSelection(content.length());
        }
        KeyEvent keyEventDown = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
        mEditInput.dispatchKeyEvent(keyEventDown);
    }

    /**
     * Hides the emoji container first so it does not sit under the keyboard; needs the activity to
     * be set.
     */
    public void openKeyboard() {
        mBottomContainer.setVisibility(GONE);
        KeyboardUtils.showSoftInput(activity);
        mEditInput.setFocusable(true);
        mEditInput.requestFocus();
    }

    /**
     * The container is hidden and toolbar mode applied directly, without waiting for the
     * keyboard-hidden callback.
     */
    public void closeKeyboard() {
        KeyboardUtils.hideSoftInput(mEditInput);
        mBottomContainer.setVisibility(GONE);
        showToolbarLayout();
    }

    /**
     * ButterKnife routes clicks for the six ids here. For emoji, input mode is applied at once and
     * again after the 200 ms delay, while setWidget loads the emoji fragment.
     */
    @OnClick({R.id.btn_emoji, R.id.btn_room_game, R.id.btn_room_headdraw, R.id.cl_gift, R.id.btn_send, R.id.iv_vip_logo})
    public void onViewClicked(View view) {
        if (view.getId() == R.id.btn_emoji) {
            showBottomPanel();
            showInputLayout();
            setWidget(0);
        } else if (view.getId() == R.id.btn_room_game) {
            Analytics.getInstance().trackClick("601");
            if (roomPannelListener != null) {
                roomPannelListener.onGameClicked();
            }
        } else if (view.getId() == R.id.cl_gift) {
            closeKeyboard();
            // Clearing the preference stops later setRedDotVisible calls from showing the dot
            // again.
            SPUtils.getInstance().put("remind_first_pay", false);
            mRedDot.setVisibility(GONE);
            if (roomPannelListener != null) {
                roomPannelListener.onGiftClicked();
            }
        } else if (view.getId() == R.id.btn_send) {
            closeKeyboard();
            sendMessage();
        } else if (view.getId() == R.id.iv_vip_logo) {
            // VIP users get a confirmation tip on the logo; other users are sent to the VIP center
            // with "?from=16" as the query.
            if (isVip) {
                showPopupTip(getContext().getString(R.string.you_re_vip_now_start_chatting));
            } else {
                LocalH5Provider.getInstance().openVipCenter(getContext(), "", "?from=16");
            }
        } else if (view.getId() == R.id.btn_room_headdraw) {
            if (roomPannelListener != null) {
                roomPannelListener.onHeadDrawClicked();
            }
        }
    }

    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void setRoomPannelListener(IRoomPannel listener) {
        this.roomPannelListener = listener;
    }

    /**
     * Expects a non-null info. The selected state lets the logo drawable reflect VIP status; the
     * first-time tip flag is not reset here.
     */
    public void setVipInfo(VipManager.VipInfo info) {
        isVip = info.isVip();
        mVipLogo.setSelected(isVip);
    }
}
