/*
 * Shows a video message as a thumbnail bubble with a progress overlay, sized to fit fixed bounds.
 * convert binds padding, time label and avatar, then calls bindContent. bindContent reads the
 * local file's pixel size, fits it with computeFitSize and applies the result to both the
 * ProcessImageView and its inner image before loading the thumbnail. A tap plays the video. A
 * long-press opens a two-item popup whose choice goes through performAction, where the first item
 * calls playVideo(item, true). Outgoing rows can also be resent from the send-state view, except
 * while offline or still sending.
 */
package vchat.faceme.message.provider;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.chad.library.adapter.base.BaseViewHolder;
import com.kevin.core.imageloader.FaceImageView;
import com.kevin.core.utils.DensityUtil;
import com.kevin.core.utils.FileUtils;
import com.kevin.core.utils.LogUtil;

import vchat.common.greendao.im.ImVideoBean;
import vchat.common.im.bean.DisplayMessage;
import vchat.common.widget.ProcessImageView;
import vchat.faceme.message.R;
import vchat.faceme.message.provider.base.BaseMediaMessageItemProvider;
import vchat.faceme.message.view.adapter.ConversationAdapter;
import vchat.faceme.message.widget.ConversationActionPopupWindow;

public class VideoItemProvider extends BaseMediaMessageItemProvider {

    public VideoItemProvider(ConversationAdapter adapter) {
        this.adapter = adapter;
        setDataGetter(adapter);
    }

    private void bindContent(BaseViewHolder helper, DisplayMessage message, int position) {
        ImVideoBean content = (ImVideoBean) message.getContent();
        // Fallback of 50x50 when there is no uri or no file at its path. With 50x50 the landscape
        // branch of computeFitSize caps the width to 50, which is below the 165dp minimum, so the
        // result is a 165dp square.
        int[] size = {50, 50};
        if (content.uri != null && FileUtils.isFileExists(content.uri.getPath())) {
            // The returned array is read below as [0] = width and [1] = height.
            size = ImageUtils.getSize(content.uri.getPath());
        } else {
            LogUtil.error("robin_imageitem", "图片不存在");
        }
        int height = size[1];
        int width = size[0];
        // Four radii from the base class. The receiver passes them as dp[1], dp[0], dp[2], dp[3],
        // and the sender branch swaps each pair to dp[0], dp[1], dp[3], dp[2].
        int[] dp = getCornerRadii(helper, message, position);
        // The bounds are given in dp and converted to pixels: at most 249dp wide and 300dp tall,
        // with a minimum width of 165dp.
        int w = SizeUtils.dp2px(249);
        int h = SizeUtils.dp2px(300);
        int min = SizeUtils.dp2px(165);
        final int[] dest = computeFitSize(width, height, w, h, min);
        if (message.getMessageDirection() == DisplayMessage.DisplayMessageDirection.RECEIVE) {
            helper.setGone(R.id.layout_sender, false);
            helper.setVisible(R.id.iv_send, false);
            ProcessImageView imageView = helper.getView(R.id.iv_receive);
            helper.setVisible(R.id.layout_receiver, true);
            helper.setVisible(R.id.iv_receive, true);
            imageView.setOnClickListener(v -> onReceiverClick(message, v));
            imageView
                .setOnLongClickListener(v -> showReceiverMenu(helper, message, position, v));

            // The outer view and the inner image are both sized to dest so the overlay and the
            // picture match.
            applySize(imageView, dest);
            // Shows the transfer progress stored on the message content.
            imageView.setProgress(content.progressInt);

            if (content.uri != null) {
                FaceImageView ivContent = imageView.getIvContent();
                ivContent.resize(dest[0], dest[1]);
                ivContent.setCornerRadius(DensityUtil.dip2px(mContext, dp[1]),
                    DensityUtil.dip2px(mContext, dp[0]),
                    DensityUtil.dip2px(mContext, dp[2]), DensityUtil.dip2px(mContext, dp[3]));
                ivContent.load(content.uri.getPath());
            } else {
                FaceImageView ivContent = imageView.getIvContent();
                ivContent.resize(dest[0], dest[1]);
                ivContent.setPlaceholder(
                    new ColorDrawable(mContext.getResources().getColor(R.color.common_color_bg_light)));
                ivContent.setCornerRadius(DensityUtil.dip2px(mContext, dp[1]),
                    DensityUtil.dip2px(mContext, dp[0]),
                    DensityUtil.dip2px(mContext, dp[2]), DensityUtil.dip2px(mContext, dp[3]));
                ivContent.load("");
            }
        } else {
            helper.setGone(R.id.layout_sender, true);
            helper.setVisible(R.id.iv_send, true);
            helper.setVisible(R.id.layout_receiver, false);
            helper.setVisible(R.id.iv_receive, false);
            ProcessImageView imageView = helper.getView(R.id.iv_send);
            imageView.setOnClickListener(v -> onSenderClick(message, v));
            imageView.setOnLongClickListener(v -> showSenderMenu(helper, message, position, v));
            // The send-state view is wired only for outgoing rows.
            helper
                .setOnClickListener(R.id.send_state,
                    v -> onSendStateClick(message, helper, position, v));
            applySize(imageView, dest);
            imageView.setProgress(content.progressInt);
            if (content.uri != null) {
                FaceImageView ivContent = imageView.getIvContent();
                ivContent.resize(dest[0], dest[1]);
                ivContent.setCornerRadius(DensityUtil.dip2px(mContext, dp[0]),
                    DensityUtil.dip2px(mContext, dp[1]),
                    DensityUtil.dip2px(mContext, dp[3]), DensityUtil.dip2px(mContext, dp[2]));
                ivContent.load(content.uri.getPath());
            } else {
                FaceImageView ivContent = imageView.getIvContent();
                ivContent.resize(dest[0], dest[1]);
                ivContent.setPlaceholder(
                    new ColorDrawable(mContext.getResources().getColor(R.color.common_color_bg_light)));
                ivContent.setCornerRadius(DensityUtil.dip2px(mContext, dp[0]),
                    DensityUtil.dip2px(mContext, dp[1]),
                    DensityUtil.dip2px(mContext, dp[3]), DensityUtil.dip2px(mContext, dp[2]));
                ivContent.load("");
            }
        }
    }

