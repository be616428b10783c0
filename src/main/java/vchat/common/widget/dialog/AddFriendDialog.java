/*
 * Invites the user to add a contact before a call, with tip and button text chosen by call type.
 * The add button reports to the Listener and closes. Once onViewCreated has set up the views, it
 * asks the presenter for product 8001. The presenter answers through showProduct, which stores the
 * product and fills the price button. Tapping the price opens a RoomPayListDialog for that product
 * with source "43". Either button closes this dialog.
 */
package vchat.common.widget.dialog;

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
import androidx.fragment.app.FragmentManager;

import com.kevin.core.imageloader.FaceImageView;

import java.util.List;

import vchat.common.R;
import vchat.common.analytics.Analytics;
import vchat.common.entity.ProductInfo;
import vchat.common.greendao.im.ImCallMessageBean;
import vchat.common.greendao.user.UserBase;
import vchat.common.mvp.CenterFragmentDialog;
import vchat.common.pay.ProductContract;
import vchat.common.pay.ProductPresenter;

public class AddFriendDialog extends CenterFragmentDialog<ProductPresenter> implements ProductContract.View {
    private UserBase user;
    private ImCallMessageBean.CallType callType;
    private AppCompatTextView priceView;

    /**
     * The no-argument constructor leaves user, callType and listener null. onViewCreated then
     * skips the avatar and tip text and takes the voice-call branch.
     */
    public AddFriendDialog() {
    }

    public AddFriendDialog(UserBase user, ImCallMessageBean.CallType callType, Listener listener) {
        this.user = user;
        this.callType = callType;
        this.listener = listener;
    }

    private Listener listener;

    /**
     * If the product has not arrived yet, the tap only closes the dialog and opens no pay list.
     */
    private void onBuyClick(View view) {
        if(productInfo != null)
            new RoomPayListDialog(productInfo, "43").showDialog(getParentFragmentManager());
        dismiss();
    }

    private void onAddClick(View view) {
        // The listener is optional; without it, the tap just dismisses.
        if(listener!=null)
            listener.onAddFriend();
        dismiss();
    }

    @Override
    public void showDialog(FragmentManager manager) {
        super.showDialog(manager);
        // The show event is logged after the base class has handled the show request.
        Analytics.getInstance().trackShow("1002");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_add_friend, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppCompatTextView addFriendTv = view.findViewById(R.id.add_friend);
        AppCompatTextView tipsTv = view.findViewById(R.id.tv_tips);
        priceView = view.findViewById(R.id.tv_action);
        priceView.setOnClickListener(this::onBuyClick);
        addFriendTv.setOnClickListener(this::onAddClick);
        FaceImageView avatarImageView = view.findViewById(R.id.face_image_view);
        if(user != null) {
            avatarImageView.prepare();
            avatarImageView.loadImage(user.getAvatar());
        }
        // Only CALL_VIDEO selects the video strings. Any other call type, including null, gets the
        // voice-call texts.
        if(callType == ImCallMessageBean.CallType.CALL_VIDEO) {
            if (user != null) {
                tipsTv.setText(getString(R.string.you_can_enjoy_video_call, user.getShowNickname()));
            }
            addFriendTv.setText(getString(R.string.add_friend_to_use_video_call));
        }else {
            if (user != null) {
                tipsTv.setText(getString(R.string.you_can_enjoy_voice_call, user.getShowNickname()));
            }
            addFriendTv.setText(getString(R.string.add_friend_to_use_voice_call));
        }

        // priceView is assigned above, so showProduct can write to it when the result comes back.
        presenter.loadProduct(8001);
    }

    @Override
    protected ProductPresenter createPresenter() {
        return new ProductPresenter();
    }

    private ProductInfo productInfo;
    @Override
    public void showProduct(ProductInfo productInfo) {
        // The field is stored before the null check, so a null result also clears any earlier
        // product and onBuyClick will not open the pay list.
        this.productInfo = productInfo;
        if (productInfo == null) {
            return;
        }
        String price = productInfo.getDisplay_country_price();
        // Prices longer than 5 characters get their first 5 characters in bold. For "US$9.99" (7
        // characters), "US$9." is bold and "99" is plain. A price of 5 or fewer characters is
        // shown unstyled.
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
     * Left empty because this dialog asks for a single product through showProduct.
     */
    @Override
    public void showProducts(@org.jetbrains.annotations.Nullable List<ProductInfo> list, long vipBuyID) {

    }

    public interface Listener{
        void onAddFriend();
    }
}
