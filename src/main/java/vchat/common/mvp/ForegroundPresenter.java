/*
 * Presenter that, after the base handling, tells its attached view when an exec is added or
 * removed; with no view attached nothing is forwarded.
 */
package vchat.common.mvp;

public class ForegroundPresenter<V extends ForegroundView> extends ExecPresenter<V>
{
    @Override
    protected void onExecRemoved(Exec exec)
    {
        super.onExecRemoved(exec);
        if (view != null)
        {
            view.onExecEnd(exec);
        }
    }

    @Override
    protected void onExecAdded(Exec exec)
    {
        super.onExecAdded(exec);
        if (view != null)
        {
            view.onExecStart(exec);
        }
    }


}
