package vchat.faceme.message.room.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.kevin.core.imageloader.FaceImageView;

import java.util.List;

import vchat.common.entity.GiftsUserBean;
import vchat.faceme.message.utily.RoomGiftUserManager;

/**
 * The seated users a voice-room gift can go to: avatar and name; the user selected in
 * RoomGiftUserManager gets a ring around the avatar.
 */
public class RoomGiftUserAdapter extends BaseQuickAdapter<GiftsUserBean, BaseViewHolder> {

    public RoomGiftUserAdapter(List<GiftsUserBean> users) {
        super(users);
    }

    @Override
    protected BaseViewHolder onCreateDefViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        FaceImageView avatar = new FaceImageView(context);
        avatar.asCircle();
        int size = (int) (40 * density);
        cell.addView(avatar, new LinearLayout.LayoutParams(size, size));
        TextView name = new TextView(context);
        name.setTextColor(Color.WHITE);
        name.setTextSize(10);
        name.setSingleLine(true);
        name.setMaxWidth((int) (56 * density));
        cell.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        cell.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new UserHolder(cell, avatar, name);
    }

    @Override
    protected void convert(BaseViewHolder helper, GiftsUserBean item) {
        UserHolder holder = (UserHolder) helper;
        holder.avatar.loadUrl(item.getImageUrl());
        holder.name.setText(item.getText());
        int position = helper.getAdapterPosition() - getHeaderLayoutCount();
        if (position == RoomGiftUserManager.getInstance().getSelectedPosition()) {
            holder.avatar.setBorder(Color.parseColor("#FF4081"), (int) (2 * holder.itemView.getResources().getDisplayMetrics().density));
        } else {
            holder.avatar.clearBorder();
        }
    }

    static class UserHolder extends BaseViewHolder {
        final FaceImageView avatar;
        final TextView name;

        UserHolder(LinearLayout cell, FaceImageView avatar, TextView name) {
            super(cell);
            this.avatar = avatar;
            this.name = name;
        }
    }
}
