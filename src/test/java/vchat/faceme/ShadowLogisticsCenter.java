package vchat.faceme;

import com.alibaba.android.arouter.core.LogisticsCenter;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part of ARouter: on a device the arouter-register Gradle plugin writes the route
 * tables into loadRouterMap(); here they are found on the classpath and registered the same way.
 */
@Implements(LogisticsCenter.class)
public class ShadowLogisticsCenter {

    private static final String ROUTES = "com/alibaba/android/arouter/routes";

    @Implementation
    protected static void loadRouterMap() throws Exception {
        // register is not public in LogisticsCenter, so it is reached by reflection.
        Method register = LogisticsCenter.class.getDeclaredMethod("register", String.class);
        register.setAccessible(true);
        Enumeration<URL> dirs = ShadowLogisticsCenter.class.getClassLoader().getResources(ROUTES);
        while (dirs.hasMoreElements()) {
            URL url = dirs.nextElement();
            // Only route tables in a classpath directory are found; tables inside a jar (a jar:
            // URL) are skipped.
            if (!"file".equals(url.getProtocol())) {
                continue;
            }
            // Group tables are left out, so register is given only the other generated route
            // classes.
            File[] classes = new File(url.toURI()).listFiles((dir, name) -> name.endsWith(".class") && !name.contains("$$Group$$"));
            for (File file : classes) {
                // File name to class name: ARouter$$Root$$app.class becomes
                // com.alibaba.android.arouter.routes.ARouter$$Root$$app.
                register.invoke(null, ROUTES.replace('/', '.') + "." + file.getName().replace(".class", ""));
            }
        }
    }
}
