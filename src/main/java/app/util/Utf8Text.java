/*
 * Decodes a byte slice as UTF-8 and raises DecodeException on failure.
 */
package app.util;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

public class Utf8Text {
    // Strict: malformed UTF-8 is refused.
    public static String decode(byte[] data, int offset, int length) throws DecodeException {
        try {
            // A new decoder reports malformed input by default instead of substituting U+FFFD, and
            // no decoder is shared across calls.
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data, offset, length)).toString();
        } catch (CharacterCodingException e) {
            throw new DecodeException("The input contained malformed UTF-8.");
        }
    }
}
