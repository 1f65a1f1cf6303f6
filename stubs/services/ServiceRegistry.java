// Stand-in for the ad SDK's service registry: it always holds a ClientInfo.
package services;

import app.util.ClientInfo;

public class ServiceRegistry {
    public static final ServiceRegistry INSTANCE = new ServiceRegistry();

    public final ClientInfo clientInfo = new ClientInfo();
}
