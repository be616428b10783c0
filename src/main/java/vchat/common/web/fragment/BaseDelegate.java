/*
 * Fragment base whose view comes from getLayout. A layout resource id is inflated without
 * attaching, and a ready-made View is used as is. initView then configures the view before it is
 * returned.
 */
package vchat.common.web.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public abstract class BaseDelegate extends Fragment {
    public abstract Object getLayout();

    public abstract void initView(@Nullable Bundle savedInstanceState, @NonNull View v);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v;
        // getLayout can run up to three times here, so it should return the same value on every
        // call; any type other than Integer or View throws.
        if (getLayout() instanceof Integer){
            v = inflater.inflate((Integer) getLayout(), container, false);
        }else if (getLayout() instanceof View){
            v = (View) getLayout();
        }else {
            throw new ClassCastException("type of setLayout() must be int or View!");
        }
        initView(savedInstanceState, v);
        return v;
    }

}
