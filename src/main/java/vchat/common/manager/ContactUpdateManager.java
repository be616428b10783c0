/*
 * Coalesces lookups of user profiles and group chat info so that concurrent requests for one key
 * cause a single background fetch. Each public getter calls enqueueCallback; only the first caller
 * for a key starts fetchUser or fetchGroupChat, and later callers just join the list. When the
 * fetch reports, the list is removed from pendingCallbacks under the lock and each queued callback
 * is told the outcome outside it. User profiles are saved through the relation provider before
 * their callbacks run.
 */
package vchat.common.manager;

import com.kevin.core.http.net.RestClient;
import com.kevin.core.http.net.RestClientBuilder;
import com.kevin.core.rxtools.RxTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import vchat.common.callback.IRequestCallBack;
import vchat.common.greendao.user.User;
import vchat.common.greendao.user.UserBase;
import vchat.common.model.GroupChatInfo;
import vchat.common.provider.ProviderFactory;
import vchat.common.provider.group_chat.IGroupChatProvider;
import vchat.common.util.ParamsUtils;

public class ContactUpdateManager {

    /**
     * Maps a request key to the callbacks waiting on its in-flight fetch. User ids are boxed Long
     * keys, while ryIds and group ids are String keys, so a Long and a String with the same digits
     * never share an entry. An entry exists from the first request until the fetch reports, and it
     * must be removed then; otherwise later requests for that key would only queue and start no
     * fetch.
     */
    private HashMap<Object, List<IRequestCallBack>> pendingCallbacks = new HashMap<>();
    private Lock lock = new ReentrantLock();
    private static ContactUpdateManager instance;

    private ContactUpdateManager() {
        super();
    }

    public static ContactUpdateManager getInstance() {
        // Creates the instance lazily inside the lock, so every caller gets the same object.
        synchronized (UserManager.class) {
            if (instance==null) {
                instance = new ContactUpdateManager();
            }
        }
        return instance;
    }

    /**
     * Returns true when a fetch for the key is already in flight, and the caller must not start
     * another. False means this callback created the entry, and the caller has to start the fetch.
     * A null callback is queued as well and skipped when results are delivered.
     */
    private boolean enqueueCallback(Object key, IRequestCallBack callback) {
        lock.lock();
        List<IRequestCallBack> callbacks = pendingCallbacks.get(key);
        if (callbacks != null) {
            callbacks.add(callback);
            lock.unlock();
            return true;
        }
        callbacks = new ArrayList<>();
        callbacks.add(callback);
        pendingCallbacks.put(key, callbacks);
        lock.unlock();
        return false;
    }

    /**
     * The entry is removed under the lock and the callbacks run after unlocking, so a callback can
     * call back into this manager without deadlock. Waiting callbacks get onError with null.
     */
    private void notifyFailure(Object key) {
        lock.lock();
        List<IRequestCallBack> pendingCallback = pendingCallbacks.get(key);
        if (pendingCallback != null) {
            pendingCallbacks.remove(key);
            lock.unlock();
            for (IRequestCallBack callback : pendingCallback) {
                if (callback != null) {
                    callback.onError(null);
                }
            }
        } else {
            lock.unlock();
        }
    }

    /**
     * Saves in the background before notifying, so callbacks can find the contact locally. If the
     * save throws, the entry for the key is removed and waiting callbacks get onError.
     */
    private void saveUserAndNotify(User user, Object key) {
        RxTools.newThread(new RxTools.IRxNewThreadWithError<Object>() {

            @Override
            public UserBase onBackground(Object obj) {
                ProviderFactory.getInstance().getRelationProvider().saveUser(user);
                return user;
            }

            @Override
            public void onError(Throwable e) {
                notifyFailure(key);
            }

            @Override
            public void onResult(Object n) {
                // Uses the same pattern as notifyFailure: the list is taken and removed under the
                // lock, and each callback gets the saved user after unlocking.
                lock.lock();
                List<IRequestCallBack> pendingCallback = pendingCallbacks.get(key);
                if (pendingCallback != null) {
                    pendingCallbacks.remove(key);
                    lock.unlock();
                    for (IRequestCallBack callback : pendingCallback) {
                        if (callback != null) {
                            callback.onSuccess(user);
                        }
                    }
                } else {
                    lock.unlock();
                }
            }
        });
    }

