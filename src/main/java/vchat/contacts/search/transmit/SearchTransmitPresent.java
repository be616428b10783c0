/*
 * Holds the data behind the forward picker: cached groups, recent chats and friends, the current
 * keyword, and a selection context that stays the single source of truth for which targets are
 * chosen. loadConversations fills the group cache and the recent cache. Once the recent step ends,
 * whether it succeeds or fails, it loads friends. Each finished load calls refreshList, which
 * replays the stored keyword. An empty keyword merges the recent and friend caches under section
 * headers, and any other keyword filters the cached groups and asks the relation provider for
 * matching friends. Each view update writes what it shows into searchResultBeans, which
 * toggleSelect rewrites and sendToSelected hands to a chooser handler.
 */
package vchat.contacts.search.transmit;

import android.app.Activity;
import android.text.TextUtils;

import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.kevin.core.app.KlCore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import vchat.common.entity.SearchTransmitBean;
import vchat.common.entity.TransmitResourceBean;
import vchat.common.greendao.user.UserBase;
import vchat.common.im.RongyunUtily;
import vchat.common.im.bean.DisplayConversation;
import vchat.common.model.GroupChatInfo;
import vchat.common.mvp.ExecPresenter;
import vchat.common.mvp.LocaleException;
import vchat.common.mvp.StorageContext;
import vchat.common.provider.ProviderFactory;
import vchat.common.provider.StorageProvider;
import vchat.common.provider.contacts.IRelationProvider;
import vchat.common.provider.group_chat.IGroupChatProvider;
import vchat.common.provider.userchoose.ChooseUserHandlerFactory;
import vchat.common.provider.userchoose.IUserChooseHandler;
import vchat.contacts.R;
import vchat.contacts.search.base.SearchBasePresent;

public class SearchTransmitPresent extends SearchBasePresent<SearchTransmitContract.View> {
    /**
     * Set by the activity before loading; sendToSelected refuses to run while it is null.
     */
    private TransmitResourceBean resourceBean;
    /**
     * Each cache is replaced wholesale inside a block synchronized on the list itself, so readers
     * in other compute bodies never see it half-filled.
     */
    private final List<SearchTransmitBean> recentBeans = new ArrayList<>();
    private final List<SearchTransmitBean> contactBeans = new ArrayList<>();
    private final List<SearchTransmitBean> groupBeans = new ArrayList<>();

    /**
     * Mirrors the list last sent to showSearchResults; toggleSelect rebuilds the view's list from
     * it rather than from the caches.
     */
    private final List<SearchTransmitBean> searchResultBeans = new ArrayList<>();
    /**
     * Used only by searchLocal, so that the group scan and the friend search of one query are not
     * interleaved with another query's.
     */
    private final Object lock = new Object();

    /**
     * Bean select flags are always re-derived from this context when a list is built, so it, not
     * the beans, decides what is selected.
     */
    private GroupListSendMessageContext selectionContext = new GroupListSendMessageContext();
    /**
     * Remembered so that refreshList can re-run whatever the user last typed after a background
     * load finishes.
     */
    private String keyword = "";

    private IRelationProvider relationProvider = ProviderFactory.getInstance().getRelationProvider();
    private IGroupChatProvider groupChatProvider = ProviderFactory.getInstance().getGroupChatProvider();

    public void setResourceBean(TransmitResourceBean resourceBean) {
        this.resourceBean = resourceBean;
    }

