/*
 * Runs one contact-picking screen in one of three modes chosen by an intent extra: creating a
 * group chat, adding members to a group, or removing members from one. createPresenter reads the
 * extras, picks the matching presenter and title, and sets chatOptionType. initViews reads title,
 * groupId and presenter, so it relies on createPresenter having run first. It then wires the
 * lists, the search box and the keyboard listener, and asks the presenter to load members. The
 * presenter answers through showMembers; selection changes flow from the contact adapter into the
 * selected-members strip, and the confirm button hands the selection back to the presenter, whose
 * outcome arrives in showGroupResult.
 */
package vchat.group.chat.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.innotech.deercommon.utils.StatusBarUtil;
import com.kevin.core.app.KlCore;
import com.kevin.core.utils.DensityUtil;

import java.util.List;

import vchat.common.base.view.TitleBaseActivity;
import vchat.common.greendao.user.UserBase;
import vchat.common.share.ShareHelper;
import vchat.common.util.SoftKeyboardStateHelper;
import vchat.contacts.R;
import vchat.contacts.R2;
import vchat.group.chat.presenter.GChatAddPresenter;
import vchat.group.chat.presenter.GChatBasePresenter;
import vchat.group.chat.presenter.GChatCreatePresenter;
import vchat.group.chat.presenter.GChatOptionMemContract;
import vchat.group.chat.presenter.GChatRemovePresenter;
import vchat.group.chat.view.adapter.GChatContactAdapter;
import vchat.group.chat.view.adapter.GChatContactSelectedAdapter;

/**
 * Implements the contract's View side: the presenter drives it through showMembers and
 * showGroupResult.
 */
@Route(path = "/contacts/group/chat/option")
public class GChatOptionMemActivity extends TitleBaseActivity<GChatBasePresenter> implements GChatOptionMemContract.View{
    @BindView(R2.id.group_chat_option_search)
    public EditText mSearchView;
    @BindView(R2.id.group_chat_add_mem_chat)
    public ImageView mCreateView;
    @BindView(R2.id.group_chat_add_mem_select)
    public View mSelectView;
    @BindView(R2.id.group_chat_add_mem_select_grid)
    public RecyclerView mSelectMemView;
    @BindView(R2.id.group_chat_add_mem_select_num)
    public TextView mNumView;
    @BindView(R2.id.group_chat_add_mem_contact)
    public RecyclerView mContactView;
    @BindView(R2.id.group_chat_add_mem_empty)
    public TextView mEmptyView;
    @BindView(R2.id.group_chat_option_share)
    public View mShareView;
    @BindView(R2.id.iv_search_clear)
    public View mClearView;

    private GChatContactAdapter contactAdapter;
    private GChatContactSelectedAdapter selectedAdapter;

    /**
     * Mode switch used throughout: 1 creates a group, 2 adds to a group, 3 removes from a group;
     * the constructor's 1 is also the fallback when the intent carries no mode.
     */
    private int chatOptionType;
    private String title;
    private long groupId;
    /**
     * Set only by the soft keyboard listener in initViews.
     */
    boolean softKeyboardVisible;

    public GChatOptionMemActivity() {
        chatOptionType = 1;
        title = "";
    }

