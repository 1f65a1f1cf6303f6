/*
 * Robolectric tests of the tunnel services and the static TunnelStatus hub, each building a
 * service with Robolectric and checking it through the fields and methods it exposes. The first
 * two tests drive UDPService: one traffic sample moving into TrafficHistory and the shared speed
 * counter, then how threads are handed over between two starts and a stop. The last two check
 * VPNService's listener and status texts, then TunnelStatus's byte-count differences and active
 * state. TunnelStatus keeps static state across tests, so the tests that add a listener or service
 * take it out again before they end.
 */
package com.belnono.tunnel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Intent;

import app.config.TrafficMonitor;
import appdata.TrafficHistory;
import appdata.TunnelConfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTrafficStats;

import vpncore.ConnectionLevel;
import vpncore.TunnelStatus;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    @Test
    public void udpTrafficUpdateSlidesTheTotalsIntoTheHistoryAndTheSharedCounter() {
        // The traffic totals are fixed before the service is built, so every read during the test
        // sees 5000 bytes sent and 12000 received.
        ShadowTrafficStats.setTotalTxBytes(5000);
        ShadowTrafficStats.setTotalRxBytes(12000);
        UDPService service = Robolectric.buildService(UDPService.class).create().get();
        // History is reset after the service exists, so the test starts from a known list; the
        // speed counter is a shared instance, so only its change against this baseline is checked.
        TrafficHistory.init();
        TrafficMonitor.SpeedCounter stats = TrafficMonitor.getInstance().stats;
        long tx = stats.txBytes;
        long rx = stats.rxBytes;

        service.updateNotification();

        assertEquals(TrafficHistory.SAMPLES, TrafficHistory.txHistory.size());
        // After one update the list keeps its length of SAMPLES: the new totals land at the end,
        // and the slot before them still holds the 0 from the reset.
        assertEquals(Long.valueOf(0), TrafficHistory.txHistory.get(TrafficHistory.SAMPLES - 2));
        assertEquals(Long.valueOf(5000), TrafficHistory.txHistory.get(TrafficHistory.SAMPLES - 1));
        assertEquals(Long.valueOf(12000), TrafficHistory.rxHistory.get(TrafficHistory.SAMPLES - 1));
        // Each side of the shared counter rises by exactly 1000 on this one update, whatever its
        // earlier value.
        assertEquals(tx + 1000, stats.txBytes);
        assertEquals(rx + 1000, stats.rxBytes);
        // formatBytes gives one decimal from the kilobyte range up and a plain integer below it:
        // 999 stays "999 B", while 1024 and 1500 become "1.0 KB" and "1.5 KB".
        assertEquals("1.0 KB", stats.formatBytes(1024, false));
        assertEquals("1.5 KB", stats.formatBytes(1500, true));
        assertEquals("999 B", stats.formatBytes(999, true));
    }

    @Test
    public void udpStartEndsTheThreadsOfTheStartBeforeAndStopEndsItsOwn() throws InterruptedException {
        UDPService service = Robolectric.buildService(UDPService.class).create().get();
        // The manager is looked up under a hidden name, so the test hands it in.
        service.notificationManager = service.getSystemService(NotificationManager.class);
        // An IPv6-only server host sends the setup down the path where no IPv4 address exists,
        // which the log check further down covers.
        new TunnelConfig(service).setServerHost("::1");
        Intent intent = new Intent(service, UDPService.class);
        service.onStartCommand(intent, 0, 1);
        Thread monitor = service.monitorThread;
        Thread tunnel = service.tunnelRunner;
        // Waiting for the worker lets the first start's setup finish before the second start comes
        // in.
        service.workerThread.join(5000);
        // The second start must end both threads of the first; the 5-second join limits keep the
        // test from hanging if it does not.
        service.onStartCommand(intent, 0, 2);
        monitor.join(5000);
        tunnel.join(5000);
        assertFalse(monitor.isAlive() || tunnel.isAlive());
        // A server with only an IPv6 address doesn't end the setup at a null IPv4 address
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("NullPointerException")));

        // The second start put a new monitor thread in the field, and stopTunnel must end that one
        // too.
        monitor = service.monitorThread;
        service.stopTunnel();
        monitor.join(5000);
        assertFalse(monitor.isAlive());
    }

    @Test
    public void vpnServiceListensForByteCountsAndNamesItsLevels() {
        VPNService service = Robolectric.buildService(VPNService.class).create().get();
        try {
            // Creating the service runs BaseVpnService.onCreate, which sets TunnelStatus.service
            // and calls registerListener, so the stats listener is already in the static list
            // here.
            assertTrue(TunnelStatus.byteCountListeners.contains(service.statsListener));
            assertEquals("Connected", service.getStatusText(ConnectionLevel.CONNECTED));
            assertEquals("Connecting", service.getStatusText(ConnectionLevel.STARTING));
            assertEquals("Disconnected", service.getStatusText(ConnectionLevel.STOPPED));
        } finally {
            // TunnelStatus is static, so the service and listener are taken out in finally to keep
            // them from reaching other tests even when an assertion fails.
            TunnelStatus.service = null;
            TunnelStatus.byteCountListeners.remove(service.statsListener);
        }
    }

    @Test
    public void tunnelStatusHandsOnByteCountsWithTheirDifferencesAndTellsStartingFromStopped() {
        // This first update comes before any listener is added and sets the baseline the later
        // differences are taken from.
        TunnelStatus.updateByteCount(100, 50);
        List<long[]> counts = new ArrayList<>();
        TunnelStatus.ByteCountListener listener = (in, out, diffIn, diffOut) -> counts.add(new long[]{in, out, diffIn, diffOut});
        TunnelStatus.addByteCountListener(listener);
        TunnelStatus.updateByteCount(250, 80);
        // Removing the listener right after the update means it sees just that one update and
        // stays out of the static list for later tests.
        TunnelStatus.byteCountListeners.remove(listener);
        assertEquals(1, counts.size());
        // Worked: totals 250 and 80 against the earlier 100 and 50 give differences 150 and 30,
        // which are passed after the totals.
        assertEquals("[250, 80, 150, 30]", java.util.Arrays.toString(counts.get(0)));

        // STARTING already counts as active, and STOPPED does not.
        TunnelStatus.updateState("", "", 0, ConnectionLevel.STARTING);
        assertTrue(TunnelStatus.isActive());
        TunnelStatus.updateState("", "", 0, ConnectionLevel.STOPPED);
        assertFalse(TunnelStatus.isActive());
    }
}
