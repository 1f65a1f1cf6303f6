// Stand-in for the ad SDK's client information, held by services.ServiceRegistry.
package app.util;

import android.content.Context;

public class ClientInfo {
    public Context context;
    public String versionInfo;
}
