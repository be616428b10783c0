/* Stand-in for the maker's in-house library com.kevin.core (not served): told by PhotoView of a
 * single tap, with its position in the view. */
package com.kevin.core.imageloader.internal.photoview;

import android.view.View;

public interface OnViewTapListener {
    void onViewTap(View view, float x, float y);
}
