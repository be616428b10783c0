/* Stand-in for the maker's in-house library com.kevin.core (not served): RxTools, built on RxJava
 * 1. countDown really counts down once a second and interval really ticks, both on the
 * computation scheduler with callbacks on the Android main thread; the new-thread helpers run the
 * work on the io scheduler and deliver its result or error on the main thread.
 * The app's tasks name their background step doInBackground, onBackground, runInBackground or
 * doInThread, and their result step onSuccess, onResult or onFinished: the interface's default
 * methods pass each call along that chain to the one the task wrote. Likewise onTick/onCount. */
package com.kevin.core.rxtools;

import android.os.Handler;
import android.os.Looper;

import com.kevin.core.utils.LogUtil;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public final class RxTools {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /** RxAndroid is not on the classpath: a scheduler that posts to the main looper. */
    private static final Scheduler MAIN_THREAD = Schedulers.from(MAIN_HANDLER::post);

    private RxTools() {
    }

    // ---- timers ----

    /**
     * Calls onStart at once, then onTick once a second with the seconds left (seconds-1 down to 0),
     * then onComplete. Unsubscribing the returned subscriber stops it.
     */
    public static Subscriber<Long> countDown(final int seconds, final IRxCountDown callback) {
        final int total = Math.max(seconds, 0);
        Subscriber<Long> subscriber = new Subscriber<Long>() {
            @Override
            public void onNext(Long elapsed) {
                callback.onTick((int) (total - 1 - elapsed));
            }

            @Override
            public void onCompleted() {
                callback.onComplete();
            }

            @Override
            public void onError(Throwable e) {
                callback.onError();
            }
        };
        callback.onStart();
        Observable.interval(1, 1, TimeUnit.SECONDS, Schedulers.computation())
                .take(total)
                .observeOn(MAIN_THREAD)
                .subscribe(subscriber);
        return subscriber;
    }

    /** Calls onTick every {@code seconds} seconds on the main thread until unsubscribed. */
    @SuppressWarnings("unchecked")
    public static <T> Subscriber<T> interval(long seconds, final IRxInterval<T> callback) {
        Subscriber<T> subscriber = new Subscriber<T>() {
            @Override
            public void onNext(T tick) {
                callback.onTick();
            }

            @Override
            public void onCompleted() {
                callback.onComplete();
            }

            @Override
            public void onError(Throwable e) {
                callback.onError();
            }
        };
        Observable.interval(seconds, seconds, TimeUnit.SECONDS, Schedulers.computation())
                .map(tick -> (T) tick)
                .observeOn(MAIN_THREAD)
                .subscribe(subscriber);
        return subscriber;
    }

    // ---- background work ----

    public static <T> void newThread(IRxNewThreadWithError<T> task) {
        runWithError(task);
    }

    public static <T> void newThreadWithError(IRxNewThreadWithError<T> task) {
        runWithError(task);
    }

    public static <T> void executeOnNewThread(IRxNewThreadWithError<T> task) {
        runWithError(task);
    }

    public static <T> void runOnNewThread(IRxNewThreadWithError<T> task) {
        runWithError(task);
    }

    /** Runs the work off the main thread and hands its result to onResult on the main thread. */
    public static <T> void runOnNewThread(IRxNewThread<T> task) {
        Observable.fromCallable(() -> task.doInBackground(null))
                .subscribeOn(Schedulers.io())
                .observeOn(MAIN_THREAD)
                .subscribe(task::onResult, e -> LogUtil.e("RxTools", "background task failed", e));
    }

    private static <T> void runWithError(IRxNewThreadWithError<T> task) {
        Observable.fromCallable(() -> task.doInBackground(null))
                .subscribeOn(Schedulers.io())
                .observeOn(MAIN_THREAD)
                .subscribe(task::onSuccess, task::onError);
    }

    // ---- callbacks ----

    public interface IRxCountDown {
        void onStart();

        /** Seconds left after each elapsed second. */
        default void onTick(int secondsLeft) {
            onCount(secondsLeft);
        }

        default void onCount(int secondsLeft) {
        }

        void onComplete();

        void onError();
    }

    public abstract static class IRxInterval<T> {
        public abstract void onTick();

        public abstract void onComplete();

        public abstract void onError();
    }

    public interface IRxNewThread<T> {
        T doInBackground(Object param);

        void onResult(T result);
    }

    public interface IRxNewThreadWithError<T> {
        default T doInBackground(Object param) {
            return onBackground(param);
        }

        default T onBackground(Object param) {
            return runInBackground(param);
        }

        default T runInBackground(Object param) {
            return doInThread(param);
        }

        default T doInThread(Object param) {
            return null;
        }

        default void onSuccess(T result) {
            onResult(result);
        }

        default void onResult(T result) {
            onFinished(result);
        }

        default void onFinished(T result) {
        }

        void onError(Throwable e);
    }
}
