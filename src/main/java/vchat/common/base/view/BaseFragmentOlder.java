package vchat.common.base.view;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * Plain fragment base for pages that build their own view in onCreateView; context is the host
 * activity from onAttach to onDetach.
 */
public abstract class BaseFragmentOlder extends Fragment {

    protected Context context;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment does not hold its former activity; null outside onAttach to
        // onDetach.
        context = null;
    }
}
