package app.util;

// The value that the last read decoded.
public class DecodeState {
    public int intValue;
    public long longValue;
    public Object objectValue;
}
