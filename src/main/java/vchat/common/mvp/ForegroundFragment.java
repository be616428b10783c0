/*
 * Fragment counterpart of ForegroundActivity. Extension presenters registered in
 * onCreateExtendPresenters are attached just before the superclass sets up the main presenter.
 * Their exec starts and ends are counted per type and passed to a ForegroundViewProxy that uses
 * the fragment's context. Everything is detached and the proxy released when the view is
 * destroyed.
 */
package vchat.common.mvp;

import androidx.annotation.NonNull;

import vchat.common.base.view.LazyLoadFragment;

public abstract class ForegroundFragment<P extends ForegroundPresenter> extends LazyLoadFragment<P> implements ForegroundView
{
    private PresentersProxy presentersProxy = new PresentersProxy(this::onPresenterAction);
    private ForegroundViewProxy viewProxy = new ForegroundViewProxy(this::getContext);

    @Override
    public final void onExecEnd(@NonNull ExecPresenter.Exec<?> exec)
    {
        // 将这个Exec的事件作为Action向上传递
        presentersProxy.decrementExecCount(exec);
    }

    protected <EP extends ForegroundPresenter> EP getExtendPresenter(@NonNull Class<EP> eClass)
    {
        ForegroundPresenter presenter = presentersProxy.getPresenter(eClass);
        if (presenter == null)
        {
            throw new RuntimeException(eClass + "这种类型的注册过了？在onCreateExtendPresenters里面执行registExtendPresenter，注入扩展Presenter");
        }
        return (EP) presenter;
    }

    protected void onPresenterAction(int type, int count)
    {
        viewProxy.onExecCountChanged(type, count);
    }

    protected <EP extends ForegroundPresenter> void registerExtendPresenter(@NonNull EP p)
    {
        // Throws once the proxy is attached, so only onCreateExtendPresenters runs early enough to
        // register.
        if (presentersProxy.isAttached)
        {
            throw new RuntimeException("请在onCreateExtendPresenters方法中调用");
        }
        presentersProxy.addPresenter(p);
    }

    @Override
    public final void onExecStart(@NonNull ExecPresenter.Exec<?> exec)
    {
        // 将这个Exec的事件作为Action向上传递
        presentersProxy.incrementExecCount(exec);
    }

    @Override
    protected final void initPresenter()
    {
        onCreateExtendPresenters();

        presentersProxy.attachView(this);
        super.initPresenter();
    }

    protected void onCreateExtendPresenters()
    {

    }

    @Override
    public void onDestroyView()
    {
        // Detaching clears the attached flag, so registration is allowed again before the next
        // attach.
        presentersProxy.detachView();
        viewProxy.release();
        super.onDestroyView();
    }
}
