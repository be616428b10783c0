/* Stand-in for the in-house deercommon MVP base activity (not served), written from its callers in
 * src/main/java. onCreate: the layout from getLayoutId() (or getLayoutResId()) is set and initView()
 * binds the ButterKnife fields and colours the status bar from getStatusBarColor(); then
 * initPresenter() creates the presenter (createPresenter) and attaches this activity to it; then the
 * hooks initView(Bundle), initViews(Bundle), onInitView(Bundle) and initData(Bundle) run in that
 * order. onDestroy detaches the presenter. showLoading/hideLoading put a progress overlay over the
 * content, showMessage shows a toast. */
package com.innotech.deercommon.base;

import android.os.Build;
import android.os.Bundle;

import com.alibaba.android.arouter.launcher.ARouter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.innotech.deercommon.basemvp.BasePresenter;
import com.innotech.deercommon.basemvp.IBaseView;

import butterknife.ButterKnife;

public abstract class BaseActivity<P extends BasePresenter> extends AppCompatActivity implements IBaseView {

    protected P presenter;
    protected P mPresenter;

    private View loadingView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // fills the screen's @Autowired route extras
        ARouter.getInstance().inject(this);
        int layoutId = getLayoutId();
        if (layoutId != 0) {
            setContentView(layoutId);
            initView();
        }
        initPresenter();
        initView(savedInstanceState);
        initViews(savedInstanceState);
        onInitView(savedInstanceState);
        initData(savedInstanceState);
        onCreate2(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroy();
    }

    protected int getLayoutId() {
        return getLayoutResId();
    }

    protected int getLayoutResId() {
        return 0;
    }

    @Nullable
    protected P createPresenter() {
        return null;
    }

    @SuppressWarnings("unchecked")
    protected void initPresenter() {
        presenter = createPresenter();
        mPresenter = presenter;
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    /** View setup after the layout is set: binds the ButterKnife fields and colours the status bar. */
    protected void initView() {
        ButterKnife.bind(this);
        int colorRes = getStatusBarColor();
        if (colorRes != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, colorRes));
        }
    }

    protected void initView(Bundle savedInstanceState) {
    }

    protected void initViews(Bundle savedInstanceState) {
    }

    protected void onInitView(Bundle savedInstanceState) {
    }

    /** Runs last in onCreate, once the view, the presenter and the data are set up. */
    protected void onCreate2(Bundle savedInstanceState) {
    }

    protected void initData(Bundle savedInstanceState) {
    }

    /** Colour resource for the status bar, 0 to leave it alone. */
    protected int getStatusBarColor() {
        return getStatusBarColorRes();
    }

    protected int getStatusBarColorRes() {
        return 0;
    }

    public void showLoading() {
        if (loadingView != null) {
            return;
        }
        ViewGroup content = findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        FrameLayout overlay = new FrameLayout(this);
        overlay.setClickable(true);
        ProgressBar progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);
        overlay.addView(progressBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        content.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loadingView = overlay;
    }

    public void hideLoading() {
        if (loadingView != null) {
            ViewGroup parent = (ViewGroup) loadingView.getParent();
            if (parent != null) {
                parent.removeView(loadingView);
            }
            loadingView = null;
        }
    }

    public void showMessage(String message) {
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }
}
