/*
 * A VIP row view that inflates layout_item_vip, takes its title from the contentStr attribute of
 * the ItemMine attribute set, and wires its charge button. Tapping the button records a click
 * event and opens the VIP center page through LocalH5Provider, using the context saved at
 * construction.
 */
package vchat.account.login.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import vchat.account.R;
import vchat.account.R2;
import vchat.common.analytics.Analytics;
import vchat.common.manager.LocalH5Provider;

public class ItemVip extends LinearLayout {

    @BindView(R2.id.content)
    AppCompatTextView content;
    @BindView(R2.id.vip_charge)
    AppCompatTextView vipCharge;


    public ItemVip(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ItemVip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Kept from construction so the click handler has a context to open the page with.
     */
    private Context context;


    private void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.layout_item_vip, this);
        ButterKnife.bind(this);
        // Reuses ItemMine's attribute set, so XML for this view uses the same attribute names;
        // only contentStr sets text here.
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ItemMine, defStyle, 0);
        if (a != null) {
            if (a.hasValue(R.styleable.ItemMine_imageSrc)) {
            }

            if (a.hasValue(R.styleable.ItemMine_contentStr)) {
                final String string = a.getString(R.styleable.ItemMine_contentStr);
                setTitle(string);
            }
        }
        vipCharge.setOnClickListener(this::onVipChargeClicked);
    }

    private void onVipChargeClicked(View clickView) {
        Analytics.getInstance().trackClick("42");
        // Opens the VIP center page with the title "Vip Center" and the query "?from=3".
        LocalH5Provider.getInstance().openVipCenter(context, "Vip Center","?from=3");
    }

    /**
     * Changes the charge button's text; setTitle below changes the row's main text.
     */
    public void setActionTitle(String title) {
        vipCharge.setText(title);
    }

    public void setTitle(String title) {
        content.setText(title);
    }

}
