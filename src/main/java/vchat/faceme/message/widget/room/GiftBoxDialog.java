/*
 * onCreate builds the whole dialog in code: a rounded white card holding a title, the total
 * diamonds, an optional VIP-days line and a pay button. The window background is made transparent
 * so only the card's rounded shape shows. Pay taps go to whatever listener is set when the tap
 * happens, because the click lambda reads the field at that moment.
 */
package vchat.faceme.message.widget.room;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import vchat.common.entity.GiftInfo;
import vchat.common.entity.ProductInfo;
import vchat.faceme.message.R;

/**
 * The offer of a voice-room gift pack: what the pack's product gives (diamonds, bonus diamonds,
 * VIP days) and its price, with a button to buy it; the screen decides what buying does.
 */
public class GiftBoxDialog extends Dialog {

    /**
     * May be null; the dialog then shows the generic pack title and a disabled pay button.
     */
    private final GiftInfo giftInfo;
    private View.OnClickListener onPayClickListener;

    public GiftBoxDialog(Context context, GiftInfo giftInfo) {
        super(context);
        this.giftInfo = giftInfo;
    }

    public void setOnPayClickListener(View.OnClickListener listener) {
        this.onPayClickListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        float density = context.getResources().getDisplayMetrics().density;
        // 20 dp converted by truncation: density 3 gives 60 px.
        int padding = (int) (20 * density);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(12 * density);
        content.setBackground(background);

        // Null when either the gift info or its product is missing.
        ProductInfo product = giftInfo == null ? null : giftInfo.getProduct_info();
        TextView title = line(context, 18, Color.BLACK);
        title.setText(product != null ? product.getName() : context.getString(R.string.room_gift_pack));
        content.addView(title);
        if (product != null) {
            TextView diamonds = line(context, 14, Color.DKGRAY);
            // Base and bonus diamonds are shown as one sum: 100 + 20 appears as 120.
            diamonds.setText(context.getString(R.string.gift_box_diamonds, product.getDiamond() + product.getGift_diamond()));
            content.addView(diamonds);
            // The VIP line is added only when the product grants at least one day.
            if (product.getVip_day() > 0) {
                TextView vip = line(context, 14, Color.DKGRAY);
                vip.setText(context.getString(R.string.gift_box_vip_days, product.getVip_day()));
                content.addView(vip);
            }
        }
        TextView pay = line(context, 16, Color.WHITE);
        pay.setGravity(Gravity.CENTER);
        int buttonPadding = (int) (10 * density);
        // The side padding is twice the vertical padding: 20 dp left and right, 10 dp top and
        // bottom.
        pay.setPadding(buttonPadding * 2, buttonPadding, buttonPadding * 2, buttonPadding);
        GradientDrawable button = new GradientDrawable();
        button.setColor(0xFFFF5A6F);
        button.setCornerRadius(22 * density);
        pay.setBackground(button);
        pay.setText(product != null ? context.getString(R.string.gift_box_buy, product.getDisplay_country_price())
                : context.getString(R.string.gift_box_buy, ""));
        LinearLayout.LayoutParams payParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        payParams.topMargin = padding;
        content.addView(pay, payParams);
        // With no product the button is disabled, so the pay listener cannot fire for an empty
        // offer.
        pay.setEnabled(product != null);
        pay.setOnClickListener(v -> {
            if (onPayClickListener != null) {
                onPayClickListener.onClick(v);
            }
        });
        setContentView(content);
        // Guarded because getWindow can return null; the transparent background lets the card's
        // corners show.
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setCanceledOnTouchOutside(true);
    }

    /**
     * Builds a plain TextView; the size goes through setTextSize, whose default unit is sp.
     */
    private static TextView line(Context context, int sizeSp, int color) {
        TextView text = new TextView(context);
        text.setTextSize(sizeSp);
        text.setTextColor(color);
        return text;
    }
}
