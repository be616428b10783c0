/*
 * Builds a tag from a user's sex symbol and age. The background color is chosen by sex, with a
 * fallback color for any other value, and the age is computed by ageOf from a "yyyy-MM-dd"
 * birthday. The text joins the parts with a space.
 */
package vchat.common.widget.main;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import vchat.common.greendao.user.User;

/**
 * A small tag with a user's sex (♂ 1, ♀ 2) and age, the age counted from the "yyyy-MM-dd"
 * birthday; blue for men, pink for women, grey when unknown. Style 1 is the compact tag of lists.
 */
public class UserAgeSexView extends AppCompatTextView {

    public UserAgeSexView(Context context) {
        super(context);
    }

    public UserAgeSexView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserAgeSexView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * user must not be null. Sex 2 with age 25 gives "♀ 25"; sex 0 with age 30 gives just "30". An
     * unknown sex with no birthday leaves the text empty. Any style other than 1 uses 12sp.
     */
    public void setUser(User user, int style) {
        StringBuilder text = new StringBuilder();
        if (user.sex == 1) {
            text.append('♂');
            setBackgroundColor(Color.parseColor("#4FA3FF"));
        } else if (user.sex == 2) {
            text.append('♀');
            setBackgroundColor(Color.parseColor("#FF6FA8"));
        } else {
            setBackgroundColor(Color.parseColor("#BBBBBB"));
        }
        int age = ageOf(user.getBirthday());
        // -1 means no usable birthday, so the age is left out.
        if (age >= 0) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(age);
        }
        setText(text);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, style == 1 ? 10 : 12);
    }

    /** Whole years since the birthday, or -1 when it is missing or unreadable. */
    static int ageOf(String birthday) {
        if (TextUtils.isEmpty(birthday)) {
            return -1;
        }
        try {
            // Locale.US keeps the parsing of the digits and dashes independent of the device
            // locale.
            Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(birthday);
            Calendar born = Calendar.getInstance();
            born.setTime(date);
            Calendar now = Calendar.getInstance();
            int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
            // The birthday has not come yet this year when today's day of year is earlier. For
            // example, born on day 200 and today is day 150: the year difference minus one.
            if (now.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR)) {
                age--;
            }
            // A birthday in the future would give a negative age, so it is raised to 0.
            return Math.max(age, 0);
        } catch (ParseException e) {
            return -1;
        }
    }
}
