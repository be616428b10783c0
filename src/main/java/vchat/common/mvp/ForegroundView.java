/*
 * View contract for being told when a presenter's exec starts and ends.
 */
package vchat.common.mvp;

import androidx.annotation.NonNull;

import com.innotech.deercommon.basemvp.IBaseView;

public interface ForegroundView extends IBaseView
{
    void onExecStart(@NonNull ExecPresenter.Exec<?> exec);
    void onExecEnd(@NonNull ExecPresenter.Exec<?> exec);
}
