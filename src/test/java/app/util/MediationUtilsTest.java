/*
 * Checks MediationUtils on a length-prefixed binary format: single varints, messages, groups,
 * repeated and packed fields, and unknown fields. It also covers the pattern lookup, the response
 * wait, recycling, the factory list and the hash. Each read returns the position after what it
 * consumed and leaves the decoded value in the DecodeState. READER decodes a message whose content
 * is a run of varints into an IntList.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MediationUtilsTest {
    /**
     * JUnit makes a new test instance for each method, so every test starts with a fresh
     * DecodeState.
     */
    private final DecodeState state = new DecodeState();

    private static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        // The cast keeps the low eight bits, so 0xAC becomes the byte -84.
        for (int i = 0; i < values.length; i++) data[i] = (byte) values[i];
        return data;
    }

    private static byte[] varint(long value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes seven bits per byte, lowest first, with the top bit set while more bytes follow,
        // so 300 becomes 0xAC 0x02. The unsigned shift makes -1 end after ten bytes.
        for (; (value & ~127L) != 0; value >>>= 7) out.write((int) (value & 127 | 128));
        out.write((int) value);
        return out.toByteArray();
    }

    // Reads varints: a message up to its limit, a group up to its end tag.
    private static final GroupMessageReader READER = new GroupMessageReader() {
        public Object newInstance() {
            return new IntList();
        }

        public void mergeFrom(Object message, byte[] data, int position, int limit, DecodeState state) {
            while (position < limit) {
                position = MediationUtils.readVarint32(data, position, state);
                ((IntList) message).addInt(state.intValue);
            }
        }

        public void makeImmutable(Object message) {
        }

        // Stops at the first varint equal to endTag, which is consumed but not added.
        public int mergeGroup(Object message, byte[] data, int position, int limit, int endTag, DecodeState state) {
            while (true) {
                position = MediationUtils.readVarint32(data, position, state);
                if (state.intValue == endTag) return position;
                ((IntList) message).addInt(state.intValue);
            }
        }
    };

    @Test
    public void decodesScalars() throws Exception {
        // 0xFFFFFFFFL takes five bytes and -1 takes ten. The 32-bit read must consume all of them
        // and keep the low 32 bits, giving -1 for both.
        long[] values = {1, 300, 16384, 2097152, 0xFFFFFFFFL, -1};
        int[] expected = {1, 300, 16384, 2097152, -1, -1};
        for (int i = 0; i < values.length; i++) {
            byte[] data = varint(values[i]);
            assertEquals(data.length, MediationUtils.readVarint32(data, 0, state));
            assertEquals(expected[i], state.intValue);
        }
        byte[] wide = varint(1L << 40 | 5);
        assertEquals(wide.length, MediationUtils.readVarint64(wide, 0, state));
        assertEquals(1L << 40 | 5, state.longValue);

        // Fixed-width reads are little-endian, so the first byte is the lowest.
        assertEquals(0x04030201, MediationUtils.readFixed32(bytes(1, 2, 3, 4), 0));
        assertEquals(0x0807060504030201L, MediationUtils.readFixed64(bytes(1, 2, 3, 4, 5, 6, 7, 8), 0));
    }

    @Test
    public void decodesLengthDelimitedFieldsAndRefusesBadLengthsAndText() throws Exception {
        // A length prefix of 2 followed by two bytes puts the next position at 3.
        assertEquals(3, MediationUtils.readString(bytes(2, 'h', 'i'), 0, state));
        assertEquals("hi", state.objectValue);
        assertEquals(3, MediationUtils.readStringUtf8(bytes(2, 0xC3, 0xA9), 0, state));
        assertEquals("\u00e9", state.objectValue);
        // 0x28 cannot follow 0xC3 in UTF-8, so the strict read must throw.
        assertThrows(DecodeException.class, () -> MediationUtils.readStringUtf8(bytes(2, 0xC3, 0x28), 0, state));

        assertEquals(3, MediationUtils.readBytes(bytes(2, 7, 9), 0, state));
        assertArrayEquals(bytes(7, 9), ((ByteData) state.objectValue).toByteArray());
        MediationUtils.readBytes(bytes(0), 0, state);
        // A zero length must return the shared EMPTY instance, not a new one.
        assertSame(ByteData.EMPTY, state.objectValue);
        // A length of 3 with only two bytes left, and a length that decodes as negative, must each
        // throw.
        assertThrows(DecodeException.class, () -> MediationUtils.readBytes(bytes(3, 7, 9), 0, state));
        assertThrows(DecodeException.class, () -> MediationUtils.readBytes(varint(-1), 0, state));
        assertThrows(DecodeException.class, () -> MediationUtils.readString(varint(-1), 0, state));
    }

    @Test
    public void decodesMessagesGroupsAndRepeatedFields() throws Exception {
        // Length 3 covers 5 and the two bytes of 300, ending at 4. The next case claims 3 bytes
        // with only 2 left.
        assertEquals(4, MediationUtils.readMessage(READER, bytes(3, 5, 0xAC, 0x02), 0, 4, state));
        assertEquals(Arrays.asList(5, 300), state.objectValue);
        assertThrows(DecodeException.class, () -> MediationUtils.readMessage(READER, bytes(3, 5, 6), 0, 3, state));

        // End tag 12 sits at index 2, so the group ends at 3 and the trailing 9 is left unread.
        assertEquals(3, MediationUtils.readGroup(READER, bytes(5, 6, 12, 9), 0, 4, 12, state));
        assertEquals(Arrays.asList(5, 6), state.objectValue);

        IntList ints = new IntList();
        // Reads 1, then 2 and 3 after each repeated tag 8, and stops at 5 before tag 16 without
        // consuming it.
        assertEquals(5, MediationUtils.readRepeatedVarint(8, bytes(1, 8, 2, 8, 3, 16, 4), 0, 7, ints, state));
        assertEquals(Arrays.asList(1, 2, 3), ints);

        IntList packed = new IntList();
        assertEquals(4, MediationUtils.readPackedVarint(bytes(3, 1, 0xAC, 0x02), 0, packed, state));
        assertEquals(Arrays.asList(1, 300), packed);
        // Here the length 2 ends inside the two-byte varint for 300, which must be refused.
        assertThrows(DecodeException.class, () -> MediationUtils.readPackedVarint(bytes(2, 1, 0xAC, 0x02), 0, new IntList(), state));

        ValueList messages = new ValueList();
        // Two length-1 messages are joined by tag 10, and tag 18 at index 5 ends the run.
        assertEquals(5, MediationUtils.readRepeatedMessage(READER, 10, bytes(1, 7, 10, 1, 8, 18), 0, 6, messages, state));
        assertEquals(Arrays.asList(Arrays.asList(7), Arrays.asList(8)), messages);
    }

    @Test
    public void keepsUnknownFieldsOfEveryWireTypeAndRefusesInvalidTagsAndGroups() throws Exception {
        UnknownFields fields = UnknownFields.create();
        // The low three bits of each tag choose how its value is read: 8 as a varint, 9 as eight
        // bytes, 10 as length-prefixed bytes, 11 as a group ended by 12, and 13 as four bytes.
        // Varint and eight-byte values are stored as Long, four-byte values as Integer.
        assertEquals(2, MediationUtils.readUnknownField(8, bytes(0xAC, 0x02), 0, 2, fields, state));
        assertEquals(8, MediationUtils.readUnknownField(9, bytes(1, 0, 0, 0, 0, 0, 0, 0), 0, 8, fields, state));
        assertEquals(2, MediationUtils.readUnknownField(10, bytes(1, 7), 0, 2, fields, state));
        assertEquals(3, MediationUtils.readUnknownField(11, bytes(8, 5, 12), 0, 3, fields, state));
        assertEquals(4, MediationUtils.readUnknownField(13, bytes(2, 0, 0, 0), 0, 4, fields, state));

        assertEquals(Arrays.asList(8, 9, 10, 11, 13), fields.tags);
        assertEquals(300L, fields.values.get(0));
        assertEquals(1L, fields.values.get(1));
        assertArrayEquals(bytes(7), ((ByteData) fields.values.get(2)).toByteArray());
        UnknownFields group = (UnknownFields) fields.values.get(3);
        // The group's own fields go into a nested UnknownFields.
        assertEquals(Arrays.asList(8), group.tags);
        assertEquals(5L, group.values.get(0));
        assertEquals(2, fields.values.get(4));

        // Tag 2 has field number 0 and tag 14 has low bits 6, so both are refused. In the last
        // case the group reaches its limit without tag 12.
        assertThrows(DecodeException.class, () -> MediationUtils.readUnknownField(2, bytes(0), 0, 1, fields, state));
        assertThrows(DecodeException.class, () -> MediationUtils.readUnknownField(14, bytes(0), 0, 1, fields, state));
        assertThrows(DecodeException.class, () -> MediationUtils.readUnknownField(11, bytes(8, 5), 0, 2, fields, state));
    }

    @Test
    public void effectiveAdUnitIdFollowsIncludingAndExcludingPatterns() throws Exception {
        // The first unit's including list holds "(", an invalid pattern, and the second unit
        // matches anything.
        JSONObject config = new JSONObject("{\"units\": ["
                + "{\"including\": [\"(\", \"banner\"], \"excluding\": [\"banner_x\"], \"effective_ad_unit_id\": \"banners\"},"
                + "{\"including\": [\".*\"], \"effective_ad_unit_id\": \"others\"}]}");
        assertEquals("banners", MediationUtils.getEffectiveAdUnitId(config, "banner_1", "units"));
        // The invalid pattern is logged under ExceptionReporter, and the lookup still picks
        // "banners".
        assertTrue(ShadowLog.getLogsForTag("ExceptionReporter").get(0).throwable instanceof java.util.regex.PatternSyntaxException);
        // banner_x hits the first unit's excluding list, so the lookup falls through to the second
        // unit.
        assertEquals("others", MediationUtils.getEffectiveAdUnitId(config, "banner_x", "units"));
        // A missing key and a null config both give the empty string.
        assertEquals("", MediationUtils.getEffectiveAdUnitId(config, "banner_1", "missing"));
        assertEquals("", MediationUtils.getEffectiveAdUnitId(null, "banner_1", "units"));
    }

    @Test
    public void awaitResponseReturnsTheEmptyResponseAtOnce() {
        ConnectionInfo.state = 0;
        long start = System.nanoTime();
        // With ConnectionInfo.state at 0, the call must return in under five seconds with status 0
        // and leave state at 2.
        Response response = MediationUtils.awaitResponse(null, 0, 1, "name", "value", new ConnectionInfo());
        assertTrue(System.nanoTime() - start < 5_000_000_000L);
        assertEquals(0, response.statusCode);
        assertEquals(2, ConnectionInfo.state);
    }

    @Test
    public void recyclesReleasesAndCreatesTheDefaultFactory() {
        boolean[] released = {false};
        // The default recycler must call release on a Releasable it is given.
        MediationUtils.defaultInstance.recycle((lifecycle.Releasable) () -> released[0] = true);
        assertTrue(released[0]);

        ComponentFactory[] factories = new MediationUtils().createFactories();
        assertEquals(1, factories.length);
        assertTrue(factories[0] instanceof DefaultComponentFactory);
    }

    @Test
    public void mixHashScramblesAsMurmur3() {
        // Fixed outputs pin the mixing function, and 0 maps to 0.
        assertEquals(0, MediationUtils.mixHash(0));
        assertEquals(-1017931171, MediationUtils.mixHash(1));
        assertEquals(1846951371, MediationUtils.mixHash(0x12345678));
        assertEquals(-1141985264, MediationUtils.mixHash(-1));
    }
}
