/*
 * A checked exception for input that cannot be decoded. Its static factories give one fixed
 * message for each common failure: a negative length, input ending mid-field, an invalid tag, and
 * a group missing its end tag.
 */
package app.util;

public class DecodeException extends Exception {
    public DecodeException(String message) {
        super(message);
    }

    public static DecodeException negativeSize() {
        return new DecodeException("A length was negative.");
    }

    public static DecodeException truncated() {
        return new DecodeException("The input ended inside a field.");
    }

    public static DecodeException invalidTag() {
        return new DecodeException("The input held an invalid tag.");
    }

    public static DecodeException malformedGroup() {
        return new DecodeException("A group did not end with its end tag.");
    }
}
