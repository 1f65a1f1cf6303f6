/*
 * Keeps app-wide running totals of bytes sent and received in one shared counter, and turns byte
 * counts into short readable sizes.
 */
package app.config;

import java.util.Locale;

// One traffic counter shared by the whole app.
public class TrafficMonitor {
    public static final TrafficMonitor instance = new TrafficMonitor();

    public final SpeedCounter stats = new SpeedCounter();

    public static TrafficMonitor getInstance() {
        return instance;
    }

    public static class SpeedCounter {
        public long txBytes;
        public long rxBytes;

        public synchronized void addTx(long bytes) {
            txBytes += bytes;
        }

        public synchronized void addRx(long bytes) {
            rxBytes += bytes;
        }

        // "1.5 KB" style; si picks 1000-based units, otherwise 1024-based.
        public static String formatBytes(long bytes, boolean si) {
            int unit = si ? 1000 : 1024;
            if (bytes < unit) return bytes + " B";
            // exp is how many whole units fit: 1536 bytes with si false gives exp 1 and 1536 /
            // 1024 = 1.5 with letter K, so "1.5 KB". Locale.US keeps the decimal point a dot.
            int exp = (int) (Math.log(bytes) / Math.log(unit));
            return String.format(Locale.US, "%.1f %cB", bytes / Math.pow(unit, exp), "KMGTPE".charAt(exp - 1));
        }
    }
}
