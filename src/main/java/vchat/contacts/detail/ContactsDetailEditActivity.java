/*
 * Builds the edit page in code and asks the presenter for the owner's info. The presenter then
 * drives the eight photo-wall slots through showSlotUpdate and the per-slot upload callbacks.
 * slots mirrors the presenter's items by index, and slotViews, images and labels hold the views
 * for the same index. pick records the target item with setChosenItem before the gallery opens,
 * and onActivityResult passes the picked background to chooseBackground, so the presenter knows
 * which slot it fills. The add button is either set directly by the presenter or recomputed from
 * the filled slots.
 */
package vchat.contacts.detail;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.innotech.deercommon.ui.FaceToolbar;
import com.kevin.core.imageloader.FaceImageView;

import kotlin.Pair;

import vchat.common.greendao.user.User;
import vchat.common.greendao.user.UserBg;
import vchat.common.mvp.ForegroundActivity;
import vchat.common.picker.WebGalleryPickerActivity;
import vchat.common.widget.CommonToast;
import vchat.common.widget.UserAvatarView;
import vchat.common.widget.UserNameView;
import vchat.contacts.photowall.PhotoWallActivity;

/**
 * The logged-in user's own profile page in edit mode: the owner's info (with a link to edit it)
 * and up to 8 photo-wall slots. A filled slot can be replaced or removed, "Add" puts a new pick in
 * front; each pick uploads and is saved on its own, showing its progress in its slot.
 */
