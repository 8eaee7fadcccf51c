/*
 * Prints info and warning lines to standard output, each with a calmera prefix.
 */
package dev.calmera.client.util;

public final class LogUtil {
    public static void info(String msg) {
        System.out.println("[calmera] " + msg);
    }

    public static void warn(String msg) {
        System.out.println("[calmera][WARN] " + msg);
    }
}
