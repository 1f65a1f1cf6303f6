// Stand-in for the ad SDK's connection state (see ResponseTask).
package app.util;

public class ConnectionInfo {
    public static int state;
}