    public void loadConversations() {
        execInternal(new ExecPresenter.Exec<List<SearchTransmitBean>>(false) {

            @Override
            protected List<SearchTransmitBean> compute() throws Exception {
                List<SearchTransmitBean> beans = new ArrayList<>();
                // Groups are cached only for keyword search; showDefaultList does not show them.
                List<GroupChatInfo> groups = groupChatProvider.getGroupList(null, 4);
                for (GroupChatInfo info : groups) {
                    beans.add(new SearchTransmitBean(info));
                }
                synchronized (groupBeans) {
                    groupBeans.clear();
                    groupBeans.addAll(beans);
                }
                return beans;
            }

            @Override
            protected void onResult(List<SearchTransmitBean> beans) {
                refreshList();
            }
        });

        // Recent conversations load in parallel with the group load above; the friend list is
        // loaded only after this step ends.
        execInternal(new ExecPresenter.Exec<List<SearchTransmitBean>>() {
            @Override
            protected void reportError(LocaleException exception) {
                // On failure the friend list still loads, so the default list is not left empty
                // just because conversations could not be read.
                loadContacts();
            }

            @Override
            protected List<SearchTransmitBean> compute() throws Exception {
                List<DisplayConversation> conversations = RongyunUtily.getInstance().getConversationListSync();
                // Returns early without touching recentBeans, so any earlier recent cache stays as
                // it was.
                if (conversations == null || conversations.isEmpty()) {
                    return new ArrayList<>();
                }
                final StorageContext context = StorageProvider.Companion.getInstance().getStorageContext(null);
                List<SearchTransmitBean> recentContacts = new ArrayList<>();
                for (DisplayConversation conversation : conversations) {
                    if (conversation.getConversationType() == DisplayConversation.DisplayConversationType.PRIVATE) {
                        UserBase userBase = conversation.getConversationUser();
                        // Private chats are kept only if the other user is a friend, and group
                        // chats only if the group info exists and the current user is still in the
                        // group.
                        if (userBase != null && userBase.isOwnerFriend()) {
                            SearchTransmitBean recentContact = new SearchTransmitBean(userBase);
                            // The later of sent and received time is the sort key; for example,
                            // sent 1000 and received 1500 gives 1500.
                            recentContact.updateTime = conversation.getSentTime() > conversation.getReceivedTime() ? conversation.getSentTime() : conversation.getReceivedTime();
                            recentContact.select = selectionContext.isSelected(recentContact);
                            recentContacts.add(recentContact);
                        }
                    } else if (conversation.getConversationType() == DisplayConversation.DisplayConversationType.GROUP) {
                        GroupChatInfo info = groupChatProvider.getGroupChatInfo(null, conversation.getTargetId(), 4);
                        if (info != null && groupChatProvider.isInGroup(context, info.getGroupId())) {
                            SearchTransmitBean groupBean = new SearchTransmitBean(info);
                            groupBean.updateTime = conversation.getSentTime() > conversation.getReceivedTime() ? conversation.getSentTime() : conversation.getReceivedTime();
                            groupBean.select = selectionContext.isSelected(groupBean);
                            recentContacts.add(groupBean);
                        }
                    }
                    // The cap counts kept entries only and is checked after each conversation, so
                    // at most 10 are gathered, in the order the conversation list returns them,
                    // before sorting.
                    if (recentContacts.size() >= 10) {
                        break;
                    }
                }

                //更新时间从大到小排序
                Collections.sort(recentContacts, (o1, o2) -> Long.compare(o2.updateTime, o1.updateTime));
                synchronized (recentBeans) {
                    recentBeans.clear();
                    recentBeans.addAll(recentContacts);
                }
                return recentContacts;
            }

            @Override
            protected void onResult(List<SearchTransmitBean> beans) {
                // Refreshes first so recent chats appear at once, then starts the friend load.
                refreshList();
                loadContacts();
            }
        });
    }

    private void loadContacts() {
        execInternal(new ExecPresenter.Exec<List<SearchTransmitBean>>(false) {
            @Override
            protected List<SearchTransmitBean> compute() throws Exception {
                List<SearchTransmitBean> beans = new ArrayList<>();
                // Friend beans get no select flag here; showDefaultList sets it from the selection
                // context when it merges them.
                List<UserBase> contacts = relationProvider.getFriendList();
                for (UserBase base : contacts) {
                    SearchTransmitBean contact = new SearchTransmitBean(base);
                    beans.add(contact);
                }
                synchronized (contactBeans) {
                    contactBeans.clear();
                    contactBeans.addAll(beans);
                }
                return beans;
            }

            @Override
            protected void onResult(List<SearchTransmitBean> beans) {
                refreshList();
            }
        });
    }

    private void refreshList() {
        // Replays the stored keyword so a finished load never resets what the user is looking at.
        search(keyword);
    }

    public void search(String keyword) {
        // Stored before branching, so an empty keyword is also remembered and later refreshes keep
        // showing the default list.
        this.keyword = keyword;
        if (TextUtils.isEmpty(keyword)) {
            showDefaultList();
        } else {
            searchLocal(keyword);
        }
    }

    private void showDefaultList() {
        execInternal(new ExecPresenter.Exec<List<SearchTransmitBean>>(false) {
            @Override
            protected List<SearchTransmitBean> compute() throws Exception {
                List<SearchTransmitBean> merge = new ArrayList<>();
                synchronized (recentBeans) {
                    if (!recentBeans.isEmpty()) {
                        // A bean built from a string acts as a section header and is added only
                        // when its section has entries.
                        merge.add(new SearchTransmitBean(KlCore.getContext().getString(R.string.contacts_history_contact)));
                        for (SearchTransmitBean transmitBean : recentBeans) {
                            // Select follows the current selection, so a cached bean that was
                            // deselected earlier is cleared as well.
                            transmitBean.select = selectionContext.isSelected(transmitBean);
                            merge.add(transmitBean);
                        }
                    }
                }
                synchronized (contactBeans) {
                    if (!contactBeans.isEmpty()) {
                        merge.add(new SearchTransmitBean(KlCore.getContext().getString(R.string.contacts_address_book)));
                        for (SearchTransmitBean transmitBean : contactBeans) {
                            transmitBean.select = selectionContext.isSelected(transmitBean);
                            merge.add(transmitBean);
                        }
                    }
                }

                // Records exactly what is about to be displayed, headers included, for
                // toggleSelect to rewrite.
                synchronized (searchResultBeans) {
                    searchResultBeans.clear();
                    searchResultBeans.addAll(merge);
                }
                return merge;
            }

            @Override
            protected void onResult(List<SearchTransmitBean> beans) {
                view.showSearchResults(beans);
            }
        });
    }




