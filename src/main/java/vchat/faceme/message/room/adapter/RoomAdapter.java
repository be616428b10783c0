package vchat.faceme.message.room.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import io.rong.imlib.model.MessageContent;

import vchat.common.greendao.im.room.ImDiceGameBean;
import vchat.common.greendao.im.room.ImFingerGuessingGameBean;
import vchat.common.greendao.im.room.ImRoomGiftBean;
import vchat.common.greendao.im.room.ImRoomNtfBean;
import vchat.common.greendao.im.room.ImRoomTextBean;
import vchat.common.greendao.user.UserBase;
import vchat.common.im.bean.RoomMessage;
import vchat.common.voice.Adventure;
import vchat.common.voice.manager.RoomMessageManager;
import vchat.faceme.message.R;

/**
 * The voice room's chat: one row per RoomMessage, written out by its type (0 text, 1 notice,
 * 2 gift, 3 welcome, 4 tip, 5 dice, 6 finger game, 7 adventure, 8 web link). A game row the user
 * just sent shows as rolling until its result is revealed.
 */
public class RoomAdapter extends BaseQuickAdapter<RoomMessage, BaseViewHolder> {

    private static final int[] HANDS = {R.string.room_msg_rock, R.string.room_msg_scissors, R.string.room_msg_paper};

    @SuppressWarnings("unchecked")
    public RoomAdapter(List data) {
        super(R.layout.room_message_item, (List<RoomMessage>) data);
    }

    @Override
    protected void convert(BaseViewHolder helper, RoomMessage item) {
        helper.setText(R.id.room_message_text, textOf(mContext, item));
    }

    private static String name(UserBase user) {
        return user != null && user.getNickname() != null ? user.getNickname() : "";
    }

    static String textOf(Context context, RoomMessage item) {
        MessageContent content = item.getMessageContent();
        switch (item.getType()) {
            case 0:
                if (content instanceof ImRoomTextBean) {
                    ImRoomTextBean text = (ImRoomTextBean) content;
                    String body = !TextUtils.isEmpty(item.getTextContent()) ? item.getTextContent() : text.getContent();
                    return name(text.getFrom_user()) + ": " + body;
                }
                return item.getTextContent();
            case 1:
                if (item.getNotifyAction() == 3 && content instanceof ImRoomNtfBean) {
                    return context.getString(R.string.room_msg_joined, name(((ImRoomNtfBean) content).getAction_user()));
                }
                return context.getString(R.string.room_msg_notice, item.getTextContent() != null ? item.getTextContent() : "");
            case 2:
                if (content instanceof ImRoomGiftBean) {
                    ImRoomGiftBean gift = (ImRoomGiftBean) content;
                    return context.getString(R.string.room_msg_gift, name(gift.getFrom_user()), name(gift.getTo_user()), gift.getNum());
                }
                return "";
            case 4:
                return context.getString(R.string.room_msg_tip);
            case 5:
                if (content instanceof ImDiceGameBean) {
                    ImDiceGameBean dice = (ImDiceGameBean) content;
                    if (RoomMessageManager.getInstance().isRolling(item)) {
                        return context.getString(R.string.room_msg_dice_rolling, name(dice.getFrom_user()));
                    }
                    return context.getString(R.string.room_msg_dice, name(dice.getFrom_user()), dice.getResult() + 1);
                }
                return "";
            case 6:
                if (content instanceof ImFingerGuessingGameBean) {
                    ImFingerGuessingGameBean finger = (ImFingerGuessingGameBean) content;
                    if (RoomMessageManager.getInstance().isRolling(item)) {
                        return context.getString(R.string.room_msg_finger_rolling, name(finger.getFrom_user()));
                    }
                    int hand = HANDS[Math.floorMod(finger.getResult(), HANDS.length)];
                    return context.getString(R.string.room_msg_finger, name(finger.getFrom_user()), context.getString(hand));
                }
                return "";
            case 7:
                Adventure adventure = item.getAdventure();
                if (adventure != null) {
                    return context.getString(R.string.room_msg_adventure, name(adventure.getUser()),
                            adventure.getQuestion() != null ? adventure.getQuestion() : "");
                }
                return "";
            case 8:
                return item.getWebLink() != null ? item.getWebLink().getLinkUrl() : "";
            default:
                return item.getTextContent() != null ? item.getTextContent() : "";
        }
    }
}
