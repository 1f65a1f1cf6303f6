// Stand-in for the ad SDK's signal-service response (see ResponseTask).
package app.util;

public class Response {
    public int statusCode;
}
