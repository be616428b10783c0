package vchat.faceme.message.provider;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.chad.library.adapter.base.BaseViewHolder;
import com.kevin.core.utils.LogUtil;

import vchat.common.greendao.im.ImTipBean;
import vchat.common.greendao.user.UserBase;
import vchat.common.im.IMConstants;
import vchat.common.im.bean.DisplayMessage;
import vchat.faceme.message.R;
import vchat.faceme.message.provider.base.BaseMessageItemProvider;
import vchat.faceme.message.view.adapter.ConversationAdapter;

public class TipItemProvider extends BaseMessageItemProvider {
    public TipItemProvider(ConversationAdapter adapter) {
        super();
        this.adapter = adapter;
        setDataGetter(adapter);
    }

    @Override
    public int viewType() {
        return 127;
    }

    @Override
    public int layout() {
        return R.layout.message_item_tips;
    }

    @Override
    public void convert(BaseViewHolder holder, DisplayMessage message, int position) {
        super.convert(holder, message, position);
        LogUtil.info("kevin_conversation", "tip item convert");
        bindTipContent(holder, message);
        bindTimeLabel(holder, message, position);
    }

    private void bindTipContent(BaseViewHolder holder, DisplayMessage message) {
        TextView contentView = holder.getView(R.id.tip_content);
        contentView.setOnClickListener(null);
        ImTipBean tip = (ImTipBean) message.getContent();
        if (tip.tipType == ImTipBean.ImTipType.IS_FRIEND) {
            String data = tip.data;
            UserBase info = dataGetter.getCurrentUser();
            if (info != null) {
                if (data.equals(IMConstants.FRIEND_TIP)) {
                    data = mContext.getString(R.string.message_accept_other_tip);
                    contentView.setText(String.format(data, info.getShowRemarkName()));
                } else if (data.equals(IMConstants.ADD_FRIEND_TIP)) {
                    data = mContext.getString(R.string.message_add_other_tip);
                    contentView.setText(String.format(data, info.getShowRemarkName()));
                }
            }
        } else if (tip.tipType == ImTipBean.ImTipType.IS_STRANGER_TIP) {
            contentView.setText(mContext.getResources().getString(R.string.stranger_messge_limit_add_friend_tip));
        } else if (tip.tipType == ImTipBean.ImTipType.IS_STRANGER_FAILED_TIP) {
            contentView.setText(buildStrangerTipText());
            contentView.setMovementMethod(LinkMovementMethod.getInstance());
            contentView.setOnClickListener(sendRequestListener);
        }
    }

    private SpannableString buildStrangerTipText() {
        String normalText = mContext.getResources().getString(R.string.stranger_messge_limit_add_friend_tip);
        String actionText = mContext.getResources().getString(R.string.stranger_addfriend_sendrequest);
        SpannableString spanText = new SpannableString(normalText + " " + actionText);
        int start = normalText.length();
        int end = spanText.length();
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.common_color_primary));
        spanText.setSpan(colorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanText;
    }

    View.OnClickListener sendRequestListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogUtil.debug("kevin_tipitemprovider", "click Send request");
            if (dataGetter != null) {
                dataGetter.onDataChanged();
            }
        }
    };
}
