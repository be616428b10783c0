/*
 * Shows a video-match tip row: the tip text from the message content plus a button that asks the
 * adapter's data getter to start a video call with the current user. convert binds the base row,
 * then the content and the time label, with no avatar or send state.
 */
package vchat.faceme.message.provider;

import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseViewHolder;

import vchat.common.greendao.im.ImCallMessageBean;
import vchat.common.greendao.im.ImVideoMatchTipBean;
import vchat.common.im.bean.DisplayMessage;
import vchat.faceme.message.R;
import vchat.faceme.message.provider.base.BaseMessageItemProvider;
import vchat.faceme.message.view.adapter.ConversationAdapter;

public class VideoMatchItemProvider extends BaseMessageItemProvider {


    public VideoMatchItemProvider(ConversationAdapter adapter) {
        this.adapter = adapter;
        setDataGetter(adapter);
    }

    @Override
    public int viewType() {
        return 134;
    }

    @Override
    public int layout() {
        return R.layout.message_videomatch_item_tips;
    }


    private void bindContent(BaseViewHolder helper, DisplayMessage message) {
        View v = helper.getView(R.id.continue_video_call);
        // One listener field is shared by every row because the call needs no per-row data.
        v.setOnClickListener(continueCallListener);
        TextView tv = helper.getView(R.id.tip_content);
        ImVideoMatchTipBean content = (ImVideoMatchTipBean) message.getContent();
        // The text is only set when content is present.
        if (content != null) {
            tv.setText(content.data);
        }
    }

    View.OnClickListener continueCallListener = v -> onContinueCallClick(v);

    private void onContinueCallClick(View v) {
        // Does nothing when no data getter was set; otherwise it requests a CALL_VIDEO call to
        // getCurrentUser().
        if (dataGetter != null) {
            dataGetter.onCallRequested(dataGetter.getCurrentUser(),
                ImCallMessageBean.CallType.CALL_VIDEO);
        }
    }

    @Override
    public void convert(BaseViewHolder helper, DisplayMessage item, int position) {
        super.convert(helper, item, position);
        bindContent(helper, item);
        bindTimeLabel(helper, item, position);
    }
}
