/* Stand-in for RongCloud IMLib 2.x RongIMClient (not served; its IM cloud cannot be reached): an
 * in-process IM. One static store, shared in the JVM, keeps each user's conversations and messages
 * (content kept as encode()'s bytes plus the @MessageTag, re-created through the registered type's
 * byte[] constructor). connect("im:" + userId) makes userId the connected user; a message sent to a
 * user is stored for that user and handed to the receive listener if that user is connected, else on
 * that user's next connect (with left counts). Chat rooms have members: joinChatRoom makes the
 * connected user a member (creating the room), a room exists while it has members, and a client
 * that disconnects (logout, or connect as another user) leaves its rooms. A room keeps its latest
 * messages for the history a joining member asks for. Results and listeners run on the main looper.
 * Two additions for the app's local back end: deliverFromServer pushes a message, as the real IM
 * server would, and syncGroupFromServer sets a group's members, as the server's group sync does;
 * a group's messages then go to its members. A third, setServerCheck, stands for the IM cloud's
 * callback to the app's server before a sent message is delivered (which may refuse it). */
package io.rong.imlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Conversation.ConversationType;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.MediaMessageContent;
import io.rong.message.RecallNotificationMessage;

public class RongIMClient {
    private static final String TAG = "RongIMClient";
    private static final String TOKEN_PREFIX = "im:";
    private static final int FLAG_PERSISTED = 1;
    private static final int FLAG_COUNTED = 2;
    private static final int FLAG_STATUS = 16;

    private static final RongIMClient INSTANCE = new RongIMClient();
    private static final Object LOCK = new Object();
    private static final Map<String, Class<? extends MessageContent>> TYPES = new HashMap<>();
    private static final Map<String, Box> BOXES = new HashMap<>();
    private static final Map<String, Room> ROOMS = new HashMap<>();
    /** Members (user ids) of the groups the back end synced, by group id. */
    private static final Map<String, Set<String>> GROUPS = new HashMap<>();

    private static Context appContext;
    private static int lastMessageId;
    private static long lastUid;
    private static volatile String currentUserId;
    private static volatile ConnectionStatusListener.ConnectionStatus status = ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
    private static volatile ConnectionStatusListener connectionStatusListener;
    private static volatile OnReceiveMessageListener receiveMessageListener;
    private static volatile OnRecallMessageListener recallMessageListener;
    private static volatile ServerCheck serverCheck;

    static {
        TYPES.put("RC:RcNtf", RecallNotificationMessage.class);
    }

    private RongIMClient() {
    }

    public static RongIMClient getInstance() {
        return INSTANCE;
    }

