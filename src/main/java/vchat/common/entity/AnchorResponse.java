package vchat.common.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import vchat.common.greendao.user.User;
import vchat.common.greendao.user.UserBase;

/**
 * An anchor (MCN host). As an entry of GetHeaderMcnRec's list it is the anchor itself, with the
 * online state and skill tags; as getFreeVideoMcn's answer it carries the anchor picked for a free
 * video call in mcn_info.
 */
public class AnchorResponse extends UserBase {

    /** 1 while the anchor is online. */
    public int is_online;
    /** Keys into McnRec.skill_tag_map; empty when the anchor shows the online state instead. */
    public List<Integer> mcn_skill_tags;
    /** The anchor to call for free; null when none is available. */
    @SerializedName("mcn_info")
    public User mcn_info;
}
