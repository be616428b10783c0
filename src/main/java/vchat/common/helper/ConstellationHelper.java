package vchat.common.helper;

import java.util.Calendar;

import vchat.common.R;

/**
 * The star sign of a birthday and its badge drawable.
 */
public final class ConstellationHelper {

    /** First day of each sign, as month (1-12) * 100 + day, from Capricorn's second part on. */
    private static final int[] STARTS = {120, 219, 321, 420, 521, 621, 723, 823, 923, 1023, 1122, 1222};
    /** Badges in the order of STARTS: Aquarius, Pisces, Aries ... Capricorn. */
    private static final int[] ICONS = {
            R.drawable.constellation_aquarius, R.drawable.constellation_pisces, R.drawable.constellation_aries,
            R.drawable.constellation_taurus, R.drawable.constellation_gemini, R.drawable.constellation_cancer,
            R.drawable.constellation_leo, R.drawable.constellation_virgo, R.drawable.constellation_libra,
            R.drawable.constellation_scorpio, R.drawable.constellation_sagittarius, R.drawable.constellation_capricorn,
    };

    private ConstellationHelper() {
    }

    /** The badge of the sign the date falls in. */
    public static int getConstellationIcon(Calendar calendar) {
        // March 21 gives 321, which equals STARTS[2], so the result is Aries. January 5 gives 105,
        // below every start.
        int key = (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
        // Before Jan 20 (and from Dec 22) is Capricorn, the last entry.
        int index = ICONS.length - 1;
        // STARTS is ascending, so the last start that is not above the key wins. STARTS and ICONS
        // must keep the same length and order.
        for (int i = 0; i < STARTS.length; i++) {
            // December 25 gives 1225, which matches 1222 at the last index, so it is Capricorn,
            // the same as an early-January date.
            if (key >= STARTS[i]) {
                index = i;
            }
        }
        return ICONS[index];
    }
}
