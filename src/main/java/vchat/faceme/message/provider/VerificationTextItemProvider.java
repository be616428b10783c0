/*
 * Shows a verification notice as a plain chat text bubble and handles its long-press menu. convert
 * runs the shared base binding steps, then setupMessageLayout picks the receiver or sender bubble,
 * fills it through bindText and wires a copy/delete popup to long-press. On the sender side it
 * also wires the send-state view to resend. bindText colours the text by direction and replaces
 * any URLSpans with WebClickSpans that open the link in WebActivity. selectedIds and popupWindow
 * are inherited fields that both menus overwrite, so a popup's selected index is resolved against
 * whatever selectedIds holds when the item is tapped.
 */
package vchat.faceme.message.provider;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.blankj.utilcode.util.NetworkUtils;
import com.chad.library.adapter.base.BaseViewHolder;
import com.kevin.core.utils.LogUtil;

import vchat.common.greendao.im.ImTextBean;
import vchat.common.greendao.im.ImVerificationNtfMessage;
import vchat.common.im.bean.DisplayMessage;
import vchat.common.util.ResUtil;
import vchat.common.web.view.WebActivity;
import vchat.faceme.message.R;
import vchat.faceme.message.provider.base.BaseMessageItemProvider;
import vchat.faceme.message.view.adapter.ConversationAdapter;
import vchat.faceme.message.widget.ConversationActionPopupWindow;

public class VerificationTextItemProvider extends BaseMessageItemProvider {

    public VerificationTextItemProvider(ConversationAdapter adapter) {
        this.adapter = adapter;
        setDataGetter(adapter);
    }

    @Override
    public int viewType() {
        // Fixed view-type key that ties this provider to its row layout; the video provider uses 4
        // and the video-match provider uses 134.
        return 132;
    }

    private void setupMessageLayout(BaseViewHolder helper, DisplayMessage message,
        int position) {
        ImVerificationNtfMessage content = (ImVerificationNtfMessage) message.getContent();
        // Both bubbles live in one recycled layout, so each branch must set visibility for both
        // sides; otherwise a reused row could still show the other direction's bubble.
        if (isReceivedMessage(message)) {
            helper.setGone(R.id.layout_sender, false);
            helper.setVisible(R.id.iv_send, false);
            TextView view = helper.getView(R.id.iv_receive);
            helper.setGone(R.id.layout_receiver, true);
            helper.setVisible(R.id.iv_receive, true);
            bindText(view, content.getContent(), message.getMessageDirection());
            // The lambda captures this bind's helper, message and position; rebinding the row
            // replaces it.
            view.setOnLongClickListener(v -> showReceiverMenu(helper, message, position, v));
        } else {
            helper.setGone(R.id.layout_sender, true);
            helper.setVisible(R.id.iv_send, true);
            helper.setGone(R.id.layout_receiver, false);
            helper.setVisible(R.id.iv_receive, false);
            TextView view = helper.getView(R.id.iv_send);
            bindText(view, content.getContent(), message.getMessageDirection());
            view.setOnLongClickListener(v -> showSenderMenu(helper, message, position, v));
            // Only outgoing rows get a resend handler on the send-state view.
            helper.setOnClickListener(R.id.send_state,
                v -> resendOnClick(helper, message, position, v));
        }
    }

    private void copyToClipboard(String content) {
        // Copies plain text only, through the system clipboard service of the provider's context.
        ClipboardManager cmb = (ClipboardManager) mContext
            .getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(content);
    }

    private boolean showReceiverMenu(final BaseViewHolder helper, final DisplayMessage message,
        final int position, final View v) {
        // Lets the adapter's data getter refresh before the menu opens; this is skipped when no
        // getter was set.
        if (dataGetter != null) {
            dataGetter.onDataRefresh();
        }
        // The list is rebuilt on every open, so the popup index maps as 0 → copyText and 1 →
        // deleteText.
        selectedIds.clear();
        selectedIds.add(copyText);
        selectedIds.add(deleteText);
        ConversationActionPopupWindow window = new ConversationActionPopupWindow(mContext,
            selectedIds, Gravity.START);
        window
            .show(helper.getView(R.id.iv_receive),
                0, (index) -> onReceiverMenuSelected(helper, message, position, index));
        // Holds the open popup until its dismiss listener clears it back to null.
        popupWindow = window;
        window.setOnDismissListener(this::onReceiverMenuDismissed);
        return true;
    }

