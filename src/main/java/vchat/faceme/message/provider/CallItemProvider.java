/*
 * Renders audio and video call records in a conversation and starts a new call when one is tapped.
 * convert toggles the receive or send layout by message direction and runs the shared base
 * binders. bindCallContent then reads the ImCallMessageBean to pick the icon and status text for
 * the visible side. A tap on either bubble goes through startCall, which passes the chosen call
 * type and the current user to the adapter's onCallRequested.
 */
package vchat.faceme.message.provider;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.chad.library.adapter.base.BaseViewHolder;

import vchat.common.greendao.im.ImCallMessageBean;
import vchat.common.greendao.user.UserBase;
import vchat.common.im.bean.DisplayMessage;
import vchat.common.util.TimeFormatUtil;
import vchat.faceme.message.R;
import vchat.faceme.message.provider.base.BaseMessageItemProvider;
import vchat.faceme.message.view.adapter.ConversationAdapter;

public class CallItemProvider extends BaseMessageItemProvider {


    public CallItemProvider(ConversationAdapter dataGet) {
        // Only the data getter is wired here; sender info and call requests both go through it.
        setDataGetter(dataGet);
    }

    @Override
    public int viewType() {
        return 0;
    }

    @Override
    public int layout() {
        return R.layout.message_item_message_detail_call;
    }

    @Override
    public void convert(BaseViewHolder helper, DisplayMessage item, int position) {
        // RECEIVE shows ll_receive and hides ll_send, and any other direction does the reverse.
        // bindCallContent repeats this choice using isReceivedMessage and runs last, so its result
        // is what ends up on screen.
        if (item.getMessageDirection() == DisplayMessage.DisplayMessageDirection.RECEIVE) {
            helper.setGone(R.id.ll_receive, true);
            helper.setGone(R.id.ll_send, false);
        } else {
            helper.setGone(R.id.ll_receive, false);
            helper.setGone(R.id.ll_send, true);
        }
        // Extra binding runs before padding, the time label and the avatar; the call content is
        // bound last.
        onBindExtra(helper, helper.getView(R.id.ll_send), helper.getView(R.id.ll_receive), item, position);
        setItemPadding(helper, item, position);
        bindTimeLabel(helper, item, position);
        bindSenderAvatar(helper, item, position);
        bindCallContent(helper, item);
    }

    @Override
    protected UserBase getSenderInfo(DisplayMessage message) {
        if (dataGetter != null) {
            return dataGetter.getCurrentUser();
        }
        return null;
    }

