package vchat.contacts.widget;

import android.content.Context;
import android.widget.FrameLayout;

import com.kevin.core.imageloader.FaceImageView;
import com.kevin.core.utils.DensityUtil;

/**
 * A rounded banner picture above a list; the host sets its size and its click.
 */
public class BannerView extends FrameLayout {

    private final FaceImageView imageView;

    public BannerView(Context context) {
        super(context);
        imageView = new FaceImageView(context);
        imageView.setCornerRadius(DensityUtil.dp2px(context, 8));
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setImageUrl(String url) {
        imageView.load(url);
    }

    /** Shows the local picture until the one at url has loaded. */
    public void setImage(int placeholderRes, String url) {
        imageView.setPlaceholder(placeholderRes);
        imageView.load(url);
    }
}