    private boolean showSenderMenu(final BaseViewHolder helper, final DisplayMessage message,
        final int position, final View v) {
        if (dataGetter != null) {
            dataGetter.onDataRefresh();
        }
        selectedIds.clear();
        selectedIds.add(copyText);
        selectedIds.add(deleteText);
        ConversationActionPopupWindow window = new ConversationActionPopupWindow(mContext,
            selectedIds, Gravity.END);
        window.show(helper.getView(R.id.iv_send),
            0, (index) -> onSenderMenuSelected(helper, message, position, index));
        popupWindow = window;
        window.setOnDismissListener(this::onSenderMenuDismissed);
        return true;
    }

    private void resendOnClick(BaseViewHolder helper, DisplayMessage message, int position, View v) {
        // When offline the tap is silently ignored, with no retry or message.
        if (!NetworkUtils.isConnected()) {
            return;
        }
        resendMessage(helper, message, position, null);
    }

    private void onReceiverMenuSelected(BaseViewHolder helper, DisplayMessage message,
        int position,
        int index) {
        String action = selectedIds.get(index);
        // Passes fromType 4 to performAction; the video provider passes 2 from the same kind of
        // handler.
        performAction(action, helper, message, position, 4);
    }

    private void onReceiverMenuDismissed() {
        popupWindow = null;
    }

    private void onSenderMenuSelected(BaseViewHolder helper, DisplayMessage message, int position,
        int index) {
        String action = selectedIds.get(index);
        performAction(action, helper, message, position, 4);
    }

    private void onSenderMenuDismissed() {
        popupWindow = null;
    }

    private void wrapUrlSpans(TextView tv) {
        // Only Spannable text can carry URLSpans, so any other text is left exactly as set.
        if (!(tv.getText() instanceof Spannable)) {
            return;
        }
        CharSequence text = tv.getText();
        Spannable sp = (Spannable) text;
        URLSpan[] urls = sp.getSpans(0, text.length(), URLSpan.class);
        // Copies the text and then strips every span, so the original URLSpans no longer fire.
        // Only the WebClickSpans added below, at positions read from the untouched original, stay
        // active.
        SpannableStringBuilder style = new SpannableStringBuilder(text);
        style.clearSpans();
        for (URLSpan url : urls) {
            WebClickSpan myURLSpan = new WebClickSpan(url.getURL());
            // SPAN_EXCLUSIVE_INCLUSIVE makes the span grow if text is inserted at its end.
            style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        tv.setText(style);
    }

    public void bindText(TextView textView, String txt,
        DisplayMessage.DisplayMessageDirection direction) {
        if (direction == DisplayMessage.DisplayMessageDirection.RECEIVE) {
            textView.setTextColor(ResUtil.getColor(mContext, R.color.common_text_dark));
        } else {
            textView.setTextColor(ResUtil.getColor(mContext, R.color.common_white));
        }
        textView.setText(txt);
        wrapUrlSpans(textView);
        // Removes any click listener left from an earlier bind of this recycled view.
        textView.setOnClickListener(null);
    }

    @Override
    public int layout() {
        return R.layout.message_item_message_detail_text;
    }

    @Override
    public void convert(BaseViewHolder helper, DisplayMessage item, int position) {
        // The order matters: the base binding runs first, then the padding, time, avatar and
        // bubble, and the send state comes last, after the sender bubble is visible.
        super.convert(helper, item, position);
        LogUtil.debug("robin_conversation", "text item convert");
        View sView = helper.getView(R.id.iv_send);
        View rView = helper.getView(R.id.iv_receive);
        onBindExtra(helper, sView, rView, item, position);
        setItemPadding(helper, item, position);
        bindTimeLabel(helper, item, position);
        bindSenderAvatar(helper, item, position);
        setupMessageLayout(helper, item, position);
        bindSendState(helper, item);
    }


    @Override
    public boolean performAction(String menu, BaseViewHolder helper, DisplayMessage item,
        int position,
        int fromType) {
        // The base class gets the first chance at the action; copy is handled here only when the
        // base returns false. The method reports true either way.
        if (!super.performAction(menu, helper, item, position, fromType)) {
            if (menu.equals(copyText)) {
                ImVerificationNtfMessage content = (ImVerificationNtfMessage) item.getContent();
                copyToClipboard(content.getContent());
            }
        }
        return true;
    }


    /**
     * 处理点击的url
     */
    public class WebClickSpan extends ClickableSpan {

        /**
         * Link target taken from the replaced URLSpan.
         */
        String url;

        public WebClickSpan(String url) {
            this.url = url;
        }

        @Override
        public void onClick(@NonNull View widget) {
            // The inner class holds its provider, so the page opens with the provider's current
            // mContext.
            WebActivity.start(mContext, url);
        }
    }
}
