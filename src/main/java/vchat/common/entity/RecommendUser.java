package vchat.common.entity;

import com.google.gson.annotations.SerializedName;
import com.kevin.core.utils.DateUtil;

import java.util.Calendar;

import vchat.common.greendao.user.User;
import vchat.common.greendao.user.UserBg;
import vchat.common.greendao.user.UserChatTag;

/**
 * A user the server recommends (tag lists, swipe match, explore). Besides the profile it carries
 * what the recommendation shows (cost of a video call, intro video, online state), and the
 * transient state of the match screen (liked, tag shown or ignored, video played). Two entries
 * are the same user when their user ids match.
 */
public class RecommendUser extends User {

    @SerializedName("global_id")
    public String globalId;
    public String telephone;
    public String remark;
    public int remarked;
    public int region;
    @SerializedName("country_code")
    public String countryCode;
    /**
     * Boxed, so it stays null when the JSON has no age and the birthday does not parse; getAge can
     * return null.
     */
    Integer age;
    /**
     * 1 is online; isOnline counts any other value as offline.
     */
    @SerializedName("is_online")
    int online;
    /** Diamonds per minute of a video call with this user; 0 is free. */
    @SerializedName("video_charge_num")
    public int callCost;
    @SerializedName("recommend_video")
    String recommendVideo;
    /** The picture of the user's country flag, set from the country list (CountryManager). */
    public transient String flag;

    /**
     * transient fields are skipped by Gson. After parsing they hold defaults until afterJsonBind
     * or the match screen sets them.
     */
    transient long birthdayTime;
    transient ChatTag tag;
    transient boolean liked;
    transient boolean tagIgnore;
    transient boolean videoPlayed;
    transient boolean showAnimation;
    transient boolean callShowed;

    /**
     * afterJsonBind runs last, so a birthday that parses overrides the age argument.
     */
    public RecommendUser(long userId, String globalId, String ryId, int relation, String nickname,
                         String avatar, String telephone, int sex, String remark, int remarked,
                         long updateTime, int region, String birthday, String countryCode,
                         String profile, UserBg[] backgroundImg, String nickId, Integer[] userInterests,
                         int nation, UserChatTag[] userChatTags, Integer age, int vip, int level,
                         int online) {
        this.userId = userId;
        this.globalId = globalId;
        this.ryId = ryId;
        this.relation = relation;
        this.nickname = nickname;
        this.avatar = avatar;
        this.telephone = telephone;
        this.sex = sex;
        this.remark = remark;
        this.remarked = remarked;
        this.updateTime = updateTime;
        this.region = region;
        this.birthday = birthday;
        this.countryCode = countryCode;
        this.profile = profile;
        this.background_img = backgroundImg;
        this.nickId = nickId;
        this.userInterests = userInterests;
        this.nation = nation;
        this.userChatTags = userChatTags;
        this.age = age;
        this.is_vip = vip;
        this.level = level;
        this.online = online;
        afterJsonBind();
    }

    /**
     * Works out what the server does not send: the birthday as a time and the age. Gson skips the
     * constructor, so readers call this once the JSON is bound.
     */
    public void afterJsonBind() {
        // An unparsable or missing birthday gives null here; birthdayTime is then 0 and age keeps
        // its value.
        Calendar calendar = DateUtil.parseCalendar(birthday, DateUtil.DEFAULT_PATTERN);
        birthdayTime = calendar == null ? 0 : calendar.getTimeInMillis();
        if (calendar != null) {
            // The age comes from the birthday and replaces any age the server sent.
            age = DateUtil.getAge(birthday);
        }
    }

    /**
     * Returns this, so setCallCost(...).setRecommendVideo(...) can be chained.
     */
    public RecommendUser setCallCost(int callCost) {
        this.callCost = callCost;
        return this;
    }

    public RecommendUser setRecommendVideo(String recommendVideo) {
        this.recommendVideo = recommendVideo;
        return this;
    }

    public String getRecommendVideo() {
        return recommendVideo;
    }

    public UserBg[] getBackground_img() {
        return background_img;
    }

    public UserChatTag[] getUserChatTags() {
        return userChatTags;
    }

    public long getBirthdayTime() {
        return birthdayTime;
    }

    public Integer getAge() {
        return age;
    }

    /**
     * Any non-zero is_vip counts as VIP.
     */
    public boolean isVip() {
        return is_vip != 0;
    }

    public boolean isOnline() {
        return online == 1;
    }

    public ChatTag getTag() {
        return tag;
    }

    public void setTag(ChatTag tag) {
        this.tag = tag;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public boolean isTagIgnore() {
        return tagIgnore;
    }

    public void setTagIgnore(boolean tagIgnore) {
        this.tagIgnore = tagIgnore;
    }

    public boolean isVideoPlayed() {
        return videoPlayed;
    }

    public void setVideoPlayed(boolean videoPlayed) {
        this.videoPlayed = videoPlayed;
    }

    public boolean isShowAnimation() {
        return showAnimation;
    }

    public void setShowAnimation(boolean showAnimation) {
        this.showAnimation = showAnimation;
    }

    public void setCallShowed(boolean callShowed) {
        this.callShowed = callShowed;
    }

    /**
     * Compares user ids only, so two copies of a user with different profile or match-screen state
     * are equal. Keep in step with hashCode.
     */
    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof RecommendUser && ((RecommendUser) o).userId == userId);
    }

    @Override
    public int hashCode() {
        // Hashes the same user id that equals compares, so entries work in HashSet and as HashMap
        // keys.
        return Long.hashCode(userId);
    }
}
