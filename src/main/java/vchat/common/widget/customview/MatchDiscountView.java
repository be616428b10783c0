/*
 * Shows one product pack from a ProductInfo. The view inflates a fixed layout once and keeps its
 * four text views. Each setProductInfo call then rewrites the match count and price, and decides
 * whether the struck-through original price and the percentage off are shown. The same view can be
 * bound again to a different pack.
 */
package vchat.common.widget.customview;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import vchat.common.R;
import vchat.common.entity.ProductInfo;

/**
 * One match-times pack of the top-up dialog: how many matches, the price, and the original price
 * struck through with the saving in percent when the pack is discounted.
 */
public class MatchDiscountView extends FrameLayout {

    private final TextView times;
    private final TextView price;
    private final TextView originPrice;
    private final TextView discount;

    public MatchDiscountView(@NonNull Context context) {
        this(context, null);
    }

    public MatchDiscountView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MatchDiscountView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_match_discount, this, true);
        times = findViewById(R.id.match_discount_times);
        price = findViewById(R.id.match_discount_price);
        originPrice = findViewById(R.id.match_discount_origin);
        discount = findViewById(R.id.match_discount_off);
        // The strike-through flag is set once here, so the original price is always crossed out
        // whenever it is visible.
        originPrice.setPaintFlags(originPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    /** Shows the pack; the original price and the saving only when it costs less than before. */
    public void setProductInfo(ProductInfo info) {
        times.setText(getContext().getString(R.string.match_discount_times, info.getMatch_times()));
        price.setText(info.getDisplay_country_price());
        // The origin_price > 0 test also keeps the division below from dividing by zero.
        boolean discounted = info.getOrigin_price() > info.getReal_price() && info.getOrigin_price() > 0;
        if (discounted) {
            // The saving is one minus the ratio of the real price to the original price, scaled to
            // percent and rounded.
            int off = (int) Math.round((1 - info.getReal_price() / info.getOrigin_price()) * 100);
            String origin = info.getDisplay_country_origin_price();
            // If there is no localized original price string, the raw number is shown instead.
            originPrice.setText(TextUtils.isEmpty(origin) ? String.valueOf(info.getOrigin_price()) : origin);
            discount.setText(getContext().getString(R.string.match_discount_off, off));
        }
        // When the pack is not discounted, the old texts from an earlier binding stay in the
        // views, but the views are hidden.
        originPrice.setVisibility(discounted ? View.VISIBLE : View.GONE);
        discount.setVisibility(discounted ? View.VISIBLE : View.GONE);
    }
}
