/*
 * Starts the local server, then the launcher activity, and then follows each activity the app
 * starts in turn, up to five, building each with Robolectric from the intent the app fired. At
 * each step it prints the activity's class and visible texts. It then runs the main looper for up
 * to 5 s waiting for the next start, and stops when none comes or the intent has no explicit
 * component. GraphicsMode NATIVE makes the final drawing of the decor view produce real pixels for
 * the saved image.
 */
package vchat.faceme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start in its host (run by Launcher, not by surefire): the local back end, then the
 * launcher activity and each activity it opens, printing what each shows; the last is saved as
 * target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @BeforeClass
    public static void startServer() throws Exception {
        TestHost.server();
        // Reads back the address that TestHost.server() just set.
        System.out.println("LaunchApp: local server at " + System.getProperty("vchat.server.url"));
    }

    @Test
    public void run() throws Exception {
        Activity activity = TestHost.launch().get();
        // The cap of five keeps activities that open each other from running forever.
        for (int step = 0; step < 5; step++) {
            show(activity);
            Intent next = null;
            // Each step gets its own 5 s deadline.
            long end = System.currentTimeMillis() + 5000;
            while ((next = TestHost.nextStarted()) == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                // Sleeping between looper runs gives worker threads time to post their results.
                Thread.sleep(20);
            }
            // An intent without a component cannot name a class to build, so the walk ends there.
            if (next == null || next.getComponent() == null) {
                break;
            }
            // asSubclass throws if the named class is not an Activity.
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, next).setup().get();
        }
        save(activity, new File("target/launch.png"));
    }

    private static void show(Activity activity) {
        // Running the looper first lets posted updates reach the views before their texts are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("LaunchApp: activity=" + activity.getClass().getName() + " texts=[" + texts + "]");
    }

    private static void collect(View view, StringBuilder texts) {
        // A view that is not VISIBLE is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Texts are joined with " | ", with no separator before the first.
            texts.append(texts.length() > 0 ? " | " : "").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Math.max(1, ...) is there because createBitmap rejects a zero width or height, which a
        // view never laid out has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // try-with-resources closes the stream even when compress throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("LaunchApp: screenshot " + file);
    }
}
