/*
 * Tests of the routing package: RouteTable's split and merged route lists, CidrAddress input
 * checks, VirtualNetwork.pickPort, and DnsServer relaying a query. The route tests fill the
 * table's entries list directly and read the results back as CIDR text. The DNS test runs a
 * loopback resolver thread and starts the server on a picked port, with its socket protection
 * replaced by a recorder. It then sends a query until answered, interrupts the server and checks
 * that its thread ends.
 */
package routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.belnono.tunnel.service.UDPService;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import listeners.DnsServerCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoutingTest {
    @Test
    public void mergedRoutesLeaveOutTheExcludedAndKeepTheMoreSpecificInclusionAsTheFewestBlocks() {
        RouteTable table = new RouteTable();
        table.entries.add(new RouteTable.Entry(new CidrAddress("10.9.9.9", 8), true));
        table.entries.add(new RouteTable.Entry(new CidrAddress("10.1.0.0", 16), false));
        table.entries.add(new RouteTable.Entry(new CidrAddress("10.1.2.0", 24), true));

        // getRoutes returns the included entries when given true and the excluded ones when given
        // false.
        assertEquals("[10.0.0.0/8, 10.1.2.0/24]", table.getRoutes(true).toString());
        assertEquals("[10.1.0.0/16]", table.getRoutes(false).toString());
        assertEquals("[10.0.0.0/16, 10.1.2.0/24, 10.2.0.0/15, 10.4.0.0/14, 10.8.0.0/13, 10.16.0.0/12, "
                + "10.32.0.0/11, 10.64.0.0/10, 10.128.0.0/9]", table.getMergedRoutes().toString());

        table.entries.clear();
        table.entries.add(new RouteTable.Entry(new CidrAddress("0.0.0.0", 0), true));
        table.entries.add(new RouteTable.Entry(new CidrAddress("192.168.1.0", 24), true));
        // An inclusion inside another inclusion adds no block, so only the default route remains.
        assertEquals("[0.0.0.0/0]", table.getMergedRoutes().toString());
        // containsNet holds one way only: the /0 contains the /24, but not the reverse.
        assertTrue(table.entries.get(0).containsNet(table.entries.get(1)));
        assertFalse(table.entries.get(1).containsNet(table.entries.get(0)));
    }

    @Test
    public void cidrAddressRefusesAnythingButDottedIpv4() {
        // Each text breaks the format differently: empty, too few or too many parts, an octet
        // above 255, a non-digit, and an IPv6 address.
        for (String text : new String[]{"", "10.0.0", "10.0.0.256", "10.0.0.x", "::1", "10.0.0.1.2"}) {
            assertThrows(IllegalArgumentException.class, () -> new CidrAddress(text, 32));
        }
        // A prefix above 32 is refused even for a well-formed address.
        assertThrows(IllegalArgumentException.class, () -> new CidrAddress("10.0.0.0", 33));
    }

    @Test
    public void pickPortSkipsATakenPort() throws Exception {
        // Binding to port 0 takes a free port from the system, and the open socket keeps it taken
        // while pickPort runs.
        try (DatagramSocket taken = new DatagramSocket(0)) {
            // With the start port taken, the search has to move on to a later port within the
            // range of 10 it is given.
            int port = VirtualNetwork.pickPort(taken.getLocalPort(), 10);
            assertTrue(port > taken.getLocalPort() && port < taken.getLocalPort() + 10);
        }
    }

    @Test
    public void dnsServerRelaysAQueryToTheResolverAndReturnsItsAnswer() throws Exception {
        UDPService service = Robolectric.buildService(UDPService.class).create().get();
        try (DatagramSocket resolver = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             DatagramSocket client = new DatagramSocket()) {
            // The resolver answers exactly one query and echoes it behind a prefix, so the reply
            // shows it came through this socket.
            Thread answering = new Thread(() -> {
                try {
                    DatagramPacket query = new DatagramPacket(new byte[512], 512);
                    resolver.receive(query);
                    byte[] answer = ("answer to " + new String(query.getData(), 0, query.getLength(), StandardCharsets.UTF_8))
                            .getBytes(StandardCharsets.UTF_8);
                    resolver.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
                } catch (Exception ignored) {
                }
            });
            answering.start();

            // Searching for the listening port from 20053 keeps the test from depending on one
            // fixed port being free.
            int port = VirtualNetwork.pickPort(20053, 100);
            // The server gets the loopback resolver as its only upstream, with the resolver's
            // port, and listens on loopback at the picked port.
            DnsServer server = new DnsServer(service, new String[]{"127.0.0.1"}, resolver.getLocalPort(), "127.0.0.1", port);
            List<DatagramSocket> protectedSockets = new ArrayList<>();
            // VpnService.protect needs Android's socket internals, which the JVM lacks: the test notes the call instead.
            server.callback = new DnsServerCallback(service) {
                @Override
                public boolean protect(DatagramSocket socket) {
                    return protectedSockets.add(socket);
                }
            };
            server.start();

            byte[] query = "query".getBytes(StandardCharsets.UTF_8);
            DatagramPacket answer = new DatagramPacket(new byte[512], 512);
            client.setSoTimeout(500);
            // The server thread may not be bound yet when the first query goes out, so the query
            // is resent after each 500 ms timeout, for up to 11 sends, before the timeout is
            // rethrown.
            for (int attempt = 0; ; attempt++) {
                client.send(new DatagramPacket(query, query.length, InetAddress.getLoopbackAddress(), port));
                try {
                    client.receive(answer);
                    break;
                } catch (SocketTimeoutException e) {
                    if (attempt == 10) throw e;
                }
            }
            // One relayed query leads to exactly one protect call from the server.
            assertEquals(1, protectedSockets.size());
            assertEquals("answer to query", new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8));

            // Interrupting the server is what ends its thread, and the join limit keeps a server
            // that ignores the interrupt from hanging the test.
            server.interrupt();
            server.join(5000);
            assertFalse(server.isAlive());
        }
    }
}
