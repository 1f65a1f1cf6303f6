package appdata;

import java.util.ArrayList;
import java.util.Collections;

// A fixed window of traffic samples: the services drop the oldest and append the newest.
public class TrafficHistory {
    public static final int SAMPLES = 60;

    public static boolean initialized = false;
    public static ArrayList<Long> txHistory;
    public static ArrayList<Long> rxHistory;

    public static synchronized void init() {
        txHistory = new ArrayList<>(Collections.nCopies(SAMPLES, 0L));
        rxHistory = new ArrayList<>(Collections.nCopies(SAMPLES, 0L));
        initialized = true;
    }
}
