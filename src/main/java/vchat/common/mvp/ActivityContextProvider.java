/*
 * Hands a ForegroundViewProxy the context of a ForegroundActivity by asking that activity for its
 * host context on each call.
 */
package vchat.common.mvp;

import android.content.Context;

public final class ActivityContextProvider implements ForegroundViewProxy.ForegroundViewProxyActionListener
{
    public final ForegroundActivity activity;

    public ActivityContextProvider(final ForegroundActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final Context getContext()
    {
        return activity.getHostContext();
    }
}
