/*
 * Stub whose instantiate ignores both arguments and always returns null.
 */
package at.brirono.android.dummy;

public class Beans {

    public static Object instantiate(ClassLoader cls, String beanName) {
        return null;
    }
}
