/*
 * Base for gallery page fragments: initView reads one MediaGalleryInfo and the thumbnail-mode flag
 * from the fragment arguments, and the pager adapter supplies the page index and click listener
 * through the setters.
 */
package vchat.common.widget.mediagallery;

import android.os.Bundle;
import android.view.View;

import com.innotech.deercommon.basemvp.BasePresenter;

import vchat.common.entity.MediaGalleryInfo;
import vchat.common.mvp.ForegroundFragment;

public abstract class BaseMgFragment extends ForegroundFragment {

    MediaGalleryInfo mediaInfo;
    boolean thumbnailMode = true;
    IBaseMg listener = null;
    int position = 0;

    @Override
    protected void initView(View view) {
        // Arguments must be set before the view is built, because the reads below dereference
        // them.
        Bundle arguments = getArguments();
        mediaInfo = arguments.getParcelable("media_gallery_info");
        // A missing key reads as false, which selects the full view rather than the field's
        // initial true.
        thumbnailMode = arguments.getBoolean("key_mode");
    }

    public void setListener(IBaseMg listener) {
        this.listener = listener;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    protected BasePresenter createPresenter() {
        return null;
    }

    /**
     * Receives the tapped page's pager index, as given to setPosition.
     */
    public interface IBaseMg {
        boolean onItemClick(int pos);
    }

}
