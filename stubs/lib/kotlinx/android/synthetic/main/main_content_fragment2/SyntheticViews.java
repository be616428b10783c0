/* Part of the stand-in for the kotlin-android-extensions synthetic view accessors (the compiler
 * plugin does not run under Maven): the lookup behind the Fragment accessors. Like the plugin's,
 * it gives the fragment's view with that id, or null while the fragment has no view; written in
 * Java so that Kotlin sees the result as a platform type, as it saw the plugin's. */
package kotlinx.android.synthetic.main.main_content_fragment2;

import android.view.View;

import androidx.fragment.app.Fragment;

public final class SyntheticViews {

    private SyntheticViews() {
    }

    public static <T extends View> T find(Fragment fragment, int id) {
        View root = fragment.getView();
        return root == null ? null : root.<T>findViewById(id);
    }
}