@Route(path = "/contacts/detail_edit")
public class ContactsDetailEditActivity extends ForegroundActivity<ContactsDetailEditContract.Presenter>
        implements ContactsDetailEditContract.View {

    /**
     * Ties the gallery's answer in onActivityResult to the pick started here.
     */
    private static final int REQUEST_PICK = 601;
    private static final int SLOTS = 8;

    private UserAvatarView avatar;
    private UserNameView name;
    private TextView idText;
    private TextView signature;
    private Button addButton;
    private final FrameLayout[] slotViews = new FrameLayout[SLOTS];
    private final FaceImageView[] images = new FaceImageView[SLOTS];
    private final TextView[] labels = new TextView[SLOTS];
    /**
     * The item each slot shows, with null for an empty slot; it is read on taps and when counting
     * filled slots.
     */
    private final ContactsDetailEditContract.Item[] slots = new ContactsDetailEditContract.Item[SLOTS];

    @Nullable
    @Override
    protected ContactsDetailEditContract.Presenter createPresenter() {
        return new ContactsDetailEditPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.WHITE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(root);

        FaceToolbar toolbar = new FaceToolbar(this);
        toolbar.setLeftImage(vchat.contacts.R.drawable.icon_back_shadow);
        toolbar.setCenterTitle(getString(vchat.contacts.R.string.detail_edit_title));
        toolbar.setOnLeftClickListener(v -> onBackPressed());
        root.addView(toolbar);

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(16), dp(12), dp(16), dp(12));
        avatar = new UserAvatarView(this);
        header.addView(avatar, new LinearLayout.LayoutParams(dp(64), dp(64)));
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(dp(12), 0, 0, 0);
        name = new UserNameView(this);
        name.setTextSize(18);
        texts.addView(name);
        idText = new TextView(this);
        texts.addView(idText);
        signature = new TextView(this);
        texts.addView(signature);
        header.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView edit = new TextView(this);
        edit.setText(vchat.contacts.R.string.detail_edit_info);
        edit.setPadding(dp(8), dp(8), dp(8), dp(8));
        edit.setOnClickListener(v -> ARouter.getInstance().build("/account/login/info_edit").navigation(this));
        header.addView(edit);
        root.addView(header);

        TextView wallTitle = new TextView(this);
        wallTitle.setText(vchat.contacts.R.string.detail_edit_wall);
        wallTitle.setPadding(dp(16), dp(8), dp(16), dp(8));
        root.addView(wallTitle);
        // addSlotGrid fills images and labels and returns the slot frames, and each frame's tap
        // reaches onSlotClick with its index. The loop below reads the first SLOTS frames.
        FrameLayout[] grid = PhotoWallActivity.addSlotGrid(this, root, 4, 0xFFFFFFFF, images, labels, this::onSlotClick);
        for (int i = 0; i < SLOTS; i++) {
            // Every slot starts hidden until showSlotUpdate gives it an item.
            grid[i].setVisibility(android.view.View.INVISIBLE);
            slotViews[i] = grid[i];
        }
        addButton = new Button(this);
        addButton.setText(vchat.contacts.R.string.detail_edit_add);
        // A null target tells the presenter that the next pick is a new slot rather than a
        // replacement.
        addButton.setOnClickListener(v -> pick(null));
        root.addView(addButton);
        setContentView(scroll);
        presenter.loadOwnerInfo();
    }

    /** A filled slot offers replacing or removing its background. */
    private void onSlotClick(int index) {
        ContactsDetailEditContract.Item item = slots[index];
        // Taps on empty slots, and on slots whose new file is still uploading, are ignored.
        if (item == null || item.isUploading()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setItems(new CharSequence[]{getString(vchat.contacts.R.string.detail_edit_replace),
                        getString(vchat.contacts.R.string.detail_edit_remove)}, (dialog, which) -> {
                    if (which == 0) {
                        // Replacing goes through the same gallery pick, with this slot as the
                        // target.
                        pick(item);
                    } else {
                        presenter.removeItem(item);
                    }
                })
                .show();
    }

    private void pick(ContactsDetailEditContract.Item replaced) {
        // This must happen before the gallery opens, because chooseBackground later relies on the
        // recorded target.
        presenter.setChosenItem(replaced);
        Intent intent = new Intent(this, WebGalleryPickerActivity.class);
        // Photos and videos, picked from the gallery.
        intent.putExtra("res_type", 2);
        intent.putExtra("from_type", 0);
        startActivityForResult(intent, REQUEST_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or one with no data changes nothing, although the recorded target stays
        // set.
        if (requestCode == REQUEST_PICK && resultCode == RESULT_OK && data != null) {
            presenter.chooseBackground(WebGalleryPickerActivity.Companion.getUserBgFromIntent(data));
        }
    }

    @Override
    public void onBackPressed() {
        // The toast only warns; the page still closes while uploads are running.
        if (!presenter.allUploaded()) {
            CommonToast.show(getString(vchat.contacts.R.string.detail_edit_uploading));
        }
        super.onBackPressed();
    }

    @Override
    public void showOwnerInfo(User user) {
        // A null owner leaves the header empty.
        if (user == null) {
            return;
        }
        avatar.setUser(user);
        name.bindUser(user, 0xFF212121);
        idText.setText("ID:" + (user.nickId == null ? "" : user.nickId));
        signature.setText(TextUtils.isEmpty(user.profile) ? "" : user.profile);
    }

    @Override
    public void setAddButtonEnabled(boolean enabled) {
        addButton.setEnabled(enabled);
    }

    @Override
    public void showSlotUpdate(int i, Pair<Boolean, ContactsDetailEditContract.Item> pair) {
        // Indexes outside 0..7 are ignored, and only pair.second is used.
        if (i < 0 || i >= SLOTS) {
            return;
        }
        ContactsDetailEditContract.Item item = pair.getSecond();
        slots[i] = item;
        // The old image and label are cleared first, so a previous picture never remains on a slot
        // that changed.
        images[i].reset();
        labels[i].setText("");
        if (item == null || item.getUserBg() == null) {
            slotViews[i].setVisibility(android.view.View.INVISIBLE);
            images[i].setImageDrawable(null);
            return;
        }
        slotViews[i].setVisibility(android.view.View.VISIBLE);
        UserBg bg = item.getUserBg();
        String thumb = bg.getThumbnail();
        // The thumbnail is preferred, and the full file is loaded when there is no thumbnail.
        images[i].loadImage(TextUtils.isEmpty(thumb) ? bg.getFile() : thumb);
        // An uploading slot shows "…", and an item of type 1 shows "▶" instead.
        if (item.isUploading()) {
            labels[i].setText("…");
        } else if (bg.getType() == 1) {
            labels[i].setText("▶");
        }
    }

    @Override
    public void updateAddButton() {
        // Counts the non-null slots, for example 7 filled leaves Add enabled and 8 disables it.
        int filled = 0;
        for (ContactsDetailEditContract.Item item : slots) {
            if (item != null) {
                filled++;
            }
        }
        addButton.setEnabled(filled < SLOTS);
    }

    @Override
    public void showItemUploadStart(int position) {
        // The upload callbacks index the arrays directly without a range check, so position must
        // be between 0 and 7.
        labels[position].setText("0%");
    }

    @Override
    public void showItemThumbnailUploaded(int position, @Nullable String coverUrl) {
        // A finished thumbnail always shows a fixed 10%, whatever coverUrl is.
        labels[position].setText("10%");
    }

    @Override
    public void showItemUploadProgress(int position, int percent) {
        // Shows the percent exactly as reported, for example 42 gives "42%".
        labels[position].setText(percent + "%");
    }

    @Override
    public void showItemUploadResult(int position, String md5) {
        ContactsDetailEditContract.Item item = slots[position];
        // After the upload the label goes back to what a settled slot shows: "▶" for type 1,
        // otherwise blank.
        labels[position].setText(item != null && item.getUserBg() != null && item.getUserBg().getType() == 1 ? "▶" : "");
    }

    @Override
    public void showItemUploadError(int position, Exception e) {
        // A failed upload leaves "!" in its slot until the next showSlotUpdate for that index.
        labels[position].setText("!");
    }

    private int dp(int value) {
        // Same truncating dp-to-pixel conversion as the profile card, for example 12 at density 2
        // gives 24.
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
