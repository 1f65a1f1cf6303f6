/*
 * Runs a VpnService that builds a tunnel interface over chosen routes and hands its packets to a
 * packet pump backed by a local DNS server, with a separate UdpTunnel thread started alongside.
 * onStartCommand posts a foreground notification, restarts a monitor thread that refreshes byte
 * counters about once per second, and interrupts or closes anything left from an earlier start. It
 * then spawns a worker thread that fills the route table, establishes the interface and starts the
 * DNS server and the pump. Those components are fields shared between the worker thread and
 * stopTunnel, which tears them down in order; onDestroy calls stopTunnel.
 */
package com.belnono.tunnel.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import appdata.TrafficHistory;
import app.config.TrafficMonitor;
import appdata.TunnelConfig;

import com.belnono.axvippro.R;
import com.belnono.tunnel.activities.OpenVPNClient;

import listeners.DnsServerCallback;
import listeners.PacketPumpCallback;

import routing.CidrAddress;
import routing.DnsServer;
import routing.PacketPump;
import routing.RouteTable;
import routing.VirtualNetwork;

import text.StringDecoder;

import traffic.TrafficReader;

import udptunnel.UdpTunnel;

import vpncore.ConnectionLevel;
import vpncore.TunnelStatus;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;

public class UDPService extends VpnService {

    /**
     * Returned from onBind; it declares no members, so a bound client gets no handle on the
     * service through it.
     */
    public class LocalBinder extends Binder {
    }

    /**
     * Body of monitorThread; the workerID argument is ignored.
     */
    public class NotificationUpdater implements Runnable {
        public NotificationUpdater(final int workerID) {
        }

        @Override
        public void run() {
            // wait() requires holding this object's monitor, and wait(1000) serves as a one-second
            // pause that an interrupt can end; the loop also ends once monitorThread's name equals
            // a decoded string.
            synchronized (this) {
                while (!monitorThread.getName().equals(StringDecoder.decode("", ""))) {
                    updateNotification();

                    try {
                        this.wait(1000);
                    } catch (InterruptedException e) {
                        // An interrupt ends the thread; onStartCommand and stopTunnel both
                        // interrupt monitorThread this way.
                        return;
                    }
                }
            }
        }
    }

    /**
     * Serves as the notification channel ID and, through hashCode(), as the notification ID, so
     * startForeground and updateNotification act on the same notification.
     */
    public static final String channelId = StringDecoder.decode("", "");

