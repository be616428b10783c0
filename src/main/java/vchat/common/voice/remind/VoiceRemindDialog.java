package vchat.common.voice.remind;

import android.content.Context;

import vchat.common.R;
import vchat.common.agora.VoiceTimeManager;
import vchat.common.widget.dialog.TipsDialog;

/**
 * Reminds a user in a voice room how long the rooms stay open today, when the server says the
 * open time was updated.
 */
public class VoiceRemindDialog {

    private final TipsDialog dialog;

    public VoiceRemindDialog(Context context, VoiceTimeManager.TimeObj timeObj) {
        // Integer division rounds down to whole seconds: 3,725,900 ms gives 3725 s, shown as
        // "1:02:05".
        long seconds = timeObj.getMillisUntilChange() / 1000;
        // Locale.US keeps the digits ASCII in any device language; hours are not capped, so 90000
        // s shows as "25:00:00".
        String left = String.format(java.util.Locale.US, "%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
        dialog = TipsDialog.builder()
                .setContent(context.getString(R.string.voice_remind_close_in, left))
                .setConfirmText(R.string.ok)
                .setShowCancel(false)
                .build(context);
    }

    public void show() {
        dialog.show();
    }
}
