/*
 * Fills the two lists from the raw lists resource, a JSON object whose "servers" become name and
 * host pairs and whose "networks" objects pass to their adapter as they are. A start press saves
 * the selected host, remembers the service and asks for VPN consent, and the consent result starts
 * that service.
 */
package com.belnono.tunnel.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.widget.Spinner;

import app.ui.NetworkListAdapter;
import app.ui.ServerListAdapter;
import appdata.TunnelConfig;

import com.belnono.axvippro.R;
import com.belnono.tunnel.service.UDPService;
import com.belnono.tunnel.service.VPNService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The start screen: the server and network lists, and the buttons that start and stop the services.
public class OpenVPNClient extends Activity {
    public Spinner serverList;
    public Spinner networkList;
    /**
     * The service chosen by the last start press, kept until the consent result reaches
     * onActivityResult.
     */
    public Class<?> pendingService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ArrayList<String[]> servers = new ArrayList<>();
        List<JSONObject> networks = new ArrayList<>();
        try (InputStream in = getResources().openRawResource(R.raw.lists)) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // resource as one string.
            JSONObject lists = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            JSONArray serverArray = lists.getJSONArray("servers");
            for (int i = 0; i < serverArray.length(); i++) {
                JSONObject server = serverArray.getJSONObject(i);
                // Index 1, the host, is what start later stores.
                servers.add(new String[]{server.getString("name"), server.getString("host")});
            }
            JSONArray networkArray = lists.getJSONArray("networks");
            for (int i = 0; i < networkArray.length(); i++) {
                networks.add(networkArray.getJSONObject(i));
            }
        } catch (IOException | JSONException e) {
            // An unreadable or malformed resource, or a server lacking name or host, fails
            // onCreate with this unchecked exception.
            throw new IllegalStateException(e);
        }

        serverList = findViewById(R.id.servers);
        serverList.setAdapter(new ServerListAdapter(this, servers));
        networkList = findViewById(R.id.networks);
        networkList.setAdapter(new NetworkListAdapter(this, networks));

        findViewById(R.id.start_udp).setOnClickListener(v -> start(UDPService.class));
        findViewById(R.id.start_vpn).setOnClickListener(v -> start(VPNService.class));
        // Stops both services regardless of which one was started.
        findViewById(R.id.stop).setOnClickListener(v -> {
            stopService(new Intent(this, UDPService.class));
            stopService(new Intent(this, VPNService.class));
        });
    }

    public void start(Class<?> service) {
        new TunnelConfig(this).setServerHost(((String[]) serverList.getSelectedItem())[1]);
        pendingService = service;
        // prepare returns null when the app already holds VPN consent, and otherwise returns an
        // intent for the system's consent dialog.
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, 0);
        } else {
            // Calling the result handler directly keeps a single path that starts the service.
            onActivityResult(0, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A refused consent starts nothing; the request code is not checked.
        if (resultCode == RESULT_OK) startService(new Intent(this, pendingService));
    }
}
