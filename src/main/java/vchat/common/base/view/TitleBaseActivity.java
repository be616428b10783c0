package vchat.common.base.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.innotech.deercommon.ui.FaceToolbar;

import vchat.common.mvp.ForegroundActivity;
import vchat.common.mvp.ForegroundPresenter;

/**
 * Screen with a title bar above its layout: the bar (back arrow, title, right actions) is put on
 * top of whatever layout getLayoutId gives, so layouts carry only their own content.
 */
public abstract class TitleBaseActivity<P extends ForegroundPresenter> extends ForegroundActivity<P> {

    protected FaceToolbar titleBar;

    @Override
    protected void setContentViewInternal(int layoutResID, boolean toBeInited) {
        // super puts the layout into android.R.id.content; it is then lifted out and hung under
        // the title bar.
        super.setContentViewInternal(layoutResID, toBeInited);
        ViewGroup content = findViewById(android.R.id.content);
        // The first child is taken as the page layout, so super must have added that view first.
        View page = content.getChildAt(0);
        content.removeView(page);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        titleBar = new FaceToolbar(this);
        root.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1: the page takes whatever height the title bar leaves.
        root.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        content.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Null until setContentViewInternal has run.
     */
    public FaceToolbar getTitleBar() {
        return titleBar;
    }
}
