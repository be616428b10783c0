/*
 * Carries a profile-visit notice whose only payload is the visitor, stored under the "user" key
 * and mapped to UserBase by ImJson's object helpers in both directions. Flag 0 means RongCloud
 * neither stores nor counts it, and unpacking from a parcel reuses the byte constructor.
 */
package vchat.common.greendao.im;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import io.rong.imlib.MessageTag;

import org.json.JSONObject;

import vchat.common.greendao.im.base.BaseMessageBean;
import vchat.common.greendao.im.base.ImJson;
import vchat.common.greendao.user.UserBase;

/**
 * Notice that a user visited the current user's profile ("VISITOR_NTF"); user is the visitor,
 * saved by the relation provider.
 */
@Keep
@MessageTag(value = "VISITOR_NTF", flag = 0)
public class ImInviteNtfVisitor extends BaseMessageBean {

    private UserBase user;

    public ImInviteNtfVisitor() {
    }

    public ImInviteNtfVisitor(byte[] data) {
        JSONObject jsonObject = ImJson.parse(data);
        // Decoding and encoding must both use "user" for the visitor to survive a round trip.
        user = ImJson.getObject(jsonObject, "user", UserBase.class);
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        // No try block is needed, because the only key is written through ImJson rather than
        // JSONObject.put.
        ImJson.putObject(jsonObject, "user", user);
        return ImJson.toBytes(jsonObject);
    }

    public UserBase getUser() {
        return user;
    }

    public void setUser(UserBase user) {
        this.user = user;
    }

    public static final Parcelable.Creator<ImInviteNtfVisitor> CREATOR = new Parcelable.Creator<ImInviteNtfVisitor>() {
        @Override
        public ImInviteNtfVisitor createFromParcel(Parcel in) {
            return new ImInviteNtfVisitor(in.createByteArray());
        }

        @Override
        public ImInviteNtfVisitor[] newArray(int size) {
            return new ImInviteNtfVisitor[size];
        }
    };
}
