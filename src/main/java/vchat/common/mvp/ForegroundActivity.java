/*
 * Base activity that adds presenter plumbing on top of screenshot handling. It attaches extension
 * presenters alongside the main one, counts their running execs per type through a PresentersProxy
 * and hands the counts to a ForegroundViewProxy. initPresenter is final: it runs
 * onPrePresenterInit, where extensions must be registered, and attaches them before the superclass
 * sets up the main presenter. It also controls status and navigation bar appearance, and it routes
 * setContentView so view initialisation runs right after the layout is set.
 */
package vchat.common.mvp;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import vchat.common.R;

public abstract class ForegroundActivity<P extends ForegroundPresenter> extends ScreenShotLogActivity<P> implements ForegroundView
{

    private PresentersProxy presentersProxy = new PresentersProxy(this::onPresenterAction);
    /**
     * The proxy gets its context through getHostContext, which returns this activity itself.
     */
    private ForegroundViewProxy viewProxy = new ForegroundViewProxy(new ActivityContextProvider(this));

    /**
     * 在onPresenterInit之前初始化一些扩展Presenter
     */
    protected void onPrePresenterInit()
    {

    }

    @Override
    public final void onExecEnd(@NonNull ExecPresenter.Exec<?> exec)
    {
        presentersProxy.decrementExecCount(exec);
    }

    @Override
    protected final void initPresenter()
    {
        onPrePresenterInit();

        presentersProxy.attachView(this);
        super.initPresenter();
    }

    @Override
    protected int getStatusBarColorRes()
    {
        return R.color.white;
    }

    /**
     * 设置状态栏透明
     */
    protected void setStatusBarMode(int mode)
    {
        Window w = getWindow();
        View rootView = w.getDecorView();

        // Bit 1 of mode picks a transparent status bar with content drawn beneath it, and bit 2 a
        // translucent navigation bar; e.g. mode 3 enables both, mode 0 undoes both, and other bits
        // are ignored.
        boolean fullScreen = (mode & 1) != 0;
        if (fullScreen)
        {
            // From Lollipop the window paints a fully transparent status bar itself; older
            // versions fall back to the translucent status flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                /** 去掉状态栏透明 */
                w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                /** 由窗口绘制系统栏背景 */
                w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                /** 设置状态栏颜色全透明 */
                w.setStatusBarColor(Color.TRANSPARENT);

                int visibility = rootView.getSystemUiVisibility();
                /**
                 * 布局延伸到状态栏下方
                 */
                visibility = visibility |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                rootView.setSystemUiVisibility(visibility);

            }
            else
            {
                w.getAttributes().flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            }
        }
        else
        {
            // Reverses the full screen branch: both window flags and the two layout visibility
            // bits are removed, and other visibility bits are kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                w.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                );

                int visibility = rootView.getSystemUiVisibility();
                visibility = visibility &
                        (~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) &
                        (~View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

                rootView.setSystemUiVisibility(visibility);
            }
            else
            {
                w.getAttributes().flags &= (~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            }
        }

        boolean navigationTrans = (mode & 2) != 0;
        if (navigationTrans)
        {
            w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        else
        {
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

    }

    @Deprecated
    public ForegroundPresenter getPresenter()
    {
        return (ForegroundPresenter) presenter;
    }

    protected <EP extends ForegroundPresenter> EP getExtendPresenter(@NonNull  Class<EP> eClass)
    {
        // Lookup is by the exact class the presenter was registered under; an unregistered class
        // throws instead of returning null.
        ForegroundPresenter presenter = presentersProxy.getPresenter(eClass);
        if (presenter == null)
        {
            throw new RuntimeException(eClass + "这种类型的注册过了？在onCreateExtendPresenters里面执行registerExtendPresenter，注入扩展Presenter");
        }
        return (EP) presenter;
    }

    protected void onPresenterAction(int type, int count)
    {
        viewProxy.onExecCountChanged(type, count);
    }

    protected <EP extends ForegroundPresenter> void registerExtendPresenter(@NonNull EP p)
    {
        // Registration is refused once the proxy is attached, so call this only from
        // onPrePresenterInit; registering a class twice keeps the later presenter.
        if (presentersProxy.isAttached)
        {
            throw new RuntimeException("请在onCreateExtendPresenters方法中调用");
        }
        presentersProxy.addPresenter(p);
    }

    @Override
    protected void initView()
    {
        /** does nothing here; the base implementation is called from setContentViewInternal */
    }

    protected void setContentViewInternal(int layoutResID, boolean toBeInited)
    {
        // With toBeInited false the base initView is skipped, so a subclass can set the layout
        // without initialising views.
        super.setContentView(layoutResID);
        if (toBeInited)
        {
            super.initView();
        }
    }

    @Override
    public void setContentView(int layoutResID)
    {
        setContentViewInternal(layoutResID, true);
    }

    /**
     * Toggles the light status bar mode (dark status bar icons)
     */
    protected void setLightStatusBar(boolean light)
    {
        // Light status bar icons need API 23; on older versions this does nothing.
        if (Build.VERSION.SDK_INT >= 23)
        {
            View lView = getWindow().getDecorView();
            int vis = lView.getSystemUiVisibility();
            if (light)
            {
                vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            else
            {
                vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            lView.setSystemUiVisibility(vis);
        }
    }

    protected boolean shouldUseLightStatusBar() { return true; }

    @Override
    public final void onExecStart(@NonNull ExecPresenter.Exec<?> exec)
    {
        presentersProxy.incrementExecCount(exec);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The default true gives dark icons, which suit the white default from
        // getStatusBarColorRes.
        setLightStatusBar(shouldUseLightStatusBar());
    }

    @Override
    protected void onDestroy()
    {
        // Extension presenters and the view proxy are let go before the superclass finishes
        // destruction.
        presentersProxy.detachView();
        viewProxy.release();
        super.onDestroy();
    }

    private Context asContext()
    {
        return (Context) this;
    }

    public Context getHostContext()
    {
        return asContext();
    }
}
