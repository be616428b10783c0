/* Stand-in for the maker's in-house library com.kevin.core (not served): AppManager keeps the
 * stack of live activities (fed by activity lifecycle callbacks that KlCore.init registers) and
 * answers which one is current, finds one by class, and finishes them. */
package com.kevin.core.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class AppManager {

    private static final AppManager INSTANCE = new AppManager();

    private final List<Activity> activities = new ArrayList<>();
    private int startedCount;
    /** The application whose activities are tracked (a new one, as in each test of one JVM, starts afresh). */
    private Application attached;

    private AppManager() {
    }

    public static AppManager getInstance() {
        return INSTANCE;
    }

    public static AppManager getAppManager() {
        return INSTANCE;
    }

    synchronized void attach(Application app) {
        if (attached == app) {
            return;
        }
        attached = app;
        activities.clear();
        startedCount = 0;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                synchronized (AppManager.this) {
                    activities.remove(activity);
                    activities.add(activity);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                synchronized (AppManager.this) {
                    startedCount++;
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                synchronized (AppManager.this) {
                    // the resumed activity is the current one
                    if (activities.remove(activity)) {
                        activities.add(activity);
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                synchronized (AppManager.this) {
                    if (startedCount > 0) {
                        startedCount--;
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                synchronized (AppManager.this) {
                    activities.remove(activity);
                }
            }
        });
    }

    /** True while no activity of the app is started (used by AppUtils.isBackground). */
    public synchronized boolean isInBackground() {
        return startedCount <= 0;
    }

    /** The most recently created or resumed activity that is not finishing, or null. */
    public synchronized Activity getCurrentActivity() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i);
            if (!a.isFinishing()) {
                return a;
            }
        }
        return null;
    }

    public Activity currentActivity() {
        return getCurrentActivity();
    }

    /** The newest live activity of that class, or null. */
    public synchronized Activity getActivity(Class<?> cls) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i);
            if (a.getClass() == cls) {
                return a;
            }
        }
        return null;
    }

    /** Back on the last activity of the app sends the task to the back; otherwise it finishes. */
    public void handleBackPressed(Activity activity) {
        boolean last;
        synchronized (this) {
            last = activities.size() <= 1 || activity.isTaskRoot();
        }
        if (last) {
            activity.moveTaskToBack(true);
        } else {
            activity.finish();
        }
    }

    public void finishCurrentActivity() {
        Activity a = getCurrentActivity();
        if (a != null) {
            a.finish();
        }
    }

    public void finishAllActivities() {
        List<Activity> copy;
        synchronized (this) {
            copy = new ArrayList<>(activities);
        }
        for (int i = copy.size() - 1; i >= 0; i--) {
            Activity a = copy.get(i);
            if (!a.isFinishing()) {
                a.finish();
            }
        }
    }

    public void exitApp() {
        finishAllActivities();
    }
}
