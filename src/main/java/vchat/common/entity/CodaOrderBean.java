package vchat.common.entity;

import com.innotech.deercommon.bean.base.BaseResponse;

/**
 * Answer of createCodaOrder: the id of the order the server opened for the product; the purchase
 * is verified and reported against it.
 */
public class CodaOrderBean extends BaseResponse {

    /**
     * Null when the answer has no order_id; then nothing can be verified against it.
     */
    private String order_id;

    public String getOrder_id() {
        return order_id;
    }
}
