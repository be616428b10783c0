/*
 * Shows the chat tags from the app config in a two-column grid, each cell with its icon and name.
 * Tapping a tag opens VoiceRecordActivity for that tag under request code 10003. When that screen
 * returns RESULT_OK, this activity passes the same result data back to its own caller and closes,
 * so the tag screen serves as an intermediate step in a result chain.
 */
package vchat.account.login.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.kevin.core.imageloader.FaceImageView;
import com.kevin.core.utils.DensityUtil;

import java.io.Serializable;
import java.util.List;

import vchat.account.R;
import vchat.account.R2;
import vchat.common.entity.ChatTag;
import vchat.common.itemdecoration.ListItemDecoration;
import vchat.common.manager.ConfigManager;
import vchat.common.mvp.ForegroundActivity;
import vchat.common.widget.ContactTitleBar;

@Route(path = "/account/login/chatting_tag")
public class ChattingTagActivity extends ForegroundActivity {


    @BindView(R2.id.title_bar)
    ContactTitleBar titleBar;
    @BindView(R2.id.recyclerView)
    RecyclerView recyclerView;

    MyAdapter adapter;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_chatting_tag;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        titleBar.getToolbar().setTitleText(getString(R.string.chatting_tag));
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);
        // The spacing between grid cells is 8 dp, converted to pixels for this device.
        recyclerView.addItemDecoration(new ListItemDecoration(DensityUtil.dp2px(this, 8)));
        // When the config has no tag list, no adapter is set, so the grid stays empty and has no
        // click handling.
        List<ChatTag> chatTags = ConfigManager.getInstance().getConfig().chatTags;
        if (chatTags != null) {
            adapter = new MyAdapter(chatTags);
            recyclerView.setAdapter(adapter);
            // The click position indexes chatTags directly, since the adapter was built on that
            // same list.
            adapter.setOnItemClickListener((adapter1, view, position) -> {
                openVoiceRecord(chatTags, adapter1, view, position);
            });
        }
    }

    private void openVoiceRecord(List<ChatTag> chatTags, BaseQuickAdapter adapter1, View view, int position) {
        Intent intent = new Intent(this, VoiceRecordActivity.class);
        // The chosen ChatTag goes through the Serializable overload of putExtra under the key
        // "chat_tag".
        intent.putExtra("chat_tag", (Serializable) chatTags.get(position));
        startActivityForResult(intent, 10003);
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request 10003 is relayed; a cancelled recording leaves this screen
        // open so another tag can be chosen.
        if (resultCode == Activity.RESULT_OK && requestCode == 10003) {
            // The intent returned by VoiceRecordActivity is passed on unchanged, so the caller
            // reads whatever extras it set.
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    /**
     * Binds each row of item_chatting_tag by loading the tag's icon URL into the face image view
     * and putting its name in tv_tag.
     */
    public class MyAdapter extends BaseQuickAdapter<ChatTag, BaseViewHolder> {


        public MyAdapter(@Nullable List<ChatTag> data) {
            super(R.layout.item_chatting_tag, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, ChatTag item) {
            FaceImageView faceImageView = helper.getView(R.id.face_image_view);
            faceImageView.loadUrl(item.getIcon());
            helper.setText(R.id.tv_tag, item.getName());
        }
    }

}
