/*
 * Full-screen gallery screen. launch packs a MediaGalleryInfo list and a start index into the
 * intent. initView reads them back, gives the list and the fragment manager to the
 * MediaGalleryView with preview mode off, and moves it to the start index.
 */
package vchat.common.widget.mediagallery;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import vchat.common.R;
import vchat.common.entity.MediaGalleryInfo;
import vchat.common.mvp.ForegroundActivity;

public class MediaGalleryActivity extends ForegroundActivity {

    MediaGalleryView mediaGalleryView;

    ArrayList<MediaGalleryInfo> mediaList;
    int startPosition = 0;

    public static void launch(Context context, ArrayList<MediaGalleryInfo> mediaList, int startPosition) {
        Intent launchIntent = new Intent(context, MediaGalleryActivity.class);
        // The key must match the one initView reads; the list travels as a parcelable array list
        // extra.
        launchIntent.putParcelableArrayListExtra("media_gallery_info", mediaList);
        launchIntent.putExtra("key_position", startPosition);
        context.startActivity(launchIntent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_mediagallery;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        mediaList = getIntent().getParcelableArrayListExtra("media_gallery_info");
        // Falls back to the first item when no position was passed.
        startPosition = getIntent().getIntExtra("key_position", 0);
        mediaGalleryView = findViewById(R.id.mediagallery);
        mediaGalleryView.setIsPreviewMode(false);
        mediaGalleryView.setData(mediaList, getSupportFragmentManager());
        mediaGalleryView.setCurrentItem(startPosition);
    }

    @Override
    protected boolean shouldUseLightStatusBar() {
        // Returning false keeps the status bar in its non-light style alongside the black color
        // returned below.
        return false;
    }

    @Override
    protected int getStatusBarColor() {
        return R.color.black;
    }
}
