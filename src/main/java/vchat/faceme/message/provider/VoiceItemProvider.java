package vchat.faceme.message.provider;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.chad.library.adapter.base.BaseViewHolder;

import io.rong.imlib.model.MessageContent;

import java.io.File;

import vchat.common.greendao.im.base.BaseVoiceMessageBean;
import vchat.common.im.MessageFileDownloadManager;
import vchat.common.im.RongyunUtily;
import vchat.common.im.bean.DisplayMessage;
import vchat.common.util.SavePathUtils;
import vchat.common.util.TimeFormatUtil;
import vchat.common.util.VoicePlayerUtil;
import vchat.common.voice.manager.RoomManager;
import vchat.faceme.message.R;
import vchat.faceme.message.provider.base.BaseMessageItemProvider;
import vchat.faceme.message.view.adapter.ConversationAdapter;
import vchat.faceme.message.widget.ConversationActionPopupWindow;

/**
 * Renders voice messages in a conversation and drives playback through the shared VoicePlayerUtil,
 * including auto-play of the next unread received voice once one finishes.
 */
public class VoiceItemProvider extends BaseMessageItemProvider {
    LottieAnimationView playingAnimation = null;
    AudioManager audioManager;
    /**
     * Adapter position that should be playing; -1 means none. A rebind at this position restarts
     * playback from bindVoiceContent.
     */
    int currentPosition = -1;
    /**
     * Position of the clip last handed to the player; the completion listener scans forward from
     * here.
     */
    private int playingPosition;

    public VoiceItemProvider(ConversationAdapter conversationAdapter) {
        adapter = conversationAdapter;
        setDataGetter(conversationAdapter);
    }

    @Override
    public int viewType() {
        return 1;
    }

    @Override
    public int layout() {
        return R.layout.message_item_message_detail_voice;
    }

    @Override
    public void convert(BaseViewHolder helper, DisplayMessage item, int position) {
        super.convert(helper, item, position);
        // Fetched on every bind so the speaker and earpiece helpers always have a manager, even if
        // a play action fires before any other setup.
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        bindTimeLabel(helper, item, position);
        onBindExtra(helper, helper.getView(R.id.ll_send), helper.getView(R.id.ll_receive), item, position);

        setItemPadding(helper, item, position);
        bindSenderAvatar(helper, item, position);
        bindVoiceContent(helper, item, position);
        bindSendState(helper, item);
    }

