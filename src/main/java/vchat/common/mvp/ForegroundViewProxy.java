package vchat.common.mvp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * Shows a loading indicator over the host while request execs (type 1, the default) are running and
 * hides it when the last one ends; type 0 execs (timers, loops, silent refreshes) run unseen.
 */
public class ForegroundViewProxy
{
    public interface ForegroundViewProxyActionListener
    {
        Context getContext();
    }

    private final ForegroundViewProxyActionListener listener;
    private Dialog loading;

    public ForegroundViewProxy(ForegroundViewProxyActionListener listener)
    {
        this.listener = listener;
    }

    public void onExecCountChanged(int type, int count)
    {
        // Only type 1 counts drive the indicator; every other type is ignored.
        if (type != 1)
        {
            return;
        }
        if (count > 0)
        {
            showLoading();
        }
        else
        {
            release();
        }
    }

    private void showLoading()
    {
        Context context = listener.getContext();
        // At most one indicator exists, so later counts above zero do nothing. A Dialog needs an
        // Activity window, so another context or a finishing activity shows none.
        if (loading != null || !(context instanceof Activity) || ((Activity) context).isFinishing())
        {
            return;
        }
        loading = new Dialog(context);
        // The back key does not close it; it goes only when the count falls to zero or release is
        // called.
        loading.setCancelable(false);
        loading.setContentView(new ProgressBar(context));
        loading.show();
    }

    /**
     * A second call does nothing once the indicator is gone.
     */
    public void release()
    {
        if (loading != null)
        {
            loading.dismiss();
            loading = null;
        }
    }
}
