/*
 * Shows one gallery image in one of two modes chosen by the base class's thumbnail flag. In
 * thumbnail mode a tappable image reports its pager position to the listener once something has
 * loaded. Otherwise a zoomable photo view closes the host activity when tapped. Both modes load
 * the media info's thumbnail URL.
 */
package vchat.common.widget.mediagallery;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.innotech.deercommon.basemvp.BasePresenter;
import com.kevin.core.imageloader.FaceImageView;
import com.kevin.core.imageloader.LoadingPhotoView;
import com.kevin.core.imageloader.OnImageLoadedListener;
import com.kevin.core.imageloader.internal.photoview.OnViewTapListener;

import vchat.common.R;

public class MGPicFragment extends BaseMgFragment {

    FaceImageView thumbnailView;
    LoadingPhotoView photoView;
    /**
     * Set true by the first progress callback and reset to false on failure, so clicks are ignored
     * until an image is showing.
     */
    boolean imageLoaded = false;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_mg_pic;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        thumbnailView = view.findViewById(R.id.face_image_view);
        photoView = view.findViewById(R.id.face_photo_view);
        if (thumbnailMode) {
            thumbnailView.setVisibility(View.VISIBLE);
            // A flat color drawable is shown while the image loads.
            thumbnailView.setPlaceholder(new ColorDrawable(0xfff5f5f5));
            thumbnailView.setOnImageLoadedListener(new OnImageLoadedListener() {

                @Override
                public void onLoadFailed(Throwable e) {
                    imageLoaded = false;
                }

                @Override
                public void onProgress(int max, int progress) {
                    imageLoaded = true;
                }
            });
            thumbnailView.loadUrl(mediaInfo.getThumbnail());
            // The click reaches the listener only after loading has progressed and only if the
            // adapter has set a listener.
            thumbnailView.setOnClickListener(v -> {
                if (imageLoaded && listener != null) {
                    listener.onItemClick(position);
                }
            });
        } else {
            photoView.setVisibility(View.VISIBLE);
            photoView.loadUrl(mediaInfo.getThumbnail());
            // Taps go through the inner photo view's tap listener, not a click listener;
            // getActivity returns null once the fragment is detached, hence the check.
            photoView.getPhotoView().setOnViewTapListener(new OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                }
            });
        }

    }


    @Override
    protected BasePresenter createPresenter() {
        return null;
    }


}