    @Override
    public void dismissActionPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public void bindVoiceContent(BaseViewHolder helper, final DisplayMessage message, final int position) {
        final BaseVoiceMessageBean voiceMessage = (BaseVoiceMessageBean) message.getContent();
        String duration = TimeFormatUtil.formatDuration(voiceMessage.duration);

        // Rebinding the row that is marked as playing calls playVoiceMessage again, so the
        // animation reattaches to the recycled view.
        if (currentPosition == position)
            playVoiceMessage(message, position);

        if (message.getMessageDirection() == DisplayMessage.DisplayMessageDirection.RECEIVE) {
            helper.setGone(R.id.layout_receiver, true);
            helper.setGone(R.id.layout_sender, false);
            helper.getView(R.id.ll_receive).setOnClickListener(v -> onReceiveVoiceClick(message, helper, voiceMessage, position, v));
            // Long press stops any playback and offers two actions; the popup opens toward the
            // start edge for received bubbles.
            helper.getView(R.id.ll_receive).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (dataGetter != null) {
                        dataGetter.onDataRefresh();
                    }
                    VoicePlayerUtil.getInstance().stop();
                    selectedIds.clear();
                    // Order matters: handleActionSelected maps the popup index straight into
                    // selectedIds, so index 0 is play-silent and 1 is delete.
                    selectedIds.add(playSilentText);
                    selectedIds.add(deleteText);

                    ConversationActionPopupWindow actionPopup = new ConversationActionPopupWindow(mContext, selectedIds
                            , Gravity.START);
                    actionPopup.show(helper.getView(R.id.ll_receive), SizeUtils.dp2px(10), selectedItemIndex -> handleActionSelected(helper, message, position, selectedItemIndex));
                    popupWindow = actionPopup;
                    popupWindow.setOnDismissListener(() -> clearPopupWindow());

                    return true;
                }

                private void handleActionSelected(BaseViewHolder helper, DisplayMessage message, int position, int selectedItemIndex) {
                    performAction(selectedIds.get(selectedItemIndex), helper, message, position, 3);
                }

                private void clearPopupWindow() {
                    popupWindow = null;
                }
            });
            TextView contentTv = helper.getView(R.id.tv_content_receive);
            StringBuilder builder = new StringBuilder();
            // Pads one space per second, capped at 40, so the bubble width grows with duration.
            // For example, a 7 s clip gets 7 spaces before the time text; a 90 s clip gets 40.
            for (int i = 0; i < voiceMessage.duration && i < 40; i++) {
                builder.append(" ");
            }
            builder.append(duration);

            contentTv.setText(builder.toString());
        } else {
            helper.setGone(R.id.layout_receiver, false);
            helper.setGone(R.id.layout_sender, true);

            helper.getView(R.id.ll_send).setOnClickListener(v -> onSendVoiceClick(message, voiceMessage, helper, position, v));
            helper.getView(R.id.ll_send).setOnLongClickListener(new View.OnLongClickListener() {
                private void handleActionSelected(BaseViewHolder helper, DisplayMessage message, int position, int selectedItemIndex) {
                    performAction(selectedIds.get(selectedItemIndex), helper, message, position, 3);
                }

                private void clearPopupWindow() {
                    popupWindow = null;
                }

                @Override
                public boolean onLongClick(View v) {
                    if (dataGetter != null) {
                        dataGetter.onDataRefresh();
                    }
                    VoicePlayerUtil.getInstance().stop();
                    selectedIds.clear();
                    selectedIds.add(playSilentText);
                    selectedIds.add(deleteText);

                    ConversationActionPopupWindow actionPopup = new ConversationActionPopupWindow(mContext, selectedIds
                            , Gravity.END);
                    actionPopup.show(helper.getView(R.id.ll_send), SizeUtils.dp2px(10), selectedItemIndex -> handleActionSelected(helper, message, position, selectedItemIndex));
                    popupWindow = actionPopup;
                    popupWindow.setOnDismissListener(() -> clearPopupWindow());

                    return true;
                }
            });
            TextView contentTv = helper.getView(R.id.tv_content_send);
            StringBuilder builder = new StringBuilder();
            // For sent messages the padding goes after the time so the text stays at the bubble's
            // right side.
            builder.append(duration);
            for (int i = 0; i < voiceMessage.duration && i < 40; i++) {
                builder.append(" ");
            }
            helper.setOnClickListener(R.id.send_state, v -> onSendStateClick(helper, message, position, v));
            contentTv.setText(builder.toString());
        }
    }


    private void onSendStateClick(BaseViewHolder helper, DisplayMessage message, int position, View v) {
        // Resend is ignored while offline; tapping the failed-state icon does nothing until
        // connectivity returns.
        if (!NetworkUtils.isConnected())
            return;
        resendMessage(helper, message, position, null);
    }

    /**
     * Routes playback to the earpiece; speakerphone is switched off before the mode is changed.
     */
    public void setEarpieceMode() {
        audioManager.setSpeakerphoneOn(false);

        if (Build.VERSION.SDK_INT >= 11) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        }
    }

    public void setSpeakerMode() {
        // Mode is reset before enabling speakerphone so a previous earpiece call mode does not
        // keep audio on the earpiece.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(true);
    }

    /**
     * A tap marks the message read both locally and through RongyunUtily, then toggles: tapping
     * the clip that is already playing stops it, otherwise it starts this one.
     */
    private void onReceiveVoiceClick(DisplayMessage message, BaseViewHolder holder, BaseVoiceMessageBean voiceMessage, int position, View v) {
        setSpeakerMode();
        message.setReadTime(System.currentTimeMillis());
        //设置已经收听
        message.getReceivedStatus().setRead();
        holder.setVisible(R.id.voice_unread, false);
        RongyunUtily.getInstance().setReadTime(message, System.currentTimeMillis(), null);
        RongyunUtily.getInstance().setReceivedStatus(message, null);
        if (VoicePlayerUtil.getInstance().getMediaPlayer() != null && VoicePlayerUtil.getInstance().getMediaPlayer().isPlaying()) {
            // The same clip is detected by comparing file paths, not positions.
            if (VoicePlayerUtil.getInstance().getPlayPath().equals(voiceMessage.getPlayPath())) {
                //停止播放
                VoicePlayerUtil.getInstance().stop();
                updateVoiceAnimation(holder.getLayoutPosition(), message, 4);
            } else {
                playVoiceMessage(message, position);
            }
        } else {
            playVoiceMessage(message, position);
        }
    }

    private void onSendVoiceClick(final DisplayMessage message, BaseVoiceMessageBean voiceMessage, BaseViewHolder holder, int position, View v) {
        setSpeakerMode();
        message.getReceivedStatus().setRead();
        message.setReadTime(System.currentTimeMillis());
        RongyunUtily.getInstance().setReadTime(message, System.currentTimeMillis(), null);
        RongyunUtily.getInstance().setReceivedStatus(message, null);
        if (VoicePlayerUtil.getInstance().getMediaPlayer() != null && VoicePlayerUtil.getInstance().getMediaPlayer().isPlaying()) {
            if (VoicePlayerUtil.getInstance().getPlayPath().equals(voiceMessage.getPlayPath())) {
                //停止播放
                VoicePlayerUtil.getInstance().stop();
                updateVoiceAnimation(holder.getLayoutPosition(), message, 4);
            } else {
                playVoiceMessage(message, position);
            }
        } else {
            playVoiceMessage(message, position);
        }
    }

    public void playVoiceFile(String voicePath, int position) {
        playingPosition = position;
        // The voice engine is enabled before playing and disabled only when no further unread
        // voice follows.
        RoomManager.getInstance().enableVoiceEngine();
        VoicePlayerUtil.getInstance().play(new File(voicePath), new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (playingAnimation != null) {
                    playingAnimation.cancelAnimation();
                    playingAnimation.setProgress(0f);
                }

                currentPosition = -1;
                /**
                 * 播放下一条音频
                 */
                boolean isNoMoreVoice = true;
                // After completion it looks for the first later received voice with read time 0,
                // marks it read and plays it, so consecutive unread clips play in sequence.
                if (mData != null && mData.size() - 1 >= playingPosition) {
                    for (int from = playingPosition + 1; from < mData.size(); from++) {
                        DisplayMessage nextMsg = mData.get(from);
                        MessageContent nextMsgContent = nextMsg.getContent();
                        if (nextMsg.getMessageDirection() == DisplayMessage.DisplayMessageDirection.RECEIVE
                                && nextMsg.getReadTime() == 0 && nextMsgContent instanceof BaseVoiceMessageBean) {
                            //设置已经收听
                            nextMsg.setReadTime(System.currentTimeMillis());
                            nextMsg.getReceivedStatus().setRead();
                            RongyunUtily.getInstance().setReadTime(nextMsg, System.currentTimeMillis(), null);
                            RongyunUtily.getInstance().setReceivedStatus(nextMsg, null);
                            // Notifies from + 1, one past the data index, presumably to match an
                            // adapter offset such as a header row.
                            adapter.notifyItemChanged(from + 1);
                            isNoMoreVoice = false;
                            playVoiceMessage(nextMsg, from);
                            break;
                        }
                    }
                }
                if (isNoMoreVoice) {
                    RoomManager.getInstance().disableVoiceEngine();
                }

            }
        });
    }

    /**
     * Prefers the message uri, then the cached local path, then downloads the media URL. With no
     * URL nothing plays, although currentPosition is already set.
     */
    public void playVoiceMessage(DisplayMessage message, int position) {
        currentPosition = position;
        final BaseVoiceMessageBean voiceMessage = (BaseVoiceMessageBean) message.getContent();
        //判断本地文件存不存在
        if (voiceMessage.uri != null && new File(voiceMessage.uri.getPath()).exists()) {
            playVoiceFile(voiceMessage.uri.getPath(), position);
            updateVoiceAnimation(position, message, 1);
            return;
        }
        if (voiceMessage.getLocalPath() != null && new File(voiceMessage.getLocalPath().getPath()).exists()) {
            playVoiceFile(voiceMessage.getLocalPath().getPath(), position);
            updateVoiceAnimation(position, message, 1);
            return;
        }

        if (voiceMessage.getMediaUrl() == null) return;

        // Downloaded audio is saved under a path derived from the URL with the ".acc" suffix.
        String voiceFile = SavePathUtils.getFilePath(voiceMessage.getMediaUrl().toString(), ".acc");

        new MessageFileDownloadManager().download(voiceMessage.getMediaUrl().toString(), voiceFile, new MessageFileDownloadManager.IMessageDownload() {
            @Override
            public void onSuccess(String filePath) {
                voiceMessage.setLocalPath(Uri.parse(filePath));
                playVoiceFile(voiceMessage.getLocalPath().getPath(), position);
                updateVoiceAnimation(position, message, 1);
            }

            // Download failures and progress are ignored, so a failed fetch leaves the row silent
            // with no feedback.
            @Override
            public void onFailure(Throwable e) {

            }

            @Override
            public void onProgress(int progress, int total) {

            }
        });
    }

    @Override
    public boolean performAction(String action, BaseViewHolder holder, DisplayMessage data, int position, int type) {
        // Actions the base class handles, such as delete, return early. The result is always true.
        boolean isHandled = super.performAction(action, holder, data, position, type);
        if (!isHandled) {

            if (action.equals(playSilentText)) {
                BaseVoiceMessageBean voiceMessage = (BaseVoiceMessageBean) data.getContent();
                // Play-silent differs from a tap only in routing audio to the earpiece; the rest
                // mirrors the click handlers.
                setEarpieceMode();
                data.setReadTime(System.currentTimeMillis());
                //设置已经收听
                data.getReceivedStatus().setRead();
                holder.setVisible(R.id.voice_unread, false);

                RongyunUtily.getInstance().setReadTime(data, System.currentTimeMillis(), null);
                RongyunUtily.getInstance().setReceivedStatus(data, null);
                if (VoicePlayerUtil.getInstance().getMediaPlayer() != null && VoicePlayerUtil.getInstance().getMediaPlayer().isPlaying()) {
                    if (VoicePlayerUtil.getInstance().getPlayPath().equals(voiceMessage.getPlayPath())) {
                        //停止播放
                        VoicePlayerUtil.getInstance().stop();
                        updateVoiceAnimation(holder.getLayoutPosition(), data, 4);
                    } else {
                        if (data.getMessageDirection() == DisplayMessage.DisplayMessageDirection.RECEIVE) {
                            playVoiceMessage(data, position);
                        } else {
                            playVoiceMessage(data, position);
                        }
                    }
                } else {
                    if (data.getMessageDirection() == DisplayMessage.DisplayMessageDirection.RECEIVE) {
                        playVoiceMessage(data, position);
                    } else {
                        playVoiceMessage(data, position);
                    }
                }
            }
        }
        return true;
    }

    /**
     * The last argument picks the animation command: 1 starts it, 4 stops it and rewinds to frame
     * 0, and other values call other animation methods.
     */
    private void updateVoiceAnimation(int position, DisplayMessage message, int isSpeakerMode) {
        LottieAnimationView imageView;
        if (message.getMessageDirection() == DisplayMessage.DisplayMessageDirection.RECEIVE) {
            imageView = (LottieAnimationView) adapter.getViewByPosition(position, R.id.iv_receive_state);
        } else {
            imageView = (LottieAnimationView) adapter.getViewByPosition(position, R.id.iv_send_state);
        }

        // Any other view still animating is stopped and rewound first, so only one bubble animates
        // at a time.
        if (playingAnimation != null) {
            if (imageView != playingAnimation) {
                playingAnimation.cancelAnimation();
                playingAnimation.setProgress(0f);
            }
        }

        // When the row is off screen there is no view; playingAnimation keeps the old view, which
        // has already been stopped.
        if (imageView == null) return;


        playingAnimation = imageView;
        if (playingAnimation != null) {
            switch (isSpeakerMode) {
                case 1:
                    imageView.playAnimation();
                    break;
                case 2:
                    imageView.pauseAnimation();
                    break;
                case 3:
                    imageView.resumeAnimation();
                    break;
                case 4:
                    imageView.cancelAnimation();
                    imageView.setProgress(0f);
                    break;
                default:
                    imageView.cancelAnimation();
                    break;
            }
        }
    }
}
