/*
 * Runs OpenVPNClient under Robolectric against the real lists resource. It checks the rows of both
 * adapters, the consent round trip of both start buttons, the stored host and the stop button.
 */
package com.belnono.tunnel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.NetworkListAdapter;
import appdata.TunnelConfig;

import com.belnono.axvippro.R;
import com.belnono.tunnel.service.UDPService;
import com.belnono.tunnel.service.VPNService;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class OpenVPNClientTest {
    /**
     * Each test gets a new activity, since JUnit builds a new instance for each test method.
     */
    private final OpenVPNClient client = Robolectric.buildActivity(OpenVPNClient.class).setup().get();

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void serverListShowsNameAndHost() {
        // Row 1 is the second server in the lists resource, so these values follow that file.
        View row = client.serverList.getAdapter().getView(1, null, client.serverList);
        assertEquals("Local by name", text(row, R.id.name));
        assertEquals("localhost", text(row, R.id.info));
    }

    @Test
    public void networkListShowsValuesAndIconAndLeavesARowWithoutTheKeyBlank() throws Exception {
        View row = client.networkList.getAdapter().getView(1, null, client.networkList);
        assertEquals("Wi-Fi", text(row, R.id.name));
        assertEquals("Wi-Fi", text(row, R.id.info));
        // The icon is checked by the resource it was loaded from.
        assertEquals(R.drawable.ic_data, shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());

        // An object holding only "other" must give an empty name and no icon.
        NetworkListAdapter adapter = new NetworkListAdapter(client, Arrays.asList(new JSONObject("{\"other\": \"x\"}")));
        View blank = adapter.getView(0, null, client.networkList);
        assertEquals("", text(blank, R.id.name));
        assertNull(((ImageView) blank.findViewById(R.id.icon)).getDrawable());
    }

    @Test
    public void startButtonsStartTheirServiceAfterConsentWithTheHostStoredAndStopStopsBoth() {
        ShadowActivity shadow = shadowOf(client);
        // Selecting row 1 makes each start press store "localhost".
        client.serverList.setSelection(1);
        Class<?>[] services = {UDPService.class, VPNService.class};
        int[] buttons = {R.id.start_udp, R.id.start_vpn};
        for (int i = 0; i < buttons.length; i++) {
            client.findViewById(buttons[i]).performClick();
            // The consent intent must be requested first, and no service may start before its
            // result arrives.
            Intent consent = shadow.getNextStartedActivityForResult().intent;
            assertNull(shadow.getNextStartedService());
            // Delivering RESULT_OK drives onActivityResult, which starts the service held in
            // pendingService.
            shadow.receiveResult(consent, Activity.RESULT_OK, null);
            assertEquals(services[i].getName(), shadow.getNextStartedService().getComponent().getClassName());
        }
        // TunnelConfig opens the same preferences file, so a new instance sees the stored host.
        assertEquals("localhost", new TunnelConfig(client).getServerHost());

        client.findViewById(R.id.stop).performClick();
        // The stops come in order, UDPService first and then VPNService.
        assertEquals(UDPService.class.getName(), shadow.getNextStoppedService().getComponent().getClassName());
        assertEquals(VPNService.class.getName(), shadow.getNextStoppedService().getComponent().getClassName());
    }
}
