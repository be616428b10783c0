/*
 * A chat input bar: a text field with a send button, emoji and gift panels hosted in a bottom
 * container, and camera and call buttons. Each text change runs through a TextWatcher that records
 * the old text, refreshes the send button and posts a ConversationEditTextEvent when the input
 * turns from blank to non-blank or back. The soft-keyboard listener and the panel buttons take
 * turns. Showing the keyboard hides the container and allows five lines, while opening a panel
 * hides the keyboard and shows the container 200 ms later. The host must call setActivity and
 * setContralPanelListener before the buttons that use them are tapped, and drafts are kept per
 * conversation id in a shared map.
 */
package vchat.faceme.message.widget;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.KeyboardUtils;
import com.kevin.core.app.KlCore;
import com.kevin.core.utils.LogUtil;

import java.lang.reflect.Method;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

import vchat.common.constant.CommonConstants;
import vchat.common.entity.ChargeInfo;
import vchat.common.event.ConversationEditTextEvent;
import vchat.common.event.DraftMsgEvent;
import vchat.common.helper.PermissionHelper;
import vchat.common.live.LiveShowManager;
import vchat.common.manager.UserManager;
import vchat.common.util.SoftKeyboardStateHelper;
import vchat.common.widget.CommonToast;
import vchat.common.widget.dialog.TipsDialog;
import vchat.faceme.message.R;
import vchat.faceme.message.R2;
import vchat.faceme.message.provider.messageprovider.ConversationProvider;
import vchat.faceme.message.utily.ReflectUtil;
import vchat.faceme.message.view.fragment.EmotionEmojiFragment;
import vchat.faceme.message.view.fragment.GiftFragment;
import vchat.faceme.message.view.iv.IContralPanel;

public class ConversationControlPanelView extends LinearLayout {

    @BindView(R2.id.btn_emoji)
    AppCompatImageView btnEmoji;
    @BindView(R2.id.btn_more)
    AppCompatImageView btnMore;
    @BindView(R2.id.bottom_container)
    FrameLayout mBottomContainer;
    @BindView(R2.id.edit_input)
    AppCompatEditText mEditInput;
    @BindView(R2.id.bt_video_call)
    AppCompatImageView btVideoCall;
    @BindView(R2.id.bt_gift)
    AppCompatImageView bgGift;
    @BindView(R2.id.bt_camera)
    AppCompatImageView btCamrea;
    @BindView(R2.id.media_layout)
    ConstraintLayout mediaLayout;
    @BindView(R2.id.bt_voice_call)
    AppCompatImageView bgVoiceCall;
    @BindView(R2.id.bt_voice)
    VoiceView btVoice;
    /**
     * Host callbacks for data refresh, sending, gift arguments and the call buttons. It is null
     * until setContralPanelListener runs, and sendMessage and setWidget(2) call it without
     * checking, so it must be set before those paths run.
     */
    IContralPanel contralPanel = null;
    private IConversationPannel conversationPannel;
    private AppCompatActivity activity;
    private GiftFragment giftFragment;
    /**
     * Reflected method handle, looked up on the first stopTextAction that gets past its guard and
     * reused afterwards.
     */
    private Method stopTextActionMethod;
    /**
     * Set by a long click on the input and cleared in stopTextAction, so that method still acts
     * when the long click left no selection.
     */
    private boolean editLongClicked;
    /**
     * -1 means no panel is recorded; onViewClicked compares it with the emoji button's id, and
     * resetPanelState puts it back to -1.
     */
    private int currentWidget = -1;
    /**
     * Input text as it was just before the latest edit, written in beforeTextChanged so
     * dispatchInputStateEvent can spot a blank/non-blank transition.
     */
    String previousText = "";
    /**
     * Set by every button click; the next keyboard hide with text present keeps the current line
     * count instead of collapsing to one line, then clears it.
     */
    boolean keepMultiLine = false;

    public ConversationControlPanelView(Context context, @Nullable AttributeSet attrs) {
        // Passes -1 as defStyleAttr; the three-argument constructor does the inflation.
        this(context, attrs, -1);
    }

    /**
     * Posts only on transitions. Going from "" to "hi" posts type 0, from "hi" to " " posts type
     * 1, and from "hi" to "hi!" posts nothing. The provider's flag uses isEmpty rather than
     * isBlank, so " " counts as non-empty there.
     */
    private void dispatchInputStateEvent(String content) {
        ConversationProvider.getInstance().setInputEmpty(TextUtils.isEmpty(content)); //dispatch input is empty
        if (isBlank(previousText) && !isBlank(content)) {
            ConversationEditTextEvent event = new ConversationEditTextEvent();
            event.setType(0); //输入框中的文字存在dispatch true
            EventBus.getDefault().post(event);
        } else if (!isBlank(previousText) && isBlank(content)) {
            ConversationEditTextEvent event = new ConversationEditTextEvent();
            event.setType(1); //输入框中的文字不存在dispatch false
            EventBus.getDefault().post(event);
        }
    }

