package vchat.common.mvp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * Shows a loading indicator over the host while foreground execs (type 0) are running and hides it
 * when the last one ends; background execs (type 1) run unseen.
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
        if (type != 0)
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
        if (loading != null || !(context instanceof Activity) || ((Activity) context).isFinishing())
        {
            return;
        }
        loading = new Dialog(context);
        loading.setCancelable(false);
        loading.setContentView(new ProgressBar(context));
        loading.show();
    }

    public void release()
    {
        if (loading != null)
        {
            loading.dismiss();
            loading = null;
        }
    }
}
