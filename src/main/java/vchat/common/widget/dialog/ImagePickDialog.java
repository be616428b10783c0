package vchat.common.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;

import vchat.common.R;

/**
 * Bottom sheet that asks where a picture comes from: the camera or the album. A click is passed to
 * the ClickListener, then the sheet closes (so a dismiss listener sees what was picked); the
 * caller asks for the permissions it needs.
 */
public class ImagePickDialog extends Dialog {

    public interface ClickListener {
        void onGalleryClick();

        void onCameraClick();
    }

    private ClickListener clickListener;

    public ImagePickDialog(@NonNull Context context) {
        super(context);
        // This must come before setContentView, or requesting the feature throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_image_pick);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            // The sheet is full width with the height of its content, docked to the bottom.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        findViewById(R.id.image_pick_gallery).setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onGalleryClick();
            }
            dismiss();
        });
        findViewById(R.id.image_pick_camera).setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onCameraClick();
            }
            dismiss();
        });
        // Cancel only closes, with no callback.
        findViewById(R.id.image_pick_cancel).setOnClickListener(v -> dismiss());
    }

    /**
     * null is allowed, and clicks then only close the sheet.
     */
    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /** Shows the sheet with the album row and the camera row as asked. */
    public void show(boolean showGallery, boolean showCamera) {
        // If both flags are false, only cancel is left. The rows keep this visibility for a later
        // plain show().
        findViewById(R.id.image_pick_gallery).setVisibility(showGallery ? View.VISIBLE : View.GONE);
        findViewById(R.id.image_pick_camera).setVisibility(showCamera ? View.VISIBLE : View.GONE);
        show();
    }
}
