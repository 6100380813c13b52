package com.fenletor.hivemq.spi.util;

import java.io.File;

/**
 * Folders of the broker. The home folder is the system property hivemq.home, or the working
 * directory if it is not set.
 */
public class PathUtils {

    private PathUtils() {
    }

    public static File getHiveMQHomeFolder() {
        return new File(System.getProperty("hivemq.home", System.getProperty("user.dir")));
    }

    public static File getHiveMQConfigFolder() {
        return new File(getHiveMQHomeFolder(), "conf");
    }

    public static File getHiveMQDataFolder() {
        return new File(getHiveMQHomeFolder(), "data");
    }

    public static File getHiveMQLicenseFolder() {
        return new File(getHiveMQHomeFolder(), "license");
    }

    /**
     * The path itself if it is absolute and exists, else the path relative to the home folder.
     * The returned file may not exist.
     */
    public static File findAbsoluteAndRelative(final String path) {
        final File file = new File(path);
        if (file.isAbsolute() && file.exists()) {
            return file;
        }
        return new File(getHiveMQHomeFolder(), path);
    }
}
