package vchat.account.login.bean;

import java.io.Serializable;

/**
 * The new user's profile as the sign-up screens collect it, handed from one screen to the next.
 */
public class Information implements Serializable {

    public String nickname;
    /** 1 male, 2 female. */
    public int gender;
    public String birthday;
    /** Country id. */
    public int nation;
    public String signature;
    /** The avatar's address on the server. */
    public String avatar;
    public String avatarPath;
    public String avatarUrl;
    /** A cropped avatar still on the device. */
    public String localAvatarPath;
    public String verifyPhoto;

    /**
     * Lists only nickname, gender, birthday, nation and avatar; signature, image paths and the
     * verification photo are left out.
     */
    @Override
    public String toString() {
        return "Information{nickname=" + nickname + ", gender=" + gender + ", birthday=" + birthday
                + ", nation=" + nation + ", avatar=" + avatar + "}";
    }
}
