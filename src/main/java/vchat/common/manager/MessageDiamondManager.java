package vchat.common.manager;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;

import vchat.common.R;
import vchat.common.ad.reward.RewardAdHandle;
import vchat.common.entity.ChargeInfo;
import vchat.common.event.GetRewardEvent;
import vchat.common.widget.dialog.TipsDialog;

/**
 * The rules for paying chat messages, calls and gifts with diamonds or free messages, from the
 * charge info the server gives for a peer (getChargeInfoAndDiamond).
 */
public class MessageDiamondManager {

    /** The message may be sent (VIP, a free message, or enough diamonds). */
    public static final int SEND_OK = 1;
    /** Not enough diamonds: the recharge prompt is shown. */
    public static final int SEND_RECHARGE = 2;
    /** Nothing known about the price yet: the message is held back. */
    public static final int SEND_UNKNOWN = 0;

    /**
     * All members are static, so no instance is made.
     */
    private MessageDiamondManager() {
    }

    /**
     * While free-message chances can still be earned today (reward videos left), a user without
     * free messages is told the free chances are used up instead of only being asked to pay.
     */
    public static boolean isFreeTime() {
        return RewardAdHandle.getInstance().getLeftAdTimes() > 0;
    }

    public static boolean hasFreeMessage(ChargeInfo info) {
        return info != null && info.getFreeMessageCount() > 0;
    }

    /**
     * SEND_OK for a VIP, a user with a free message left, or with diamonds for one message;
     * SEND_RECHARGE when the balance is short; SEND_UNKNOWN before the charge info has loaded.
     */
    public static int checkSendStatus(Context context, ChargeInfo info) {
        if (info == null) {
            return SEND_UNKNOWN;
        }
        // The checks run in order: VIP, then free messages, then the balance against one normal
        // message's price. For example, 20 diamonds against a price of 20 is enough.
        if (info.isVip() || hasFreeMessage(info)
                || info.getDiamond() >= info.getNormal_message_charge_num()) {
            return SEND_OK;
        }
        return SEND_RECHARGE;
    }

    /** Whether the balance covers price diamonds. */
    public static boolean hasEnoughDiamonds(Context context, long price, ChargeInfo info) {
        // With no charge info, the balance counts as short.
        return info != null && info.getDiamond() >= price;
    }

    public static void showVideoInsufficient(Context context, int hintRes, String from) {
        // Video and voice calls share one dialog; only the hint differs.
        showInsufficient(context, hintRes, from);
    }

    public static void showVoiceInsufficient(Context context, int hintRes, String from) {
        showInsufficient(context, hintRes, from);
    }

    /** The hint with a button to the recharge page (from is the recharge page's source tag). */
    private static void showInsufficient(final Context context, int hintRes, final String from) {
        TipsDialog.TipsDialogBuilder builder = TipsDialog.builder();
        builder.setContent(hintRes);
        builder.setConfirmText(R.string.recharge);
        builder.setCancelText(R.string.cancel);
        builder.setConfirmListener((dialog, view) -> {
            LocalH5Provider.getInstance().openRecharge(context, "", from);
            return false;
        });
        builder.build(context).show();
    }

    /** The diamond or free-message balance changed elsewhere (a task reward): open chats reload it. */
    public static void refresh() {
        // The event carries no balance, so each subscriber reloads it for itself.
        EventBus.getDefault().post(new GetRewardEvent());
    }
}
