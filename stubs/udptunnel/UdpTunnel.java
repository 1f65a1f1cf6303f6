// Stand-in for the UDP tunnel client, whose server is not here: it connects nowhere and runs until interrupted.
package udptunnel;

import android.content.Context;

import com.belnono.tunnel.service.UDPService;

public class UdpTunnel extends Thread {
    public UdpTunnel(Context context, UDPService service) {
    }

    @Override
    public void run() {
        try {
            Thread.sleep(Long.MAX_VALUE);
        } catch (InterruptedException stopped) {
        }
    }
}