    /**
     * Static, so it is shared by every instance; reset to elapsedRealtime on each start.
     */
    public static long startTime = 0L;
    public Thread workerThread;
    public ParcelFileDescriptor tunnelInterface;
    public DnsServer dnsServer;
    public PacketPump packetPump;
    public RouteTable routeTable;
    /**
     * Address block from VirtualNetwork.allocate(); it supplies the interface address, the tunnel
     * network kept out of the routes, the DNS bind address and the pump's gateway.
     */
    public VirtualNetwork.Config cidr;
    public UdpTunnel tunnelRunner;
    // Ongoing notification; tapping it opens the client activity.
    public Notification.Builder notificationBuilder;
    public Thread monitorThread;
    public NotificationManager notificationManager;
    /**
     * Speed counter taken from the TrafficMonitor singleton in onCreate; reads of its byte fields
     * lock on it.
     */
    public TrafficMonitor.SpeedCounter stats;

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(StringDecoder.decode("", ""));
        TrafficMonitor monitor = TrafficMonitor.getInstance();
        // Reads the singleton's stats field while holding the singleton's lock.
        synchronized (monitor) {
            stats = monitor.stats;
        }
        // One table per service instance; the worker thread fills it and clears it in its finally
        // block, so each start begins with an empty table.
        routeTable = new RouteTable();
    }

    /**
     * Index 0 of the totals is tx and index 1 is rx. Any exception, for example from a list that
     * is too short, is swallowed so the monitor loop keeps running.
     */
    public void updateNotification() {
        try {
            ArrayList<Long> totals = TrafficReader.readTotals();

            Long txBytes = totals.get(0);
            Long rxBytes = totals.get(1);

            // Totals are divided before they are added, with integer truncation: tx 1000 and rx
            // 1200 add 200 and 100, and tx 7 adds 1.
            stats.addTx(txBytes / 5L);
            stats.addRx(rxBytes / 12L);

            recordTraffic(txBytes, rxBytes);

            // stopTunnel sets the builder to null, which stops this refresh from posting the
            // cancelled notification again.
            if (notificationBuilder != null && TunnelStatus.isActive()) {
                long tx;
                synchronized (stats) {
                    tx = stats.txBytes;
                }
                String txText = TrafficMonitor.SpeedCounter.formatBytes(tx, false);
                long rx;
                synchronized (stats) {
                    rx = stats.rxBytes;
                }
                String rxText = TrafficMonitor.SpeedCounter.formatBytes(rx, false);
                notificationBuilder.setContentText(String.format(StringDecoder.decode("", ""), txText, rxText));

                // Posts with the same ID that startForeground used, so the foreground notification
                // is updated in place.
                notificationManager.notify(channelId.hashCode(), notificationBuilder.build());
            }
        } catch (Exception ignore) {
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // The system redelivers a sticky service with a null intent; in that case nothing is
        // restarted.
        if (intent == null)
            return START_STICKY;

        TunnelStatus.updateState(StringDecoder.decode("", ""), StringDecoder.decode("", ""), R.string.app_name, ConnectionLevel.STARTING);

        startTime = SystemClock.elapsedRealtime();

        // The old monitor is interrupted before the field is replaced, so one updater keeps
        // refreshing.
        if (monitorThread != null)
            monitorThread.interrupt();
        monitorThread = new Thread(new NotificationUpdater(startId));
        monitorThread.start();

        // Initialises the history lists once, so recordTraffic has entries to shift.
        if (!TrafficHistory.initialized) TrafficHistory.init();

        // The chronometer shows elapsed time, and onlyAlertOnce keeps the later text updates
        // silent.
        notificationBuilder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(StringDecoder.decode("", ""))
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setLocalOnly(true)
                .setCategory(StringDecoder.decode("", ""))
                .setUsesChronometer(true);

        final Intent openApp = new Intent(this, OpenVPNClient.class);
        openApp.addCategory(StringDecoder.decode("", ""));
        openApp.setAction(StringDecoder.decode("", ""));
        openApp.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // From Android 12 (S) on, a PendingIntent must declare its mutability, so IMMUTABLE is
        // added; CANCEL_CURRENT replaces any earlier intent with request code 0.
        final int pFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_CANCEL_CURRENT;

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, openApp, pFlags);

        notificationBuilder.setContentIntent(pendingIntent);

        // Notification channels exist only from Android O on, and the channel must be created
        // before the builder refers to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getClass().getName(), NotificationManager.IMPORTANCE_LOW);

            notificationManager.createNotificationChannel(channel);
            notificationBuilder.setChannelId(channelId);
        }

        // Promotes the service to the foreground before the tunnel threads start.
        startForeground(channelId.hashCode(), notificationBuilder.build());

        // Stop the tunnel of an earlier start, then start the tunnel thread
        if (tunnelRunner != null)
            tunnelRunner.interrupt();
        if (packetPump != null)
            packetPump.interrupt();
        if (dnsServer != null)
            dnsServer.interrupt();
        if (tunnelInterface != null) {
            try {
                tunnelInterface.close();
            } catch (IOException ignore) {
            }
        }
        // Receives the service twice and runs on its own; the worker thread below does not depend
        // on it.
        tunnelRunner = new UdpTunnel(this, this);
        tunnelRunner.start();

        // Worker thread
        if (workerThread != null)
            workerThread.interrupt();
        workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // setDefault further down is process-wide, so the saved locale is restored in
                // finally on every exit path.
                Locale defLoc = Locale.getDefault();
                try {

                    String[] dnsResolvers = {StringDecoder.decode("", ""), StringDecoder.decode("", "")};
                    // Replaces the configured host with its first IPv4 address; if there is none,
                    // or the lookup fails, the host string is kept as written.
                    String serverIp = new TunnelConfig(UDPService.this).getServerHost();
                    try {
                        InetAddress[] inetArr = InetAddress.getAllByName(serverIp);
                        Inet4Address ipv4Addr = null;
                        for (InetAddress inetAddr : inetArr) {
                            if (inetAddr instanceof Inet4Address) {
                                ipv4Addr = (Inet4Address) inetAddr;
                                break;
                            }
                        }
                        if (ipv4Addr != null)
                            serverIp = ipv4Addr.getHostAddress();
                    } catch (UnknownHostException ignore) {
                    }

                    // Commit the excluded hosts to the route table
                    String[] excludedHosts = {serverIp, StringDecoder.decode("", ""), StringDecoder.decode("", "")};
                    StringBuilder allowedIps = new StringBuilder(StringDecoder.decode("", ""));
                    StringBuilder excludedIps = new StringBuilder(StringDecoder.decode("", ""));

                    // Cache cidr for later addition
                    cidr = VirtualNetwork.allocate();

                    for (String host : excludedHosts) {
                        try {
                            routeTable.entries.add(new RouteTable.Entry(new CidrAddress(host, 32), false));
                        } catch (IllegalArgumentException ignore) {
                        }
                    }

                    Locale.setDefault(new Locale(StringDecoder.decode("", "")));

                    Builder builder = new Builder()
                            .addAddress(cidr.address, cidr.prefixLength);

                    // A /0 included entry covers all addresses; the excluded /8 entry and the
                    // tunnel's own network are then carved out of it.
                    routeTable.entries.add(new RouteTable.Entry(new CidrAddress(StringDecoder.decode("", ""), 0), true));
                    routeTable.entries.add(new RouteTable.Entry(new CidrAddress(StringDecoder.decode("", ""), 8), false));

                    final CidrAddress tunnelNetwork = new CidrAddress(cidr.network, cidr.prefixLength);
                    routeTable.entries.add(new RouteTable.Entry(tunnelNetwork, false));

                    // Insert the DNS resolvers as included routes
                    for (String resolver : dnsResolvers) {
                        try {
                            routeTable.entries.add(new RouteTable.Entry(new CidrAddress(resolver, 32), true));
                        } catch (IllegalArgumentException ignore) {
                        }
                    }

                    // Matches the 1500 buffer size passed to PacketPump.
                    builder.setMtu(1500);

                    // allowedIps and excludedIps are built only for logging; each entry is
                    // followed by a separator, and the last separator is then deleted.
                    for (RouteTable.Entry net : routeTable.getRoutes(true)) {
                        final String inet = String.format(StringDecoder.decode("", ""), net.getAddress(), net.prefixLength);
                        allowedIps.append(inet);
                        allowedIps.append(StringDecoder.decode("", ""));
                    }
                    allowedIps.deleteCharAt(allowedIps.lastIndexOf(StringDecoder.decode("", "")));

                    for (RouteTable.Entry rt : routeTable.getRoutes(false)) {
                        final String inet = String.format(StringDecoder.decode("", ""), rt.getAddress(), rt.prefixLength);
                        excludedIps.append(inet);
                        excludedIps.append(StringDecoder.decode("", ""));
                    }

                    excludedIps.deleteCharAt(excludedIps.lastIndexOf(StringDecoder.decode("", "")));
                    log(allowedIps.toString());
                    log(excludedIps.toString());

                    // Merged routes lying wholly inside this /3 entry are only logged and are not
                    // added to the builder. A route that addRoute rejects is logged, and the loop
                    // carries on.
                    final RouteTable.Entry inclusiveRoutes = new RouteTable.Entry(new CidrAddress(StringDecoder.decode("", ""), 3), true);
                    for (RouteTable.Entry rt : routeTable.getMergedRoutes()) {
                        try {
                            if (inclusiveRoutes.containsNet(rt)) {
                                log(StringDecoder.decode("", "") + rt.toString());
                            } else {
                                builder.addRoute(rt.getAddress(), rt.prefixLength);
                            }
                        } catch (IllegalArgumentException ex) {
                            log(StringDecoder.decode("", "") + rt + " " + ex.getLocalizedMessage());
                        }
                    }

                    // Create interface
                    tunnelInterface = builder.setSession(getString(R.string.app_name)).establish();

                    if (tunnelInterface == null) {
                        log(StringDecoder.decode("", ""));
                        return;
                    }

                    // Local DNS server for domain lookup
                    int localPort = VirtualNetwork.pickPort(8091, 10);
                    String localDummyDns = String.format(StringDecoder.decode("", ""), cidr.address, localPort);

                    // Listens on cidr.address at localPort and forwards to the resolvers on port
                    // 53.
                    dnsServer = new DnsServer(UDPService.this, dnsResolvers, 53, cidr.address, localPort);
                    dnsServer.callback = new DnsServerCallback(UDPService.this);
                    dnsServer.start();

                    // Packet pump
                    packetPump = new PacketPump(UDPService.this, tunnelInterface, 1500, cidr.gateway, StringDecoder.decode("", ""), StringDecoder.decode("", ""), null, localDummyDns, true);
                    // The callback is set before start() so the pump thread sees it from the
                    // start.
                    packetPump.callback = new PacketPumpCallback(UDPService.this);
                    packetPump.start();

                    log(StringDecoder.decode("", ""));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    log(StringDecoder.decode("", "") + ex);
                } finally {
                    routeTable.entries.clear();
                    Locale.setDefault(defLoc);
                }
            }
        }, StringDecoder.decode("", ""));
        workerThread.start();

        return START_STICKY;
    }

    /**
     * Writes to Logcat at debug level.
     */
    public final void log(String txt) {
        Log.d(StringDecoder.decode("", ""), txt);
    }


    /**
     * Marks the state STOPPED, then interrupts the threads and drops their references so a later
     * start has nothing to interrupt. The pump and the DNS server are interrupted only while they
     * are still alive. Finally it closes the interface, cancels notifications, clears the builder
     * so the monitor stops posting, interrupts the monitor, leaves the foreground and stops the
     * service.
     */
    public void stopTunnel() {
        TunnelStatus.updateState(StringDecoder.decode("", ""), StringDecoder.decode("", ""), R.string.app_name, ConnectionLevel.STOPPED);

        if (tunnelRunner != null)
            tunnelRunner.interrupt();
        tunnelRunner = null;

        if (workerThread != null) {
            workerThread.interrupt();
            workerThread = null;
        }

        if (packetPump != null && packetPump.isAlive())
            packetPump.interrupt();
        packetPump = null;

        if (dnsServer != null && dnsServer.isAlive())
            dnsServer.interrupt();
        dnsServer = null;

        if (tunnelInterface != null) {
            try {
                log(StringDecoder.decode("", ""));
                tunnelInterface.close();
            } catch (IOException ignore) {
            }
        }

        notificationManager.cancelAll();
        notificationBuilder = null;

        if (monitorThread != null) {
            monitorThread.interrupt();
        }

        stopForeground(true);

        stopSelf();
    }

    /**
     * Keeps each history at a fixed length by removing index 0 and then appending. If a list is
     * empty, remove(0) throws, the exception is caught, and nothing is appended.
     */
    public final void recordTraffic(Long txBytes, Long rxBytes) {
        try {
            if (TrafficHistory.initialized) {
                // Drop the oldest values
                TrafficHistory.txHistory.remove(0);
                TrafficHistory.rxHistory.remove(0);

                // Adds the latest updated variable
                TrafficHistory.txHistory.add(txBytes);
                TrafficHistory.rxHistory.add(rxBytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tears down the tunnel before the base class destroys the service.
     */
    @Override
    public void onDestroy() {
        stopTunnel();
        super.onDestroy();
    }
}