    /**
     * A fetch exception is turned into a null result, which waiting callers receive as onError.
     */
    private void fetchGroupChat(String targetId) {
        IGroupChatProvider provider = ProviderFactory.getInstance().getGroupChatProvider();
        RxTools.newThread(new RxTools.IRxNewThreadWithError<GroupChatInfo>() {
            @Override
            public GroupChatInfo onBackground(Object obj) {
                try {
                    return provider.fetchGroupChatInfo(null, targetId);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void onResult(GroupChatInfo groupChat) {
                // A null groupChat, from a failed fetch, gives every waiter onError. Otherwise
                // each waiter gets onSuccess with the same object.
                lock.lock();
                List<IRequestCallBack> pendingCallback = pendingCallbacks.get(targetId);
                if (pendingCallback != null) {
                    pendingCallbacks.remove(targetId);
                    lock.unlock();
                    for (IRequestCallBack callback : pendingCallback) {
                        if (callback != null) {
                            if (groupChat == null) {
                                callback.onError(groupChat);
                            } else {
                                callback.onSuccess(groupChat);
                            }
                        }
                    }
                } else {
                    lock.unlock();
                }
            }

            @Override
            public void onError(Throwable e) {

            }
        });
    }

    /**
     * Sends one parameter, named by parameter with object as its value, to the user info endpoint.
     * object is also the pending key, so it must be the same value the getter enqueued. A network
     * exception goes to notifyFailure, and a result goes through saveUserAndNotify, so waiters
     * hear back only after the save.
     */
    private void fetchUser(String parameter, Object object) {
        Map<String, Object> params;
        params = new WeakHashMap<>();
        params.put(parameter, object);
        RxTools.newThread(new RxTools.IRxNewThreadWithError<User>() {
            @Override
            public User onBackground(Object obj) {
                RestClientBuilder builder = RestClient.builder();
                builder.url("/xchat/user/userApi/getOtherUserInfo");
                ParamsUtils.passThrough(params);
                builder.params(params);
                return builder.build(User.class).execute();
            }

            @Override
            public void onError(Throwable e) {
                notifyFailure(object);
            }

            @Override
            public void onResult(User user) {
                saveUserAndNotify(user, object);
            }
        });
    }

    public void getGroupChatInfo(String targetId, IRequestCallBack<GroupChatInfo> callback) {
        boolean pending = enqueueCallback(targetId, callback);
        if (pending) {
            return;
        }
        fetchGroupChat(targetId);
    }

    /**
     * Keyed by the boxed user id and requested as slave_id.
     */
    public void getUserInfo(long targetId, IRequestCallBack<UserBase> callback) {
        boolean pending = enqueueCallback(targetId, callback);
        if (pending) {
            return;
        }
        fetchUser("slave_id", targetId);
    }

    /**
     * Keyed by the ryId string and requested as slave_ry_id.
     */
    public void getUserInfoByRyId(String targetId, IRequestCallBack<UserBase> callback) {
        boolean pending = enqueueCallback(targetId, callback);
        if (pending) {
            return;
        }
        fetchUser("slave_ry_id", targetId);
    }

    /**
     * For the current user it returns without calling the callback. For another user, an
     * updateTime more than 24 hours old (86,400,000 ms) triggers a refetch through getUserInfo,
     * which joins any fetch already running. A fresher profile is handed back at once.
     */
    public void refreshUserIfStale(UserBase userInfo, IRequestCallBack<UserBase> callback) {
        if (userInfo.getUserId() == User.getHelper().getUserId()) {
           return;
        }
        if (System.currentTimeMillis() - userInfo.getUpdateTime() > 1000 * 60 * 60 * 24) {
            getUserInfo(userInfo.getUserId(), callback);
        } else if (callback != null) {
            callback.onSuccess(userInfo);
        }
    }

}
