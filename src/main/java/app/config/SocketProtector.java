package app.config;

// The hook through which the VPN engine protects its sockets.
public class SocketProtector {
    public interface ProtectorHook {
    }

    public static ProtectorHook hook;
}
