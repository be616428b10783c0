package vchat.common.voice;

import com.google.gson.annotations.SerializedName;

import vchat.common.greendao.user.UserBase;

/**
 * A round of the voice room's truth-or-dare adventure game, as the room info and the adventure
 * room messages carry it: the user it was started by, the seconds counted down before the
 * question shows, and when the round ends (server time, seconds).
 */
public class Adventure {

    /**
     * Null when the field is absent from the answer.
     */
    @SerializedName("user")
    private UserBase user;
    @SerializedName("countdown")
    private int countdown;
    @SerializedName("end_time")
    private long endTime;
    @SerializedName("question")
    private String question;

    public UserBase getUser() {
        return user;
    }

    public int getCountdown() {
        return countdown;
    }

    /**
     * RoomInfo.refresh compares this value: a different end time is taken as a new round, the same
     * one as the round already shown.
     */
    public long getEndTime() {
        return endTime;
    }

    /** The truth-or-dare question put to the chosen users. */
    public String getQuestion() {
        return question;
    }
}
