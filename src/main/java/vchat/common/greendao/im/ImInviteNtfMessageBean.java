/*
 * Decodes and encodes a friend-relation notice as two JSON keys: the operation string and an
 * "operation_user" object mapped to UserBase through ImJson. The tag has flag 0, so RongCloud
 * neither stores nor counts it. Getters and setters expose both values, and unpacking from a
 * parcel runs the same byte constructor as a received payload.
 */
package vchat.common.greendao.im;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import io.rong.imlib.MessageTag;

import org.json.JSONException;
import org.json.JSONObject;

import vchat.common.greendao.im.base.BaseMessageBean;
import vchat.common.greendao.im.base.ImJson;
import vchat.common.greendao.user.UserBase;

/**
 * Friend relation notice from the server ("INVITE_NTF"): operation is "Request", "AcceptResponse",
 * "ShareAcceptResponse", "DeleteResponse", ... and operation_user the user who did it.
 */
@Keep
@MessageTag(value = "INVITE_NTF", flag = 0)
public class ImInviteNtfMessageBean extends BaseMessageBean {

    private String operation;
    /**
     * This Gson wire name is the same key that the hand-written decode and encode use, so either
     * route reads the same field.
     */
    @SerializedName("operation_user")
    private UserBase operationUser;

    public ImInviteNtfMessageBean() {
    }

    public ImInviteNtfMessageBean(byte[] data) {
        JSONObject jsonObject = ImJson.parse(data);
        operation = ImJson.getString(jsonObject, "operation");
        operationUser = ImJson.getObject(jsonObject, "operation_user", UserBase.class);
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("operation", operation);
        } catch (JSONException e) {
            Log.e("JSONException", "encode ImInviteNtfMessageBean", e);
        }
        // The user object is added outside the try, after the operation string, so it still
        // reaches the payload when the put of the operation fails.
        ImJson.putObject(jsonObject, "operation_user", operationUser);
        return ImJson.toBytes(jsonObject);
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public UserBase getOperationUser() {
        return operationUser;
    }

    public void setOperationUser(UserBase operationUser) {
        this.operationUser = operationUser;
    }

    public static final Parcelable.Creator<ImInviteNtfMessageBean> CREATOR = new Parcelable.Creator<ImInviteNtfMessageBean>() {
        @Override
        public ImInviteNtfMessageBean createFromParcel(Parcel in) {
            return new ImInviteNtfMessageBean(in.createByteArray());
        }

        @Override
        public ImInviteNtfMessageBean[] newArray(int size) {
            return new ImInviteNtfMessageBean[size];
        }
    };
}
