package vchat.faceme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.kevin.core.app.AppManager;

import localserver.LocalServer;
import localserver.State;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import vchat.common.entity.response.UserInfo;
import vchat.common.manager.UserManager;

/**
 * What the tests and the launcher share: the local back end, started before the app so that its
 * address reaches the app through the vchat.server.url setting, and the app's launcher activity.
 */
public final class TestHost {

    private static LocalServer server;

    /** The activities this test started through the host, in order; end() closes them. */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    private TestHost() {
    }

    /** Starts the local back end once per sandbox and points the app's setting at it. */
    public static synchronized LocalServer server() throws Exception {
        if (server == null) {
            server = new LocalServer();
            server.start(0);
        }
        // each Robolectric sandbox (one per graphics mode) has its own server: point the app at this one
        System.setProperty("vchat.server.url", server.baseUrl);
        return server;
    }

    /**
     * The app signed in as the server's user, as a log-in leaves it: the user's profile, a session
     * and the IM token (the server is started). Returns what UserManager keeps.
     */
    public static UserInfo signIn(State.User user) {
        UserInfo info = new UserInfo();
        info.userId = user.user_id;
        info.nickname = user.nickname;
        info.sex = user.sex;
        info.nation = user.nation;
        info.token = server.state.openSession(user);
        info.ryId = user.ry_id;
        info.ryToken = "im:" + user.ry_id;
        UserManager.getInstance().updateUser(info);
        return info;
    }

    /**
     * A tap as a user makes it: ButterKnife ignores a tap that comes before the main looper has run
     * since the last one, so the looper runs after each.
     */
    public static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the manifest names as the launcher, as a device would. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        // ButterKnife's tap debounce is static; a test that ended mid-debounce must not eat taps here
        java.lang.reflect.Field debounce = Class.forName("butterknife.internal.DebouncingOnClickListener").getDeclaredField("enabled");
        debounce.setAccessible(true);
        debounce.set(null, true);
        // EventBus hands other threads' posts to the main looper through one poster per JVM; the
        // looper's reset after a test drops a post in flight and leaves that poster busy for good
        org.greenrobot.eventbus.EventBus bus = org.greenrobot.eventbus.EventBus.getDefault();
        java.lang.reflect.Field support = bus.getClass().getDeclaredField("mainThreadSupport");
        java.lang.reflect.Field poster = bus.getClass().getDeclaredField("mainThreadPoster");
        support.setAccessible(true);
        poster.setAccessible(true);
        poster.set(bus, ((org.greenrobot.eventbus.MainThreadSupport) support.get(bus)).createPoster(bus));
        // ARouter initialises once per JVM; point it at this test's application and main looper
        Application current = RuntimeEnvironment.getApplication();
        for (String[] field : new String[][]{{"com.alibaba.android.arouter.launcher._ARouter", "mContext"},
                {"com.alibaba.android.arouter.core.LogisticsCenter", "mContext"}}) {
            java.lang.reflect.Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, current);
        }
        java.lang.reflect.Field handler = Class.forName("com.alibaba.android.arouter.launcher._ARouter").getDeclaredField("mHandler");
        handler.setAccessible(true);
        handler.set(null, new android.os.Handler(Looper.getMainLooper()));
        // the user allows what the app asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.MODIFY_AUDIO_SETTINGS);
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        Class<? extends Activity> cls = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        ActivityController<? extends Activity> launcher = Robolectric.buildActivity(cls, main).setup();
        started.add(launcher);
        return launcher;
    }

    /**
     * Ends the test's activities as a user leaving the app does (each paused, stopped, destroyed: its
     * requests, loading dialog and event subscriptions go with it) while the main looper still holds
     * what their windows posted. Robolectric's reset after a test drops those posts, and an activity left
     * running answered the next test's events on its own windows, with barrier tokens of the old queue.
     */
    public static void end() {
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).close();
        }
        started.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes the activity again, as turning the device does, and returns the new one. */
    @SuppressWarnings("unchecked")
    public static <A extends Activity> A recreate(A activity) throws InterruptedException {
        activity.recreate();
        Activity[] again = {null};
        waitFor(() -> (again[0] = AppManager.getInstance().getActivity(activity.getClass())) != activity && again[0] != null);
        return (A) again[0];
    }

    /** Runs the main looper until the condition holds, giving worker threads time; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the app to start an activity, checks which one, and starts it as a device would. */
    public static <A extends Activity> A follow(Class<A> expected) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null);
        if (next[0].getComponent() == null || !expected.getName().equals(next[0].getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getName() + " but the app opened " + next[0]);
        }
        ActivityController<A> opened = Robolectric.buildActivity(expected, next[0]).setup();
        started.add(opened);
        A activity = opened.get();
        if (activity instanceof vchat.faceme.activity.MainActivity) {
            // home checks the daily check-in at start; its dialog is up before the test goes on
            waitFor(() -> checkIn((vchat.faceme.activity.MainActivity) activity) != null);
        }
        return activity;
    }

    /** The daily check-in dialog home shows, once its view is made; else null. */
    public static vchat.common.task.TaskFragment checkIn(vchat.faceme.activity.MainActivity home) {
        return (vchat.common.task.TaskFragment) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof vchat.common.task.TaskFragment && f.getView() != null).findFirst().orElse(null);
    }

    /** Starts the app from the launcher for the signed-in user: home, once the IM is connected. */
    public static vchat.faceme.activity.MainActivity startHome() throws Exception {
        launch();
        vchat.faceme.activity.MainActivity home = follow(vchat.faceme.activity.MainActivity.class);
        waitFor(vchat.faceme.message.PrivateChatTest::connected);
        return home;
    }
}
