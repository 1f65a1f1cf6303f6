package app.util;

// Reads the fields of one message type; the caller hands it in.
public interface MessageReader {
    Object newInstance();

    void mergeFrom(Object message, byte[] data, int position, int limit, DecodeState state) throws DecodeException;

    void makeImmutable(Object message);
}
