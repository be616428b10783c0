package vchat.common.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.qukan.media.player.QkmPlayerView;

/**
 * The Qkm player surface inside QttVideoView; QttVideoView drives it and shows cover, loading and
 * play button around it.
 */
public class QttExtendVideoView extends QkmPlayerView {

    public QttExtendVideoView(Context context) {
        super(context);
    }

    public QttExtendVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
