/*
 * Extends BaseVpnService to keep a foreground notification in step with connection state and byte
 * counts. onStartCommand restarts a status thread that samples traffic totals into TrafficHistory
 * each second, installs a SocketProtector hook, and then defers to the base class. The builder and
 * the static connected flag are shared state: getStatusText sets connected, and the byte-count
 * listener rewrites the notification text only while connected is true. onServiceStopped
 * interrupts the status thread, cancels notifications and unregisters the listener.
 */
package com.belnono.tunnel.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;

import app.config.SocketProtector;
import appdata.TrafficHistory;

import com.belnono.axvippro.R;
import com.belnono.tunnel.activities.OpenVPNClient;

import formatter.ByteFormatter;

import text.StringDecoder;

import traffic.TrafficReader;

import vpncore.BaseVpnService;
import vpncore.ConnectionLevel;
import vpncore.TunnelStatus;

import java.util.ArrayList;

public class VPNService extends BaseVpnService {

    public static final String notificationChannelId = StringDecoder.decode("", "");

    /**
     * Set whenever onStateChanged changes the text of an existing notification.
     */
    public static long lastUpdateTime = 0L;
    /**
     * Static; written by getStatusText and true only while the state is CONNECTED.
     */
    public static boolean connected = false;
    public Thread startThread;
    public Notification.Builder notificationBuilder;
    public NotificationManager notificationManager;
    /**
     * Shows the out count before the in count and posts under the hash of a decoded string as the
     * notification ID.
     */
    public TunnelStatus.ByteCountListener statsListener = new TunnelStatus.ByteCountListener() {
        @Override
        public void onByteCount(long in, long out, long diffIn, long diffOut) {
            if (notificationBuilder != null && TunnelStatus.isActive() && connected) {
                notificationBuilder.setContentText(String.format(StringDecoder.decode("", ""), ByteFormatter.humanReadable(out), ByteFormatter.humanReadable(in)));

                notificationManager.notify(StringDecoder.decode("", "").hashCode(), notificationBuilder.build());
            }
        }
    };

    @Override
    public void registerListener() {
        TunnelStatus.addByteCountListener(statsListener);
    }

    @Override
    public void onServiceStopped() {
        if (startThread != null)
            startThread.interrupt();
        // Setting the builder to null makes any later byte count skip its update; the listener is
        // removed under the TunnelStatus class lock.
        notificationManager.cancelAll();
        notificationBuilder = null;
        synchronized (TunnelStatus.class) {
            TunnelStatus.byteCountListeners.remove(statsListener);
        }
    }

    /**
     * Maps the active network to 1 for Wi-Fi, 2 for mobile and 0 for any other type or none, then
     * shifts the current totals into the history lists.
     */
    public void updateNetworkStatus() {
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(StringDecoder.decode("", ""));

        NetworkInfo ni = cm.getActiveNetworkInfo();

        int networkType = 0;
        if (ni != null) {
            if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                networkType = 1;
            } else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
                networkType = 2;
            }
        }

        String netstat = null;

        if (networkType == 1) {
            netstat = StringDecoder.decode("", "");
        } else if (networkType == 2) {
            netstat = StringDecoder.decode("", "");
        } else if (networkType == 0) {
            netstat = StringDecoder.decode("", "");
        }

        ArrayList<Long> totals = TrafficReader.readTotals();

        // Index 0 of the totals is tx and index 1 is rx, as in UDPService.
        Long txBytes = totals.get(0);
        Long rxBytes = totals.get(1);

        try {
            // Removes the oldest entry before appending, so each list keeps its length.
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

        if (netstat.equals(StringDecoder.decode("", ""))) {
            return;
        }
        netstat.equals(StringDecoder.decode("", ""));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(notificationChannelId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Interrupts the previous status thread so that one sampler runs per service.
        if (startThread != null)
            startThread.interrupt();
        startThread = new Thread(new StatusUpdater(startId));
        startThread.start();

        if (!TrafficHistory.initialized) TrafficHistory.init();

        // Installs an anonymous ProtectorHook that overrides nothing.
        SocketProtector.hook = new SocketProtector.ProtectorHook() {
        };

        // The base class performs the actual start.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onStateChanged(ConnectionLevel state, Intent data) {
        // The first call builds the notification and its channel, and later calls change only its
        // text. Each call then runs startForeground with the same ID, which refreshes the
        // notification shown.
        if (notificationBuilder != null) {
            notificationBuilder.setContentText(getStatusText(state));

            lastUpdateTime = SystemClock.elapsedRealtime();
        } else {
            notificationBuilder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getStatusText(state))
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setLocalOnly(true)
                    .setCategory(StringDecoder.decode("", ""))
                    .setUsesChronometer(true);

            final Intent openApp = new Intent(this, OpenVPNClient.class);
            openApp.addCategory(StringDecoder.decode("", ""));
            openApp.setAction(StringDecoder.decode("", ""));
            openApp.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // From Android 12 (S) on, the PendingIntent needs IMMUTABLE; CANCEL_CURRENT replaces
            // an earlier intent with request code 0.
            final int pFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_CANCEL_CURRENT;

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, openApp, pFlags);

            notificationBuilder.setContentIntent(pendingIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(notificationChannelId,
                        getClass().getName(), NotificationManager.IMPORTANCE_LOW);

                notificationManager.createNotificationChannel(channel);
                notificationBuilder.setChannelId(notificationChannelId);
            }
        }

        startForeground(notificationChannelId.hashCode(), this.notificationBuilder.build());
    }

    /**
     * Samples network status each second until it is interrupted or startThread's name equals a
     * decoded string; workerID is ignored.
     */
    public class StatusUpdater implements Runnable {
        public StatusUpdater(final int workerID) {
        }

        @Override
        public void run() {
            synchronized (this) {
                while (!startThread.getName().equals(StringDecoder.decode("", ""))) {
                    updateNetworkStatus();

                    try {
                        this.wait(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * CONNECTED maps to connected, STOPPED to disconnected and any other state to connecting. As a
     * side effect it sets the static connected flag that gates statsListener.
     */
    public final String getStatusText(ConnectionLevel state) {
        final int resId;
        if (state != ConnectionLevel.CONNECTED) {
            resId = state != ConnectionLevel.STOPPED ? R.string.connecting : R.string.disconnected;
            connected = false;
        } else {
            resId = R.string.connected;
            connected = true;
        }

        return getString(resId);
    }

}
