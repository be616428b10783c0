/*
 * Runs background work for a presenter and delivers results on the main thread, in two styles:
 * Exec objects run through RxJava on the io or computation scheduler, and suspend blocks launched
 * as coroutines in this presenter's scope. Each running unit joins the execs list and triggers
 * onExecAdded and onExecRemoved; a coroutine appears there as an ExecProxy started and finished on
 * the main thread. With dedup on, a call is skipped while work from the same call site, found at a
 * fixed stack depth, is still running. Errors become LocaleException and are logged, toasted
 * unless silent, and by default sometimes recorded to Analytics. detachView disposes Rx
 * subscriptions and cancels coroutines, after which the presenter refuses to be attached again.
 */
package vchat.common.mvp

import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import com.innotech.deercommon.basemvp.BasePresenter
import com.innotech.deercommon.basemvp.IBaseView
import com.kevin.core.utils.LogUtil
import com.kevin.core.utils.ThreadChecker
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Collections
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vchat.common.analytics.Analytics
import vchat.common.manager.UserManager
import vchat.common.provider.StorageProvider
import vchat.common.widget.CommonToast

/**
 * 需要做错误处理的Presenter扔到这里来
 */
open class ExecPresenter<V : IBaseView> : BasePresenter<V>(), CoroutineScope {
    /**
     * Holds live Rx subscriptions so detachView can dispose them together; each is added in
     * onSubscribe and removed again on error.
     */
    private val disposables = CompositeDisposable()

    /**
     * Call-site keys of Exec runs still in flight, added in doExec and removed by the listener's
     * onFinished on the main thread.
     */
    private val callerHashes = hashSetOf<Int>()

    /**
     * Call-site keys of active coroutine jobs; synchronized because invokeOnCompletion removes
     * keys on whatever thread the job completes on, while launchJob adds them on the caller's
     * thread.
     */
    private val activeHashes = Collections.synchronizedSet(hashSetOf<Int>())

    /**
     * Units currently running, Exec and ExecProxy alike; changed only through addExec and
     * removeExec so the hooks stay in step with the list.
     */
    private val execs = ArrayList<Exec<*>>()

    @Deprecated("这个东西用到的，回头找机会都删掉，不支持在容器外调用执行器，这不是个好写法,之前是没办法要做兼容,废弃之")
    fun <E> execNow(iExec: Exec<E>) {
        execInternal(iExec)
    }

    private fun removeExec(exec: Exec<*>) {
        // Only a unit actually present is reported, so a repeated removal does not call
        // onExecRemoved twice.
        if (execs.remove(exec)) {
            onExecRemoved(exec)
        }
    }

    private fun addExec(exec: Exec<*>) {
        execs.add(exec)
        onExecAdded(exec)
    }

    @MainThread
    protected open fun onExecAdded(exec: Exec<*>?) {
    }

    @MainThread
    protected open fun onExecRemoved(exec: Exec<*>?) {
    }

    /**
     * Replaces the exec's listener, so a listener given to its constructor is not used on this
     * path. Returns false without starting anything when the call site is busy, otherwise true
     * once the work is scheduled.
     */
    private fun <E> doExec(exec: Exec<E>, stackIndex:Int=0): Boolean {
        var hash:Int?=null
        var element:StackTraceElement?=null
        exec.listener = object : ExecListener {
            override fun onStarted(exec: Exec<*>) {
                addExec(exec)
            }

            override fun onFinished(exec: Exec<*>) {
                hash?.run {
                    callerHashes.remove(hash)
                }
                removeExec(exec)
            }
        }


        // 按调用位置去重,同一位置的调用还没结束时不再执行
        if(stackIndex>0){
            // The frame at stackIndex is the dedup key: a second doExecWithStack call from the
            // same source line while the first is unfinished returns false, and is allowed again
            // once onFinished removes the key.
            element=Thread.currentThread().stackTrace[stackIndex]
            hash=element.hashCode()
            LogUtil.log(TAG, "$element$hash")
            if(callerHashes.contains(hash)){
                return false
            }
            callerHashes.add(hash)
        }
        // Started only once it really runs, so a dropped repeat is never added to execs.
        exec.start()

        // The result is wrapped in Proxy because RxJava 2 rejects null in onNext and compute may
        // return null; background picks io over computation.
        Observable.create<Proxy<E>> { emitter ->
            var resultProxy = Proxy(exec.run())
            emitter.onNext(resultProxy)
        }.subscribeOn(if (exec.background) Schedulers.io() else Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<Proxy<E>> {
                    private var disposable: Disposable? = null
                    override fun onNext(t: Proxy<E>) {
                        // On the main thread: onResult first, then finish, whose onFinished frees
                        // the call-site key and removes the exec.
                        exec.complete(t.value)
                    }

                    override fun onError(e: Throwable) {
                        disposable?.run { disposables.remove(this) }
                        // Errors from prepareContext or compute arrive here; anything not already
                        // a LocaleException is wrapped, then fail reports it and finishes the
                        // exec.
                        exec.fail(e as? LocaleException ?: LocaleException(e))
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                        // Registering here lets detachView cut off a pending result so onResult is
                        // not delivered after detach.
                        disposables.add(d)
                    }

                    override fun onComplete() {
                        disposable?.run { disposables.remove(this) }
                    }

                })
        return true
    }


