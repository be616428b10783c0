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
import vchat.common.im.bean.DisplayMessage;
import vchat.common.util.ResUtil;
import vchat.common.web.view.WebActivity;
import vchat.faceme.message.R;
import vchat.faceme.message.provider.base.BaseMessageItemProvider;
import vchat.faceme.message.view.adapter.ConversationAdapter;
import vchat.faceme.message.widget.ConversationActionPopupWindow;

public class TextItemProvider extends BaseMessageItemProvider {

    public TextItemProvider(ConversationAdapter adapter) {
        super();
        this.adapter = adapter;
        setDataGetter(adapter);
    }

    private void bindTextContent(BaseViewHolder holder, DisplayMessage message, int position){
        ImTextBean bean = (ImTextBean) message.getContent();
        if (isReceivedMessage(message)) {
            holder.setGone(R.id.layout_sender, false);
            holder.setVisible(R.id.iv_send, false);
            int resId = R.id.iv_receive;
            TextView textView = holder.getView(resId);
            holder.setGone(R.id.layout_receiver, true);
            holder.setVisible(resId, true);
            bindTextView(textView, bean.content, message.getMessageDirection());
            textView.setOnLongClickListener(view -> onReceiveTextLongClick(holder, message, position, view));
        } else {
            holder.setGone(R.id.layout_sender, true);
            int resId = R.id.iv_send;
            holder.setVisible(resId, true);
            holder.setGone(R.id.layout_receiver, false);
            holder.setVisible(R.id.iv_receive, false);
            TextView textView = holder.getView(resId);
            bindTextView(textView, bean.content, message.getMessageDirection());
            textView.setOnLongClickListener(view -> onSendTextLongClick(holder, message, position, view));
            holder.setOnClickListener(R.id.send_state, view -> onSendStateClick(holder, message, position, view));
        }
    }

    @Override
    public int viewType() {
        return 63;
    }

    @Override
    public int layout() {
        return R.layout.message_item_message_detail_text;
    }

    @Override
    public void convert(BaseViewHolder holder, DisplayMessage message, int position) {
        super.convert(holder, message, position);
        LogUtil.info("kevin_conversation", "text item convert");
        onBindExtra(holder, holder.getView(R.id.iv_send), holder.getView(R.id.iv_receive), message, position);
        bindSenderAvatar(holder, message, position);
        bindTimeLabel(holder, message, position);
        bindSendState(holder, message);
        bindTextContent(holder, message, position);
        bindReadState(holder, message);
    }

    private boolean onReceiveTextLongClick(BaseViewHolder holder, DisplayMessage messageBean, int position, View view) {
        if (null != dataGetter) {
            dataGetter.onDataRefresh();
        }
        selectedIds.clear();
        selectedIds.add(copyText);
        selectedIds.add(deleteText);

        ConversationActionPopupWindow popupWindow = new ConversationActionPopupWindow(mContext, selectedIds, Gravity.START);
        popupWindow.show(holder.getView(R.id.iv_receive), 0,
                which -> onReceivePopupItemClick(holder, messageBean, position, which));
        this.popupWindow = popupWindow;
        popupWindow.setOnDismissListener(() -> onReceivePopupDismiss());

        return true;
    }

    private boolean onSendTextLongClick(BaseViewHolder holder, DisplayMessage messageBean, int position, View view) {
        if (null != dataGetter) {
            dataGetter.onDataRefresh();
        }
        selectedIds.clear();
        selectedIds.add(copyText);
        selectedIds.add(deleteText);

        ConversationActionPopupWindow popupWindow = new ConversationActionPopupWindow(mContext, selectedIds, Gravity.END);
        popupWindow.show(holder.getView(R.id.iv_send), 0,
                which -> onSendPopupItemClick(holder, messageBean, position, which));
        this.popupWindow = popupWindow;
        popupWindow.setOnDismissListener(() -> onSendPopupDismiss());
        return true;
    }

    private void onSendStateClick(BaseViewHolder holder, DisplayMessage message, int position, View view) {
        if (!NetworkUtils.isConnected()) {
            return;
        }
        resendMessage(holder, message, position, null);
    }

    private void onReceivePopupItemClick(BaseViewHolder holder, DisplayMessage message, int position,int which) {
        performAction(selectedIds.get(which), holder, message, position, 4);
    }

    private void onReceivePopupDismiss() {
        popupWindow = null;
    }

    private void onSendPopupItemClick(BaseViewHolder holder, DisplayMessage message, int position,int which) {
        performAction(selectedIds.get(which), holder, message, position, 4);
    }

    private void onSendPopupDismiss() {
        popupWindow = null;
    }

    @Override
    public boolean performAction(String action, BaseViewHolder holder, DisplayMessage messageBean, int position, int type) {
        boolean result = super.performAction(action, holder, messageBean, position, type);
        if (result) {
            return result;
        }
        if (action.equals(copyText)) {
            copyToClipboard(((ImTextBean) messageBean.getContent()).content);
        }

        return true;
    }

    private void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(text);
    }

    public class WebClickSpan extends ClickableSpan {
        String url;

        public WebClickSpan(String url) {
            this.url = url;
        }

        @Override
        public void onClick(@NonNull View widget) {
            WebActivity.start(mContext, url);
        }
    }

    private void linkifyUrls(TextView textView) {
        CharSequence text = textView.getText();
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable sp = (Spannable) text;
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            style.clearSpans();
            for (URLSpan urlSpan : urls) {
                style.setSpan(new WebClickSpan(urlSpan.getURL()), sp.getSpanStart(urlSpan), sp
                        .getSpanEnd(urlSpan), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            textView.setText(style);
        }
    }

    public void bindTextView(TextView textView, String text, DisplayMessage.DisplayMessageDirection messageDirection) {
        if (messageDirection == DisplayMessage.DisplayMessageDirection.RECEIVE) {
            textView.setTextColor(ResUtil.getColor(mContext, R.color.common_text_dark));
        } else {
            textView.setTextColor(ResUtil.getColor(mContext, R.color.common_white));
        }
        textView.setText(text);
        linkifyUrls(textView);
        textView.setOnClickListener(null);
    }
}
