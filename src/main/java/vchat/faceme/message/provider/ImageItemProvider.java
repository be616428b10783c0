package vchat.faceme.message.provider;

import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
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

import java.io.IOException;

import vchat.common.greendao.im.ImImageBean;
import vchat.common.im.bean.DisplayMessage;
import vchat.common.widget.ProcessImageView;
import vchat.faceme.message.R;
import vchat.faceme.message.provider.base.BaseMediaMessageItemProvider;
import vchat.faceme.message.provider.base.BaseMessageItemProvider;
import vchat.faceme.message.view.adapter.ConversationAdapter;
import vchat.faceme.message.widget.ConversationActionPopupWindow;

public class ImageItemProvider extends BaseMediaMessageItemProvider {

    public ImageItemProvider(ConversationAdapter adapter) {
        super();
        this.adapter = adapter;
        setDataGetter(adapter);
    }

    private void onReceiveImageClick(DisplayMessage message, View view) {
        playVideo(message, false);
    }

    private boolean onReceiveImageLongClick(BaseViewHolder holder, DisplayMessage messageBean, int position, View view) {
        if (null != dataGetter) {
            dataGetter.onDataRefresh();
        }
        showReceiveMenu(holder, messageBean, position);
        return true;
    }

    private void onSendImageClick(DisplayMessage message, View view) {
        playVideo(message, false);
    }

    private boolean onSendImageLongClick(BaseViewHolder holder, DisplayMessage messageBean, int position, View view) {
        if (null != dataGetter) {
            dataGetter.onDataRefresh();
        }
        showSendMenu(holder, messageBean, position);
        return true;
    }

    private void onSendStateClick(BaseViewHolder holder, DisplayMessage message, int position, View view) {
        if (!NetworkUtils.isConnected()) {
            return;
        }
        resendMessage(holder, message, position, null);
    }

    @Override
    public int viewType() {
        return 2;
    }

    @Override
    public int layout() {
        return R.layout.message_item_message_detail_image;
    }

    @Override
    public void convert(BaseViewHolder holder, DisplayMessage messageBean, int position) {
        super.convert(holder, messageBean, position);
        LogUtil.info("kevin_conversation", "image item convert");
        bindSenderAvatar(holder, messageBean, position);
        bindTimeLabel(holder, messageBean, position);
        bindSendState(holder, messageBean);
        bindImageContent(holder, messageBean, position);
        bindReadState(holder, messageBean);
    }

    private void onReceivePopupItemClick(BaseViewHolder holder, DisplayMessage message, int position, int which) {
        performAction(selectedIds.get(which), holder, message, position, 1);
    }

    private void onReceivePopupDismiss() {
        popupWindow = null;
    }

    private void onSendPopupItemClick(BaseViewHolder holder, DisplayMessage message, int position, int which) {
        performAction(selectedIds.get(which), holder, message, position, 1);
    }

    private void onSendPopupDismiss() {
        popupWindow = null;
    }

