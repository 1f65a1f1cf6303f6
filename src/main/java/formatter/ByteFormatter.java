/*
 * Formats a byte count with 1024-based units, so 1536 becomes "1.5 KB".
 */
package formatter;

import app.config.TrafficMonitor;

public class ByteFormatter {
    public static String humanReadable(long bytes) {
        return TrafficMonitor.SpeedCounter.formatBytes(bytes, false);
    }
}
