/*
 * Decodes and encodes a group notice as three JSON keys: the operator's RongCloud id and the
 * operation as strings, and "data" as a nested object mapped to GroupNtfData through ImJson's
 * object helpers. GroupNtfData's fields take snake_case wire names through Gson's SerializedName,
 * while the outer keys are camelCase. getAllRongYunIds flattens the target members and the group
 * members into one id list.
 */
package vchat.common.greendao.im;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import io.rong.imlib.MessageTag;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import vchat.common.entity.ChatContractBean;
import vchat.common.greendao.im.base.BaseMessageBean;
import vchat.common.greendao.im.base.ImJson;
import vchat.common.model.GroupChatInfo;
import vchat.common.model.GroupChatMember;

/**
 * Group notice ("GROUP_NTF"), stored in the group's history but not counted as unread, like the
 * library's group notification: operatorUserId is the RongCloud id of the member who acted,
 * operation what was done ("Create", "Add", "ShareEnter", "NotFriend", ...) and data the details.
 */
@Keep
@MessageTag(value = "GROUP_NTF", flag = 1)
public class ImGroupNtfMessageBean extends BaseMessageBean {

    /**
     * This is a RongCloud id string, separate from the numeric operator_user_id inside the data.
     */
    private String operatorUserId;
    private String operation;
    private GroupNtfData groupNtfData;

    public static class GroupNtfData {
        @SerializedName("operator_user_id")
        public long operatorUserId;
        @SerializedName("target_members")
        public List<GroupChatMember> targetMembers;
        @SerializedName("group_info")
        public GroupChatInfo<?> groupInfo;
        /**
         * Filled locally from the contact store when the notice is shown; never on the wire.
         */
        public transient ChatContractBean operatorUser;

        /**
         * RongCloud ids of the target members and of the group's members, in that order; may
         * hold duplicates.
         */
        public List<String> getAllRongYunIds() {
            List<String> ids = new ArrayList<>();
            // A null target list or member list is skipped rather than failing, so a notice with
            // only group_info still yields ids.
            if (targetMembers != null) {
                for (GroupChatMember member : targetMembers) {
                    ids.add(member.getRyId());
                }
            }
            if (groupInfo != null && groupInfo.getMembers() != null) {
                // Example: two targets added to a group whose member list now holds them plus one
                // more member give five ids, with each target appearing twice. Whatever getRyId
                // returns is added unchanged.
                for (GroupChatMember member : groupInfo.getMembers()) {
                    ids.add(member.getRyId());
                }
            }
            return ids;
        }
    }

    public ImGroupNtfMessageBean() {
    }

    public ImGroupNtfMessageBean(byte[] data) {
        JSONObject jsonObject = ImJson.parse(data);
        operatorUserId = ImJson.getString(jsonObject, "operatorUserId");
        operation = ImJson.getString(jsonObject, "operation");
        // The nested object sits under the key "data" in the payload, even though the field is
        // named groupNtfData.
        groupNtfData = ImJson.getObject(jsonObject, "data", GroupNtfData.class);
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("operatorUserId", operatorUserId);
            jsonObject.put("operation", operation);
        } catch (JSONException e) {
            Log.e("JSONException", "encode ImGroupNtfMessageBean", e);
        }
        // The data object is added outside the try, after the two strings, so it is still written
        // when one of those puts fails.
        ImJson.putObject(jsonObject, "data", groupNtfData);
        return ImJson.toBytes(jsonObject);
    }

    public String getOperatorUserId() {
        return operatorUserId;
    }

    public void setOperatorUserId(String operatorUserId) {
        this.operatorUserId = operatorUserId;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public GroupNtfData getGroupNtfData() {
        return groupNtfData;
    }

    public void setGroupNtfData(GroupNtfData groupNtfData) {
        this.groupNtfData = groupNtfData;
    }

    public static final Parcelable.Creator<ImGroupNtfMessageBean> CREATOR = new Parcelable.Creator<ImGroupNtfMessageBean>() {
        @Override
        public ImGroupNtfMessageBean createFromParcel(Parcel in) {
            return new ImGroupNtfMessageBean(in.createByteArray());
        }

        @Override
        public ImGroupNtfMessageBean[] newArray(int size) {
            return new ImGroupNtfMessageBean[size];
        }
    };
}