    public static void init(Context context, String appKey) {
        // The app key is ignored, so any key works here; the real init uses it to identify the app
        // to RongCloud.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** No navigation or file server exists in process; accepted and ignored. */
    public static void setServerInfo(String naviServer, String fileServer) {
    }

    /** No statistics server exists in process; accepted and ignored. */
    public static void setStatisticDomain(String domain) {
    }

    public static void registerMessageType(Class<? extends MessageContent> type) {
        MessageTag tag = type.getAnnotation(MessageTag.class);
        if (tag == null) {
            throw new IllegalArgumentException(type.getName() + " has no @MessageTag");
        }
        synchronized (LOCK) {
            TYPES.put(tag.value(), type);
        }
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        receiveMessageListener = listener;
    }

    public static void setConnectionStatusListener(ConnectionStatusListener listener) {
        connectionStatusListener = listener;
    }

    public static void setOnRecallMessageListener(OnRecallMessageListener listener) {
        recallMessageListener = listener;
    }

    /** The token is "im:" + userId (issued by the app's back end); anything else is incorrect. */
    public static RongIMClient connect(String token, final ConnectCallback callback) {
        if (appContext == null) {
            if (callback != null) {
                post(() -> callback.onError(ErrorCode.UNKNOWN));
            }
            return INSTANCE;
        }
        setStatus(ConnectionStatusListener.ConnectionStatus.CONNECTING);
        // A token that is null or lacks the "im:" prefix counts as TOKEN_INCORRECT here; real
        // tokens are opaque strings issued through RongCloud's server API and checked by its
        // servers.
        final String userId = token != null && token.startsWith(TOKEN_PREFIX) ? token.substring(TOKEN_PREFIX.length()) : "";
        if (userId.isEmpty()) {
            synchronized (LOCK) {
                leaveAllRooms(currentUserId);
                currentUserId = null;
            }
            setStatus(ConnectionStatusListener.ConnectionStatus.TOKEN_INCORRECT);
            if (callback != null) {
                post(callback::onTokenIncorrect);
            }
            return INSTANCE;
        }
        // Messages that arrived while this user was offline, oldest first, then recalls of them.
        final List<Message> offline = new ArrayList<>();
        final List<Message> recalled = new ArrayList<>();
        final List<RecallNotificationMessage> recalls = new ArrayList<>();
        synchronized (LOCK) {
            // One connection is shared by the whole JVM, so connecting as another user just
            // replaces the connected user and drops its rooms, and KICKED_OFFLINE_BY_OTHER_CLIENT
            // is never reported; on the real service that status comes from its servers when the
            // same user signs in elsewhere.
            if (!userId.equals(currentUserId)) {
                leaveAllRooms(currentUserId);
            }
            currentUserId = userId;
            Box box = box(userId);
            for (Pending p : box.pending) {
                if (p.recall == null) {
                    offline.add(toMessage(p.message, null));
                } else {
                    recalled.add(toMessage(p.message, null));
                    recalls.add(p.recall);
                }
            }
            box.pending.clear();
        }
        if (callback instanceof ConnectCallbackEx) {
            // The database open always reports success here because there is no local database,
            // only the in-memory store, which a process restart empties; the real client keeps
            // messages in an on-device database across restarts.
            post(() -> ((ConnectCallbackEx) callback).OnDatabaseOpened(DatabaseOpenStatus.DATABASE_OPEN_SUCCESS));
        }
        setStatus(ConnectionStatusListener.ConnectionStatus.CONNECTED);
        if (callback != null) {
            post(() -> callback.onSuccess(userId));
        }
        for (int i = 0; i < offline.size(); i++) {
            postReceived(offline.get(i), offline.size() - 1 - i);
        }
        for (int i = 0; i < recalled.size(); i++) {
            postRecalled(recalled.get(i), recalls.get(i));
        }
        return INSTANCE;
    }

    /**
     * For the app's local back end (same JVM): pushes content from fromUserId as the IM server would.
     * PRIVATE/SYSTEM: toUserId is the receiving user. GROUP/CHATROOM: toUserId is the group / room id,
     * and the message goes to its members (see deliver). Nothing is stored for the sender.
     */
    public static void deliverFromServer(String fromUserId, String toUserId, ConversationType type, MessageContent content) {
        MessageTag tag = content.getClass().getAnnotation(MessageTag.class);
        if (tag == null) {
            throw new IllegalArgumentException(content.getClass().getName() + " has no @MessageTag");
        }
        byte[] data = content.encode();
        if (data == null) {
            throw new IllegalArgumentException(content.getClass().getName() + ".encode() returned null");
        }
        List<Message> received = new ArrayList<>();
        synchronized (LOCK) {
            Rec rec = new Rec();
            rec.uid = nextUid();
            rec.type = type;
            rec.targetId = toUserId;
            rec.senderUserId = fromUserId;
            rec.direction = Message.MessageDirection.SEND;
            rec.sentStatus = Message.SentStatus.SENT;
            rec.sentTime = System.currentTimeMillis();
            setContent(rec, tag, content.getClass(), data);
            deliver(rec, received);
        }
        for (Message m : received) {
            postReceived(m, 0);
        }
    }

    /**
     * For the app's local back end: the group's members are now these user ids (none: the group
     * is gone). A synced group's messages go to its members only.
     */
    public static void syncGroupFromServer(String groupId, java.util.Collection<String> memberUserIds) {
        synchronized (LOCK) {
            if (memberUserIds == null || memberUserIds.isEmpty()) {
                GROUPS.remove(groupId);
            } else {
                GROUPS.put(groupId, new LinkedHashSet<>(memberUserIds));
            }
        }
    }

    /** The app's server, asked before each sent message is delivered (content: its JSON); false refuses it. */
    public interface ServerCheck {
        boolean allow(String fromUserId, ConversationType type, String targetId, String objectName, String content);
    }

    /** For the app's local back end: the check every sent message goes through (null: none). */
    public static void setServerCheck(ServerCheck check) {
        serverCheck = check;
    }

    public ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return status;
    }

    /** Server time minus local time; the in-process server runs on this clock. */
    public long getDeltaTime() {
        return 0L;
    }

    public void logout() {
        synchronized (LOCK) {
            leaveAllRooms(currentUserId);
            currentUserId = null;
        }
        setStatus(ConnectionStatusListener.ConnectionStatus.DISCONNECTED);
    }

    /**
     * Makes the connected user a member of the chat room, creating the room when it has no members.
     * defMessageCount: room messages to hand to the receive listener on joining, -1 none, 0 ten, at most 50.
     */
    public void joinChatRoom(String chatRoomId, int defMessageCount, OperationCallback callback) {
        joinRoom(chatRoomId, defMessageCount, true, callback);
    }

    /** Like joinChatRoom, but fails with RC_CHATROOM_NOT_EXIST when the room has no members. */
    public void joinExistChatRoom(String chatRoomId, int defMessageCount, OperationCallback callback) {
        joinRoom(chatRoomId, defMessageCount, false, callback);
    }

