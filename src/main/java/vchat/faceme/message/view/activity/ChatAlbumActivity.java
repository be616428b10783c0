/*
 * Album picker screen reached by route: the presenter loads albums, video only when the
 * "only_video" extra is true, and drives the grid adapter and the selected count shown here.
 * Tapping the count view asks the presenter to confirm, and handleSelectedAlbums then branches on
 * the same flag. In video mode the first selection is uploaded and the remote key goes back to the
 * caller through setResult. Otherwise each selection becomes a media entry that is posted as a
 * SendImagesEvent on the EventBus before the screen closes.
 */
package vchat.faceme.message.view.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.innotech.deercommon.utils.StatusBarUtil;
import com.kevin.core.http.ui.KlLoader;
import com.kevin.core.rxtools.RxTools;
import com.kevin.core.utils.DensityUtil;
import com.kevin.core.utils.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

import vchat.common.base.view.TitleBaseActivity;
import vchat.common.event.SendImagesEvent;
import vchat.common.im.bean.MessageMediaContent;
import vchat.common.im.messagehandle.MediaUtil;
import vchat.common.manager.UploadManager;
import vchat.common.mvp.IExec;
import vchat.common.mvp.LocaleException;
import vchat.common.mvp.RxTools2Kt;
import vchat.common.widget.CommonToast;
import vchat.common.widget.ToastUtils;
import vchat.faceme.message.R;
import vchat.faceme.message.R2;
import vchat.faceme.message.model.AlbumBean;
import vchat.faceme.message.presenter.ChatAlbumPresenter;

@Route(path = "/message/chat/album")
public class ChatAlbumActivity extends TitleBaseActivity<ChatAlbumPresenter> {
    @BindView(R2.id.view_chat_album_num) public View mNumView;
    @BindView(R2.id.view_chat_album_txt) public TextView mTxtView;
    @BindView(R2.id.view_chat_album_recyclerview) public RecyclerView mRecyclerView;
    /**
     * Read once in initView; it chooses both what is loaded and how a selection is delivered.
     */
    boolean onlyVideo = false;

    /**
     * Sets the light status bar mode as a side effect, then returns white for the bar.
     */
    @Override protected int getStatusBarColor() {
        StatusBarUtil.setLightMode(this);
        return R.color.common_white;
    }

    @Override protected int getLayoutId() {
        return R.layout.chat_album_activity;
    }

    @Override public void initView(Bundle savedInstanceState) {
        onlyVideo = getIntent().getBooleanExtra("only_video", false);
        titleBar.getLeftImage().setImageResource(R.drawable.common_icon_close);
        titleBar.setTitleText("Album");
        mNumView.setOnClickListener(v -> onNumClick(v));
        presenter.loadAlbums(onlyVideo);
    }

    @Nullable @Override protected ChatAlbumPresenter createPresenter() {
        return new ChatAlbumPresenter();
    }

    private void onNumClick(View v) {
        presenter.onConfirm();
    }

    public void showSelectedCount(int count) {
        mTxtView.setText(String.valueOf(count));
    }

    public void handleSelectedAlbums(List<AlbumBean> selectedAlbums) {
        if (onlyVideo) {
            uploadVideo(selectedAlbums);
        } else {
            sendImages(selectedAlbums);
        }
    }

