/*
 * Builds each gift cell in code, since the constructor passes no layout id, and binds a GiftBean
 * into it. onCreateDefViewHolder returns a GiftHolder that keeps direct references to the picture
 * and price views. convert casts the holder back to reach those views, so the two methods must
 * stay paired. The adapter starts with no data; items arrive through the base adapter's data
 * setters.
 */
package vchat.faceme.message.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.kevin.core.imageloader.FaceImageView;

import vchat.common.entity.GiftBean;

/**
 * The suggested gifts of the chat's gift strip: the gift's picture over its price in diamonds.
 * Showing a gift also puts its picture in the image cache, which sending it requires.
 */
public class GuideGiftAdapter extends BaseQuickAdapter<GiftBean, BaseViewHolder> {

    public GuideGiftAdapter() {
        super(null);
    }

    @Override
    protected BaseViewHolder onCreateDefViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        FaceImageView image = new FaceImageView(context);
        // The picture is a 44 dp square; at density 3 this is 132 px.
        int size = (int) (44 * density);
        cell.addView(image, new LinearLayout.LayoutParams(size, size));
        TextView price = new TextView(context);
        price.setTextColor(Color.DKGRAY);
        price.setTextSize(11);
        cell.addView(price, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        cell.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // convert casts to GiftHolder, so returning any other holder type here would fail at bind
        // time.
        return new GiftHolder(cell, image, price);
    }

    @Override
    protected void convert(BaseViewHolder helper, GiftBean item) {
        GiftHolder holder = (GiftHolder) helper;
        holder.image.loadUrl(item.getGiftUrl());
        // The price is shown as the bare number; a price of 50 shows as "50".
        holder.price.setText(String.valueOf(item.getGiftPrice()));
    }

    static class GiftHolder extends BaseViewHolder {
        final FaceImageView image;
        final TextView price;

        GiftHolder(LinearLayout cell, FaceImageView image, TextView price) {
            super(cell);
            this.image = image;
            this.price = price;
        }
    }
}