    /** The connected user leaves the chat room; the room ends with its last member. */
    public void quitChatRoom(String chatRoomId, OperationCallback callback) {
        synchronized (LOCK) {
            if (currentUserId == null || chatRoomId == null || chatRoomId.isEmpty()) {
                done(callback, ErrorCode.UNKNOWN);
                return;
            }
            leaveRoom(chatRoomId, currentUserId);
        }
        done(callback, null);
    }

    public void sendMessage(Message message, String pushContent, String pushData, IRongCallback.ISendMessageCallback callback) {
        // pushContent and pushData are ignored and no push notification is ever sent; the real
        // client passes them on for the push a recipient gets while offline.
        send(message, false, callback);
    }

    public void sendMediaMessage(Message message, String pushContent, String pushData, IRongCallback.ISendMediaMessageCallback callback) {
        send(message, true, callback);
    }

    public void insertIncomingMessage(ConversationType type, String targetId, String senderUserId, Message.ReceivedStatus receivedStatus,
                                      MessageContent content, long sentTime, ResultCallback<Message> callback) {
        insert(type, targetId, senderUserId, Message.MessageDirection.RECEIVE, Message.SentStatus.SENT,
                receivedStatus == null ? 0 : receivedStatus.getFlag(), content, sentTime, callback);
    }

    public void insertOutgoingMessage(ConversationType type, String targetId, Message.SentStatus sentStatus, MessageContent content,
                                      long sentTime, ResultCallback<Message> callback) {
        insert(type, targetId, null, Message.MessageDirection.SEND, sentStatus, 0, content, sentTime, callback);
    }

    /** Local messages of one conversation sent before timestamp (0 = from the latest), newest first. */
    public void getHistoryMessages(ConversationType type, String targetId, List<String> objectNames, long timestamp, int count,
                                   RongCommonDefine.GetMessageDirection direction, ResultCallback<List<Message>> callback) {
        // direction is never read, so only older messages come back; the real client can also page
        // towards newer messages.
        history(type, targetId, objectNames, timestamp, count, false, callback);
    }

    /** The messages of one conversation that went through the server (not inserted locally), newest first. */
    public void getRemoteHistoryMessages(ConversationType type, String targetId, long dateTime, int count, ResultCallback<List<Message>> callback) {
        // This reads only the in-memory store, whereas the real call fetches the history kept by
        // RongCloud's servers.
        history(type, targetId, null, dateTime, count, true, callback);
    }

    public void getConversation(ConversationType type, String targetId, ResultCallback<Conversation> callback) {
        Conversation result;
        synchronized (LOCK) {
            if (currentUserId == null) {
                fail(callback, ErrorCode.UNKNOWN);
                return;
            }
            Conv conv = box(currentUserId).convs.get(key(type, targetId));
            result = conv != null && conv.listed ? toConversation(conv) : null;
        }
        ok(callback, result);
    }

    /** Listed conversations of the given types whose latest time is before timeStamp (0 = all), latest first. */
    public void getConversationListByPage(ResultCallback<List<Conversation>> callback, long timeStamp, int count, ConversationType... types) {
        List<Conversation> result = new ArrayList<>();
        synchronized (LOCK) {
            if (currentUserId == null) {
                fail(callback, ErrorCode.UNKNOWN);
                return;
            }
            List<ConversationType> wanted = Arrays.asList(types);
            List<Conv> convs = new ArrayList<>();
            for (Conv conv : box(currentUserId).convs.values()) {
                if (conv.listed && wanted.contains(conv.type) && (timeStamp <= 0 || conv.time() < timeStamp)) {
                    convs.add(conv);
                }
            }
            convs.sort((a, b) -> Long.compare(b.time(), a.time()));
            for (Conv conv : convs) {
                if (result.size() >= count) {
                    break;
                }
                result.add(toConversation(conv));
            }
        }
        ok(callback, result);
    }

    /** Takes the conversation off the list; its messages stay and a new message lists it again. */
    public void removeConversation(ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        boolean removed;
        synchronized (LOCK) {
            if (currentUserId == null) {
                fail(callback, ErrorCode.UNKNOWN);
                return;
            }
            Conv conv = box(currentUserId).convs.get(key(type, targetId));
            removed = conv != null && conv.listed;
            if (conv != null) {
                conv.listed = false;
            }
        }
        ok(callback, removed);
    }

    public void clearMessages(ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        synchronized (LOCK) {
            if (currentUserId == null) {
                fail(callback, ErrorCode.UNKNOWN);
                return;
            }
            Conv conv = box(currentUserId).convs.get(key(type, targetId));
            if (conv != null) {
                conv.messages.clear();
            }
        }
        ok(callback, true);
    }

    public void clearMessagesUnreadStatus(ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        synchronized (LOCK) {
            if (currentUserId == null) {
                fail(callback, ErrorCode.UNKNOWN);
                return;
            }
            Conv conv = box(currentUserId).convs.get(key(type, targetId));
            if (conv != null) {
                for (Rec rec : conv.messages) {
                    if (rec.direction == Message.MessageDirection.RECEIVE) {
                        rec.receivedFlag |= 1;
                    }
                }
            }
        }
        ok(callback, true);
    }

