/*
 * Single callback for sending a gift with a subject and count.
 */
package vchat.faceme.message.view.iv;

import vchat.common.entity.GiftBean;

public interface ISendGift {
    void sendGift(String subject, GiftBean gift, long number);
}