    /**
     * 根据消息方向加载图片
     */
    protected void bindImageContent(BaseViewHolder holder, DisplayMessage message, int position) {
        ImImageBean bean = (ImImageBean) message.getContent();
        int[] size;
        if (FileUtils.isFileExists(bean.uri.getPath())) {
            size = ImageUtils.getSize(bean.uri.getPath());
        } else {
            LogUtil.debug("kevin_imageitem", "图片不存在");
            size = new int[]{100, 100};
        }
        int height = size[1];
        int width = size[0];
        int maxWidth = SizeUtils.dp2px(249);
        int maxHeight = SizeUtils.dp2px(300);

        int[] padding = getCornerRadii(holder, message, position);
        if (message.getMessageDirection() == DisplayMessage.DisplayMessageDirection.RECEIVE) {
            holder.setGone(R.id.layout_sender, false);
            holder.setVisible(R.id.iv_send, false);
            int resId = R.id.iv_receive;
            ProcessImageView imageView = holder.getView(resId);
            holder.setGone(R.id.layout_receiver, true);
            holder.setVisible(resId, true);
            holder.setOnClickListener(resId, view -> onReceiveImageClick(message, view));
            ViewGroup.LayoutParams params = resizeImageView(imageView, maxWidth, maxHeight, width, height);
            imageView.setOnLongClickListener(view -> onReceiveImageLongClick(holder, message, position, view));
            updateProgress(message, bean.progressInt, holder);

            FaceImageView faceImageView = imageView.getIvContent();
            faceImageView.setSize(params.width, params.height);
            faceImageView.setPlaceholder(new ColorDrawable(mContext.getResources().getColor(R.color.common_color_bg_light)));
            faceImageView.setCornerRadii(DensityUtil.dp2px(mContext, padding[1]),
                    DensityUtil.dp2px(mContext, padding[0]),
                    DensityUtil.dp2px(mContext, padding[2]),
                    DensityUtil.dp2px(mContext, padding[3]));

            faceImageView.loadImage(bean.uri.getPath());
        } else {
            holder.setGone(R.id.layout_sender, true);
            int resId = R.id.iv_send;
            holder.setVisible(resId, true);
            holder.setGone(R.id.layout_receiver, false);
            holder.setVisible(R.id.iv_receive, false);
            ProcessImageView imageView = holder.getView(resId);
            holder.setOnClickListener(resId, view -> onSendImageClick(message, view));
            ViewGroup.LayoutParams params = resizeImageView(imageView, maxWidth, maxHeight, width, height);
            if (bean.fakeId != 0) {
                try {
                    params = imageView.getLayoutParams();
                    ExifInterface exif = new ExifInterface(bean.uri.getPath());
                    int angle = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    //处理图片旋转问题
                    if (angle == 6 || angle == 8) {
                        int temp = params.height;
                        params.height = params.width;
                        params.width = temp;
                    }
                    imageView.setLayoutParams(params);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            updateProgress(message, bean.progressInt, holder);
            FaceImageView faceImageView = imageView.getIvContent();
            faceImageView.setSize(params.width, params.height);
            faceImageView.setPlaceholder(new ColorDrawable(mContext.getResources().getColor(R.color.common_color_bg_light)));
            faceImageView.setCornerRadii(DensityUtil.dp2px(mContext, padding[0]),
                    DensityUtil.dp2px(mContext, padding[1]),
                    DensityUtil.dp2px(mContext, padding[3]),
                    DensityUtil.dp2px(mContext, padding[2]));
            faceImageView.loadImage(bean.uri.getPath());
            imageView.setOnLongClickListener(view -> onSendImageLongClick(holder, message, position, view));
            holder.setOnClickListener(R.id.send_state, view -> onSendStateClick(holder, message, position, view));
        }
    }

    protected void showReceiveMenu(BaseViewHolder holder, DisplayMessage message, int position) {
        selectedIds.clear();
        selectedIds.add(BaseMessageItemProvider.deleteText);

        ConversationActionPopupWindow popupWindow = new ConversationActionPopupWindow(mContext, selectedIds, Gravity.START);
        popupWindow.show(holder.getView(R.id.iv_receive), 0,
                which -> onReceivePopupItemClick(holder, message, position, which));
        this.popupWindow = popupWindow;
        popupWindow.setOnDismissListener(() -> onReceivePopupDismiss());
    }

    protected void showSendMenu(BaseViewHolder holder, DisplayMessage message, int position) {
        selectedIds.clear();
        selectedIds.add(BaseMessageItemProvider.deleteText);

        ConversationActionPopupWindow popupWindow = new ConversationActionPopupWindow(mContext, selectedIds, Gravity.END);
        popupWindow.show(holder.getView(R.id.iv_send), 0,
                which -> onSendPopupItemClick(holder, message, position, which));
        this.popupWindow = popupWindow;
        popupWindow.setOnDismissListener(() -> onSendPopupDismiss());
    }

    /**
     * 调整Image尺寸
     */
    public ViewGroup.LayoutParams resizeImageView(View imageView, int maxWidth, int maxHeight, int itemRealWidth, int itemRealHeight) {
        int minWidth = SizeUtils.dp2px(165);
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        int width = 0;
        int height = 0;
        if (itemRealWidth >= itemRealHeight) {

            int maxLen = Math.min(maxWidth, itemRealWidth);
            width = Math.max(maxLen, minWidth);
            height = width * itemRealHeight / itemRealWidth;
            params.width = width;
            params.height = height;
        } else {

            int maxLen = Math.min(maxHeight, itemRealHeight);
            width = maxLen * itemRealWidth / itemRealHeight;
            height = maxLen;

            params.width = width;
            params.height = height;

            if (width < minWidth) {
                params.width = minWidth;
                params.height = minWidth * itemRealHeight / itemRealWidth;
            }
        }
        imageView.setLayoutParams(params);
        return params;
    }
}
