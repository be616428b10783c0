package vchat.video.utils;

import java.util.concurrent.TimeUnit;

import android.os.Handler;
import android.os.Looper;

import rx.Observable;
import rx.Scheduler;
import rx.schedulers.Schedulers;

/**
 * Second-by-second countdowns as RxJava 1 streams.
 */
public class RxCountDown {
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Each emission goes through the main looper's Handler, so subscribers may touch views.
     */
    private static final Scheduler MAIN_THREAD = Schedulers.from(MAIN_HANDLER::post);

    /**
     * Emits the seconds left, from seconds down to 0, one a second on the main thread, then
     * completes.
     */
    public static Observable<Integer> countdown(int seconds) {
        // Negative seconds count as 0, which emits just 0. take(start + 1) keeps both ends, so 3
        // emits 3, 2, 1, 0 over three seconds.
        final int start = Math.max(0, seconds);
        return Observable.interval(0, 1, TimeUnit.SECONDS)
                .take(start + 1)
                .map(elapsed -> start - elapsed.intValue())
                .observeOn(MAIN_THREAD);
    }
}
