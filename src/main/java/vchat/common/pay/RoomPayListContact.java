/*
 * Declares the calls between the pay-channel sheet and its presenter. The sheet asks for the
 * channels of a product in a given language, and for a Coda order. Each request comes back through
 * its own View callback.
 */
package vchat.common.pay;

import java.util.List;

import vchat.common.entity.CodaOrderBean;
import vchat.common.entity.PayChannelBean;
import vchat.common.mvp.ForegroundPresenter;
import vchat.common.mvp.ForegroundView;

/**
 * The pay-channel sheet (RoomPayListDialog) and its presenter.
 */
public interface RoomPayListContact {

    interface View extends ForegroundView
    {
        void onCodaOrderCreated(CodaOrderBean orderBean);
        
        void showPayChannels(List<PayChannelBean.Channel_list> channels);
    }

    abstract class Presenter extends ForegroundPresenter<RoomPayListContact.View>
    {
        public abstract void createCodaOrder(int productId, int payType, int payChannel, int from);
        
        public abstract void loadPayChannels(int payLan, int productId);
    }
}
