/*
 * Runs a UDP DNS relay on its own thread. run binds address:port and handles one query at a time,
 * and relay sends each query to the resolvers in order on a new protected socket, returning the
 * first answer. The loop checks for an interrupt after every receive timeout or handled query.
 */
package routing;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import listeners.DnsServerCallback;

// Answers DNS queries on address:port by relaying each to the resolvers through a protected socket.
public class DnsServer extends Thread {
    /**
     * The constructor does not set this, so it must be assigned before a query arrives, because
     * relay calls it.
     */
    public DnsServerCallback callback;
    public String[] resolvers;
    public int resolverPort;
    public String address;
    public int port;

    public DnsServer(Context context, String[] resolvers, int resolverPort, String address, int port) {
        this.resolvers = resolvers;
        this.resolverPort = resolverPort;
        this.address = address;
        this.port = port;
    }

    @Override
    public void run() {
        try (DatagramSocket server = new DatagramSocket(new InetSocketAddress(address, port))) {
            // The one-second receive timeout lets the loop notice an interrupt even when no
            // queries come.
            server.setSoTimeout(1000);
            while (!isInterrupted()) {
                // The buffer holds 4096 bytes, and a longer datagram is cut to that size.
                DatagramPacket query = new DatagramPacket(new byte[4096], 4096);
                try {
                    server.receive(query);
                } catch (SocketTimeoutException idle) {
                    continue;
                }
                byte[] answer = relay(Arrays.copyOf(query.getData(), query.getLength()));
                // When no resolver answered, no reply is sent.
                if (answer != null) server.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
            }
        } catch (IOException e) {
            // Any other I/O error, including a failed bind, ends the thread.
            Log.e("DnsServer", "DNS server stopped", e);
        }
    }

    public byte[] relay(byte[] query) throws IOException {
        try (DatagramSocket upstream = new DatagramSocket()) {
            callback.protect(upstream);
            // Each resolver gets five seconds, so one query can hold the loop for five seconds per
            // resolver before the next query is read.
            upstream.setSoTimeout(5000);
            for (String resolver : resolvers) {
                try {
                    upstream.send(new DatagramPacket(query, query.length, InetAddress.getByName(resolver), resolverPort));
                    DatagramPacket answer = new DatagramPacket(new byte[4096], 4096);
                    upstream.receive(answer);
                    return Arrays.copyOf(answer.getData(), answer.getLength());
                } catch (IOException unanswered) {
                    Log.d("DnsServer", resolver + " did not answer", unanswered);
                }
            }
        }
        return null;
    }
}
