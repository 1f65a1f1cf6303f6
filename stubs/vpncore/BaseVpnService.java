// Stand-in for the VPN engine's service, whose protocol and server are not here: it makes no connection.
// On create it joins TunnelStatus, which hands it state changes; on destroy it leaves.
package vpncore;

import android.content.Intent;
import android.net.VpnService;

public abstract class BaseVpnService extends VpnService {
    public abstract void registerListener();

    public abstract void onServiceStopped();

    public abstract void onStateChanged(ConnectionLevel state, Intent data);

    @Override
    public void onCreate() {
        super.onCreate();
        TunnelStatus.service = this;
        registerListener();
    }

    @Override
    public void onDestroy() {
        if (TunnelStatus.service == this) TunnelStatus.service = null;
        onServiceStopped();
        super.onDestroy();
    }
}
