/* Stand-in for the maker's in-house library com.kevin.core (not served): AnimationUtils. */
package com.kevin.core.utils;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public final class AnimationUtils {

    private AnimationUtils() {
    }

    /** Fades a view from opaque to transparent in 500 ms. */
    public static Animation createDefaultFadeOutAnimation() {
        AlphaAnimation a = new AlphaAnimation(1f, 0f);
        a.setDuration(500);
        a.setFillAfter(true);
        return a;
    }
}