    /**
     * A null token, such as a focused view not attached to a window, is ignored rather than passed
     * to the input method manager.
     */
    private void hideSoftInput(IBinder iBinder) {
        if (iBinder != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(iBinder, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * A zero count shows an empty label instead of "0"; for example 3 becomes "3".
     */
    private void showSelectedCount(int count) {
        String str = "";
        if (count != 0) {
            str = str + count;
        }
        mNumView.setText(str);
    }

    /**
     * Syncs the horizontal strip of chosen members with the contact list's current selection and
     * resizes the contact list around it.
     */
    private void updateSelectedMembers(List<UserBase> selectedMembers) {
        // The strip adapter and its click listener are created once, on the first selection
        // change, and reused afterwards.
        if (selectedAdapter == null) {
            selectedAdapter = new GChatContactSelectedAdapter();
            mSelectMemView.setAdapter(selectedAdapter);
            selectedAdapter.setOnItemClickListener(new GChatContactSelectedAdapter.OnItemClickListener() {
                @Override
                public void onItemClick() {
                    // A click in the strip redraws the contact list and recomputes the count and
                    // strip visibility from the strip adapter's item count, not from any list
                    // passed in.
                    contactAdapter.notifyDataSetChanged();
                    showSelectedCount(selectedAdapter.getItemCount());
                    if (selectedAdapter.getItemCount() == 0) {
                        mSelectView.setVisibility(View.GONE);

                        // With the strip hidden, the contact list's bottom margin drops to 0 so it
                        // fills the space.
                        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mContactView.getLayoutParams();
                        layoutParams.bottomMargin = DensityUtil.dp2px(KlCore.getContext(), 0);
                        mContactView.setLayoutParams(layoutParams);

                    } else {
                        mSelectView.setVisibility(View.VISIBLE);

                        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mContactView.getLayoutParams();
                        // While the strip is visible, 68dp is reserved under the contact list for
                        // it.
                        layoutParams.bottomMargin = DensityUtil.dp2px(KlCore.getContext(), 68);
                        mContactView.setLayoutParams(layoutParams);
                    }
                }
            });
        }
        selectedAdapter.setSelectedMembers(selectedMembers);

        // Scrolls to the last chosen member, so the newest addition is on screen.
        if (selectedMembers.size() > 0) {
            mSelectMemView.scrollToPosition(selectedMembers.size() - 1);
        }

        // Same show/hide and margin rule as the strip listener, but driven by the size of the list
        // passed in.
        if (selectedMembers.size() > 0) {
            mSelectView.setVisibility(View.VISIBLE);

            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mContactView.getLayoutParams();
            layoutParams.bottomMargin = DensityUtil.dp2px(this, 68);
            mContactView.setLayoutParams(layoutParams);
        } else {
            mSelectView.setVisibility(View.GONE);

            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mContactView.getLayoutParams();
            layoutParams.bottomMargin = DensityUtil.dp2px(this, 0);
            mContactView.setLayoutParams(layoutParams);

        }
    }

    @Override
    protected int getStatusBarColor() {
        // Switches the status bar to light mode as a side effect before returning the white bar
        // colour.
        StatusBarUtil.setLightMode(this);
        return R.color.common_white;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_g_chat;
    }

    @Override
    public void initViews(Bundle bundle) {
        // title was set from a string resource in createPresenter.
        titleBar.setTitle(title);
        presenter.setGroupId(groupId);
        LinearLayoutManager manager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        mContactView.setLayoutManager(manager);

        manager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        mSelectMemView.setLayoutManager(manager);
        // The first chip gets 5dp only on its right and every later chip gets 5dp on both sides,
        // so neighbouring chips end up 10dp apart (5 right plus 5 left).
        final int spacing = DensityUtil.dp2px(this, 5);
        mSelectMemView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                if (parent.getChildLayoutPosition(view) == 0) {
                    outRect.right = spacing;
                } else {
                    outRect.left = outRect.right = spacing;
                }

            }
        });

        mSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit, including clearing the box, triggers a new search; the clear button
                // is shown only while there is text.
                String text = editable.toString();
                if (TextUtils.isEmpty(text)) {
                    mClearView.setVisibility(View.GONE);
                    text = "";
                } else {
                    mClearView.setVisibility(View.VISIBLE);
                }
                presenter.searchMembers(text);
            }
        });

        // Results arrive asynchronously through showMembers.
        presenter.loadMembers();

        // Lifts the selection strip by the keyboard height while the keyboard is open so it stays
        // above it, and drops it back to 0 when it closes.
        SoftKeyboardStateHelper helper = new SoftKeyboardStateHelper(getWindow().getDecorView());
        helper.addListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
            @Override
            public void onKeyboardShown(int keyboardHeightInPx) {
                softKeyboardVisible = true;
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mSelectView.getLayoutParams();
                layoutParams.bottomMargin = keyboardHeightInPx;
                mSelectView.setLayoutParams(layoutParams);
            }

            @Override
            public void onKeyboardHidden() {
                softKeyboardVisible = false;
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mSelectView.getLayoutParams();
                layoutParams.bottomMargin = 0;
                mSelectView.setLayoutParams(layoutParams);
            }
        });
    }

    @Override
    public void showMembers(List<UserBase> members, String keyword) {

        // Three outcomes: members present hides both views; a keyword with no members shows the
        // empty view; no keyword and no members shows the share view instead.
        if (!TextUtils.isEmpty(keyword) || (members != null && members.size() != 0)) {
            if (members != null && members.size() != 0) {
                mShareView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.GONE);
            } else {
                mShareView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
            }
        } else {
            mShareView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }

        // The contact adapter and its selection listener are created on the first call only, so
        // the confirm button does nothing before the first member list arrives.
        if (contactAdapter == null) {
            contactAdapter = new GChatContactAdapter();
            mContactView.setAdapter(contactAdapter);
            contactAdapter.setOnItemSelectedListener(new GChatContactAdapter.OnItemSelectedListener() {
                @Override
                public void onItemSelected(List<UserBase> selectedMembers) {
                    // Keeps the strip and the count in step with every selection change made in
                    // the contact list.
                    updateSelectedMembers(selectedMembers);
                    showSelectedCount(selectedMembers.size());
                }
            });
        }

        // Only mode 2 passes groupId to the adapter; modes 1 and 3 load plain contacts, and any
        // other value leaves the adapter's data unchanged.
        switch (chatOptionType) {
            case 1:
                contactAdapter.setContacts(members, keyword);
                break;
            case 2:
                contactAdapter.setGroupContacts(members, groupId, keyword);
                break;
            case 3:
                contactAdapter.setContacts(members, keyword);
                break;
            default:
                break;
        }
    }

    @Nullable
    @Override
    protected GChatBasePresenter createPresenter() {
        // The mode extra defaults to the field's current value, 1, and the group id defaults to 0.
        // The title extra is read, but every branch below replaces it with a string resource.
        chatOptionType = getIntent().getIntExtra("group_chat_option", chatOptionType);
        title = getIntent().getStringExtra("group_chat_option_title");
        groupId = getIntent().getLongExtra("group_chat_groupid", 0L);
        switch (chatOptionType) {
            case 1:

                title = getString(R.string.g_chat_add_mem_title);
                return new GChatCreatePresenter();
            case 2:

                title = getString(R.string.group_chat_option_add_contact_title);
                return new GChatAddPresenter();
            case 3:
                title = getString(R.string.group_chat_option_remove_contact_title);
                return new GChatRemovePresenter();
            // An unknown mode falls back to create mode, with its title and presenter.
            default:
                title = getString(R.string.g_chat_add_mem_title);
                return new GChatCreatePresenter();

        }
    }
    /**
     * One handler serves three buttons, told apart by view id.
     */
    @OnClick({R2.id.group_chat_option_share, R2.id.iv_search_clear, R2.id.group_chat_add_mem_chat})
    public void onBtnClicked(View view) {
        int view_id = view.getId();
        if (view_id == R.id.group_chat_option_share) {
            // The same two code strings are passed to ShareHelper again when the share result
            // comes back in onActivityResult.
            ShareHelper.startShare(this, true, "61", "203");
        } else if (view_id == R.id.iv_search_clear) {
            // Setting empty text fires the TextWatcher, which hides the clear button and searches
            // with an empty keyword.
            mSearchView.setText("");
        } else if (view_id == R.id.group_chat_add_mem_chat) {
            if (!(contactAdapter == null)) {
                presenter.confirmSelection(contactAdapter.getSelectedMembers());
            }
        }
    }

    // true when the touch lies outside the given EditText
    protected boolean isOutsideEditText(View view, MotionEvent motionEvent) {

        // A null or non-EditText focus returns false, so the keyboard is hidden only when an
        // EditText holds focus. The touch is tested against the view's box in window coordinates;
        // for example, a field at (20,100) sized 200x48 spans x 20..220 and y 100..148, so a touch
        // at (10,120) counts as outside.
        if (view != null && (view instanceof EditText)) {
            int[] iArr = {0, 0};
            view.getLocationInWindow(iArr);
            int locationleft = iArr[0];
            int locationTop = iArr[1];
            int locationBottom = view.getHeight() + locationTop;
            int locationRight = view.getWidth() + locationleft;
            return motionEvent.getX() < locationleft || motionEvent.getX() > locationRight || motionEvent.getY() > locationBottom || motionEvent.getY() < locationTop;
        }

        return false;
    }

    /**
     * Mode 1 opens the new group's conversation, with groupID passed as targetId, and then closes
     * this screen; modes 2 and 3 simply close; any other mode stays open.
     */
    @Override
    public void showGroupResult(String groupID) {
        switch (chatOptionType) {
            case 2:
                finish();
                break;
            case 3:
                finish();
                return;
            case 1:
                Postcard postcard = ARouter.getInstance().build("/message/groupconversation/detail");
                postcard.withString("targetId", groupID);
                postcard.navigation();
                finish();
                break;
            default:
                break;
        }
    }
@Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // Only the initial press is checked, and the event is always passed on to super, so taps
        // still reach their views.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            View currentFocus = getCurrentFocus();
            if (isOutsideEditText(currentFocus, motionEvent)) {
                // currentFocus cannot be null here, because isOutsideEditText returns false for
                // null.
                hideSoftInput(currentFocus.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(motionEvent);
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        switch (requestCode){
            // Only this request code is handled; the share counts as successful when the result is
            // RESULT_OK.
            case 4132:
                ShareHelper.reportShareResult(resultCode == Activity.RESULT_OK, "61", "203");
                break;
        }
    }


}
