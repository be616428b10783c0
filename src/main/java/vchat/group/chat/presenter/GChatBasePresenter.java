package vchat.group.chat.presenter;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import vchat.common.greendao.user.UserBase;
import vchat.common.model.GroupChatInfo;
import vchat.common.mvp.ExecPresenter;
import vchat.common.mvp.ForegroundPresenter;
import vchat.common.mvp.StorageContext;
import vchat.common.widget.CommonToast;
import vchat.contacts.R;

/**
 * The contact picker's work, shared by its three modes: load the people to pick from, filter them
 * by a keyword (nickname or remark, ignoring case) and send the picked ones to the server. The
 * mode decides whom it offers (loadCandidates) and what the pick does (submit).
 */
public abstract class GChatBasePresenter extends ForegroundPresenter<GChatOptionMemContract.View> {

    protected long groupId;
    private final List<UserBase> candidates = new ArrayList<>();
    private String keyword = "";

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    /** The people to pick from; runs off the main thread. */
    protected abstract List<UserBase> loadCandidates(StorageContext context) throws Exception;

    /** Sends the picked users to the server; returns the group. Runs off the main thread. */
    protected abstract GroupChatInfo<?> submit(StorageContext context, List<Long> userIds) throws Exception;

    public void loadMembers() {
        execInternal(new ExecPresenter.Exec<List<UserBase>>() {
            @Override
            protected List<UserBase> compute() throws Exception {
                return loadCandidates(getStorageContext());
            }

            @Override
            protected void onResult(List<UserBase> users) {
                candidates.clear();
                if (users != null) {
                    candidates.addAll(users);
                }
                // Reapplies the last keyword, so a reload keeps the current filter.
                searchMembers(keyword);
            }
        });
    }

    public void searchMembers(String keyword) {
        // Null counts as no keyword; it is stored untrimmed and handed back to the view as typed.
        this.keyword = keyword == null ? "" : keyword;
        // Locale.ROOT keeps case folding the same whatever the device language.
        String key = this.keyword.trim().toLowerCase(Locale.ROOT);
        List<UserBase> found = new ArrayList<>();
        for (UserBase user : candidates) {
            // An empty or blank keyword lists every candidate.
            if (key.isEmpty() || contains(user.getNickname(), key) || contains(user.getShowRemarkName(), key)) {
                found.add(user);
            }
        }
        // The list is still filtered and the keyword kept when no view is attached; only the
        // display is skipped.
        if (isViewAttached()) {
            view.showMembers(found, this.keyword);
        }
    }

    private static boolean contains(String text, String key) {
        // A missing or empty nickname or remark never matches.
        return !TextUtils.isEmpty(text) && text.toLowerCase(Locale.ROOT).contains(key);
    }

    public void confirmSelection(List<UserBase> selected) {
        // Nothing picked shows a hint and sends nothing.
        if (selected == null || selected.isEmpty()) {
            CommonToast.showRes(R.string.contacts_select_friend);
            return;
        }
        final List<Long> userIds = new ArrayList<>();
        for (UserBase user : selected) {
            userIds.add(user.getUserId());
        }
        execInternal(new ExecPresenter.Exec<GroupChatInfo<?>>() {
            @Override
            protected GroupChatInfo<?> compute() throws Exception {
                return submit(getStorageContext(), userIds);
            }

            @Override
            protected void onResult(GroupChatInfo<?> group) {
                if (isViewAttached()) {
                    // A null group reaches the view as a null id.
                    view.showGroupResult(group == null ? null : group.getRongyunGroupId());
                }
            }
        });
    }
}
