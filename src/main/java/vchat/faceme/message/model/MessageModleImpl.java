/*
 * Implements both history reads as thin forwards to the RongyunUtily singleton, handing time,
 * conversation type, target id, count and callback through unchanged, so paging and threading are
 * whatever RongyunUtily provides.
 */
package vchat.faceme.message.model;

import android.content.Context;

import java.util.List;

import vchat.common.callback.IRequestCallBack;
import vchat.common.im.RongyunUtily;

/**
 * Message history through RongyunUtily; results arrive as lists of DisplayMessage on the main
 * thread.
 */
public class MessageModleImpl implements IMessageModle {
    private final Context context;

    public MessageModleImpl(Context context) {
        this.context = context;
    }

    @Override
    public void getLocalMessages(long time, int conversationType, String targetId, int count,
                                 List<String> objectNames, IRequestCallBack callBack) {
        RongyunUtily.getInstance().getHistoryMessages2(time, conversationType, targetId, count, objectNames, callBack);
    }

    @Override
    public void getRemoteMessages(long time, int conversationType, String targetId, int count,
                                  IRequestCallBack callBack) {
        // Passes null where the local read passes objectNames, as this method takes no list of
        // type names.
        RongyunUtily.getInstance().getRemoteHistoryMessages2(time, conversationType, targetId, count, null, callBack);
    }
}
