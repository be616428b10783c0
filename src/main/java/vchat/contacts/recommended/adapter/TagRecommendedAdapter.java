/*
 * Binds each RecommendUser to a card showing a square cover picture, avatar, name, signature, sex
 * styling, age, constellation icon and country flag. Every bind also passes the user to the
 * registered ITagUserReport, so the listener hears about a user again each time its row is
 * rebound. vipMode switches the name color, avatar decoration and VIP logo handling; itemWidth,
 * fixed at construction, sets the size of the square cover picture.
 */
package vchat.contacts.recommended.adapter;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.kevin.core.app.KlCore;
import com.kevin.core.imageloader.FaceImageView;
import com.kevin.core.utils.DensityUtil;

import java.util.Calendar;

import org.jetbrains.annotations.NotNull;

import vchat.common.entity.RecommendUser;
import vchat.common.greendao.user.UserBg;
import vchat.common.helper.ConstellationHelper;
import vchat.common.manager.CountryManager;
import vchat.common.mvp.IExec;
import vchat.common.mvp.LocaleException;
import vchat.common.mvp.RxTools2Kt;
import vchat.common.widget.UserAvatarView;
import vchat.common.widget.UserNameView;
import vchat.contacts.R;

public class TagRecommendedAdapter extends BaseQuickAdapter<RecommendUser, BaseViewHolder> {
    /**
     * Screen width minus 32dp of margin. Example: a 1080px screen at density 3 gives 1080 - 96 =
     * 984px.
     */
    int itemWidth = 0;
    ITagUserReport reportListener = null;
    boolean vipMode = false;

    /**
     * In vipMode the item layout must contain username_viplogo, because convert looks that view
     * up.
     */
    public TagRecommendedAdapter(int layoutResId, boolean vipMode) {
        super(layoutResId);
        this.vipMode = vipMode;
        itemWidth = DensityUtil.getScreenWidth() - DensityUtil.dip2px(KlCore.getAppContext(), 16 + 16);
    }

    public TagRecommendedAdapter(int layoutResId) {
        super(layoutResId);
        itemWidth = DensityUtil.getScreenWidth() - DensityUtil.dip2px(KlCore.getAppContext(), 16 + 16);
    }


    /**
     * Looks up user.nation in CountryManager's map inside doInBackground; a missing entry gives
     * null, and the flag view is left untouched. Errors are ignored.
     */
    private void loadCountryFlag(FaceImageView flagView, RecommendUser user) {
        RxTools2Kt.exec(new IExec<CountryManager.Country>() {
            @Override
            public void onSuccess(CountryManager.Country o) {
                if (o != null) {
                    int corner = DensityUtil.dip2px(mContext, 4f);
                    flagView.setCornerRadius(corner);
                    flagView.load(o.getFlag());
                }
            }

            @Override
            public CountryManager.Country doInBackground() throws Exception {
                return CountryManager.Companion.getInstance().getCountryMap().get(user.nation);
            }

            @Override
            public void onError(@NotNull LocaleException e) {

            }
        });
    }

    @Override
    protected void convert(BaseViewHolder helper, RecommendUser user) {
        final FaceImageView pic = helper.getView(R.id.recommend_pic);
        final AppCompatImageView constellationIcon = helper.getView(R.id.constellation_icon);
        final AppCompatImageView sexIcon = helper.getView(R.id.user_sex_icon);
        final AppCompatTextView age = helper.getView(R.id.user_age);
        final FaceImageView countryFlag = helper.getView(R.id.country_flag);
        final UserAvatarView userAvatar = helper.getView(R.id.user_avatar);
        final UserNameView nameView = helper.getView(R.id.user_name);
        final AppCompatTextView signature = helper.getView(R.id.user_signature);
        final AppCompatImageView userChat = helper.getView(R.id.user_chat);
        final ImageView videoFlag = helper.getView(R.id.video_flag);
        final LinearLayout userAttrLayout = helper.getView(R.id.user_attr_layout);
        ConstraintLayout bottomLayout = helper.getView(R.id.bottom_layout);
        // Only layouts that contain bottom_layout register it as a clickable child.
        if (bottomLayout != null) {
            helper.addOnClickListener(R.id.bottom_layout);
        }

        helper.addOnClickListener(R.id.user_chat);

        // Reports on every bind, including rebinds; the fragment removes duplicates with its
        // reportedUsers set.
        if (reportListener != null) {
            reportListener.onUserReport(user);
        }
        UserBg[] userBgs = user.getBackground_img();
        // Reset first, because a recycled holder may still show the flag from an earlier row.
        videoFlag.setVisibility(View.GONE);
        if (userBgs != null && userBgs.length > 0) {
            UserBg bg = userBgs[0];
            pic.resize(itemWidth, itemWidth);
            pic.setPlaceholder(new ColorDrawable(0xfff5f5f5));
            pic.load(bg.getThumbnail());
            // A background of type 0 hides the video flag; any other type shows it.
            if (bg.getType() == 0) {
                videoFlag.setVisibility(View.GONE);
            } else {
                videoFlag.setVisibility(View.VISIBLE);
            }
        } else {
            // With no background image, the avatar fills the cover in its place, at the same size
            // and with the same placeholder.
            pic.resize(itemWidth, itemWidth);
            pic.setPlaceholder(new ColorDrawable(0xfff5f5f5));
            pic.load(user.getAvatar());
        }
        userAvatar.setUser(user);
        nameView.setText(user.getNickname());
        if (vipMode) {
            ImageView vipLogo = helper.getView(R.id.username_viplogo);
            userAvatar.showDecoration(false);
            if (user.getVip() != 0) {
                vipLogo.setVisibility(View.VISIBLE);
            } else {
                vipLogo.setVisibility(View.GONE);
            }
            nameView.bindUser(user, ContextCompat.getColor(KlCore.getAppContext(), R.color.common_text_color_main));
        } else {
            userAvatar.setDecorationSize(15, 15);
            nameView.bindUser(user, ContextCompat.getColor(KlCore.getAppContext(), R.color.white));
        }

        signature.setText(user.getSign());
        // Sex 1 gets the male styling; every other value gets the female styling.
        if (user.getSex() == 1) {
            userAttrLayout.setBackgroundResource(R.drawable.recommend_user_attr_male_bg);
            sexIcon.setImageResource(R.mipmap.ic_male);
        } else {
            userAttrLayout.setBackgroundResource(R.drawable.recommend_user_attr_female_bg);
            sexIcon.setImageResource(R.mipmap.ic_female);
        }

        user.afterJsonBind();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(user.getBirthdayTime());
        constellationIcon.setImageResource(ConstellationHelper.getConstellationIcon(calendar));
        // A null age shows "0", the same as an age of zero.
        if (user.getAge() == null || user.getAge() == 0) {
            age.setText("0");
        } else {
            age.setText(String.valueOf(user.getAge()));
        }
        // Loaded last because the flag arrives later, in onSuccess, once the lookup finishes.
        loadCountryFlag(countryFlag, user);
    }

    public void setReportListener(ITagUserReport reportListener) {
        this.reportListener = reportListener;
    }

    public interface ITagUserReport {
        void onUserReport(RecommendUser user);
    }
}
