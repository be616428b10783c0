package vchat.common.pay;

import java.util.List;

import vchat.common.entity.CodaOrderBean;
import vchat.common.entity.PayChannelBean;
import vchat.common.mvp.ForegroundView;

public interface RoomPayListContact$View extends ForegroundView
{
    void onCodaOrderCreated(CodaOrderBean orderBean);
    
    /**
     * Called only while the view is still attached.
     */
    void showPayChannels(List<PayChannelBean.Channel_list> channels);
}