    /**
     * Status text follows a fixed order. A bridged call (is_bridge > 0) shows the contact time;
     * otherwise a busy call shows the busy text; otherwise USER_CLOSE picks the refused-by-me or
     * refused-by-other text by direction; anything else shows the timeout text. For example,
     * is_bridge 1 with contact_time 65 formats 65 with TimeFormatUtil.formatDuration and puts the
     * result into the common_conmunication_time pattern.
     */
    private void bindCallContent(BaseViewHolder helper, DisplayMessage message) {
        ImCallMessageBean mCallBean = (ImCallMessageBean) message.getContent();
        if (isReceivedMessage(message)) {
            helper.setGone(R.id.ll_receive, true);
            // The listener is set again on every bind, so a recycled row always starts a call
            // based on the bean of the message it now shows.
            helper.getView(R.id.ll_receive).setOnClickListener(v -> onReceiveClick(mCallBean, v));
            helper.setGone(R.id.ll_send, false);
            AppCompatImageView receiveImageView = helper.getView(R.id.iv_receive_state);
            // The icon follows start_call_type, not callType: only CALL_VIDEO gets the video icon,
            // and every other type gets the voice icon.
            if (mCallBean.start_call_type == ImCallMessageBean.CallType.CALL_VIDEO) {
                receiveImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.common_icon_message_item_video_receive));
            } else {
                receiveImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.common_icon_message_item_call_receive));
            }
            String contractTime = mContext.getString(R.string.common_conmunication_time);
            if (mCallBean.is_bridge > 0) {
                // contact_time is cast to int before it is formatted.
                helper.setText(R.id.tv_content_receive, String.format(contractTime, TimeFormatUtil.formatDuration((int) mCallBean.contact_time)));
            } else {
                if (mCallBean.callType == ImCallMessageBean.CallType.CALL_BUSY) {
                    helper.setText(R.id.tv_content_receive, mContext.getString(R.string.common_call_refuse_busy_i));
                } else {
                    if (mCallBean.hang_up_type == ImCallMessageBean.HangUpType.USER_CLOSE) {
                        if (message.getMessageDirection() == DisplayMessage.DisplayMessageDirection.SEND) {
                            helper.setText(R.id.tv_content_receive, mContext.getString(R.string.common_call_refuse_by_me));
                        } else {
                            helper.setText(R.id.tv_content_receive, mContext.getString(R.string.common_call_refuse_callended));
                        }
                    } else {
                        helper.setText(R.id.tv_content_receive, mContext.getString(R.string.common_call_refuse_timeout_me));
                    }
                }
            }

        } else {
            helper.setGone(R.id.ll_receive, false);
            helper.setGone(R.id.ll_send, true);
            helper.getView(R.id.ll_send).setOnClickListener(v -> onSendClick(mCallBean, v));
            AppCompatImageView sendImageView = helper.getView(R.id.iv_send_state);
            if (mCallBean.start_call_type == ImCallMessageBean.CallType.CALL_VIDEO) {
                sendImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.common_icon_message_item_video_send));
            } else {
                sendImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.common_icon_message_item_call_send));
            }
            String callTime = mContext.getString(R.string.common_conmunication_time);
            if (mCallBean.is_bridge > 0) {
                helper.setText(R.id.tv_content_send, String.format(callTime, TimeFormatUtil.formatDuration((int) mCallBean.contact_time)));
            } else {
                if (mCallBean.callType == ImCallMessageBean.CallType.CALL_BUSY) {
                    helper.setText(R.id.tv_content_send, mContext.getString(R.string.common_call_refuse_busy_other));
                } else {
                    if (mCallBean.hang_up_type == ImCallMessageBean.HangUpType.USER_CLOSE) {
                        if (message.getMessageDirection() == DisplayMessage.DisplayMessageDirection.SEND) {
                            helper.setText(R.id.tv_content_send, mContext.getString(R.string.common_call_refuse_by_me_send));
                        } else {
                            helper.setText(R.id.tv_content_send, mContext.getString(R.string.common_call_refuse_by_other_send));
                        }
                    } else {
                        helper.setText(R.id.tv_content_send, mContext.getString(R.string.common_call_refuse_timeout_me_send));
                    }
                }
            }
        }

    }


    private void startCall(ImCallMessageBean.CallType type, UserBase user) {
        // Starting the call is left to the adapter; this provider keeps no call state.
        dataGetter.onCallRequested(user, type);
    }

    /**
     * Starts a video call when the original call was video and a voice call for any other start
     * type, always with the conversation's current user.
     */
    private void onReceiveClick(ImCallMessageBean bean, View v) {
        // 点击了音视频信
        if (bean.start_call_type == ImCallMessageBean.CallType.CALL_VIDEO) {
            startCall(ImCallMessageBean.CallType.CALL_VIDEO, dataGetter.getCurrentUser());
        } else {
            startCall(ImCallMessageBean.CallType.CALL_VOICE, dataGetter.getCurrentUser());
        }
    }

    /**
     * Same mapping as onReceiveClick; the tapped view is not used.
     */
    private void onSendClick(ImCallMessageBean bean, View v) {
        // 点击了音视频信
        if (bean.start_call_type == ImCallMessageBean.CallType.CALL_VIDEO) {
            startCall(ImCallMessageBean.CallType.CALL_VIDEO, dataGetter.getCurrentUser());
        } else {
            startCall(ImCallMessageBean.CallType.CALL_VOICE, dataGetter.getCurrentUser());
        }
    }

}
