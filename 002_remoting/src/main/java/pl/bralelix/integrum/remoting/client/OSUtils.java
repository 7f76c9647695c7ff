/*
 * Classifies the running operating system by substring tests on os.name. The name is lowercased
 * with Locale.ROOT and read once, when the class loads. The three tests are independent of each
 * other.
 */
package pl.bralelix.integrum.remoting.client;

import java.util.Locale;

/**
 * Tells the operating system from the os.name property.
 */
public class OSUtils {

    private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    public static boolean isMac() {
        return OS.contains("mac");
    }

    public static boolean isUnix() {
        return OS.contains("nix") || OS.contains("nux") || OS.contains("aix") || OS.contains("sunos");
    }

    public static boolean isWindows() {
        return OS.contains("win");
    }
}
