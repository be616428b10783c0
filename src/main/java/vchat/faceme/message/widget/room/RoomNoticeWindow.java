/*
 * Wraps the notice in a padded white-on-translucent TextView capped at 260 dp wide, and the popup
 * sizes itself to that view.
 */
package vchat.faceme.message.widget.room;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * The room's notice shown to a listener in a small popup under the notice icon.
 */
public class RoomNoticeWindow extends PopupWindow {

    public RoomNoticeWindow(Context context, String notice) {
        super(context);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        TextView text = new TextView(context);
        text.setText(notice);
        text.setTextColor(0xFFFFFFFF);
        text.setPadding(pad, pad, pad, pad);
        text.setMaxWidth((int) (260 * context.getResources().getDisplayMetrics().density));
        setContentView(text);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(0xCC000000));
        // With a background drawable set, touching outside dismisses the popup, and being
        // focusable also lets back close it.
        setOutsideTouchable(true);
        setFocusable(true);
    }
}