    public void deleteMessages(int[] messageIds, ResultCallback<Boolean> callback) {
        synchronized (LOCK) {
            if (currentUserId == null || messageIds == null || messageIds.length == 0) {
                fail(callback, ErrorCode.UNKNOWN);
                return;
            }
            for (Conv conv : box(currentUserId).convs.values()) {
                Iterator<Rec> it = conv.messages.iterator();
                while (it.hasNext()) {
                    int id = it.next().id;
                    for (int wanted : messageIds) {
                        if (id == wanted) {
                            it.remove();
                            break;
                        }
                    }
                }
            }
        }
        ok(callback, true);
    }

    /**
     * Replaces a message the connected user sent with a RecallNotificationMessage, in every copy; a user
     * who held a copy hears of it through the recall listener (on that user's next connect).
     */
    public void recallMessage(Message message, String pushContent, ResultCallback<RecallNotificationMessage> callback) {
        RecallNotificationMessage notification;
        synchronized (LOCK) {
            String me = currentUserId;
            Rec rec = me == null ? null : find(box(me), message.getMessageId());
            if (rec == null || rec.direction != Message.MessageDirection.SEND || rec.uid == null) {
                fail(callback, ErrorCode.UNKNOWN);
                return;
            }
            notification = new RecallNotificationMessage(me, System.currentTimeMillis(), rec.objectName);
            MessageTag tag = RecallNotificationMessage.class.getAnnotation(MessageTag.class);
            byte[] data = notification.encode();
            String uid = rec.uid;
            setContent(rec, tag, RecallNotificationMessage.class, data);
            for (Map.Entry<String, Box> entry : BOXES.entrySet()) {
                if (entry.getKey().equals(me)) {
                    continue;
                }
                Box box = entry.getValue();
                Set<Rec> copies = new LinkedHashSet<>();
                for (Conv conv : box.convs.values()) {
                    for (Rec r : conv.messages) {
                        if (uid.equals(r.uid)) {
                            copies.add(r);
                        }
                    }
                }
                for (Pending p : new ArrayList<>(box.pending)) {
                    if (p.recall == null && uid.equals(p.message.uid)) {
                        copies.add(p.message);
                    }
                }
                for (Rec copy : copies) {
                    setContent(copy, tag, RecallNotificationMessage.class, data);
                    box.pending.add(new Pending(copy, notification));
                }
            }
        }
        ok(callback, notification);
    }

    public void setMessageExtra(int messageId, String value, ResultCallback<Boolean> callback) {
        boolean done;
        synchronized (LOCK) {
            Rec rec = currentUserId == null ? null : find(box(currentUserId), messageId);
            done = rec != null;
            if (done) {
                rec.extra = value;
            }
        }
        ok(callback, done);
    }

    public void setMessageReadTime(long messageId, long timestamp, final OperationCallback callback) {
        final boolean done;
        synchronized (LOCK) {
            Rec rec = currentUserId == null ? null : find(box(currentUserId), messageId);
            done = rec != null;
            if (done) {
                rec.readTime = timestamp;
            }
        }
        if (callback != null) {
            post(() -> {
                if (done) {
                    callback.onSuccess();
                } else {
                    callback.onError(ErrorCode.UNKNOWN);
                }
            });
        }
    }

    public void setMessageReceivedStatus(int messageId, Message.ReceivedStatus receivedStatus, ResultCallback<Boolean> callback) {
        boolean done;
        synchronized (LOCK) {
            Rec rec = currentUserId == null ? null : find(box(currentUserId), messageId);
            done = rec != null;
            if (done) {
                rec.receivedFlag = receivedStatus.getFlag();
            }
        }
        ok(callback, done);
    }

    public void setMessageSentStatus(Message message, ResultCallback<Boolean> callback) {
        boolean done;
        synchronized (LOCK) {
            Rec rec = currentUserId == null ? null : find(box(currentUserId), message.getMessageId());
            done = rec != null && message.getSentStatus() != null;
            if (done) {
                rec.sentStatus = message.getSentStatus();
            }
        }
        ok(callback, done);
    }

