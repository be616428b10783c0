package vchat.faceme;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Starts the program in its host: runs LaunchApp under Robolectric and exits 0 when it ran.
 */
public class Launcher {

    public static void main(String[] args) {
        // A value given on the command line is kept; otherwise Robolectric is told not to use
        // preinstrumented jars.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result result = JUnitCore.runClasses(LaunchApp.class);
        result.getFailures().forEach(f -> System.out.println("Launcher: " + f.getTrace()));
        System.out.println(result.wasSuccessful() ? "Launcher: app ran" : "Launcher: app failed");
        // A caller can tell the two outcomes by exit code: 0 only when every test passed, 1
        // otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
