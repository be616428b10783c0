package vchat.common.entity;

import com.innotech.deercommon.bean.base.BaseResponse;

import java.util.List;

/**
 * Answer of getPayChannelList: the ways a product can be paid in the user's country. pay_type 1
 * is Google Play (an order is created, then the billing flow runs); any other type is paid on the
 * web pay page of its pay_channel.
 */
public class PayChannelBean extends BaseResponse {

    /**
     * Null when the answer lists no channels.
     */
    private List<Channel_list> channel_list;

    public List<Channel_list> getChannel_list() {
        return channel_list;
    }

    /** One pay channel as the sheet lists it: icon, name, and the ids sent back when paying. */
    public static class Channel_list {
        private String icon;
        private String name;
        private int pay_type;
        private int pay_channel;

        public String getIcon() {
            return icon;
        }

        public String getName() {
            return name;
        }

        /**
         * 1 starts the Google Play order and billing flow; any other value goes to the web pay
         * page of getPay_channel.
         */
        public int getPay_type() {
            return pay_type;
        }

        /**
         * Only used for web payment, when pay_type is not 1.
         */
        public int getPay_channel() {
            return pay_channel;
        }
    }
}
