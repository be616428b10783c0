package vchat.common.voice.manager;

import com.innotech.deercommon.bean.base.BaseResponse;
import com.kevin.core.http.net.RestClient;
import com.kevin.core.http.net.RestClientBuilder;

import vchat.common.entity.ComboGift;
import vchat.common.greendao.im.room.ImRoomGiftBean;

/**
 * Sends gifts in the voice room joined and keeps its gift combo: after a combo gift is sent, each
 * tap on the combo button sends it again; comboTimes counts those sends not shown yet. The room
 * hears each gift from the server (ROOM_GIFT); the giver does not get that copy, so a gift sent
 * from the panel is shown to the giver here. Everything is dropped when the combo ends or the
 * room is left.
 */
public class RoomGiftSendManager {

    /** sendGift's from_type for a gift sent in a voice room. */
    private static final int FROM_VOICE_ROOM = 1;

    private ComboGift comboGift;
    private int comboTimes;

    private RoomGiftSendManager() {
    }

    public static RoomGiftSendManager getInstance() {
        return Holder.INSTANCE;
    }

    /** Sends gift (count times its gift to its receiver in its room); blocking. */
    public BaseResponse sendGift(ComboGift gift) {
        RestClientBuilder builder = RestClient.builder();
        builder.url("/xchat.paycenter/payCenterApi/sendGift");
        builder.param("to_user_id", gift.getToUser().getUserId());
        builder.param("gift_id", gift.getGiftBean().getId());
        builder.param("num", gift.getCount());
        builder.param("from_type", FROM_VOICE_ROOM);
        builder.param("room_id", gift.getRoomId());
        // execute blocks the calling thread until the server answers.
        return builder.build(BaseResponse.class).execute();
    }

    /** Sends the combo gift once more; null when no combo is running. Blocking. */
    public BaseResponse sendGift() {
        // The combo gift is read once under the lock; a clear after this read still sends that
        // gift once more.
        ComboGift gift = getComboGift();
        return gift == null ? null : sendGift(gift);
    }

    /** gift (a combo gift) was sent: taps on the combo button now send it again. */
    public synchronized void startCombo(ComboGift gift) {
        comboGift = gift;
        comboTimes = 0;
    }

    /**
     * gift was sent from the panel: any other gift's combo is over, and the gift shows in the room
     * for the giver as the room's message would.
     */
    public void onGiftSent(ComboGift gift) {
        synchronized (this) {
            // This compares identity: a combo survives only when the very same ComboGift object is
            // sent again, and an equal but distinct object ends it.
            if (comboGift != gift) {
                comboGift = null;
                comboTimes = 0;
            }
        }
        ImRoomGiftBean bean = new ImRoomGiftBean();
        bean.setRoom_id(gift.getRoomId());
        bean.setGift_info(gift.getGiftBean());
        bean.setFrom_user(gift.getFromUser());
        bean.setTo_user(gift.getToUser());
        bean.setNum(gift.getCount());
        // The giver's copy takes the same path as a server gift: it shows only if its room is the
        // one joined, is queued pending and reloads the ranking. leftCount 0 only appears in a log
        // line.
        RoomMessageManager.getInstance().handleRoomMessage(bean, 0);
    }

    public synchronized ComboGift getComboGift() {
        return comboGift;
    }

    /** One more send of the combo gift went through. */
    public synchronized void finishCombo(ComboGift gift) {
        // A send that finishes after its combo ended or was replaced is not counted.
        if (gift == comboGift) {
            comboTimes++;
        }
    }

    /** The combo sends of that gift from fromId to toId counted so far are being shown. */
    public synchronized void removeCombo(long fromId, long toId, int giftId) {
        // The match is by user ids and gift id, not by object, so any message for the same giver,
        // receiver and gift resets the count.
        if (comboGift != null && comboGift.getFromUser().getUserId() == fromId
                && comboGift.getToUser().getUserId() == toId && comboGift.getGiftBean().getId() == giftId) {
            comboTimes = 0;
        }
    }

    public synchronized int getComboTimes() {
        return comboTimes;
    }

    /** The combo is over. */
    public synchronized void clear() {
        comboGift = null;
        comboTimes = 0;
    }

    private static final class Holder {
        static final RoomGiftSendManager INSTANCE = new RoomGiftSendManager();
    }
}
