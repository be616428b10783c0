/* Stand-in for the maker's in-house library com.kevin.core (not served): LoadingPhotoView, a
 * full-screen photo (a PhotoView) with a spinner shown until the image is in or has failed. */
package com.kevin.core.imageloader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.kevin.core.imageloader.internal.photoview.PhotoView;

public class LoadingPhotoView extends FrameLayout {

    private PhotoView photoView;
    private ProgressBar progressBar;

    public LoadingPhotoView(Context context) {
        super(context);
        init(context);
    }

    public LoadingPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoadingPhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        photoView = new PhotoView(context);
        addView(photoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(View.GONE);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        photoView.setOnImageLoadedListener(new OnImageLoadedListener() {
            @Override
            public void onLoadFailed(Throwable e) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onProgress(int current, int total) {
                if (current >= total) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    public void loadUrl(String url) {
        progressBar.setVisibility(View.VISIBLE);
        photoView.loadUrl(url);
    }

    public PhotoView getPhotoView() {
        return photoView;
    }
}
