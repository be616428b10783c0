package vchat.common.widget.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import vchat.common.R;

/**
 * The VIP subscribe button of the VIP prompts: a crown and a label ("Subscribe" until set). The
 * host listens for taps on the view itself.
 */
public class VipSubcribeView extends FrameLayout {

    private final TextView label;

    public VipSubcribeView(@NonNull Context context) {
        this(context, null);
    }

    public VipSubcribeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VipSubcribeView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Because the view is attached to the root, the layout's views become children of this
        // frame. The layout must contain vip_subscribe_text.
        LayoutInflater.from(context).inflate(R.layout.view_vip_subscribe, this, true);
        label = findViewById(R.id.vip_subscribe_text);
    }

    /**
     * Only the label changes. This frame is not itself a TextView.
     */
    public void setText(CharSequence text) {
        label.setText(text);
    }
}
