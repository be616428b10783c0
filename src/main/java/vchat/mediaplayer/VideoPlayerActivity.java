/*
 * Hosts a swipeable gallery of chat media. The "videos" intent extra, a list of DisplayMessage, is
 * turned item by item into a VideoPlayerBean plus a VideoFragment for video content or an
 * ImageFragment for image content, and the fragments feed a ViewPager opened at the "position"
 * extra. Every message adds a bean, but only video and image messages add a fragment. Leaving a
 * page cancels and pauses that page's video, stopping the activity pauses the current page, and
 * the voice engine is enabled in initData and disabled in onDestroy.
 */
package vchat.mediaplayer;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.innotech.deercommon.base.BaseActivity;
import com.innotech.deercommon.basemvp.BasePresenter;
import com.innotech.deercommon.utils.StatusBarUtil;

import io.rong.message.MediaMessageContent;

import java.util.ArrayList;

import vchat.common.R;
import vchat.common.base.view.BaseFragmentOlder;
import vchat.common.greendao.im.ImImageBean;
import vchat.common.greendao.im.ImVideoBean;
import vchat.common.im.bean.DisplayMessage;
import vchat.common.voice.manager.RoomManager;

/**
 * Registered with ARouter under this path, so callers open it by route rather than by class.
 */
@Route(path = "/mediaplayer/player")
public class VideoPlayerActivity extends BaseActivity implements View.OnClickListener {
    private ViewPager viewPager;
    /**
     * One bean per message, in order; updateVideoPath indexes it by page position.
     */
    private final ArrayList<VideoPlayerBean> playerBeans = new ArrayList<>();
    private VideoViewPager pagerAdapter;
    private ArrayList<DisplayMessage> messages = new ArrayList<>();
    private int position;
    /**
     * The page shown last; onPageSelected and onStop use it as an index into fragments.
     */
    private int currentPage;
    /**
     * Read from the "silence" extra and passed to setCurrent of the starting page, where it
     * decides whether that video mutes on completion.
     */
    private boolean silence = false;
    private final ArrayList<BaseFragmentOlder> fragments = new ArrayList<>();

    /**
     * For videos, the cover is the path of the content's uri, and the local path and media url are
     * copied when non-empty. For images, a non-empty uri string overrides the local path and the
     * media url becomes the cover. index == position marks the starting page.
     */
    private void buildPages() {
        for (int index = 0; index < messages.size(); index++) {
            VideoPlayerBean bean = new VideoPlayerBean();
            DisplayMessage message = messages.get(index);
            message.getMessageId();
            if (message.getContent() instanceof ImVideoBean) {
                MediaMessageContent videoContent = (ImVideoBean) message.getContent();
                if (((ImVideoBean) message.getContent()).uri != null) {
                    bean.coverUrl = ((ImVideoBean) message.getContent()).uri.getPath();
                }
                if (videoContent.getLocalPath() != null && !TextUtils.isEmpty(videoContent.getLocalPath().toString())) {
                    bean.localPath = videoContent.getLocalPath().toString();
                }
                if (videoContent.getMediaUrl() != null && !TextUtils.isEmpty(videoContent.getMediaUrl().toString())) {
                    bean.url = videoContent.getMediaUrl().toString();
                }
                VideoFragment fragment = VideoFragment.newInstance(bean, index == position, index, message);
                if (index == this.position) {
                    fragment.setCurrent(this.silence);
                }
                this.fragments.add(fragment);
            } else if (message.getContent() instanceof ImImageBean) {
                ImImageBean imagContent = (ImImageBean) message.getContent();
                if(imagContent.getLocalPath() != null && !TextUtils.isEmpty(imagContent.getLocalPath().toString())) {
                    bean.localPath = ((ImImageBean) message.getContent()).getLocalPath().toString();
                }
                if(imagContent.uri != null && !TextUtils.isEmpty(imagContent.uri.toString())) {
                    bean.localPath = ((ImImageBean) message.getContent()).uri.toString();
                }
                if(imagContent.getMediaUrl() != null && !TextUtils.isEmpty(imagContent.getMediaUrl().toString())) {
                    bean.coverUrl = ((ImImageBean) message.getContent()).getMediaUrl().toString();
                }
                this.fragments.add(ImageFragment.newInstance(bean, index, message));
            }
            // Added for every message, so playerBeans stays aligned with messages even when no
            // fragment is added.
            this.playerBeans.add(bean);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_video_player;
    }

    @Override
    protected int getStatusBarColor() {
        StatusBarUtil.setTranslucent(this);
        return R.color.transparent;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        RoomManager.getInstance().enableVoiceEngine();
        // If the list is missing, the activity closes before any view is touched.
        messages = getIntent().getParcelableArrayListExtra("videos");
        if (messages == null) {
            finish();
            return;
        }
        position = getIntent().getIntExtra("position", 0);
        currentPage = position;
        silence = getIntent().getBooleanExtra("silence", false);
        buildPages();
        // No beans means no pages, so the activity closes.
        if (this.playerBeans == null || this.playerBeans.isEmpty()) {
            finish();
            return;
        }
        findViewById(R.id.back).setOnClickListener(this);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new VideoViewPager(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // The starting item is set before the listener is added, so no onPageSelected call fires
        // for it.
        viewPager.setCurrentItem(position);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Cancels the hide timers and pauses the video on the page being left, then records
            // the new page; for example, swiping from page 2 to page 3 pauses fragments[2] and
            // sets currentPage to 3.
            @Override
            public void onPageSelected(int position) {
                if (currentPage != position) {
                    if (fragments != null && fragments.size() > position) {
                        if(fragments.get(currentPage) instanceof VideoFragment) {
                            ((VideoFragment)fragments.get(currentPage)).cancelHide();
                            ((VideoFragment)fragments.get(currentPage)).pauseVideo();
                        }
                    }
                    currentPage = position;
                }
            }
        });
    }

    @Override
    @Nullable
    protected BasePresenter createPresenter() {
        return null;
    }

    /**
     * Called by VideoFragment after a download; stores the file path as the url of the bean at
     * that page index.
     */
    public void updateVideoPath(int position, String localPath){
        playerBeans.get(position).url = localPath;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back) {
            finish();
        }
    }

    /**
     * Turns the voice engine off after the super call, matching the enable at the start of
     * initData, which also runs when initData finishes early.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        RoomManager.getInstance().disableVoiceEngine();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Pauses the video on the current page when the activity leaves the screen.
        if (fragments.get(currentPage) instanceof VideoFragment) {
            ((VideoFragment) fragments.get(currentPage)).pauseVideo();
        }
        super.onStop();
    }
}