    // ---- callbacks and listeners ----

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode e);
    }

    public abstract static class OperationCallback {
        public abstract void onSuccess();

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class ConnectCallback extends ResultCallback<String> {
        public abstract void onTokenIncorrect();
    }

    public abstract static class ConnectCallbackEx extends ConnectCallback {
        public abstract void OnDatabaseOpened(DatabaseOpenStatus databaseOpenStatus);
    }

    public interface OnReceiveMessageListener {
        boolean onReceived(Message message, int left);
    }

    public interface OnRecallMessageListener {
        boolean onMessageRecalled(Message message, RecallNotificationMessage recallNotificationMessage);
    }

    public interface ConnectionStatusListener {
        void onChanged(ConnectionStatus connectionStatus);

        enum ConnectionStatus {
            NETWORK_UNAVAILABLE, CONNECTED, CONNECTING, DISCONNECTED, KICKED_OFFLINE_BY_OTHER_CLIENT, TOKEN_INCORRECT
        }
    }

    public enum DatabaseOpenStatus {
        DATABASE_OPEN_SUCCESS(0);

        private final int value;

        DatabaseOpenStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Far fewer codes than the real enum, so most failures here are reported as UNKNOWN where the
     * real client would give a specific code.
     */
    public enum ErrorCode {
        UNKNOWN(-1, "unknown"),
        REJECTED_BY_BLACKLIST(405, "rejected by blacklist"),
        RC_CHATROOM_NOT_EXIST(23410, "chatroom not exist");

        private final int code;
        private final String message;

        ErrorCode(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getValue() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }

    // ---- the in-process store ----

    /** One stored copy of a message, in one user's store. */
    private static final class Rec {
        int id;
        String uid;
        ConversationType type;
        String targetId;
        String senderUserId;
        Message.MessageDirection direction;
        Message.SentStatus sentStatus;
        int receivedFlag;
        long sentTime;
        long receivedTime;
        long readTime;
        String objectName;
        int flag;
        byte[] data;
        Class<? extends MessageContent> contentType;
        String extra;
        boolean local;
    }

    private static final class Conv {
        final ConversationType type;
        final String targetId;
        final List<Rec> messages = new ArrayList<>();
        boolean listed;
        long lastTime;

        Conv(ConversationType type, String targetId) {
            this.type = type;
            this.targetId = targetId;
        }

        Rec latest() {
            Rec latest = null;
            for (Rec rec : messages) {
                if (latest == null || NEWEST_FIRST.compare(rec, latest) < 0) {
                    latest = rec;
                }
            }
            return latest;
        }

        long time() {
            Rec latest = latest();
            return latest != null ? latest.sentTime : lastTime;
        }
    }

    private static final class Pending {
        final Rec message;
        final RecallNotificationMessage recall;

        Pending(Rec message, RecallNotificationMessage recall) {
            this.message = message;
            this.recall = recall;
        }
    }

    /** One user's store: conversations, and what waits for the user's next connect. */
    private static final class Box {
        final Map<String, Conv> convs = new LinkedHashMap<>();
        final List<Pending> pending = new ArrayList<>();
    }

    /** A chat room: its members (user ids) and its latest messages, oldest first. */
    private static final class Room {
        static final int HISTORY = 50;

        final Set<String> members = new LinkedHashSet<>();
        final List<Rec> history = new ArrayList<>();

        void keep(Rec sent) {
            history.add(sent);
            if (history.size() > HISTORY) {
                history.remove(0);
            }
        }
    }

    private static final Comparator<Rec> NEWEST_FIRST = (a, b) ->
            a.sentTime != b.sentTime ? Long.compare(b.sentTime, a.sentTime) : Integer.compare(b.id, a.id);

    private static void joinRoom(String chatRoomId, int defMessageCount, boolean create, OperationCallback callback) {
        final List<Message> history = new ArrayList<>();
        synchronized (LOCK) {
            String me = currentUserId;
            if (me == null || chatRoomId == null || chatRoomId.isEmpty()) {
                done(callback, ErrorCode.UNKNOWN);
                return;
            }
            Room room = ROOMS.get(chatRoomId);
            if (room == null) {
                if (!create) {
                    done(callback, ErrorCode.RC_CHATROOM_NOT_EXIST);
                    return;
                }
                room = new Room();
                ROOMS.put(chatRoomId, room);
            }
            room.members.add(me);
            int count = defMessageCount < 0 ? 0 : defMessageCount == 0 ? 10 : Math.min(defMessageCount, Room.HISTORY);
            Box box = box(me);
            Conv conv = box.convs.get(key(ConversationType.CHATROOM, chatRoomId));
            for (Rec sent : room.history.subList(Math.max(0, room.history.size() - count), room.history.size())) {
                if (me.equals(sent.senderUserId) || (conv != null && held(conv, sent.uid))) {
                    continue;
                }
                Rec copy = receivedCopy(sent, chatRoomId);
                if ((copy.flag & FLAG_PERSISTED) != 0) {
                    add(box, copy);
                }
                history.add(toMessage(copy, null));
            }
        }
        done(callback, null);
        for (int i = 0; i < history.size(); i++) {
            postReceived(history.get(i), history.size() - 1 - i);
        }
    }

    /** Call with LOCK held. */
    private static void leaveRoom(String chatRoomId, String userId) {
        Room room = ROOMS.get(chatRoomId);
        if (room != null && room.members.remove(userId) && room.members.isEmpty()) {
            ROOMS.remove(chatRoomId);
        }
    }

    /** A client that is no longer connected is no longer in any room. Call with LOCK held. */
    private static void leaveAllRooms(String userId) {
        if (userId == null) {
            return;
        }
        for (String chatRoomId : new ArrayList<>(ROOMS.keySet())) {
            leaveRoom(chatRoomId, userId);
        }
    }

    private static boolean held(Conv conv, String uid) {
        for (Rec rec : conv.messages) {
            if (uid != null && uid.equals(rec.uid)) {
                return true;
            }
        }
        return false;
    }

    private static void send(final Message message, boolean media, final IRongCallback.ISendMessageCallback callback) {
        final MessageContent content = message.getContent();
        final MessageTag tag = content == null ? null : content.getClass().getAnnotation(MessageTag.class);
        byte[] data = tag == null ? null : encode(content);
        final Message attached;
        final Rec rec;
        final String me;
        synchronized (LOCK) {
            me = currentUserId;
            if (data == null || me == null || message.getConversationType() == null || message.getTargetId() == null) {
                if (callback != null) {
                    post(() -> callback.onError(message, ErrorCode.UNKNOWN));
                }
                return;
            }
            Box box = box(me);
            // A message already in the store (inserted as SENDING, or FAILED before) is sent as itself.
            Rec existing = message.getMessageId() > 0 ? find(box, message.getMessageId()) : null;
            if (existing != null && existing.direction == Message.MessageDirection.SEND) {
                rec = existing;
            } else {
                rec = new Rec();
                rec.id = ++lastMessageId;
                rec.type = message.getConversationType();
                rec.targetId = message.getTargetId();
                rec.senderUserId = me;
                rec.direction = Message.MessageDirection.SEND;
                if ((tag.flag() & FLAG_PERSISTED) != 0) {
                    add(box, rec);
                }
            }
            rec.uid = nextUid();
            rec.local = false;
            rec.sentStatus = Message.SentStatus.SENDING;
            rec.sentTime = System.currentTimeMillis();
            if (message.getExtra() != null) {
                rec.extra = message.getExtra();
            }
            setContent(rec, tag, content.getClass(), data);
            attached = toMessage(rec, content);
        }
        if (callback != null) {
            post(() -> callback.onAttached(attached));
        }
        // The in-process "upload": the file stays where it is, so the local path becomes the media URL.
        if (media && content instanceof MediaMessageContent) {
            MediaMessageContent file = (MediaMessageContent) content;
            if (file.getMediaUrl() == null && file.getLocalPath() != null) {
                file.setMediaUrl(file.getLocalPath());
                data = encode(content);
                if (data == null) {
                    failSend(rec, attached, callback);
                    return;
                }
                // Progress jumps straight to 100 because nothing is uploaded; a real media upload
                // reports intermediate percentages as the file goes to the file server.
                if (callback instanceof IRongCallback.ISendMediaMessageCallback) {
                    post(() -> ((IRongCallback.ISendMediaMessageCallback) callback).onProgress(attached, 100));
                }
            }
        }
        ServerCheck check = serverCheck;
        if (check != null && !check.allow(me, message.getConversationType(), message.getTargetId(), tag.value(),
                new String(data, java.nio.charset.StandardCharsets.UTF_8))) {
            failSend(rec, attached, callback);
            return;
        }
        List<Message> received = new ArrayList<>();
        final Message sent;
        synchronized (LOCK) {
            setContent(rec, tag, content.getClass(), data);
            rec.sentStatus = Message.SentStatus.SENT;
            deliver(rec, received);
            sent = toMessage(rec, content);
        }
        if (callback != null) {
            post(() -> callback.onSuccess(sent));
        }
        for (Message m : received) {
            postReceived(m, 0);
        }
    }

    private static void failSend(Rec rec, Message attached, final IRongCallback.ISendMessageCallback callback) {
        synchronized (LOCK) {
            rec.sentStatus = Message.SentStatus.FAILED;
        }
        if (callback != null) {
            post(() -> {
                attached.setSentStatus(Message.SentStatus.FAILED);
                callback.onError(attached, ErrorCode.UNKNOWN);
            });
        }
    }

    private static void insert(ConversationType type, String targetId, String senderUserId, Message.MessageDirection direction,
                               Message.SentStatus sentStatus, int receivedFlag, MessageContent content, long sentTime,
                               ResultCallback<Message> callback) {
        MessageTag tag = content == null ? null : content.getClass().getAnnotation(MessageTag.class);
        byte[] data = tag == null ? null : encode(content);
        Message result;
        synchronized (LOCK) {
            String me = currentUserId;
            // Only stored (persisted) types can be inserted, as in the real library.
            if (data == null || me == null || type == null || targetId == null || (tag.flag() & FLAG_PERSISTED) == 0) {
                fail(callback, ErrorCode.UNKNOWN);
                return;
            }
            Rec rec = new Rec();
            rec.id = ++lastMessageId;
            rec.type = type;
            rec.targetId = targetId;
            rec.senderUserId = direction == Message.MessageDirection.SEND ? me : senderUserId;
            rec.direction = direction;
            rec.sentStatus = sentStatus;
            rec.receivedFlag = receivedFlag;
            rec.receivedTime = System.currentTimeMillis();
            rec.sentTime = sentTime > 0 ? sentTime : rec.receivedTime;
            rec.local = true;
            setContent(rec, tag, content.getClass(), data);
            add(box(me), rec);
            result = toMessage(rec, content);
        }
        ok(callback, result);
    }

    private static void history(ConversationType type, String targetId, List<String> objectNames, long before, int count,
                                boolean remoteOnly, ResultCallback<List<Message>> callback) {
        List<Message> result = new ArrayList<>();
        synchronized (LOCK) {
            if (currentUserId == null) {
                fail(callback, ErrorCode.UNKNOWN);
                return;
            }
            Conv conv = box(currentUserId).convs.get(key(type, targetId));
            if (conv != null) {
                List<Rec> recs = new ArrayList<>();
                for (Rec rec : conv.messages) {
                    if ((before <= 0 || rec.sentTime < before)
                            && (objectNames == null || objectNames.isEmpty() || objectNames.contains(rec.objectName))
                            && !(remoteOnly && rec.local)) {
                        recs.add(rec);
                    }
                }
                recs.sort(NEWEST_FIRST);
                for (Rec rec : recs) {
                    if (result.size() >= count) {
                        break;
                    }
                    result.add(toMessage(rec, null));
                }
            }
        }
        ok(callback, result);
    }

    /**
     * Gives each recipient its own copy. PRIVATE/SYSTEM: the target user. GROUP: the members of a
     * synced group; for another group every user whose store holds that group's conversation, and
     * the connected user. CHATROOM: the room's members (members
     * are connected clients; room messages are not kept for users offline), and the room keeps the
     * message for later joiners. Never the sender. Copies for the connected user are added to
     * received; other users get theirs on their next connect. Call with LOCK held.
     */
    private static void deliver(Rec sent, List<Message> received) {
        Set<String> recipients = new LinkedHashSet<>();
        if (sent.type == ConversationType.GROUP && GROUPS.containsKey(sent.targetId)) {
            recipients.addAll(GROUPS.get(sent.targetId));
        } else if (sent.type == ConversationType.GROUP) {
            String key = key(sent.type, sent.targetId);
            for (Map.Entry<String, Box> entry : BOXES.entrySet()) {
                if (entry.getValue().convs.containsKey(key)) {
                    recipients.add(entry.getKey());
                }
            }
            if (currentUserId != null) {
                recipients.add(currentUserId);
            }
        } else if (sent.type == ConversationType.CHATROOM) {
            Room room = ROOMS.get(sent.targetId);
            if (room != null) {
                recipients.addAll(room.members);
                room.keep(sent);
            }
        } else {
            recipients.add(sent.targetId);
        }
        recipients.remove(sent.senderUserId);
        boolean direct = sent.type == ConversationType.PRIVATE || sent.type == ConversationType.SYSTEM;
        for (String userId : recipients) {
            if (sent.type == ConversationType.CHATROOM && !userId.equals(currentUserId)) {
                continue;
            }
            Rec copy = receivedCopy(sent, direct ? sent.senderUserId : sent.targetId);
            Box box = box(userId);
            if ((copy.flag & FLAG_PERSISTED) != 0) {
                add(box, copy);
            }
            if (userId.equals(currentUserId)) {
                received.add(toMessage(copy, null));
            } else if ((copy.flag & FLAG_STATUS) == 0) {
                box.pending.add(new Pending(copy, null));
            }
        }
    }

    /** A recipient's copy of a sent message, in the conversation targetId. */
    private static Rec receivedCopy(Rec sent, String targetId) {
        Rec copy = new Rec();
        copy.id = ++lastMessageId;
        copy.uid = sent.uid;
        copy.type = sent.type;
        copy.targetId = targetId;
        copy.senderUserId = sent.senderUserId;
        copy.direction = Message.MessageDirection.RECEIVE;
        copy.sentStatus = Message.SentStatus.SENT;
        copy.sentTime = sent.sentTime;
        copy.receivedTime = System.currentTimeMillis();
        copy.objectName = sent.objectName;
        copy.flag = sent.flag;
        copy.data = sent.data;
        copy.contentType = sent.contentType;
        return copy;
    }

    private static void setContent(Rec rec, MessageTag tag, Class<? extends MessageContent> type, byte[] data) {
        rec.objectName = tag.value();
        rec.flag = tag.flag();
        rec.contentType = type;
        rec.data = data;
    }

    private static byte[] encode(MessageContent content) {
        try {
            return content.encode();
        } catch (RuntimeException e) {
            Log.e(TAG, "encode failed: " + content.getClass().getName(), e);
            return null;
        }
    }

    /** Re-creates the content through the type registered for its tag (or, unregistered, the type that encoded it). */
    private static MessageContent decode(Rec rec) {
        Class<? extends MessageContent> type = TYPES.get(rec.objectName);
        if (type == null) {
            type = rec.contentType;
        }
        try {
            Constructor<? extends MessageContent> constructor = type.getDeclaredConstructor(byte[].class);
            constructor.setAccessible(true);
            return constructor.newInstance((Object) rec.data.clone());
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.e(TAG, "cannot decode " + rec.objectName + " with " + type.getName(), e);
            return null;
        }
    }

    /** content: the sender's own object for send/insert results; null to decode from the store. */
    private static Message toMessage(Rec rec, MessageContent content) {
        Message message = new Message();
        message.setMessageId(rec.id);
        message.setUId(rec.uid);
        message.setConversationType(rec.type);
        message.setTargetId(rec.targetId);
        message.setSenderUserId(rec.senderUserId);
        message.setMessageDirection(rec.direction);
        message.setSentStatus(rec.sentStatus);
        message.setReceivedStatus(new Message.ReceivedStatus(rec.receivedFlag));
        message.setSentTime(rec.sentTime);
        message.setReceivedTime(rec.receivedTime);
        message.setReadTime(rec.readTime);
        message.setObjectName(rec.objectName);
        message.setExtra(rec.extra);
        message.setContent(content != null ? content : decode(rec));
        return message;
    }

    private static Conversation toConversation(Conv conv) {
        Conversation conversation = new Conversation();
        conversation.setConversationType(conv.type);
        conversation.setTargetId(conv.targetId);
        int unread = 0;
        for (Rec rec : conv.messages) {
            if (rec.direction == Message.MessageDirection.RECEIVE && (rec.flag & FLAG_COUNTED) != 0 && (rec.receivedFlag & 1) == 0) {
                unread++;
            }
        }
        conversation.setUnreadMessageCount(unread);
        Rec latest = conv.latest();
        if (latest != null) {
            conversation.setLatestMessage(decode(latest));
            conversation.setLatestMessageId(latest.id);
            conversation.setSenderUserId(latest.senderUserId);
            conversation.setSentTime(latest.sentTime);
            conversation.setReceivedTime(latest.receivedTime);
            conversation.setObjectName(latest.objectName);
            conversation.setSentStatus(latest.sentStatus);
            conversation.setReceivedStatus(new Message.ReceivedStatus(latest.receivedFlag));
        } else {
            conversation.setSentTime(conv.lastTime);
        }
        return conversation;
    }

    private static void add(Box box, Rec rec) {
        String key = key(rec.type, rec.targetId);
        Conv conv = box.convs.get(key);
        if (conv == null) {
            conv = new Conv(rec.type, rec.targetId);
            box.convs.put(key, conv);
        }
        conv.messages.add(rec);
        conv.listed = true;
        conv.lastTime = Math.max(conv.lastTime, rec.sentTime);
    }

    private static Rec find(Box box, long messageId) {
        for (Conv conv : box.convs.values()) {
            for (Rec rec : conv.messages) {
                if (rec.id == messageId) {
                    return rec;
                }
            }
        }
        return null;
    }

    private static Box box(String userId) {
        Box box = BOXES.get(userId);
        if (box == null) {
            box = new Box();
            BOXES.put(userId, box);
        }
        return box;
    }

    private static String key(ConversationType type, String targetId) {
        return type.getValue() + ":" + targetId;
    }

    private static String nextUid() {
        return "uid-" + (++lastUid);
    }

    private static void setStatus(final ConnectionStatusListener.ConnectionStatus newStatus) {
        status = newStatus;
        post(() -> {
            ConnectionStatusListener listener = connectionStatusListener;
            if (listener != null) {
                listener.onChanged(newStatus);
            }
        });
    }

    private static void postReceived(final Message message, final int left) {
        post(() -> {
            OnReceiveMessageListener listener = receiveMessageListener;
            if (listener != null) {
                listener.onReceived(message, left);
            }
        });
    }

    private static void postRecalled(final Message message, final RecallNotificationMessage recall) {
        post(() -> {
            OnRecallMessageListener listener = recallMessageListener;
            if (listener != null) {
                listener.onMessageRecalled(message, recall);
            }
        });
    }

    private static <T> void ok(final ResultCallback<T> callback, final T value) {
        if (callback != null) {
            post(() -> callback.onSuccess(value));
        }
    }

    private static void fail(final ResultCallback<?> callback, final ErrorCode code) {
        if (callback != null) {
            post(() -> callback.onError(code));
        }
    }

    /** error: null for success. */
    private static void done(final OperationCallback callback, final ErrorCode error) {
        if (callback != null) {
            post(() -> {
                if (error == null) {
                    callback.onSuccess();
                } else {
                    callback.onError(error);
                }
            });
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
