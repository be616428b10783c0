/*
 * Holds extension presenters keyed by their class and attaches and detaches them together. It
 * keeps a per-type count of running execs and reports the new count to a listener after every
 * change.
 */
package vchat.common.mvp;

import android.util.ArrayMap;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.kevin.core.utils.LogUtil;

class PresentersProxy
{

    interface PresenterActionListener
    {
        void onExecCountChanged(int type, int count);
    }

    /**
     * Keyed by the concrete class, so lookups must use that exact class, and a second presenter of
     * one class replaces the first.
     */
    private ArrayMap<Class<? extends ForegroundPresenter>, ForegroundPresenter> presenters = new ArrayMap<>();
    boolean isAttached = false;

    private SparseArray<Integer> execCounts = new SparseArray<>();
    private PresenterActionListener actionListener;

    PresentersProxy(PresenterActionListener actionListener)
    {
        this.actionListener = actionListener;
    }

    void attachView(ForegroundView view)
    {
        for (ForegroundPresenter p : presenters.values())
        {
            p.attachView(view);
        }
        isAttached = true;
    }

    void detachView()
    {
        for (ForegroundPresenter p : presenters.values())
        {
            p.detachView();
        }
        isAttached = false;
    }

    <EP extends ForegroundPresenter> EP getPresenter(Class<EP> cls)
    {
        return (EP) presenters.get(cls);
    }

    void decrementExecCount(@NonNull ExecPresenter.Exec<?> exec)
    {
        LogUtil.debug("devtrace","");
        int type = exec.getType();
        // A missing entry counts as 0, and at 0 or below the entry is removed and 0 is reported;
        // e.g. stored 2 becomes 1, stored 1 is removed, and an unmatched end also reports 0.
        int count = execCounts.get(type, 0) - 1;

        if (count <= 0)
        {
            execCounts.remove(type);
            count = 0;
        }
        else
        {
            execCounts.put(type, count);
        }

        notifyExecCountChanged(type, count);
    }

    void incrementExecCount(@NonNull ExecPresenter.Exec<?> exec)
    {
        LogUtil.debug("devtrace","");
        int type = exec.getType();
        // Starts from 0 when the type is absent, so the first start of a type reports 1.
        int count = execCounts.get(type, 0) + 1;
        execCounts.put(type, count);

        notifyExecCountChanged(type, count);
    }

    void notifyExecCountChanged(int type, int count)
    {
        if (actionListener != null)
        {
            actionListener.onExecCountChanged(type, count);
        }
    }

    <EP extends ForegroundPresenter> void addPresenter(@NonNull EP p)
    {
        presenters.put(p.getClass(), p);
    }
}