    /**
     * Only the first selected item is uploaded; an empty or null list does nothing.
     */
    private void uploadVideo(List<AlbumBean> selectedAlbums) {
        if (selectedAlbums == null || selectedAlbums.size() == 0) {
            return;
        }
        AlbumBean bean = selectedAlbums.get(0);
        // Items whose duration exceeds 1000 * 60 * 5 = 300000 are rejected with a toast before any
        // upload starts.
        if (bean.duration > 1000 * 60 * 5) {
            CommonToast.show(getString(R.string.video_to_large));
            return;
        }
        String filePath = bean.path;
        KlLoader.show(this);
        if (bean != null) {
            RxTools2Kt.exec(new IExec<String>() {
                @Override public String doInBackground() throws Exception {
                    String fileKey = null;
                    // Upload errors are caught here, so the task returns a null key rather than
                    // reaching onError; a toast is shown unless the error is silent.
                    try {
                        fileKey = UploadManager.INSTANCE.uploadFile(new File(filePath));
                    } catch (Exception e) {
                        LocaleException localeException = new LocaleException(e);
                        if (!localeException.isSilent()) {
                            ToastUtils.show(localeException.getMessage());
                        }
                    }
                    return fileKey;
                }

                @Override public void onSuccess(String voidResponseMapEntity) {
                    if (isFinishing()) return;
                    KlLoader.dismiss();
                    // An empty key means the upload failed; the loader closes but the screen stays
                    // open.
                    if (!TextUtils.isEmpty(voidResponseMapEntity)) {
                        Intent intent = new Intent();
                        intent.putExtra("file_path", voidResponseMapEntity);
                        intent.putExtra("local_file_path", filePath);
                        // Type 2 with the remote key, the local path and the thumbnail path is the
                        // result handed to the calling screen.
                        intent.putExtra("file_type", 2);
                        intent.putExtra("file_video_thumb", bean.thumbnailPath);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }

                @Override public void onError(@NotNull LocaleException e) {
                    KlLoader.dismiss();
                    CommonToast.show(getString(R.string.upload_failed));
                }
            });
        }
    }


    /**
     * Builds the media list off the main thread, posts it as one event and closes; onResult has
     * nothing to do.
     */
    private void sendImages(List<AlbumBean> selectedAlbums) {
        if (selectedAlbums == null || selectedAlbums.size() == 0) return;
        RxTools.runOnNewThread(new RxTools.IRxNewThread() {
            @Override public Object doInBackground(Object obj) {
                SendImagesEvent event = new SendImagesEvent();
                ArrayList<MessageMediaContent> medias = new ArrayList<>();
                for (AlbumBean bean : selectedAlbums) {
                    MessageMediaContent media = new MessageMediaContent();
                    media.setMediaType(bean.isVideo ? MessageMediaContent.MEDIA_TYPE_VEDIO : MessageMediaContent.MEDIA_TYPE_IMAGE);
                    media.setMediaPath(bean.path);
                    media.setDuration(bean.duration);
                    // Videos get a thumbnail file made from the bean's thumbnailPath; images get
                    // an empty thumbnail.
                    media.setThumbnail(bean.isVideo ? createThumbnail(bean.thumbnailPath) : "");
                    medias.add(media);
                }
                event.setMediaList(medias);
                EventBus.getDefault().post(event);
                finish();
                return null;
            }

            @Override public void onResult(Object o) {

            }
        });

    }

    public void setupRecyclerView(RecyclerView.Adapter adapter) {
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        mRecyclerView.setLayoutManager(layoutManager);
        // Spacing is 3 dp converted to pixels for this device.
        int space = DensityUtil.dp2px(this, 3.0F);
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int childLayoutPosition = parent.getChildLayoutPosition(view);
                // Column is position mod 3, e.g. position 4 is column 1: the middle column gets
                // left space only, column 0 right only, column 2 both, and every cell gets top and
                // bottom space.
                int spanIndex = childLayoutPosition % 3;
                if (spanIndex == 0) {
                    outRect.right = space;
                    outRect.left = 0;
                    outRect.top = space;
                    outRect.bottom = space;
                } else if (spanIndex == 2) {
                    outRect.right = space;
                    outRect.left = space;
                    outRect.top = space;
                    outRect.bottom = space;
                } else {
                    outRect.right = 0;
                    outRect.left = space;
                    outRect.top = space;
                    outRect.bottom = space;
                }

            }
        });
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * Saves a thumbnail named after the current time in milliseconds and returns its path, or ""
     * when saving throws.
     */
    private String createThumbnail(String videoPath) {
        try {
            String fName = System.currentTimeMillis() + ".jpg";
            String thumb = MediaUtil.saveVideoThumbnail(fName, videoPath);
            LogUtil.log("thumbnail=====" + thumb);
            return thumb;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
