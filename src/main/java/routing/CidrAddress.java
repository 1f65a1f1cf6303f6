/*
 * Parses a dotted IPv4 address and a prefix length, refusing anything else with
 * IllegalArgumentException.
 */
package routing;

// A dotted IPv4 address with a prefix length.
public class CidrAddress {
    public final long address;
    public final int prefixLength;

    public CidrAddress(String address, int prefixLength) {
        // A limit of -1 keeps trailing empty parts, so "1.2.3." gives four parts and then fails
        // the digit check.
        String[] parts = address.split("\\.", -1);
        if (parts.length != 4 || prefixLength < 0 || prefixLength > 32) {
            throw new IllegalArgumentException("Not an IPv4 block: " + address + "/" + prefixLength);
        }
        long value = 0;
        for (String part : parts) {
            if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) {
                throw new IllegalArgumentException("Not an IPv4 address: " + address);
            }
            value = value << 8 | Integer.parseInt(part);
        }
        this.address = value;
        this.prefixLength = prefixLength;
    }
}
