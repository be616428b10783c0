package vchat.common.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * The microphone picture of the recorder; it grows and brightens with the loudness.
 */
public class VoiceImageView extends AppCompatImageView {
    /** Loudness at which the picture is at full size, in dB as the recorder reports it. */
    private static final double MAX_DB = 90;

    public VoiceImageView(Context context) {
        this(context, null);
    }

    public VoiceImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /** db from the recorder's amplitude; 0 or less shows the quiet state. */
    public void setVoice(double db) {
        // db is clamped to 0..1 of MAX_DB. At 45 dB the level is 0.5, so the scale is 1.0 and the
        // alpha 0.75. At 0 dB or less the scale is 0.8 and the alpha 0.5.
        float level = (float) Math.max(0, Math.min(1, db / MAX_DB));
        setScaleX(0.8f + 0.4f * level);
        setScaleY(0.8f + 0.4f * level);
        setAlpha(0.5f + 0.5f * level);
    }
}
