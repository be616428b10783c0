/*
 * Builds and sends two pay-center HTTP requests through RestClient and hands each parsed response
 * to the contract view. Each public method wraps its request in an ExecPresenter.Exec given to
 * execInternal. In it, compute sets the URL and form parameters and parses the reply into a bean
 * class, and onResult passes the bean on to the view. A result is dropped if the view has detached
 * by the time the response arrives, so the caller gets no callback in that case.
 */
package vchat.common.pay;

import com.kevin.core.http.net.RestClient;
import com.kevin.core.http.net.RestClientBuilder;

import vchat.common.entity.CodaOrderBean;
import vchat.common.entity.PayChannelBean;
import vchat.common.manager.UserManager;
import vchat.common.mvp.ExecPresenter;

public class RoomPayListPresenter extends RoomPayListContact.Presenter
{
    @Override
    public void createCodaOrder(final int productId, final int payType, final int payChannel, final int from)
    {
        execInternal(new ExecPresenter.Exec<CodaOrderBean>(false)
        {
            @Override
            protected CodaOrderBean compute()
                    throws Exception
            {
                RestClientBuilder builder = RestClient.builder();
                builder.url("/xchat.paycenter/payCenterApi/createCodaOrder");
                builder.params("product_id", productId);
                // The payment language comes from the signed-in user's nation rather than from a
                // parameter, so getUser() must return a user here because its nation field is read
                // directly.
                builder.params("pay_lan", UserManager.getInstance().getUser().nation);
                builder.params("from", from);
                builder.params("pay_type", payType);
                builder.params("pay_channel", payChannel);
                return (CodaOrderBean) builder.build(CodaOrderBean.class).request();
            }
            
            @Override
            protected void onResult(CodaOrderBean orderBean)
            {
                if (RoomPayListPresenter.this.isViewAttached()) {
                    ((RoomPayListContact.View) RoomPayListPresenter.this.mView).onCodaOrderCreated(orderBean);
                }
            }
        });
    }
    
    @Override
    public void loadPayChannels(final int payLan, final int productId)
    {
        execInternal(new ExecPresenter.Exec<PayChannelBean>(false)
        {
            @Override
            protected PayChannelBean compute()
                    throws Exception
            {
                RestClientBuilder builder = RestClient.builder();
                builder.url("/xchat.paycenter/payCenterApiH5/getPayChannelList");
                // Unlike createCodaOrder, the payment language here is supplied by the caller
                // instead of being read from the current user.
                builder.params("pay_lan", payLan);
                builder.params("product_id", productId);
                return (PayChannelBean) builder.build(PayChannelBean.class).request();
            }
            
            @Override
            protected void onResult(PayChannelBean channelBean)
            {
                // Only the channel list inside the bean reaches the view; the rest of the response
                // is not passed on.
                if (RoomPayListPresenter.this.isViewAttached()) {
                    ((RoomPayListContact.View) RoomPayListPresenter.this.mView).showPayChannels(channelBean.getChannel_list());
                }
            }
        });
    }
}
