// Stand-in for the androidx.work.R that the Android build generates from WorkManager's resources.
// WorkManager reads only R.bool.workmanager_test_configuration; this points it at a framework
// boolean that is true, so WorkManager keeps its database in memory and lets the host's
// synchronous executors use it on the main thread, as WorkManager's own test setup does.
package androidx.work;

public final class R {
    public static final class bool {
        public static final int workmanager_test_configuration = android.R.bool.config_showDefaultHome;
    }
}
