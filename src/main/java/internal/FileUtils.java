package internal;

import java.io.File;

public final class FileUtils {
    private FileUtils() {
    }

    /** Deletes a file, or a directory with everything under it; null or a missing path is ignored. */
    public static void deleteDirectory(File directory) {
        if (directory == null) return;
        // listFiles gives null for a plain file or a missing path, which then goes straight to
        // delete.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) deleteDirectory(file);
        }
        // Children go first, since delete fails on a non-empty directory; its result is ignored.
        directory.delete();
    }

    /** Total bytes of the files under a directory, or the length of a plain file. */
    public static long getSize(File directory) {
        File[] files = directory.listFiles();
        // A null listing marks a plain file; a missing path gives length 0.
        if (files == null) return directory.length();
        long size = 0L;
        for (File file : files) size += getSize(file);
        return size;
    }

    /** Drops the last extension: "abc.mp4" gives "abc". */
    public static String getNameWithoutExtension(String name) {
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that starts with its only dot, such as ".dat", whole.
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
