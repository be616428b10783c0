package vchat.common.entity.response;

import com.google.gson.JsonObject;
import com.innotech.deercommon.bean.base.BaseResponse;

import java.util.List;

/**
 * Answer of getRecommendGroups: the recommended groups; when there are none, the interest tags
 * the user may pick to get some; card_info is present when the group list's recommend entry is
 * to be shown.
 */
public class RecommendGroupResponse extends BaseResponse {

    public List<RecommendGroup> groups;
    public List<TagLabel> tags;
    /**
     * Kept as a raw JsonObject, so its fields are read by key, not by a typed class.
     */
    public JsonObject card_info;
}
