/* Stand-in for the maker's in-house library com.kevin.core (not served): told by FaceImageView
 * how a load went: onProgress(current, total) as it goes (called with current == total once the
 * image is shown), onLoadFailed when it cannot be shown. */
package com.kevin.core.imageloader;

public interface OnImageLoadedListener {

    void onLoadFailed(Throwable e);

    void onProgress(int current, int total);
}
