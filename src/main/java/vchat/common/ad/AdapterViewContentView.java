package vchat.common.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The container of a list row that shows a native ad; NativeAdMaker.bindAdView fills it.
 */
public class AdapterViewContentView extends FrameLayout {

    /**
     * The attribute constructors let the view be inflated from layout XML.
     */
    public AdapterViewContentView(Context context) {
        super(context);
    }

    public AdapterViewContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdapterViewContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
