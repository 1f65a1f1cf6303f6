// Stand-in for the ad SDK's crash reporter: it logs what it is given.
package app.util;

import android.content.Context;
import android.util.Log;

public class ExceptionReporter {
    public static ExceptionReporter getInstance(Context context, String versionInfo) {
        return new ExceptionReporter();
    }

    public void report(Throwable error, String where) {
        Log.e("ExceptionReporter", where, error);
    }
}
