/*
 * showNotification fills in the avatar and text, shows the banner and reschedules a single hide
 * runnable. Because of that, each new message keeps the banner up for the full time. A tap hides
 * the banner and passes the sender of the latest message to the callback.
 */
package vchat.faceme.message.widget.room;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kevin.core.imageloader.FaceImageView;

import vchat.common.greendao.user.UserBase;

/**
 * A banner over the voice room for a private message that arrives meanwhile: the sender's avatar
 * and the text, hidden again after a few seconds; a tap goes to the callback with the sender.
 */
public class RoomMessageView extends LinearLayout {

    /**
     * Counted from the latest message, not the first one.
     */
    private static final long SHOW_MILLIS = 4000;

    public interface CallBack {
        void onUserClick(UserBase userBase);
    }

    private final FaceImageView avatar;
    private final TextView text;
    private CallBack callBack;
    /**
     * The sender of the latest message; when it is null, a tap only hides the banner.
     */
    private UserBase user;
    private final Runnable hide = () -> setVisibility(GONE);

    public RoomMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (8 * density);
        setPadding(pad, pad, pad, pad);
        setBackgroundColor(0xE6FFFFFF);
        avatar = new FaceImageView(context);
        avatar.asCircle();
        int size = (int) (36 * density);
        addView(avatar, new LayoutParams(size, size));
        text = new TextView(context);
        text.setPadding(pad, 0, pad, 0);
        text.setMaxLines(2);
        // A zero width with weight 1 makes the text take the width left beside the avatar.
        addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        setVisibility(GONE);
        setOnClickListener(v -> {
            setVisibility(GONE);
            if (callBack != null && user != null) {
                callBack.onUserClick(user);
            }
        });
    }

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }

    public void showNotification(String message, UserBase user) {
        this.user = user;
        avatar.loadImage(user != null ? user.getThumbnailAvatar() : "");
        String name = user != null ? user.getNickname() : "";
        // A null message still shows the name followed by ": ".
        text.setText(name + ": " + (message != null ? message : ""));
        setVisibility(VISIBLE);
        // Cancelling the pending hide first means an earlier message's timer cannot cut this one
        // short.
        removeCallbacks(hide);
        postDelayed(hide, SHOW_MILLIS);
    }
}
