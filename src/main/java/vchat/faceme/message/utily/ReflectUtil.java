package vchat.faceme.message.utily;

import java.lang.reflect.Method;

/**
 * Reflection helpers for framework methods the views need but cannot call directly.
 */
public class ReflectUtil {

    /**
     * The no-argument method of that name declared on the object's class or one of its
     * superclasses, whatever its visibility.
     */
    public static Method getMethod(Object target, String name) throws NoSuchMethodException {
        // Walks from the runtime class up to Object, and the first class that declares the name
        // wins. A non-public result still needs setAccessible before it can be invoked.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name);
            } catch (NoSuchMethodException ignored) {
                // look further up
            }
        }
        // No class in the chain declares it.
        throw new NoSuchMethodException(name);
    }
}
