package vchat.faceme.message.provider.base;

import com.alibaba.android.arouter.launcher.ARouter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;

import vchat.common.greendao.im.ImImageBean;
import vchat.common.greendao.im.ImVideoBean;
import vchat.common.im.bean.DisplayMessage;
import vchat.common.widget.ProcessImageView;
import vchat.faceme.message.R;

/**
 * Base of the picture, video and gift rows: the bubble's corner radii follow the row's place in a
 * run of messages from one sender, the upload progress is drawn over the picture, and a tap opens
 * the chat's pictures and videos in the media viewer.
 */
public abstract class BaseMediaMessageItemProvider extends BaseMessageItemProvider {

    /** Corner radius in dp of a bubble edge that stands alone, and of one joined to a neighbour. */
    private static final int RADIUS_OUTER = 12;
    private static final int RADIUS_INNER = 4;

    /**
     * Radii in dp as {far-side top, avatar-side top, far-side bottom, avatar-side bottom}: the
     * avatar-side corner that touches the previous or next bubble of the same sender is tight.
     */
    protected int[] getCornerRadii(BaseViewHolder helper, DisplayMessage message, int position) {
        // A position outside mData yields no neighbour instead of reading out of range. The first
        // and last rows get a null neighbour.
        DisplayMessage previous = position > 0 && position - 1 < mData.size() ? mData.get(position - 1) : null;
        DisplayMessage next = position + 1 < mData.size() ? mData.get(position + 1) : null;
        // Example: first of a run gives {12,12,12,4}. A middle row gives {12,4,12,4}. The last of
        // a run gives {12,4,12,12}. A lone message keeps all 12.
        int[] radii = {RADIUS_OUTER, RADIUS_OUTER, RADIUS_OUTER, RADIUS_OUTER};
        if (isGroupStart(message, previous, next)) {
            radii[3] = RADIUS_INNER;
        } else if (isGroupMiddle(message, previous, next)) {
            radii[1] = RADIUS_INNER;
            radii[3] = RADIUS_INNER;
        } else if (isGroupEnd(message, previous, next)) {
            radii[1] = RADIUS_INNER;
        }
        return radii;
    }

    /**
     * Shows the send progress on the row's picture while a sent message is still uploading; a
     * received or finished message shows none.
     */
    protected void updateProgress(DisplayMessage message, int progress, BaseViewHolder helper) {
        boolean received = message.getMessageDirection() == DisplayMessage.DisplayMessageDirection.RECEIVE;
        ProcessImageView imageView = helper.getView(received ? R.id.iv_receive : R.id.iv_send);
        if (imageView == null) {
            return;
        }
        // Any state other than a sent message still SENDING sets 100, so a recycled view does not
        // keep a partial overlay.
        if (!received && message.getSentStatus() == DisplayMessage.DisplaySentStatus.SENDING) {
            imageView.setProgress(progress);
        } else {
            imageView.setProgress(100);
        }
    }

    /**
     * Opens the media viewer over every picture and video of the chat, at this message. silence
     * asks the opening video to play without sound.
     */
    protected void playVideo(DisplayMessage message, boolean silence) {
        ArrayList<DisplayMessage> media = new ArrayList<>();
        int position = 0;
        // position counts media items only, not all rows. For rows [text, image A, text, video B],
        // tapping B gives media [A, B] and position 1. Items are matched by identity; a message
        // not found opens at 0.
        for (DisplayMessage item : mData) {
            if (item.getContent() instanceof ImImageBean || item.getContent() instanceof ImVideoBean) {
                if (item == message) {
                    position = media.size();
                }
                media.add(item);
            }
        }
        // With no picture or video in the chat, nothing opens.
        if (media.isEmpty()) {
            return;
        }
        ARouter.getInstance().build("/mediaplayer/player")
                .withParcelableArrayList("videos", media)
                .withInt("position", position)
                .withBoolean("silence", silence)
                .navigation(mContext);
    }
}
