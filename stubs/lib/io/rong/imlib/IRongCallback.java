/* Stand-in for RongCloud IMLib 2.x IRongCallback (not served): send callbacks, called by the in-process
 * RongIMClient in the order onAttached, (onProgress,) onSuccess or onError. */
package io.rong.imlib;

import io.rong.imlib.model.Message;

public interface IRongCallback {
    interface ISendMessageCallback {
        void onAttached(Message message);

        void onSuccess(Message message);

        void onError(Message message, RongIMClient.ErrorCode errorCode);
    }

    interface ISendMediaMessageCallback extends ISendMessageCallback {
        void onProgress(Message message, int progress);

        void onCanceled(Message message);
    }
}
