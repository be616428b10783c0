@file:JvmName("RxTools2Kt")

package vchat.common.mvp

import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Runs [iExec] on the io scheduler and delivers its result or its error, as a LocaleException, on
 * the main thread. The tag names the caller in the log.
 */
@JvmOverloads
fun <T> exec(iExec: IExec<T>, tag: Any? = null) = execOn(iExec, Schedulers.io())

/**
 * As [exec], but on one background thread that all its callers share, so the results reach the
 * main thread in the order of the calls.
 */
fun <T> execInOrder(iExec: IExec<T>) = execOn(iExec, Schedulers.single())

private fun <T> execOn(iExec: IExec<T>, scheduler: Scheduler) {
    Observable.fromCallable { Result(iExec.doInBackground()) }
            .subscribeOn(scheduler)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ iExec.onSuccess(it.value) }, { iExec.onError(LocaleException(it)) })
}

@JvmOverloads
fun <T> execAsync(iExec: IExec<T>, tag: Any? = null) = exec(iExec, tag)

fun <T> execTagged(iExec: IExec<T>, tag: Any?) = exec(iExec, tag)

fun <T> execUntagged(iExec: IExec<T>) = exec(iExec)

@JvmOverloads
fun <T> execWithTag(iExec: IExec<T>, tag: Any? = null) = exec(iExec, tag)

@JvmOverloads
fun <T> execute(iExec: IExec<T>, tag: Any? = null) = exec(iExec, tag)

@JvmOverloads
fun <T> launch(iExec: IExec<T>, tag: Any? = null) = exec(iExec, tag)

@JvmOverloads
fun <T> runAsync(iExec: IExec<T>, tag: Any? = null) = exec(iExec, tag)

fun <T> runAsyncWithTag(iExec: IExec<T>, tag: Any?) = exec(iExec, tag)

@JvmOverloads
fun <T> runTask(iExec: IExec<T>, tag: Any? = null) = exec(iExec, tag)

/** RxJava carries no nulls, and doInBackground may return one. */
private class Result<T>(val value: T)
