/* Stand-in for the in-house deercommon MVP base presenter (not served), written from its callers:
 * attachView/detachView keep the view in the fields `view` and `mView`, isViewAttached tells whether
 * one is attached, detachView ends with the onDestroy hook, and getContext/getContext2 give the
 * attached view's context (getContext2 falls back to the last attached one after detach). */
package com.innotech.deercommon.basemvp;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

public class BasePresenter<V extends IBaseView> {

    protected V view;
    protected V mView;

    private WeakReference<Context> lastContext;

    public void attachView(V view) {
        this.view = view;
        this.mView = view;
        Context context = contextOf(view);
        if (context != null) {
            lastContext = new WeakReference<>(context);
        }
    }

    public void detachView() {
        this.view = null;
        this.mView = null;
        onDestroy();
    }

    public boolean isViewAttached() {
        return view != null;
    }

    /** Called once the view is detached; subclasses release what attachView set up. */
    public void onDestroy() {
    }

    public V getView() {
        return view;
    }

    public Context getContext() {
        return contextOf(view);
    }

    public Context getContext2() {
        Context context = contextOf(view);
        if (context == null && lastContext != null) {
            context = lastContext.get();
        }
        return context;
    }

    private static Context contextOf(Object host) {
        if (host instanceof Context) {
            return (Context) host;
        }
        if (host instanceof Fragment) {
            Fragment fragment = (Fragment) host;
            return fragment.getActivity() != null ? fragment.getActivity() : fragment.getContext();
        }
        if (host instanceof View) {
            return ((View) host).getContext();
        }
        if (host instanceof Dialog) {
            return ((Dialog) host).getContext();
        }
        return null;
    }
}
