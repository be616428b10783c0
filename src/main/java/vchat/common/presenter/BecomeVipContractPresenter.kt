/*
 * Abstract base that ties the VIP purchase presenter to its view contract.
 */
package vchat.common.presenter

import vchat.common.mvp.ForegroundPresenter

abstract class BecomeVipContractPresenter : ForegroundPresenter<BecomeVipContractView>(){

}
