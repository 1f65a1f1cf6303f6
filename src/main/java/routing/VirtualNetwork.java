/*
 * allocate scans the /24 blocks under 172.31 and returns the first one holding none of this
 * device's IPv4 interface addresses, as network .0, address .1 and gateway .2 with prefix 24.
 * pickPort returns the first port in a range that a UDP socket can bind.
 */
package routing;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

// The tunnel's own private subnet, and a free local port for its DNS server.
public class VirtualNetwork {
    public static class Config {
        public String address;
        public int prefixLength;
        public String network;
        public String gateway;
    }

    public static Config allocate() throws SocketException {
        for (int block = 0; block < 256; block++) {
            String prefix = "172.31." + block + ".";
            RouteTable.Entry subnet = new RouteTable.Entry(new CidrAddress(prefix + "0", 24), true);
            boolean used = false;
            for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(face.getInetAddresses())) {
                    used |= address instanceof Inet4Address
                            && subnet.containsNet(new RouteTable.Entry(new CidrAddress(address.getHostAddress(), 32), true));
                }
            }
            if (!used) {
                Config config = new Config();
                config.network = prefix + "0";
                config.address = prefix + "1";
                config.gateway = prefix + "2";
                config.prefixLength = 24;
                return config;
            }
        }
        throw new SocketException("No free private subnet");
    }

    // The first local port in [first, first + count) that can be bound.
    public static int pickPort(int first, int count) throws SocketException {
        for (int port = first; port < first + count; port++) {
            // The probe socket is closed before the port is returned, so the caller binds it
            // again.
            try (DatagramSocket socket = new DatagramSocket(port)) {
                return port;
            } catch (IOException taken) {
            }
        }
        // Reached when no port in the range binds, including when count is zero or less.
        throw new SocketException("No free port from " + first);
    }
}
