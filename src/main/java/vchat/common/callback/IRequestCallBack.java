package vchat.common.callback;

/**
 * Answer of an asynchronous lookup (a user or group fetched for a conversation, a page of
 * history): onSuccess with the result, or onError with what is known of the failure (the
 * missing result, a RongCloud error code, or null).
 */
public interface IRequestCallBack<T> {

    void onSuccess(T data);

    /**
     * Has the same type as a success, so data may be null or only partly filled.
     */
    void onError(T data);
}