    protected fun <E> doExecWithStack(iExec: Exec<E>): Boolean {
       // Picks a frame a fixed depth up the current stack, so adding or removing a call layer
       // between here and the caller shifts which frame becomes the key.
       return doExec(iExec,4)
    }

    /**
     * True from a launch in execWorkUntilEnd until its block returns or its exception listener
     * runs.
     */
    private  var running = false
    protected fun launchUntilEnd(background: Boolean = true,listener:CoroutineScopeExcetionListener=DefaultCoroutineScopeExcetionListener(), block: suspend CoroutineScope.(StorageContext) -> Unit): Job? {
        // Returns null while a job from the same call site, found at stack depth 5, is still
        // active; background only sets the ExecProxy type, 1 or 0, not the dispatcher.
        return launchJob(if (background) 1 else 0,listener,5,block)
    }

    /**
     * 串行执行到最后,丢弃调中间的调用,运行这个方法中的Job 就等效launchExec
     */
    protected fun execWorkUntilEnd(listener:CoroutineScopeExcetionListener=DefaultCoroutineScopeExcetionListener(), block: suspend CoroutineScope.(StorageContext) -> Unit): Boolean {
        // A call made while a previous block is still running is dropped and returns false, not
        // queued.
        if (running) {
            return false
        }
        running = true
        // The wrapper clears running before delegating, so a failing block does not leave later
        // calls refused.
        launchExec(false, object : CoroutineScopeExcetionListener {
            override fun onException(source: Exception, error: LocaleException) {
                running = false
                listener.onException(source,error)
            }
        }) {
            block(it)
            // Reached only when block returns normally; the error path is covered by the listener
            // above.
            running = false
        }
        return true
    }


    companion object {
        val mainDispatcher = Dispatchers.Main
        val ioDispatcher = Dispatchers.IO

        init {
            Dispatchers.Default
        }

        /**
         * Always logs; toasts unless silent; for codes -2, -1 and -10 the cause, when present,
         * also goes to Analytics, so code -1 with a cause is logged, toasted and recorded.
         */
        private  fun reportError(e: LocaleException) {
            LogUtil.e(TAG, "[catch" + e.code + "]", e)
            if (!e.isSilent) {
                CommonToast.show(e.message)
            }
            if (e.code == -2 || e.code == -1 || e.code == -10) {
                e.cause?.run {
                    Analytics.instance.recordException2(this)
                }
            }
        }
    }

    @Retention(AnnotationRetention.SOURCE)
    annotation class ProcessType

    /**
     * A unit of work run on a worker thread, then completed or failed on the main thread.
     */
    abstract class Exec<E> @JvmOverloads constructor(val type: Int = 1, val background: Boolean = true, var listener: ExecListener? = null) {
        private var started = false
        private var finished = false
        /**
         * Set by prepareContext before compute, so compute may read it; reading it before run
         * throws as an uninitialized lateinit.
         */
        protected lateinit var storageContext: StorageContext

        @JvmOverloads
        constructor(typeBackground: Boolean, background: Boolean = true) : this(if (typeBackground) 1 else 0, background, null)

        @WorkerThread
        @Throws(Exception::class)
        protected abstract fun compute(): E

        @WorkerThread
        @Throws(Exception::class)
        fun run(): E {
            // Order matters: compute relies on storageContext being set first.
            prepareContext()
            return compute()
        }

        @WorkerThread
        open fun prepareContext() {
            // Uses the current user's id at run time, so the context follows whichever user is
            // logged in then.
            this.storageContext = StorageProvider.getInstance().getStorageContext(UserManager.getInstance().user.userId)
        }

        @MainThread
        open protected fun reportError(e: LocaleException) {
            ExecPresenter.reportError(e)
        }

        fun start() {
            ThreadChecker.checkMainThread()
            // Lets finish notify onFinished at most once per start.
            started = true
            listener?.run {
                this.onStarted(this@Exec)
            }
        }

        fun complete(result: E) {
            onResult(result)
            finish()
        }

        @MainThread
        protected abstract fun onResult(result: E)

        fun finish() {
            ThreadChecker.checkMainThread()
            // Clearing started before notifying means a repeated finish reaches the listener only
            // once.
            if (started) {
                started = false
                listener?.run {
                    this.onFinished(this@Exec)
                }
            }
            if (!finished) {
                finished = true
            }
        }

