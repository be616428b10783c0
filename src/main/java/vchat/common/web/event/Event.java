/*
 * Base for native actions the page can trigger, with a no-op onExecute. The context and delegate
 * are set through setters after construction, and JS callbacks reach the page only while a
 * delegate is set.
 */
package vchat.common.web.event;

import android.content.Context;

import vchat.common.web.fragment.WebDelegate;

public abstract class Event implements IEvent {
    private Context context = null;
    protected WebDelegate delegate = null;

    @Override
    public void onExecute(String params) {

    }

    /**
     * True only while the delegate's activity exists and is not finishing.
     */
    protected boolean isAlive() {
        return delegate != null && delegate.getActivity() != null && !delegate.getActivity().isFinishing();
    }

    public void callJsFunction(String callbackFunction, String... params) {
        if (delegate != null)
            delegate.callJsFunctionWithArgs(callbackFunction, params);
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public WebDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(WebDelegate delegate) {
        this.delegate = delegate;
    }
}
