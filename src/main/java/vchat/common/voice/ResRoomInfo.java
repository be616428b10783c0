package vchat.common.voice;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import vchat.common.entity.RoomUser;
import vchat.common.entity.WebLink;
import vchat.common.entity.WheelGame;

/**
 * A voice room as the server sends it, in the room endpoints and in the GetVoiceRooms list. The
 * app works on the RoomInfo made from it by toRoomInfo.
 */
public class ResRoomInfo {

    @SerializedName("room_id")
    private long roomId;
    @SerializedName("title")
    private String title;
    @SerializedName("announcement")
    private String announcement;
    @SerializedName("owner")
    private RoomUser owner;
    @SerializedName("online_num")
    private int onlineNum;
    @SerializedName("ry_id")
    private String rongyunId;
    @SerializedName("channel_key")
    private String channelKey;
    @SerializedName("bg_url")
    private String bgUrl;
    @SerializedName("web_link")
    private WebLink webLink;
    /** 1 when a seat has to be applied for, 0 when users sit down at once. */
    @SerializedName("need_apply_microphone")
    private int applyMode;
    @SerializedName("category")
    private int category;
    /** 0 a user's room, 1 an official room. */
    @SerializedName("room_type")
    private int roomType;
    @SerializedName("tag_icon")
    private String tagIcon;
    @SerializedName("is_ad")
    private int isAd;
    @SerializedName("is_heart")
    private int isHeart;
    /**
     * Integer, so an absent flag stays null rather than 0. toRoomInfo does not carry these flags
     * over, and a new RoomInfo starts with both false.
     */
    @SerializedName("primary_flag")
    private Integer primaryFlag;
    @SerializedName("secondary_flag")
    private Integer secondaryFlag;
    @SerializedName("adventure")
    private Adventure adventure;
    @SerializedName("game_config")
    private RoomGameConfig gameConfig;
    @SerializedName("wheel_game")
    private WheelGame wheelGameInfo;
    @SerializedName("seats")
    private List<ResSeatInfo> seats;

    public long getRoomId() {
        return roomId;
    }

    public Integer getPrimaryFlag() {
        return primaryFlag;
    }

    public Integer getSecondaryFlag() {
        return secondaryFlag;
    }

    /** The seats as sent; an empty list when the server sent none (as in the room list). */
    public List<ResSeatInfo> getSeats() {
        // A new empty list on every call when none was sent.
        return seats != null ? seats : new ArrayList<>();
    }

    /** A room holding its own seats, in the order sent. */
    public RoomInfo toRoomInfo() {
        List<SeatInfo> seatInfos = new ArrayList<>();
        for (ResSeatInfo seat : getSeats()) {
            // Each seat becomes its own SeatInfo, so the room can change seat fields in place
            // without touching this response. The RoomUser object is shared, not copied.
            seatInfos.add(new SeatInfo(seat.getSeatId(), seat.getMicStatus(), seat.getSeatStatus(),
                    seat.getExtra(), seat.getUser()));
        }
        return toRoomInfo(seatInfos);
    }

    /** A room holding the given seats. */
    public RoomInfo toRoomInfo(List<SeatInfo> seatInfos) {
        // The given list is kept, not copied: later changes to it show in the room's seats.
        RoomInfo info = new RoomInfo(roomId, seatInfos);
        info.setTitle(title);
        info.setAnnouncement(announcement);
        info.setOnlineNum(onlineNum);
        // These fields have no setters and are set directly within the package.
        info.owner = owner;
        info.rongyunId = rongyunId;
        info.channelKey = channelKey;
        info.bgUrl = bgUrl;
        info.webLink = webLink;
        info.applyMode = applyMode;
        info.category = category;
        info.roomType = roomType;
        info.tagIcon = tagIcon;
        // Only 1 counts as true; 0 and any other value give false.
        info.ad = isAd == 1;
        info.heart = isHeart == 1;
        info.adventure = adventure;
        info.gameConfig = gameConfig;
        info.wheelGameInfo = wheelGameInfo;
        return info;
    }
}
