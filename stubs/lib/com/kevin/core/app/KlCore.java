/* Stand-in for the maker's in-house library com.kevin.core (not served): KlCore, the library's
 * entry point. Written from the app's calls only: it keeps the Application given at start and
 * hands it out as the app-wide Context. */
package com.kevin.core.app;

import android.app.Application;
import android.content.Context;

public final class KlCore {

    private static volatile Application application;

    private KlCore() {
    }

    /** Called once by the Application at start; also starts activity tracking for AppManager. */
    public static void init(Application app) {
        application = app;
        AppManager.getInstance().attach(app);
    }

    public static Context getContext() {
        return current();
    }

    public static Context getAppContext() {
        return current();
    }

    public static Context getApplicationContext() {
        return current();
    }

    /** Before init, the process's Application as the framework knows it (classes loaded early read it). */
    private static Context current() {
        if (application == null) {
            try {
                return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
        return application;
    }
}
