package vchat.common.widget.room;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Locale;

/**
 * Coin count of a voice room user, shortened for display.
 */
public class RoomCoinView extends AppCompatTextView {

    public RoomCoinView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** 999 stays "999", 1250 becomes "1.2K", 3400000 becomes "3.4M". */
    public static String formatCoin(long coin) {
        if (coin >= 1_000_000L) {
            // Integer division truncates rather than rounds: 1999 gives "1.9K", and 3460000 gives
            // 34, then "3.4M".
            return String.format(Locale.US, "%.1fM", coin / 100_000L / 10f);
        }
        if (coin >= 1_000L) {
            return String.format(Locale.US, "%.1fK", coin / 100L / 10f);
        }
        // Values below 1000, including negatives, are shown as they are.
        return String.valueOf(coin);
    }
}
