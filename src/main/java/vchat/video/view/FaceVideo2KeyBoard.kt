/*
 * A full-screen, undimmed dialog that collects one line of text over the soft keyboard and passes
 * it to callBack. Once its view exists it listens for keyboard state, so hiding the keyboard
 * dismisses it, as does tapping outside the input. Sending passes non-empty text on, clears the
 * field and dismisses. Views are found through an id-to-view cache that onDestroyView empties.
 */
package vchat.video.view

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import vchat.common.mvp.BaseFragmentDialog
import vchat.common.mvp.ForegroundPresenter
import vchat.common.util.SoftKeyboardStateHelper
import vchat.video.R

/**
 * callBack defaults to a no-op, so sent text is dropped when no receiver is given.
 */
class FaceVideo2KeyBoard(val callBack: (inputText: CharSequence) -> Unit = {}) : BaseFragmentDialog<ForegroundPresenter<*>>(), SoftKeyboardStateHelper.SoftKeyboardStateListener {

    override fun onKeyboardHidden() {
        dismiss()
    }

    override fun onKeyboardShown(keyboardHeightInPx: Int) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before the dialog is created for the theme to apply, hence onCreate.
        setStyle(STYLE_NO_TITLE, R.style.fragment_key_board_theme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.face_video_2_key_board_layout, null)
    }

    override fun onStart() {
        super.onStart()
        // Without a dialog window there is nothing to size.
        val dialogWindow = dialog?.window ?: return
        val params = dialogWindow.attributes.apply {
            dimAmount = 0.0f // no dimming behind the dialog
            width = FrameLayout.LayoutParams.MATCH_PARENT
            height = FrameLayout.LayoutParams.MATCH_PARENT
            // Full-screen and bottom-anchored, so the root view covers the screen and catches
            // outside taps.
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
        }
        dialogWindow.attributes = params

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        SoftKeyboardStateHelper(view).addListener(this)
        view.setOnClickListener {
            dismiss()
        }
        (findCachedView(R.id.send) as ImageView).setOnClickListener {
            val input = findCachedView(R.id.edit_text) as EditText
            val inputText = input.text
            // Null or empty text is ignored: callBack is not called and the dialog stays open.
            if (inputText != null && inputText.isNotEmpty()) {
                (findCachedView(R.id.edit_text) as EditText).setText("")
                callBack(inputText)
                dismiss()
            }
        }
        // Focus the input and open the soft keyboard shortly after the view is laid out
        (findCachedView(R.id.edit_text) as EditText).postDelayed({
            // context is null if the fragment detached during the 200 ms delay, and then focus is
            // skipped.
            context?.let {
                (findCachedView(R.id.edit_text) as EditText).requestFocus()
                ContextCompat.getSystemService(it, InputMethodManager::class.java)
                        ?.showSoftInput(findCachedView(R.id.edit_text) as EditText, InputMethodManager.SHOW_IMPLICIT)
            }
        }, 200)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    private var viewCache: HashMap<Int, View>? = null

    fun clearViewCache() {
        viewCache?.clear()
    }

    // Returns null before the view exists or for an absent id; misses aren't cached, so later
    // lookups retry.
    fun findCachedView(resId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache?.get(resId)
        if (view == null) {
            view = getView()?.findViewById<View>(resId)
            if (view != null) {
                viewCache!![resId] = view
            }
        }
        return view
    }
}
