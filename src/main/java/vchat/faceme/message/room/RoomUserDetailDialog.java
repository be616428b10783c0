package vchat.faceme.message.room;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kevin.core.imageloader.FaceImageView;

import vchat.common.entity.RoomUser;
import vchat.common.manager.UserManager;
import vchat.common.voice.SeatInfo;
import vchat.common.voice.manager.RoomManager;
import vchat.faceme.message.R;

/**
 * Card of a user in the voice room, opened from a seat, the user list or the chat. Its actions
 * depend on who looks: anyone may give the user a gift; the owner may switch a seated user's mic,
 * take them off the seat, or invite a listener onto one; a seated user may switch their own mic
 * or leave the seat. A seat id of -1 means the user holds no seat.
 */
public class RoomUserDetailDialog extends Dialog {

    public interface IUserDetail {
        /** The owner switches the seated user's mic. */
        void onSwitchMic(SeatInfo seat);

        void onInvite(RoomUser roomUser);

        /** Give the user a gift. */
        void onSelect(SeatInfo seat);

        /** The owner takes the user off the seat. */
        void onMoveToSeat();

        /** The user switches their own mic. */
        void onMicClick(SeatInfo seat);

        /** The user leaves their seat. */
        void onMute();
    }

    private final SeatInfo seat;
    private final LinearLayout actions;
    private IUserDetail listener;

    public RoomUserDetailDialog(Context context, SeatInfo seat) {
        super(context);
        this.seat = seat;
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);
        RoomUser user = seat.getUser();
        FaceImageView avatar = new FaceImageView(context);
        avatar.asCircle();
        avatar.loadImage(user != null ? user.getThumbnailAvatar() : "");
        int size = (int) (72 * density);
        root.addView(avatar, new LinearLayout.LayoutParams(size, size));
        TextView name = new TextView(context);
        name.setText(user != null ? user.getNickname() : "");
        name.setTextSize(17);
        root.addView(name);
        actions = new LinearLayout(context);
        actions.setOrientation(LinearLayout.VERTICAL);
        root.addView(actions, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    public void setListener(IUserDetail listener) {
        this.listener = listener;
        actions.removeAllViews();
        RoomUser user = seat.getUser();
        if (user == null) {
            return;
        }
        RoomManager manager = RoomManager.getInstance();
        boolean self = user.getUserId() == UserManager.getInstance().getUser().userId;
        boolean seated = seat.getSeatId() != -1;
        boolean owner = manager.isRoomOwner();
        int micText = manager.isSeatEnabled(seat.getSeatId()) ? R.string.room_user_mic_off : R.string.room_user_mic_on;
        if (!self) {
            addAction(R.string.room_user_gift, () -> listener.onSelect(seat));
        }
        if (self && seated) {
            addAction(micText, () -> listener.onMicClick(seat));
            addAction(R.string.room_user_leave_seat, () -> listener.onMute());
        } else if (owner && seated) {
            addAction(micText, () -> listener.onSwitchMic(seat));
            addAction(R.string.room_user_remove_seat, () -> listener.onMoveToSeat());
        } else if (owner && !self) {
            addAction(R.string.room_user_invite_seat, () -> listener.onInvite(user));
        }
    }

    private void addAction(int text, Runnable action) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(v -> action.run());
        actions.addView(button);
    }
}
