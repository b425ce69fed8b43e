/*
 * Lowercases the os.name system property once, when the class loads, and matches it by prefix or
 * substring. returnOS reads the property again and returns it as the JVM reports it, with its case
 * unchanged.
 */
package pro.caltalio.otacreator.utils;

/**
 * Tells the host operating system from the os.name property.
 */
public class OSDetection {
    private static final String OS = System.getProperty("os.name").toLowerCase();

    public static boolean isWindows() {
        return OS.startsWith("windows");
    }

    public static boolean isMacOSX() {
        return OS.startsWith("mac");
    }

    public static boolean isUnix() {
        return OS.contains("nix") || OS.contains("nux") || OS.contains("aix") || OS.contains("bsd") || OS.contains("sunos");
    }

    public static String returnOS() {
        return System.getProperty("os.name");
    }
}
