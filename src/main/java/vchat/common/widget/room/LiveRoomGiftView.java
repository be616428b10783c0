/*
 * Lays out one gift cell as a vertical, centered stack: a square picture, a single-line name and
 * the price. setGiftBean fills all three from a GiftBean.
 */
package vchat.common.widget.room;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kevin.core.imageloader.FaceImageView;

import vchat.common.entity.GiftBean;

/**
 * One gift of the night club / call gift panel: its picture, name and price in diamonds. Showing
 * the gift also puts its picture in the image cache, which sending it requires.
 */
public class LiveRoomGiftView extends LinearLayout {

    private final FaceImageView image;
    private final TextView name;
    private final TextView price;

    public LiveRoomGiftView(Context context) {
        this(context, null);
    }

    public LiveRoomGiftView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // dp sizes are converted with the screen density. At density 3, the 6dp padding becomes 18
        // px and the 56dp picture 168 px.
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (6 * density);
        setPadding(padding, padding, padding, padding);
        image = new FaceImageView(context);
        int size = (int) (56 * density);
        addView(image, new LayoutParams(size, size));
        name = new TextView(context);
        name.setTextColor(Color.WHITE);
        name.setTextSize(12);
        // A single line keeps a long gift name from making this cell taller than its neighbours.
        name.setSingleLine(true);
        addView(name);
        price = new TextView(context);
        price.setTextColor(0xFFFFD54F);
        price.setTextSize(11);
        addView(price);
    }

    /**
     * giftBean must not be null; each of its getters is called.
     */
    public void setGiftBean(GiftBean giftBean) {
        image.loadUrl(giftBean.getGiftUrl());
        name.setText(giftBean.getGitfName());
        // The price number is joined to a space and a fixed symbol string.
        price.setText(giftBean.getGiftPrice() + " \uD83D\uDC8E");
    }
}
