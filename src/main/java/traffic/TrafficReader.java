package traffic;

import android.net.TrafficStats;

import java.util.ArrayList;
import java.util.Arrays;

public class TrafficReader {
    // [tx, rx]: the bytes the device has sent and received in total.
    public static ArrayList<Long> readTotals() {
        return new ArrayList<>(Arrays.asList(TrafficStats.getTotalTxBytes(), TrafficStats.getTotalRxBytes()));
    }
}
