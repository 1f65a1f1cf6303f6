/*
 * Connection states; TunnelStatus starts at STOPPED and treats only STOPPED as inactive.
 */
package vpncore;

public enum ConnectionLevel {
    CONNECTED,
    PAUSED,
    AUTHENTICATING,
    WAITING_FOR_SERVER,
    NO_NETWORK,
    NOT_CONNECTED,
    STARTING,
    AUTH_FAILED,
    WAITING_FOR_USER,
    STOPPED
}
