/*
 * Shown after chat messages have cost diamonds. The tip states the total as 3 × the per-message
 * charge, using a singular or plural string. Like the add-friend dialog, it asks the presenter for
 * product 8001 and shows the price through showProduct. The price button logs "1006" and opens a
 * RoomPayListDialog with source "42" but leaves this dialog open. The underlined continue link
 * logs "1007" and closes it.
 */
package vchat.common.widget.dialog;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.kevin.core.imageloader.FaceImageView;

import java.util.List;

import vchat.common.R;
import vchat.common.analytics.Analytics;
import vchat.common.entity.ChargeInfo;
import vchat.common.entity.ProductInfo;
import vchat.common.greendao.user.UserBase;
import vchat.common.mvp.CenterFragmentDialog;
import vchat.common.pay.ProductContract;
import vchat.common.pay.ProductPresenter;

public class MsgToVipDialog extends CenterFragmentDialog<ProductPresenter> implements ProductContract.View {
    private UserBase user;
    private ChargeInfo chargeInfo;
    private AppCompatTextView priceView;
    /**
     * With this constructor every field stays null and no show event is logged. The tips text then
     * keeps its layout value.
     */
    public MsgToVipDialog() {

    }


    /**
     * The show event "1005" is logged when the object is built, not when it is displayed.
     */
    public MsgToVipDialog(UserBase user, ChargeInfo chargeInfo) {
        this.user = user;
        this.chargeInfo = chargeInfo;
        Analytics.getInstance().trackShow("1005");
    }

    /**
     * False, so only the continue link closes the dialog.
     */
    @Override
    protected boolean isTouchOutsideCancelable() {
        return false;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_msg_to_vip, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppCompatTextView contnueTv = view.findViewById(R.id.continue_btn);
        AppCompatTextView tipsTv = view.findViewById(R.id.tv_tips);
        priceView = view.findViewById(R.id.tv_action);
        priceView.setOnClickListener(this::onPayClick);
        contnueTv.setOnClickListener(this::onContinueClick);
        FaceImageView avatarImageView = view.findViewById(R.id.face_image_view);
        // user is null when the system recreates this dialog through the no-argument constructor,
        // so the avatar is loaded only when user is set.
        avatarImageView.prepare();
        if (user != null) {
            avatarImageView.loadImage(user.getAvatar());
        }
        // setFlags replaces the whole flag set, which clears anti-aliasing. The next line turns it
        // back on.
        contnueTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        contnueTv.getPaint().setAntiAlias(true);

        // With no chargeInfo, the tip text is left unchanged. Otherwise the shown total is 3 × the
        // charge: 2 gives "6" with the plural string, 1 gives "3" (also plural), and only a charge
        // of 0 or less yields a total ≤ 1 and the singular string.
        if(chargeInfo != null) {
            if(3L * (chargeInfo.getNormal_message_charge_num()) > 1L) {
                tipsTv.setText(getString(R.string.you_ve_spent_diamonds_chatting, String.valueOf(3L * (chargeInfo.getNormal_message_charge_num())), user.getShowNickname()));
            }else{
                tipsTv.setText(getString(R.string.you_ve_spent_diamond_chatting, String.valueOf(3L * (chargeInfo.getNormal_message_charge_num())), user.getShowNickname()));
            }
        }
        // The result arrives in showProduct, which writes to priceView, assigned above.
        presenter.loadProduct(8001);
    }

    /**
     * The dialog is not dismissed here, so it stays open beneath the pay list. The tap does
     * nothing beyond logging until the product has loaded.
     */
    private void onPayClick(View view) {
        Analytics.getInstance().trackClick("1006");
        if(productInfo!=null)
            new RoomPayListDialog(productInfo, "42").showDialog(getParentFragmentManager());


    }

    private void onContinueClick(View view) {
        Analytics.getInstance().trackClick("1007");
        dismiss();
    }

    @Override
    protected ProductPresenter createPresenter() {
        return new ProductPresenter();
    }

    private ProductInfo productInfo;
    @Override
    public void showProduct(ProductInfo productInfo) {
        // It is stored before the null check, so a null result also resets productInfo. Prices
        // over 5 characters have their first 5 characters bolded.
        this.productInfo = productInfo;
        if (productInfo == null) {
            return;
        }
        String price = productInfo.getDisplay_country_price();
        if(price.length()>5) {
            SpannableString spannableString = new SpannableString(price);
            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
            spannableString.setSpan(boldSpan, 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            priceView.setText(spannableString);
        }else{
            priceView.setText(productInfo.getDisplay_country_price());
        }
    }

    /**
     * Left empty because only the single-product callback is used.
     */
    @Override
    public void showProducts(@org.jetbrains.annotations.Nullable List<ProductInfo> list, long vipBuyID) {

    }
}
