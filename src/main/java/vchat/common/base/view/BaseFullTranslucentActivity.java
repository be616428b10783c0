package vchat.common.base.view;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import vchat.common.R;
import vchat.common.mvp.ForegroundActivity;
import vchat.common.mvp.ForegroundPresenter;

/**
 * Base of the screens that float over the one below (ad guide, gift panels): the window fills the
 * screen, reaches under the status and navigation bars, and is see-through wherever the layout
 * draws nothing (the see-through part needs a translucent theme on the activity in the manifest).
 */
public abstract class BaseFullTranslucentActivity<P extends ForegroundPresenter> extends ForegroundActivity<P> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Window window = getWindow();
        // Without a transparent background, the window paints over the screen below where the
        // layout draws nothing.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Match-parent both ways so the window fills the screen instead of wrapping its content.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        super.onCreate(savedInstanceState);
        // 1: full screen under a transparent status bar, 2: translucent navigation bar
        setStatusBarMode(1 | 2);
    }

    @Override
    protected int getStatusBarColorRes() {
        // Transparent so the layout or the screen below shows in the status bar area.
        return R.color.common_transparent;
    }

    @Override
    protected boolean shouldUseLightStatusBar() {
        return false;
    }
}
