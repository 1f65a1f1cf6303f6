/*
 * Protects sockets exactly as DnsServerCallback does and adds no behaviour.
 */
package listeners;

import com.belnono.tunnel.service.UDPService;

public class PacketPumpCallback extends DnsServerCallback {
    public PacketPumpCallback(UDPService service) {
        super(service);
    }
}