    private void onReceiverClick(DisplayMessage message, View v) {
        playVideo(message, false);
    }

    private boolean showReceiverMenu(final BaseViewHolder helper, final DisplayMessage message,
        final int position, final View v) {
        if (dataGetter != null) {
            dataGetter.onDataRefresh();
        }
        selectedIds.clear();
        // Rebuilt on each open, so index 0 → earPhoneText and index 1 → deleteText.
        selectedIds.add(earPhoneText);
        selectedIds.add(deleteText);
        ConversationActionPopupWindow window = new ConversationActionPopupWindow(mContext,
            selectedIds, Gravity.START);
        window
            .show(helper.getView(R.id.iv_receive),
                0, (index) -> onReceiverMenuSelected(helper, message, position, index));
        popupWindow = window;
        window.setOnDismissListener(this::onReceiverMenuDismissed);
        return true;
    }

    private void onSenderClick(DisplayMessage message, View v) {
        playVideo(message, false);
    }

    private boolean showSenderMenu(final BaseViewHolder helper, final DisplayMessage message,
        final int position, final View v) {
        if (dataGetter != null) {
            dataGetter.onDataRefresh();
        }
        selectedIds.clear();
        selectedIds.add(earPhoneText);
        selectedIds.add(deleteText);
        ConversationActionPopupWindow window = new ConversationActionPopupWindow(mContext,
            selectedIds, Gravity.END);

        window.show(helper.getView(R.id.iv_send),
            0, (i) -> onSenderMenuSelected(helper, message, position, i));
        popupWindow = window;
        window.setOnDismissListener(this::onSenderMenuDismissed);
        return true;
    }

    private void onSendStateClick(DisplayMessage message, BaseViewHolder helper, int position,
        View v) {
        if (!NetworkUtils.isConnected()) {
            return;
        }
        // Skips a resend while the message is still sending, so no duplicate send can start.
        if (message.getSentStatus() == DisplayMessage.DisplaySentStatus.SENDING) {
            return;
        }
        resendMessage(helper, message, position, null);
    }

