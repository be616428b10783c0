package vchat.faceme.message.model;

import java.util.List;

import vchat.common.callback.IRequestCallBack;

/**
 * Where a conversation screen reads its message history from: the local IM store, or the IM
 * server's copy.
 */
public interface IMessageModle {

    /**
     * Up to count stored messages of the given type names, older than time, newest first.
     */
    void getLocalMessages(long time, int conversationType, String targetId, int count,
                          List<String> objectNames, IRequestCallBack callBack);

    /**
     * Up to count messages older than time from the IM server, newest first.
     */
    void getRemoteMessages(long time, int conversationType, String targetId, int count,
                           IRequestCallBack callBack);
}