        fun fail(e: LocaleException) {
            // reportError is overridable, so a subclass can change how errors surface; finish
            // still runs after it.
            reportError(e)
            finish()
        }
    }

    interface ExecListener {
        fun onStarted(exec: Exec<*>)
        fun onFinished(exec: Exec<*>)
    }

    private class Proxy<T> {

        val value: T

        constructor(value: T) {
            this.value = value
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Proxy<*>) return false
            if (value != other.value) return false
            return true
        }

        override fun hashCode(): Int {
            // equals and hashCode delegate to the wrapped value, a null value hashing to 0.
            return value?.hashCode() ?: 0
        }

        override fun toString(): String {
            return "Proxy(t=$value)"
        }

    }

    @Deprecated("")
    protected inner class ExecProxy<E>(type: Int) : Exec<E>(type, true, listener = object : ExecListener {
        override fun onStarted(exec: Exec<*>) {
            addExec(exec)
        }

        override fun onFinished(exec: Exec<*>) {
            removeExec(exec)
        }

    }) {
        override fun compute(): E {
            return null as E
        }

        override fun onResult(result: E) {
        }

        fun start2() {
            start()
        }

        fun finish2() {
            finish()
        }
    }

    /**
     * Each access builds a context on Dispatchers.Default with the same parentJob, so every
     * launched coroutine is its child and detachView cancels them together.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + parentJob + CoroutineName(javaClass.simpleName)
    private val parentJob = Job()

    override fun attachView(view: V) {
        super.attachView(view)
        // A disposed set means detachView already ran; the check comes after super.attachView.
        if (disposables.isDisposed()) {
            throw RuntimeException("这玩意儿不支持复用，不能用在AdapterView ItemView上")
        }
    }

    override fun detachView() {
        super.detachView()
        // A CompositeDisposable once disposed also disposes anything added later, so execs started
        // after detach get no result.
        disposables.dispose()
        parentJob.cancel()
    }

    protected fun launchExec(background: Boolean = true,listener:CoroutineScopeExcetionListener=DefaultCoroutineScopeExcetionListener(),block: suspend CoroutineScope.(StorageContext) -> Unit) : Job{
        // stackIndex 0 turns dedup off, so launchJob does not return null here and the !! holds.
        return launchJob(if (background) 1 else 0,listener,0,block)!!
    }

    protected fun <E> execInternal(iExec: Exec<E>) {
        // The returned flag is discarded; with stackIndex 0 doExec always returns true.
        doExec(iExec)
    }


    interface CoroutineScopeExcetionListener {
        fun onException(source: Exception, error: LocaleException)
    }

    /**
     * Returns null when the call-site key is active, otherwise the launched job, whose block gets
     * the current user's storage context.
     */
    private fun launchJob(type: Int = 1,listener:CoroutineScopeExcetionListener,stackIndex:Int=0, block: suspend CoroutineScope.(StorageContext) -> Unit) : Job?{
        var hash: Int?=null
        var element:StackTraceElement?=null
        // 按调用位置去重,同一位置的Job还没结束时返回null
        if(stackIndex>0){
            element=Thread.currentThread().stackTrace[stackIndex]
            hash=element.hashCode()
            LogUtil.log(TAG, "$element$hash")
            if(activeHashes.contains(hash)){
                return null
            }
            activeHashes.add(hash)
        }
        return launch {
            // type only sets the proxy's type: launchExec(background = false) gives 0.
            val execProxy = ExecProxy<Any?>(type)
            withContext(mainDispatcher){
                // Started on main before the block so onExecAdded comes first.
                execProxy.start2()
            }
            try {
                block(this,StorageProvider.getInstance().getStorageContext(UserManager.getInstance().user.userId))
            } catch (e: Exception) {
                //所有的异常都转化成LocaleException
                val error = LocaleException(e)
                // Every Exception from the block is converted, logged with its code, and handed to
                // the listener on the main thread.
                LogUtil.e(TAG, "catch" + error.code, e)
                withContext(mainDispatcher){
                    listener?.run {
                        listener.onException(e, error)
                    }
                }
            }finally {
                withContext(mainDispatcher){
                    // Runs after both success and error, so a proxy started above leaves execs
                    // either way.
                    execProxy.finish2()
                }
            }
        }.apply { invokeOnCompletion{
            hash?.run {
                // Removed whatever the outcome, cancellation included, so the call site can launch
                // again.
                activeHashes.remove(hash)
                LogUtil.log(TAG, hash.toString())
            }

            if (it != null) {
                LogUtil.log(TAG, it.toString())
            }
            //  exception不为null,有错误
        } }
    }






    /**
     * Routes coroutine errors to the same reportError used for failed Exec runs.
     */
    open class DefaultCoroutineScopeExcetionListener : CoroutineScopeExcetionListener {
        override fun onException(source: Exception, error: LocaleException) {
            ExecPresenter.reportError(error)
        }

    }


}

private const val TAG = "presenter_exec"
