/*
 * Holds the connection level and the last byte totals in static fields shared by the whole
 * process, and updateState and updateByteCount are the methods that write them.
 */
package vpncore;

import java.util.ArrayList;
import java.util.List;

// The tunnel's status hub: state changes go to the running service, byte counts to the listeners.
public class TunnelStatus {
    public interface ByteCountListener {
        void onByteCount(long in, long out, long diffIn, long diffOut);
    }

    public static final List<ByteCountListener> byteCountListeners = new ArrayList<>();
    public static BaseVpnService service;
    public static ConnectionLevel level = ConnectionLevel.STOPPED;
    public static long lastIn;
    public static long lastOut;

    public static void updateState(String state, String message, int resId, ConnectionLevel newLevel) {
        level = newLevel;
        // Read once into a local, so the null check and the call see the same service.
        BaseVpnService running = service;
        if (running != null) running.onStateChanged(newLevel, null);
    }

    public static boolean isActive() {
        return level != ConnectionLevel.STOPPED;
    }

    public static synchronized void addByteCountListener(ByteCountListener listener) {
        byteCountListeners.add(listener);
    }

    /**
     * Differences are taken against the previous call: lastIn 1000 followed by in 1500 gives
     * diffIn 500. The first call reports the full totals, because the last values start at 0. This
     * method shares the class lock with addByteCountListener, so listeners run while the lock is
     * held.
     */
    public static synchronized void updateByteCount(long in, long out) {
        long diffIn = in - lastIn;
        long diffOut = out - lastOut;
        lastIn = in;
        lastOut = out;
        for (ByteCountListener listener : byteCountListeners) {
            listener.onByteCount(in, out, diffIn, diffOut);
        }
    }
}
