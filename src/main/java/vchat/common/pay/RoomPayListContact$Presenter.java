package vchat.common.pay;

import vchat.common.mvp.ForegroundPresenter;

public abstract class RoomPayListContact$Presenter extends ForegroundPresenter<RoomPayListContact$View>
{
    public abstract void createCodaOrder(int productId, int payType, int payChannel, int from);
    
    /**
     * payLan travels unchanged to the server as the pay_lan parameter.
     */
    public abstract void loadPayChannels(int payLan, int productId);
}
