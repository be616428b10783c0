package vchat.common.entity.response;

import com.innotech.deercommon.bean.base.BaseResponse;

import java.util.List;

import vchat.common.entity.InduceMatch;

/**
 * Answer of HiyooGetVideoList: the hosts the quick video match shows today.
 */
public class InduceMatchResponse extends BaseResponse {

    /**
     * Read from the key list; null when absent, and the getter does not replace it.
     */
    private List<InduceMatch> list;

    public List<InduceMatch> getList() {
        return list;
    }
}