    private void searchLocal(String keyword) {
        // Trimmed and lower-cased so that matching against lower-cased group names ignores case.
        keyword = keyword.trim().toLowerCase();
        final String finalKeyword = keyword;
        execInternal(new ExecPresenter.Exec<List<SearchTransmitBean>>(false) {
            @Override
            protected List<SearchTransmitBean> compute() throws Exception {
                List<SearchTransmitBean> merge = new ArrayList<>();
                synchronized (lock) {
                    //先查群
                    synchronized (groupBeans) {
                        for (SearchTransmitBean group : groupBeans) {
                            // Groups match on a substring of their name and come first in the
                            // result; friends follow, and no headers are added in search mode.
                            if (group.group.getName().toLowerCase().contains(finalKeyword)) {
                                group.select = selectionContext.isSelected(group);
                                merge.add(group);
                            }
                        }
                    }
                    // Friend matching is left to the relation provider with the lower-cased
                    // keyword; a null or empty answer just adds nothing.
                    List<UserBase> contacts = relationProvider.searchFriends(finalKeyword);
                    if (contacts != null && !contacts.isEmpty()) {
                        for (UserBase user : contacts) {
                            SearchTransmitBean contact = new SearchTransmitBean(user);
                            // Only sets the flag to true; a friend that is not selected keeps
                            // whatever flag its new bean starts with.
                            if (selectionContext.isSelected(contact)) {
                                contact.select = true;
                            }

                            merge.add(contact);
                        }
                    }
                }

                synchronized (searchResultBeans) {
                    searchResultBeans.clear();
                    searchResultBeans.addAll(merge);
                }
                return merge;

            }

            @Override
            protected void onResult(List<SearchTransmitBean> beans) {
                view.showSearchResults(beans);
            }
        });
    }

    public void toggleSelect(SearchTransmitBean transmitBean) {
        // Tapping a selected target deselects it, and tapping any other target asks to select it.
        boolean select = !selectionContext.isSelected(transmitBean);
        // Defaults to 5 unless the handler for this resource supplies its own limit.
        int maxCount = 5;
        IUserChooseHandler chooseHandler = ChooseUserHandlerFactory.getHandler(resourceBean);
        if (chooseHandler != null) {
            maxCount = chooseHandler.getMaxCount();
        }
        // Blocks only new selections once the count reaches the limit: with a limit of 5 and 5
        // chosen, a sixth tap shows the toast and returns, while deselecting is always allowed.
        if (select && selectionContext.getSelectedCount() > maxCount - 1) {
            // A limit of 1 gets its own message instead of the formatted "at most N" one.
            if (maxCount == 1) {
                ToastUtils.showShort(getContext2().getResources().getString(R.string.contacts_contact_only_can_select_one));
            } else {
                ToastUtils.showShort(String.format(getContext2().getResources().getString(R.string.contacts_contact_select_max), "" + maxCount));
            }
            return;
        }

        boolean finalSelect = select;
        execInternal(new ExecPresenter.Exec<List<SearchTransmitBean>>(false) {
            @Override
            protected List<SearchTransmitBean> compute() throws Exception {
                List<SearchTransmitBean> merge = new ArrayList<>();
                synchronized (searchResultBeans) {
                    // The selection context changes inside the same lock that guards
                    // searchResultBeans, so the rebuilt list and the context agree.
                    if (finalSelect) {
                        selectionContext.add(transmitBean);
                    } else {
                        selectionContext.remove(transmitBean);
                    }
                    for (SearchTransmitBean bean : searchResultBeans) {
                        // Matching rows are replaced by a new bean carrying the new flag, so the
                        // cached recent and friend beans are not changed here and are re-synced by
                        // showDefaultList.
                        if (bean.sameHead(transmitBean)) {
                            SearchTransmitBean copy = new SearchTransmitBean(bean);
                            copy.select = finalSelect;
                            merge.add(copy);
                        } else {
                            merge.add(bean);
                        }
                    }
                    searchResultBeans.clear();
                    searchResultBeans.addAll(merge);
                }
                return merge;
            }

            @Override
            protected void onResult(List<SearchTransmitBean> beans) {
                view.showSearchResults(beans);
                // After each toggle the chip row is redrawn from the selection context, not from
                // the visible list.
                view.showSelectedUsers(selectionContext.getSelectedList());
            }
        });

    }

    public void sendToSelected(TransmitResourceBean resourceBean) {
        // Checks the presenter's own resource, not the argument; without it nothing is sent.
        if (this.resourceBean == null) {
            ToastUtils.showShort(getContext2().getResources().getString(R.string.contacts_sys_error));
            return;
        }
        List<SearchTransmitBean> beans = selectionContext.getSelectedList();
        if (beans.isEmpty()) {
            ToastUtils.showShort(StringUtils.getString(R.string.contacts_select_friend));
            return;
        }

        // The handler is chosen by the argument's resource, while the presenter's stored resource
        // is what gets sent; with no handler the call does nothing.
        IUserChooseHandler chooseHandler = ChooseUserHandlerFactory.getHandler(resourceBean);

        if (chooseHandler != null) {
            // Casts the view to an Activity, so the view must be an activity, as
            // SearchTransmitActivity is.
            chooseHandler.handle((Activity) view, beans, this.resourceBean);
        }
    }
}
