// Stand-in for the native packet forwarder (tun2socks), which is not here:
// it takes the tunnel's settings, forwards nothing and runs until interrupted.
package routing;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import listeners.PacketPumpCallback;

public class PacketPump extends Thread {
    public PacketPumpCallback callback;

    public PacketPump(Context context, ParcelFileDescriptor tunnel, int mtu, String gateway, String proxyAddress,
                      String relayAddress, String udpAddress, String dnsAddress, boolean forwardDns) {
    }

    @Override
    public void run() {
        try {
            Thread.sleep(Long.MAX_VALUE);
        } catch (InterruptedException stopped) {
        }
    }
}
