package vchat.common.widget.mediagallery;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import java.util.ArrayList;

import vchat.common.entity.MediaGalleryInfo;

/**
 * Swipeable gallery of pictures and videos with a "page/count" indicator. In preview mode the
 * pages are thumbnails and a tap opens the full-screen MediaGalleryActivity at that page; in full
 * mode the pages are the zoomable picture and the video player.
 * The pager sits inside a frame, so each page finds this view two parents above its container.
 */
public class MediaGalleryView extends FrameLayout implements BaseMgFragment.IBaseMg {

    private final ViewPager viewPager;
    private final TextView indicator;
    private boolean previewMode = true;
    private ArrayList<MediaGalleryInfo> data = new ArrayList<>();

    public MediaGalleryView(Context context) {
        this(context, null);
    }

    public MediaGalleryView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // This extra frame is what puts this view two parents above the pager. The pages rely on
        // that distance to find it.
        FrameLayout pagerFrame = new FrameLayout(context);
        viewPager = new ViewPager(context);
        // Fragment pager adapters place their pages by the container's id, so the pager needs one.
        viewPager.setId(generateViewId());
        pagerFrame.addView(viewPager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        indicator = new TextView(context);
        indicator.setTextColor(Color.WHITE);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        indicator.setPadding(pad, pad, pad, pad);
        pagerFrame.addView(indicator, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        addView(pagerFrame, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator(position);
            }
        });
    }

    /**
     * The mode is read while pages are built, so set it before setData.
     */
    public void setIsPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    /** One page per item, a video page for a video and a picture page otherwise. */
    public void setData(ArrayList<MediaGalleryInfo> list, FragmentManager fragmentManager) {
        data = list == null ? new ArrayList<>() : list;
        FragmentPagerItems.Creator creator = FragmentPagerItems.with(getContext());
        for (MediaGalleryInfo info : data) {
            Bundle args = new Bundle();
            // The page fragments read these keys.
            args.putParcelable("media_gallery_info", info);
            args.putBoolean("key_mode", previewMode);
            creator.add("", info.isVideo() ? MGVideoFragment.class : MGPicFragment.class, args);
        }
        // Every call installs a new adapter and resets the indicator to the first page.
        viewPager.setAdapter(new MgFragmentPagerAdapterCompat(fragmentManager, creator.create()));
        showIndicator(0);
    }

    public void setCurrentItem(int position) {
        // Moving to the page already shown fires no page change, so the indicator is set here as
        // well.
        viewPager.setCurrentItem(position, false);
        showIndicator(position);
    }

    private void showIndicator(int position) {
        // position counts from 0, so position 2 of 5 items reads "3/5". No items means no text.
        indicator.setText(data.isEmpty() ? "" : (position + 1) + "/" + data.size());
    }

    /** A tap on a preview page opens the full-screen gallery at that page. */
    @Override
    public boolean onItemClick(int pos) {
        // False leaves the tap to the page itself, as in full mode.
        if (!previewMode || data.isEmpty()) {
            return false;
        }
        MediaGalleryActivity.launch(getContext(), data, pos);
        return true;
    }
}
