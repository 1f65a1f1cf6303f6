package app.util;

import java.util.ArrayList;
import java.util.List;

// The fields a message did not know, each tag with its value, in the order read.
public class UnknownFields {
    public final List<Integer> tags = new ArrayList<>();
    public final List<Object> values = new ArrayList<>();

    public static UnknownFields create() {
        return new UnknownFields();
    }

    public void store(int tag, Object value) {
        tags.add(tag);
        values.add(value);
    }
}