    private void onReceiverMenuSelected(BaseViewHolder helper, DisplayMessage message,
        int position,
        int index) {
        String action = selectedIds.get(index);
        // Passes fromType 2 to performAction; the text providers pass 4.
        performAction(action, helper, message, position, 2);
    }

    private void onReceiverMenuDismissed() {
        popupWindow = null;
    }

    private void onSenderMenuSelected(BaseViewHolder helper, DisplayMessage message, int position,
        int index) {
        String action = selectedIds.get(index);
        performAction(action, helper, message, position, 2);
    }

    private void onSenderMenuDismissed() {
        popupWindow = null;
    }

    @Override
    public int viewType() {
        return 4;
    }

    @Override
    public int layout() {
        return R.layout.message_item_message_detail_video;
    }


    /**
     * Needs the view to already have LayoutParams, as an inflated child does; it writes both sizes
     * in pixels.
     */
    private void applySize(View v, int[] size) {
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        layoutParams.width = size[0];
        layoutParams.height = size[1];
        v.setLayoutParams(layoutParams);
    }

    @Override
    public void onClick(BaseViewHolder helper, DisplayMessage content, int position) {
        super.onClick(helper, content, position);
    }

    @Override
    public boolean onLongClick(BaseViewHolder helper, DisplayMessage content, int position) {
        return super.onLongClick(helper, content, position);
    }

    /**
     * 收到一张照片之后，我们需要展示它的大小，在没有显式指定需要大小的情况下：
     * （1）首先判断出横竖屏的情况（以宽和高的大小来判断）
     * （2）横屏是，以宽为基准展示，竖屏以高为基准展示
     *
     * @param w        实际图片的宽度
     * @param h        实际图片的高度
     * @param maxW     最大的图片宽度
     * @param maxH     最大图片的高度
     * @param mininumW 最小的图片宽度
     * @return 返回适合的显示图片的宽度和高度
     */
    public int[] computeFitSize(int w, int h, int maxW, int maxH, int mininumW) {
        int[] dest = new int[2];
        // Landscape or square: the width becomes max(min(maxW, w), mininumW) and the height
        // follows the aspect ratio with integer division. Example: a 1920x1080 image with maxW 747
        // and mininumW 495 gives 747 wide and 747*1080/1920 = 420 high. maxH is not applied in
        // this branch.
        if (w >= h) {
            if (maxW > w) {
                maxW = w;
            }
            if (maxW > mininumW) {
                mininumW = maxW;
            }
            dest[0] = mininumW;
            dest[1] = mininumW * h / w;
        } else {
            // Portrait: the height is capped to min(maxH, h) and the width is scaled from it.
            // Example: a 720x1280 image with maxH 900 gives 720*900/1280 = 506 wide, which is at
            // least 495, so the result is 506x900.
            if (maxH > h) {
                maxH = h;
            }
            dest[0] = w * maxH / h;
            dest[1] = maxH;
            // A too-narrow result is widened to mininumW and the height is recomputed from it.
            // Example: a 400x1600 image gives 225 wide, which is widened to 495, giving a height
            // of 495*1600/400 = 1980, above maxH.
            if (dest[0] < mininumW) {
                dest[0] = mininumW;
                dest[1] = dest[0] * h / w;
            }
        }
        return dest;
    }

    @Override
    public void convert(BaseViewHolder helper, DisplayMessage item, int position) {
        // Unlike the text provider, this one makes no onBindExtra call; bindSendState runs last,
        // after the bubble is laid out.
        super.convert(helper, item, position);
        LogUtil.debug("robin_conversation", "video item convert");
        setItemPadding(helper, item, position);
        bindTimeLabel(helper, item, position);
        bindSenderAvatar(helper, item, position);
        bindContent(helper, item, position);
        bindSendState(helper, item);
    }

    @Override
    public boolean performAction(String menu, BaseViewHolder helper, DisplayMessage item,
        int position,
        int fromType) {
        if (!super.performAction(menu, helper, item, position, fromType)) {
            if (menu.equals(earPhoneText)) {
                // The earPhone menu item calls playVideo with true, while a plain tap on either
                // bubble passes false.
                playVideo(item, true);
            }
        }
        return true;
    }
}
