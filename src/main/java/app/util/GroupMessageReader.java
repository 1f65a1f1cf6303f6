package app.util;

public interface GroupMessageReader extends MessageReader {
    // Returns the position after the group's end tag.
    int mergeGroup(Object message, byte[] data, int position, int limit, int endTag, DecodeState state);
}