    private void initView() {
        // Inflation and binding must come first, because every later step in initView touches
        // bound views.
        inflate(getContext(), R.layout.view_conversation_control_panel, this);
        ButterKnife.bind(this);

        mEditInput.setImeActionLabel(getContext().getString(R.string.message_send), EditorInfo.IME_ACTION_SEND);
        setListenerFotEditText(mEditInput);
        initLongClickListener();
        // The input starts empty here, so this leaves the send button disabled.
        resetPanelState();
    }

    /**
     * True for null or empty text and for text that is empty after trim, such as "  \n ". " a "
     * returns false.
     */
    private boolean isBlank(String editable) {
        if (TextUtils.isEmpty(editable)) {
            return true;
        }
        if (TextUtils.isEmpty(editable.trim())) {
            return true;
        }
        if (TextUtils.isEmpty(editable.replace("\n", ""))) {
            return true;
        }
        return false;
    }

    /**
     * Hides the keyboard at once. The container appears 200 ms after the hide request, and the
     * panel refresh runs in a further post after that.
     */
    private void showBottomPanel() {
        KeyboardUtils.hideSoftInput(mEditInput);
        mEditInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBottomContainer.setVisibility(VISIBLE);
                post(() -> refreshContralPanel());
            }

            private void refreshContralPanel() {
                if (contralPanel != null) {
                    contralPanel.refreshData();
                }
            }
        }, 200);
    }

    /**
     * Does nothing if the activity is finishing; activity must already be set. Navigation to the
     * album route happens only inside the grant callback for the storage permission group.
     */
    private void openAlbum() {
        if (activity.isFinishing()) {
            return;
        }
        PermissionHelper permissionHelper = new PermissionHelper(activity);
        permissionHelper.setOnGrantedListener(new PermissionHelper.PermissionSuccessListener() {
            @Override
            public void onPermissionSuccess(String permission) {
                ARouter.getInstance().build("/message/chat/album").navigation();
            }
        });
        permissionHelper.request("android.permission-group.STORAGE");
    }

    /**
     * Clears the recorded panel, restores the emoji icon and sets the send button the same way
     * updateSendButton does.
     */
    private void resetPanelState() {
        currentWidget = -1;
        boolean hasdata = isBlank(mEditInput.getText().toString()) ? false : true;
        btnEmoji.setBackgroundResource(R.mipmap.message_emoji_icon);
        if (!hasdata) {
            btnMore.setImageResource(R.mipmap.message_send_disable_icon);
            btnMore.setEnabled(false);
        } else {
            btnMore.setImageResource(R.mipmap.message_send_enable);
            btnMore.setEnabled(true);
        }
    }

    private void initLongClickListener() {
        mEditInput.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                editLongClicked = true;
                // Returning false lets the field's default long-click handling, such as selection,
                // still run.
                return false;
            }
        });
    }

    /**
     * Trims the text first. Non-empty text goes to contralPanel.isFollowing, and the input is
     * cleared only when that returns true, so a false result keeps the text. Whitespace-only input
     * shows a tips dialog with no confirm action instead.
     */
    private void sendMessage() {
        String content = mEditInput.getText().toString().trim();
        if (!TextUtils.isEmpty(content)) {
            if (contralPanel.isFollowing(content)) {
                mEditInput.setText("");
            }
        } else {
            TipsDialog.TipsDialogBuilder builder = TipsDialog.builder();
            builder.setContent(R.string.message_text_null);
            builder.setConfirmListener(null);
            builder.build(activity).show();
        }
    }

    private void setListenerFotEditText(EditText editText) {
        SoftKeyboardStateHelper keyboardStateHelper = new SoftKeyboardStateHelper(editText);

        keyboardStateHelper.addListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {

            /**
             * keyboard was shown
             */
            @Override
            public void onKeyboardShown(final int keyboardHeight) {
                LogUtil.log("ConversationControlPanelView", "键盘打开");
                if (contralPanel != null) {
                    contralPanel.refreshData();
                }
                // Lets the field grow to five lines while typing.
                mEditInput.setMaxLines(5);
                mBottomContainer.setVisibility(View.GONE);
                resetPanelState();
                mEditInput.getText().toString();
                requestLayout();
                if (conversationPannel != null) {
                    conversationPannel.onPanelOpen();
                }
            }

            /**
             * keyboard was hidden
             */
            @Override
            public void onKeyboardHidden() {
                LogUtil.log("ConversationControlPanelView", "键盘关闭");
                // Drops focus so the collapsed single-line view below is what remains on screen.
                mEditInput.clearFocus();

                // Only when text exists: the start is ellipsized so the end stays visible, and the
                // field collapses to one line unless a button click set keepMultiLine. The flag is
                // reset only inside this branch.
                if (!TextUtils.isEmpty(mEditInput.getText())) {
                    mEditInput.setEllipsize(TextUtils.TruncateAt.START);
                    if (!keepMultiLine) {
                        mEditInput.setMaxLines(1);
                    }
                    keepMultiLine = false;
                }

                if (mBottomContainer.getVisibility() == View.VISIBLE) {
                    resetPanelState();
                }
                requestLayout();
            }

        });

        // Limits input to 2000 chars; setFilters replaces any filters set in the layout.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});

        mEditInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSendButton();
                dispatchInputStateEvent(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Type 1 puts a new emoji fragment in the container and type 2 a new gift fragment; any other
     * value does nothing. The gift fragment gets the target user and charge info from contralPanel
     * as arguments and is kept in giftFragment so setCharge can update it later.
     */
    private void setWidget(final int type) {
        if (type == 1) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            EmotionEmojiFragment emotionEmojiFragment = new EmotionEmojiFragment();
            transaction.replace(R.id.bottom_container, emotionEmojiFragment);
            transaction.commit();
        } else if (type == 2) {

            giftFragment = new GiftFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("user_base", contralPanel.getTargetUser());
            bundle.putParcelable("charge_info", contralPanel.getChargeInfo());
            giftFragment.setArguments(bundle);
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.bottom_container, giftFragment);
            transaction.commit();
        }
    }

    private void updateSendButton() {
        boolean hasdata = isBlank(mEditInput.getText().toString()) ? false : true;
        if (!hasdata) {
            btnMore.setImageResource(R.mipmap.message_send_disable_icon);
            btnMore.setEnabled(false);
        } else {
            btnMore.setImageResource(R.mipmap.message_send_enable);
            btnMore.setEnabled(true);
        }
    }

    /**
     * setText triggers the watcher, which runs updateSendButton, and the two lines after it then
     * force the button on. So appending " " to empty text still leaves send enabled.
     */
    public void appendText(String text) {
        if (mEditInput != null) {
            String originalText = mEditInput.getText().toString();
            originalText += text;
            mEditInput.setText(originalText);
            mEditInput.setSelection(mEditInput.getText().length());
            btnMore.setImageResource(R.mipmap.message_send_enable);
            btnMore.setEnabled(true);
        }
    }

    /**
     * A missing entry counts as "". The map always gets the current text, or "" when empty, but a
     * DraftMsgEvent is posted only when the value changed. For example, an unknown id with empty
     * input stores "" and posts nothing.
     */
    public void saveDraft(String conversationId) {
        if (mEditInput != null) {
            String txt = mEditInput.getText().toString();
            String oldTxt = CommonConstants.draftMsgMap.get(conversationId) == null ? "" : CommonConstants.draftMsgMap.get(conversationId);
            if (!TextUtils.isEmpty(txt)) {
                CommonConstants.draftMsgMap.put(conversationId, txt);
            } else {
                CommonConstants.draftMsgMap.put(conversationId, "");
            }
            if (!Objects.equals(oldTxt, txt)) {
                EventBus.getDefault().post(new DraftMsgEvent(conversationId));
            }
        }
    }

    /**
     * Acts only after a long click or while text is selected. It invokes the input's
     * stopTextActionMode by reflection. The flag is cleared before the lookup, and any exception
     * is printed and swallowed.
     */
    public void stopTextAction() {
        if (editLongClicked || mEditInput.hasSelection()) {
            try {
                editLongClicked = false;
                if (stopTextActionMethod == null) {
                    stopTextActionMethod = ReflectUtil.getMethod(mEditInput, "stopTextActionMode");
                }
                stopTextActionMethod.setAccessible(true);
                stopTextActionMethod.invoke(mEditInput);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @OnClick({R2.id.btn_emoji, R2.id.bt_camera, R2.id.btn_more, R2.id.bt_gift, R2.id.bt_video_call, R2.id.bt_voice_call})
    public void onViewClicked(View view) {
        // Set before the branch on the clicked id, so every listed button marks the next keyboard
        // hide to keep multi-line.
        keepMultiLine = true;
        if (view.getId() == R.id.btn_emoji) {
            // An emoji tap is ignored when currentWidget already holds the emoji button's id.
            if (currentWidget == view.getId())
                return;
            showBottomPanel();
            setWidget(1);
            if (conversationPannel != null) {
                conversationPannel.onPanelOpen();
            }
        } else if (view.getId() == R.id.btn_more) {
            sendMessage();
        } else if (view.getId() == R.id.bt_gift) {
            showBottomPanel();
            setWidget(2);
        } else if (view.getId() == R.id.bt_camera) {
            // The camera is blocked with a toast while a live chat is running.
            if (LiveShowManager.Companion.getInstance().isInChat()) {
                CommonToast.show(KlCore.getContext().getString(vchat.common.R.string.need_to_exit_live));
                return;
            }
            openAlbum();
        } else if (view.getId() == R.id.bt_video_call) {
            // The video button calls showPanel and the voice button calls dismissPanel, both only
            // when contralPanel is set.
            if (contralPanel != null) {
                contralPanel.showPanel();
            }
        } else if (view.getId() == R.id.bt_voice_call) {
            if (contralPanel != null) {
                contralPanel.dismissPanel();
            }
        }
    }

    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Refreshes an open gift fragment first. The hint is empty when the charge is 0, the user is
     * VIP or the current user is an MCN user. A charge of 1 uses message_price_1, and 3 gives "3 "
     * followed by message_price_hint. A negative charge leaves the hint as it was.
     */
    public void setCharge(ChargeInfo info) {
        if (giftFragment != null) {
            giftFragment.refreshChargeInfo(info);
        }
        if (info.getNormal_message_charge_num() == 0 ||
                info.isVip() || UserManager.getInstance().getUser().isMcnUser()) {
            mEditInput.setHint("");
        } else {
            if (info.getNormal_message_charge_num() == 1) {
                mEditInput.setHint(String.valueOf(info.getNormal_message_charge_num()) + " "
                        + KlCore.getContext().getString(R.string.message_price_1));
            } else {
                if (info.getNormal_message_charge_num() > 1) {
                    mEditInput.setHint(String.valueOf(info.getNormal_message_charge_num()) + " "
                            + KlCore.getContext().getString(R.string.message_price_hint));
                }
            }
        }
    }

    public void setContralPanelListener(IContralPanel panel) {
        contralPanel = panel;
    }

    public void setConversationPannelListener(IConversationPannel pannel) {
        conversationPannel = pannel;
    }

    /**
     * content must be non-null, since its length places the caret at the end.
     */
    public void setDraftContent(String content) {
        mEditInput.setText(content);
        mEditInput.setSelection(content.length());
    }

    /**
     * Collapses the field to one line along with hiding the container; it is skipped if views are
     * not bound.
     */
    public void hideBottomContainer() {
        if (mBottomContainer != null) {
            mBottomContainer.setVisibility(GONE);
            mEditInput.setMaxLines(1);
            resetPanelState();
        }
    }

    /**
     * All constructors end here, so initView runs for every instance.
     */
    public ConversationControlPanelView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Changes only clickability and icons; enabled state stays as it is.
     */
    public void setCallButtonsEnabled(boolean isEnable) {
        if (isEnable) {
            btVideoCall.setClickable(true);
            bgVoiceCall.setClickable(true);
            btVideoCall.setImageResource(R.mipmap.message_videocall);
            bgVoiceCall.setImageResource(R.mipmap.message_voicecall);
        } else {
            btVideoCall.setClickable(false);
            bgVoiceCall.setClickable(false);
            btVideoCall.setImageResource(R.mipmap.message_videocall_disable);
            bgVoiceCall.setImageResource(R.mipmap.message_voicecall_disable);
        }
    }

    /**
     * The caret moves to the end, so the single DEL key-down deletes the last character; no key-up
     * is sent.
     */
    public void sendBackspace(int keyCode) {
        mEditInput.setFocusable(true);
        String content = mEditInput.getText().toString();
        if (!TextUtils.isEmpty(content)) {
            mEditInput.setSelection(content.length());
        }
        KeyEvent keyEvent = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
        mEditInput.dispatchKeyEvent(keyEvent);
    }

    public interface IConversationPannel {
        /**
         * Called when the keyboard is shown and when the emoji panel opens.
         */
        void onPanelOpen();

        void onPanelClose();
    }
}
