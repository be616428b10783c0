package vchat.common.mvp;

import androidx.annotation.NonNull;

/**
 * Work for RxTools2: doInBackground runs on a worker thread, and its result or error comes back on
 * the main thread.
 */
public interface IExec<T> {

    /**
     * May return null; exec wraps the value so null still reaches onSuccess.
     */
    T doInBackground() throws Exception;

    void onSuccess(T result);

    void onError(@NonNull LocaleException e);
}
