/*
 * A dialog type that passes null to BaseDialog and adds nothing else.
 */
package vchat.common.widget.dialog;

public class VideoCallChargeDialog extends BaseDialog {
    protected VideoCallChargeDialog() {
        super(null);
    }
}
