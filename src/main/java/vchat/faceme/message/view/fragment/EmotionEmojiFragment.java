/*
 * Shows an emoji picker as a seven-column grid with a delete icon. The presenter loads the items
 * and passes them to showEmojis, which replaces the adapter data. A click on an item inserts its
 * text through the chat provider. The delete icon sends a delete key code through the same
 * provider. The adapter picks an item view by the item's type, and a provider is registered for
 * the emoji type.
 */
package vchat.faceme.message.view.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.MultipleItemRvAdapter;
import com.chad.library.adapter.base.provider.BaseItemProvider;
import com.kevin.core.app.KlCore;
import com.kevin.core.utils.DensityUtil;

import java.util.ArrayList;
import java.util.List;

import vchat.common.mvp.ForegroundFragment;
import vchat.common.provider.ProviderFactory;
import vchat.faceme.message.R;
import vchat.faceme.message.presenter.EmotionEmojiContract;
import vchat.faceme.message.presenter.EmotionEmojiPresenter;

public class EmotionEmojiFragment extends ForegroundFragment<EmotionEmojiContract.Presenter> implements EmotionEmojiContract.View {

    private View delIcon;
    /**
     * Created with the fragment, before initView attaches it to the list.
     */
    private Adapter adapter = new Adapter();

    private List<EmotionEmojiContract.Item> emojiItems = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_emotion_emoji_list;
    }

    @Override
    protected void initView(View view) {
        delIcon = view.findViewById(R.id.del_icon);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setAdapter(adapter);
        // Seven columns; the spacing decoration below also divides by 7, so the two must change
        // together.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 7, GridLayoutManager.VERTICAL, false);
        int vertical = DensityUtil.dp2px(KlCore.getContext(), (float) 11.0);
        int horizontal = DensityUtil.dp2px(KlCore.getContext(), (float) 12.0);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                // share the horizontal spacing evenly across the 7 columns
                int adapterPosition = parent.getChildAdapterPosition(view) % 7;
                // Column c gets left c*h/7 and right h-(c+1)*h/7, so the facing gaps of two
                // neighbours always add up to h. With h = 14 px, column 0 gets 0 and 12, column 1
                // gets 2 and 10, and column 6 gets 12 and 0.
                outRect.left = adapterPosition * horizontal / 7;
                outRect.right = horizontal - (adapterPosition + 1) * horizontal / 7;
                // Positions 0 to 6 form the first row and get no top gap; every later row is
                // spaced from the one above.
                if (parent.getChildAdapterPosition(view) >= 7) {
                    outRect.top = vertical;
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        adapter.setOnItemClickListener((adapter, view1, position) -> onEmojiClick(adapter, view1, position));
        // The items arrive later through showEmojis.
        presenter.loadEmojis();

        delIcon.setOnClickListener(v -> {
            ProviderFactory.getInstance().getChatProvider().dispatchKeyCode(KeyEvent.KEYCODE_DEL);
        });
    }

    private void onEmojiClick(BaseQuickAdapter adapter, View view, int position) {
        // Reads from the fragment's own adapter rather than the callback argument. Placeholder
        // items fill grid cells and insert nothing.
        EmotionEmojiContract.Item item = (EmotionEmojiContract.Item) this.adapter.getData().get(position);
        if (item.getType() != EmotionEmojiContract.Item.TYPE_PLACEHOLDER) {
            ProviderFactory.getInstance().getChatProvider().insertEmoji(item.getText());
        }
    }

    private void refreshData() {
        adapter.setNewData(emojiItems);
    }

    @Override
    public void showEmojis(List<EmotionEmojiContract.Item> items) {
        // Replaces the list wholesale; the grid is redrawn through refreshData.
        emojiItems = items;
        refreshData();
    }

    @Override
    protected EmotionEmojiContract.Presenter createPresenter() {
        return new EmotionEmojiPresenter();
    }


    @Override
    public void setEmojiEnabled(boolean b) {
        // The delete icon is enabled exactly when b is false.
        delIcon.setEnabled(!b);
    }

    private static abstract class AbsEmojiProvider extends BaseItemProvider<EmotionEmojiContract.Item, BaseViewHolder> {

        @Override
        public void convert(BaseViewHolder helper, EmotionEmojiContract.Item data, int position) {
            // The same getText value is shown here and inserted on click.
            helper.setText(R.id.tv, data.getText());
        }
    }

    private static class EmojiProvider extends AbsEmojiProvider {
        @Override
        public int layout() {
            return R.layout.fragment_emotion_emoji_item;
        }

        @Override
        public int viewType() {
            return EmotionEmojiContract.Item.TYPE_EMOJI;
        }
    }

    private static class Adapter extends MultipleItemRvAdapter<EmotionEmojiContract.Item, BaseViewHolder> {

        Adapter() {
            // Starts with no data. finishInitialize runs the provider registration, so it is
            // called in the constructor before any data is set.
            super(null);
            finishInitialize();
        }

        @Override
        protected int getViewType(EmotionEmojiContract.Item item) {
            return item.getType();
        }

        @Override
        public void registerItemProvider() {
            mProviderDelegate.registerProvider(new EmojiProvider());
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
