package vchat.common.entity;

import vchat.common.greendao.user.UserBase;

/**
 * The host to ring from the quick video match (HiyooGetVideoCallUser): a user like any other, so
 * the call screens take it as the callee.
 */
public class InduceCallUser extends UserBase {
}
