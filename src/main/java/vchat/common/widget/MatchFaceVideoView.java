/*
 * A QttVideoView that always autoplays, logs lifecycle calls with its position tag pos, and
 * forwards play start and end to an IMatchVideoActon listener. Errors are counted with an
 * analytics event carrying the error code. Because shouldShowErrorToast returns true, they are
 * also shown as a loading-failed toast. Its resume restarts playback from whichever state the base
 * flags show.
 */
package vchat.common.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.kevin.core.app.KlCore;
import com.kevin.core.utils.LogUtil;

import java.util.HashMap;

import vchat.common.R;
import vchat.common.analytics.Analytics;

public class MatchFaceVideoView extends QttVideoView{
    IMatchVideoActon listener;
    /**
     * Position tag set by setPos; used only in log lines here.
     */
    int pos = 0;

    public MatchFaceVideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        // Passes -1 as defStyleAttr, as the base two-argument constructor does.
        super(context, attrs, -1);
    }

    public MatchFaceVideoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isAutoPlay() {
        // Overrides the base autoPlay flag, so onPrepared starts playback as soon as the video is
        // ready and prepare shows the loading view.
        return true;
    }

    public boolean shouldShowErrorToast() {
        return true;
    }

    @Override
    public void destroy() {
        LogUtil.info("app_player", "destroy pos:" + pos);
        super.destroy();
    }

    @Override
    protected void onPlaybackCompleted() {
        if (listener != null) {
            // Only the listener is notified; the base hook is empty.
            listener.onPlayEnd();
        }
    }

    @Override
    public void onError3(int i, int i1, int i2) {
        LogUtil.info("app_player", "onError pos:" + pos);
        HashMap map = new HashMap<>();
        map.put("code", i);
        // The map carries the player error code under "code"; the other two arguments are not used
        // here.
        Analytics.getInstance().trackShowWithParams("217", map);
        if (shouldShowErrorToast()) {
            CommonToast.show(KlCore.getContext().getString(R.string.loading_failed));
        }
    }

    public int getPos() {
        return pos;
    }

    @Override
    public void pause() {
        LogUtil.info("app_player", "pause pos:" + pos);
        super.pause();
    }

    @Override
    public void resume() {
        // Checks run in order: a paused video resumes in place and reports start, and a prepared
        // but unstarted one is started. A stopped one is prepared again without looping and then
        // autoplays when ready. In any other state nothing happens.
        if (paused) {
            LogUtil.info("app_player", "pause=> resume pos:" + pos);
            super.resume();
            if (listener != null) {
                listener.onPlayStart();
            }
        } else if (prepared) {
            LogUtil.info("app_player", "prepared=> startPlay pos:" + pos);
            startPlay();
        } else if (stopped) {
            LogUtil.info("app_player", "stop => pos:" + pos);
            prepare(false);
        }
    }

    public void setListener(IMatchVideoActon listener) {
        this.listener = listener;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    @Override
    public void startPlay() {
        super.startPlay();
        if (listener != null) {
            listener.onPlayStart();
        }
    }

    @Override
    public void stop() {
        LogUtil.info("app_player", "stop pos:" + pos);
        super.stop();
    }

    public interface IMatchVideoActon{
        void onPlayStart();
        void onPlayEnd();
    }
}
