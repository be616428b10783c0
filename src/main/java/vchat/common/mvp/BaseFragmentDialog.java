/*
 * Base dialog fragment that wires an optional main presenter and extension presenters to itself,
 * and passes their running execs, counted per type, to a ForegroundViewProxy. Extension presenters
 * are registered in initExtendPresenters and attached together once the view exists. The main
 * presenter from createPresenter is attached after them. All are detached and the view proxy
 * released when the view is destroyed. showDialog adds the fragment under a fixed tag, and the
 * window is untitled with cancel behaviour taken from isDialogCancelable.
 */
package vchat.common.mvp;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.innotech.deercommon.basemvp.BasePresenter;

import vchat.common.R;

public abstract class BaseFragmentDialog<P extends BasePresenter> extends DialogFragment implements ForegroundView
{
    protected P presenter;

    private PresentersProxy presentersProxy = new PresentersProxy(this::onPresenterAction);
    private ForegroundViewProxy viewProxy = new ForegroundViewProxy(this::getContext);

    protected P createPresenter()
    {
        return null;
    }

    @Override
    public final void onExecEnd(@NonNull ExecPresenter.Exec<?> exec)
    {
        presentersProxy.decrementExecCount(exec);
    }

    /**
     * Throws once the proxy is attached, so it only works from initExtendPresenters or before the
     * view is created; a second presenter of the same class replaces the first.
     */
    protected <EP extends ForegroundPresenter> void registerExtendPresenter(@NonNull EP p)
    {
        if (presentersProxy.isAttached)
        {
            throw new RuntimeException("请在onCreateExtendPresenters方法中调用");
        }
        presentersProxy.addPresenter(p);
    }

    public void showDialog(FragmentManager manager)
    {
        try
        {
            // Showing into a destroyed or finishing activity is skipped silently, while a null
            // activity still proceeds.
            if (getActivity() != null)
            {
                if (getActivity().isDestroyed())
                {
                    return;
                }
                if (getActivity().isFinishing())
                {
                    return;
                }
            }
            FragmentTransaction tr = manager.beginTransaction();
            // An instance that is already added is removed in the same transaction first, so
            // showing it again re-adds it instead of failing; state loss is allowed and any
            // exception is swallowed.
            if (isAdded())
            {
                tr.remove(this);
            }
            tr.add(this, "fragmentDialog");
            tr.commitAllowingStateLoss();
        }
        catch (Exception e)
        {
        }
    }

    protected <EP extends ForegroundPresenter> EP getExtendPresenter(@NonNull Class<EP> eClass)
    {
        ForegroundPresenter presenter = presentersProxy.getPresenter(eClass);
        if (presenter == null)
        {
            throw new RuntimeException(eClass + "这种类型的注册过了？在onCreateExtendPresenters里面执行registerExtendPresenter，注入扩展Presenter");
        }
        return (EP) presenter;
    }

    @Override
    public final void onExecStart(@NonNull ExecPresenter.Exec<?> exec)
    {
        presentersProxy.incrementExecCount(exec);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        // With no dialog built, showsDialog is turned off before super so the base class doesn't
        // handle this fragment as a dialog, and the fragment dismisses itself.
        if (getDialog() == null)
        {
            setShowsDialog(false);
            dismiss();
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        /** 设置style */
        setStyle(STYLE_NO_TITLE, R.style.fragment_dialog_theme);

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // Outside touches and the back key both follow isDialogCancelable, so one override changes
        // both.
        dialog.setCanceledOnTouchOutside(isDialogCancelable());
        setCancelable(isDialogCancelable());
        return dialog;
    }

    /**
     * 默认true
     */
    protected boolean isDialogCancelable()
    {
        return true;
    }

    @Override
    public void onDestroyView()
    {
        if (presenter != null)
        {
            presenter.detachView();
        }
        presentersProxy.detachView();
        viewProxy.release();

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        initPresenters();
    }

    protected void initPresenters()
    {
        // Order matters: extensions must be registered before attachView locks registration, and
        // the main presenter is attached after them.
        initExtendPresenters();

        presentersProxy.attachView(this);
        presenter = createPresenter();
        if (presenter != null)
        {
            presenter.attachView(this);
        }
    }

    protected void initExtendPresenters()
    {

    }

    protected void onPresenterAction(int type, int count)
    {
        viewProxy.onExecCountChanged(type, count);
    }
}
