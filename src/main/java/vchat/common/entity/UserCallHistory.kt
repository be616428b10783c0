package vchat.common.entity

import vchat.common.im.bean.DisplayMessage

/**
 * One peer's row in the call history: the last call message with that peer.
 */
class UserCallHistory(val message: DisplayMessage)
