/*
 * Connects the three views that CountrySelectActivity declares with BindView to the matching ids
 * in the inflated source view. unbind clears those fields and its own target reference, so a
 * second unbind throws IllegalStateException.
 */
package vchat.account.login.view;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.innotech.deercommon.ui.FaceToolbar;

import vchat.account.R;
import vchat.common.widget.ErrorView;

public class CountrySelectActivity_ViewBinding implements Unbinder {
    private CountrySelectActivity target;

    @UiThread
    public CountrySelectActivity_ViewBinding(CountrySelectActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType throws with the quoted field description if the id is missing or
        // the view has a different type.
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", FaceToolbar.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
        target.badNetErrorView = Utils.findRequiredViewAsType(source, R.id.bad_net_error_view, "field 'badNetErrorView'", ErrorView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        CountrySelectActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The target is cleared before the fields are, so any later unbind call fails at the null
        // check above.
        this.target = null;

        target.toolbar = null;
        target.recyclerView = null;
        target.badNetErrorView = null;
    }
}
