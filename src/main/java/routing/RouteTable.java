package routing;

import java.util.ArrayList;
import java.util.List;

public class RouteTable {
    public final List<Entry> entries = new ArrayList<>();

    public List<Entry> getRoutes(boolean included) {
        List<Entry> routes = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry.included == included) routes.add(entry);
        }
        return routes;
    }

    // The included address space less the excluded, the more specific entry winning, as the fewest blocks.
    public List<Entry> getMergedRoutes() {
        return merge(0, 0);
    }

    private List<Entry> merge(long network, int prefixLength) {
        Entry block = new Entry(network, prefixLength, true);
        Entry winner = null;
        boolean split = false;
        for (Entry entry : entries) {
            if (entry.prefixLength > prefixLength && block.containsNet(entry)) {
                split = true;
            } else if (entry.containsNet(block) && (winner == null || entry.prefixLength > winner.prefixLength)) {
                winner = entry;
            }
        }
        List<Entry> routes = new ArrayList<>();
        if (!split) {
            // An unsplit block is kept only if its winner is included. With no covering entry it
            // is dropped, so an empty table gives no routes.
            if (winner != null && winner.included) routes.add(block);
            return routes;
        }
        routes.addAll(merge(network, prefixLength + 1));
        routes.addAll(merge(network | 1L << (31 - prefixLength), prefixLength + 1));
        // Two halves that each came back as one whole block are joined into this block again.
        if (routes.size() == 2 && routes.get(0).prefixLength == prefixLength + 1
                && routes.get(1).prefixLength == prefixLength + 1) {
            routes.clear();
            routes.add(block);
        }
        return routes;
    }

    public static class Entry {
        public final long network;
        public final int prefixLength;
        public final boolean included;

        public Entry(CidrAddress address, boolean included) {
            this(address.address, address.prefixLength, included);
        }

        public Entry(long address, int prefixLength, boolean included) {
            this.network = address & mask(prefixLength);
            this.prefixLength = prefixLength;
            this.included = included;
        }

        public static long mask(int prefixLength) {
            // For /24 this gives 0xFFFFFF00. For /0 the 32-bit shift moves all the ones out of the
            // low word, giving 0.
            return 0xFFFFFFFFL << (32 - prefixLength) & 0xFFFFFFFFL;
        }

        public String getAddress() {
            return (network >> 24) + "." + (network >> 16 & 255) + "." + (network >> 8 & 255) + "." + (network & 255);
        }

        public boolean containsNet(Entry other) {
            return other.prefixLength >= prefixLength && (other.network & mask(prefixLength)) == network;
        }

        @Override
        public String toString() {
            return getAddress() + "/" + prefixLength;
        }
    }
}
