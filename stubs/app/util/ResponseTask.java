// Stand-in for the ad SDK's signal-service request: the service is not here, so the task answers at once
// with an empty response.
package app.util;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ResponseTask {
    public final BlockingQueue<Response> responses = new LinkedBlockingQueue<>();
    public final long startTime = SystemClock.elapsedRealtime();

    public ResponseTask(Context context, int kind, int code, String name, String value, ConnectionInfo info) {
        responses.add(emptyResponse());
    }

    public static Response emptyResponse() {
        return new Response();
    }

    public void logEvent(int event, long since, Exception error) {
        Log.d("ResponseTask", "event " + event + " after " + (SystemClock.elapsedRealtime() - since) + " ms", error);
    }
}
