package listeners;

import com.belnono.tunnel.service.UDPService;

import java.net.DatagramSocket;

// Protects the tunnel's own sockets through the service, so that their traffic bypasses the tunnel.
public class DnsServerCallback {
    public UDPService service;

    public DnsServerCallback(UDPService service) {
        this.service = service;
    }

    public boolean protect(DatagramSocket socket) {
        return service.protect(socket);
    }
}
