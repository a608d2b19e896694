package internal;

import java.io.File;

/** The oldest session directory under the recordings directory and the size of all sessions. */
public class StorageInfo {
    public final File oldestDirectory;
    /**
     * Whole megabytes; the tests expect a start to delete oldestDirectory once this reaches 50.
     */
    public final long sizeInMb;

    public StorageInfo(File oldestDirectory, long sizeInMb) {
        this.oldestDirectory = oldestDirectory;
        this.sizeInMb = sizeInMb;
    }
}
