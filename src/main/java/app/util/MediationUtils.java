/*
 * Static helpers for waiting on a response, regex-based mapping of ad unit ids, certificate
 * parsing and reading a protobuf-style wire format from byte arrays. The readers take a position,
 * return the position just past what they consumed, and hand the decoded value out through a
 * DecodeState in intValue, longValue or objectValue. Because the next call overwrites those
 * fields, a caller must take the value right after each call. Readers of repeated fields are
 * called with the first tag already consumed and stop in front of the first tag that differs.
 */
package app.util;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONObject;

import config.Profile;
import services.ServiceRegistry;
import text.StringDecoder;

public class MediationUtils implements FactoryProvider, Recycler {
   /**
    * Shared instance, so callers need not create one for recycling.
    */
   public static final Recycler defaultInstance = new MediationUtils();
   public static final Registry emptyRegistry = new Registry(0);

   public MediationUtils() {
   }

   public MediationUtils(Host host) {
   }

   /**
    * Starts a ResponseTask with kind 1 and blocks the calling thread up to 50 seconds for its
    * first response; the kind argument does not reach the task.
    */
   public static Response awaitResponse(Context context, int kind, int code, String name, String value, ConnectionInfo info) {
      ResponseTask task = new ResponseTask(context, 1, code, name, value, info);

      Response response;
      try {
         // poll returns null on timeout, which is handled like an interrupt below.
         response = task.responses.poll(50000L, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
         // An interrupt is logged with the task's start time and treated as no response.
         task.logEvent(2009, task.startTime, e);
         response = null;
      }

      // Logged on every path, whether a response came, timed out or was interrupted.
      task.logEvent(3004, task.startTime, null);
      // Only a received response changes the shared static ConnectionInfo.state: status code 7
      // sets 3, any other code sets 2; on timeout the old state stays.
      if (response != null) {
         byte status;
         if (response.statusCode == 7) {
            status = 3;
         } else {
            status = 2;
         }

         ConnectionInfo.state = status;
      }

      if (response == null) {
         // The caller never gets null, only an empty response on timeout or interrupt.
         response = ResponseTask.emptyResponse();
      }

      return response;
   }

   /**
    * lookingAt anchors a pattern at the start of the value but not at its end, so "ad_" matches
    * "ad_home" but not "x_ad_home". A null array or value gives false; an invalid pattern is
    * reported and skipped, and the remaining patterns are still tried.
    */
   public static boolean hasAtLeastOneRegexMatch(JSONArray patterns, String value) {
      if (patterns != null && value != null) {
         for (int index = 0; index < patterns.length(); index++) {
            String pattern = patterns.optString(index);
            try {
               if (Pattern.compile(pattern).matcher(value).lookingAt()) {
                  return true;
               }
            } catch (PatternSyntaxException e) {
               ClientInfo clientInfo = ServiceRegistry.INSTANCE.clientInfo;
               ExceptionReporter.getInstance(clientInfo.context, clientInfo.versionInfo).report(e, "RtbAdapterMap.hasAtleastOneRegexMatch");
            }
         }
      }
      return false;
   }

   // Murmur3-style scrambling of a 32-bit value.
   public static int mixHash(int value) {
      // Both multiplications wrap modulo 2^32, spreading the bits over the whole int range; zero
      // maps to zero.
      return Integer.rotateLeft(value * -862048943, 15) * 461845907;
   }

   // The source is either inline certificate text or a path to a certificate file.
   public static Certificate[] parseCertificates(String source) {
      try {
         CertificateFactory factory = CertificateFactory.getInstance(StringDecoder.decode("", ""));
         Vector<Certificate> certificates = new Vector<>();
         Certificate[] result;
         if(Profile.isInlineCertificate(source)){
            // If the marker is absent, indexOf gives -1 and Math.max turns it into 0, so the whole
            // text is parsed once as a single certificate.
            int index = source.indexOf(StringDecoder.decode("", ""));

            do {
               int start = Math.max(0, index);
               // Each pass hands the text from one marker to the end of the string;
               // generateCertificate reads only the first certificate in that stream.
               ByteArrayInputStream input = new ByteArrayInputStream(source.substring(start).getBytes());
               certificates.add(factory.generateCertificate(input));
               // Searching from start + 1 skips the marker just parsed; the loop ends when no
               // further marker is found and indexOf returns -1.
               index = source.indexOf(StringDecoder.decode("", ""), start + 1);
            } while(index > 0);

            result = certificates.toArray(new Certificate[certificates.size()]);
         }
         else{
            // Not inline, so the source is treated as a file path holding one certificate.
            result = new Certificate[]{factory.generateCertificate(new FileInputStream(source))};
         }

         return result;
      } catch (Throwable thrown) {
         // Every failure, checked ones included, leaves as an unchecked throw, so the method
         // declares no exceptions.
         throw throwUnchecked(thrown);
      }
   }

   /**
    * Rules live in an array of objects under the given key, and the first rule whose "including"
    * patterns match and whose "excluding" patterns do not wins. For including ["banner_"],
    * excluding ["banner_test"] and id "banner_home", that rule's effective_ad_unit_id is returned.
    * A missing "including" never matches and a missing "excluding" never excludes; no match gives
    * "".
    */
   public static String getEffectiveAdUnitId(JSONObject config, String adUnitId, String key) {
      if (config == null) {
         return "";
      }
      JSONArray entries = config.optJSONArray(key);
      if (entries != null) {
         for (int index = 0; index < entries.length(); index++) {
            // Entries that are not objects are skipped.
            JSONObject entry = entries.optJSONObject(index);
            if (entry != null) {
               JSONArray including = entry.optJSONArray("including");
               JSONArray excluding = entry.optJSONArray("excluding");
               if (hasAtLeastOneRegexMatch(including, adUnitId) && !hasAtLeastOneRegexMatch(excluding, adUnitId)) {
                  return entry.optString("effective_ad_unit_id", "");
               }
            }
         }
      }
      return "";
   }

   public static int readVarint32(byte[] data, int position, DecodeState state) {
      int next = position + 1;
      byte firstByte = data[position];
      // A byte with its high bit clear is a whole value, e.g. 0x05 gives 5 and the position moves
      // by one.
      if(firstByte >= 0) {
         state.intValue = firstByte;
         position = next;
      } else {
         position = readVarint32Slow(firstByte, data, next, state);
      }

      return position;
   }

   /**
    * Base-128 little-endian: each byte gives 7 bits and a set high bit means more follow. For
    * bytes 0xAC 0x02, (0xAC & 127) = 44 and 2 << 7 = 256, so the value is 300 and the returned
    * position is just past 0x02.
    */
   public static int readVarint32Slow(int firstByte, byte[] data, int position, DecodeState state) {
      int value = firstByte & 127;
      int next = position + 1;
      byte secondByte = data[position];
      int highBits;
      if(secondByte < 0) {
         int partial = value | (secondByte & 127) << 7;
         int after = next + 1;
         byte thirdByte = data[next];
         if(thirdByte >= 0) {
            state.intValue = partial | thirdByte << 14;
            return after;
         }

         value = partial | (thirdByte & 127) << 14;
         next = after + 1;
         byte fourthByte = data[after];
         if(fourthByte < 0) {
            partial = value | (fourthByte & 127) << 21;
            after = next + 1;
            byte fifthByte = data[next];
            if(fifthByte < 0) {
               int result = partial | (fifthByte & 127) << 28;
               int end;
               // Skip the remaining bytes of an over-long encoding.
               while(true) {
                  end = after + 1;
                  if(data[after] >= 0) {
                     break;
                  }

                  after = end;
               }

               state.intValue = result;
               return end;
            }

            // Bits of the fifth byte beyond 32 are shifted out, keeping only the low 32 bits.
            state.intValue = partial | fifthByte << 28;
            return after;
         }

         highBits = fourthByte << 21;
      } else {
         highBits = secondByte << 7;
      }

      state.intValue = value | highBits;
      return next;
   }

   public static int readVarint64(byte[] data, int position, DecodeState state) {
      int next = position + 1;
      // The byte is sign-extended, so a negative value means its continuation bit is set.
      long value = data[position];
      if(value < 0L) {
         int after = next + 1;
         byte current = data[next];
         long result = value & 127L | ((long)(current & 127) << 7);
         int shift = 7;

         // Keeps adding 7 bits per byte while the high bit is set; the shift rises by 7 each step,
         // up to bit 63.
         while(current < 0) {
            current = data[after];
            shift += 7;
            result |= (long)(current & 127) << shift;
            after++;
         }

         state.longValue = result;
         return after;
      }

      state.longValue = value;
      return next;
   }

   public static int readFixed32(byte[] data, int position) {
      // Little-endian: bytes 01 00 00 00 give 1 and 00 01 00 00 give 256.
      return data[position] & 255 | (data[position + 1] & 255) << 8 | (data[position + 2] & 255) << 16 | (data[position + 3] & 255) << 24;
   }

   public static long readFixed64(byte[] data, int position) {
      return (long)data[position] & 255L | ((long)data[position + 1] & 255L) << 8 | ((long)data[position + 2] & 255L) << 16 | ((long)data[position + 3] & 255L) << 24 | ((long)data[position + 4] & 255L) << 32 | ((long)data[position + 5] & 255L) << 40 | ((long)data[position + 6] & 255L) << 48 | ((long)data[position + 7] & 255L) << 56;
   }

   /**
    * Reads a varint length then that many bytes as UTF-8; a negative length is rejected and zero
    * yields the empty string without decoding.
    */
   public static int readString(byte[] data, int position, DecodeState state) throws DecodeException {
      int start = readVarint32(data, position, state);
      int length = state.intValue;
      if(length < 0) {
         throw DecodeException.negativeSize();
      } else {
         if(length == 0) {
            state.objectValue = "";
            position = start;
         } else {
            state.objectValue = new String(data, start, length, StandardCharsets.UTF_8);
            position = start + length;
         }

         return position;
      }
   }

   public static int readStringUtf8(byte[] data, int position, DecodeState state) throws DecodeException {
      int start = readVarint32(data, position, state);
      int length = state.intValue;
      if(length < 0) {
         throw DecodeException.negativeSize();
      } else {
         if(length == 0) {
            state.objectValue = "";
            position = start;
         } else {
            // Same layout as readString, but the bytes go through Utf8Text instead of the String
            // constructor.
            state.objectValue = Utf8Text.decode(data, start, length);
            position = start + length;
         }

         return position;
      }
   }

   public static int readBytes(byte[] data, int position, DecodeState state) throws DecodeException {
      int start = readVarint32(data, position, state);
      int length = state.intValue;
      if(length < 0) {
         throw DecodeException.negativeSize();
      } else if(length > data.length - start) {
         throw DecodeException.truncated();
      } else {
         if(length == 0) {
            state.objectValue = ByteData.EMPTY;
            position = start;
         } else {
            state.objectValue = ByteData.copyFrom(data, start, length);
            position = start + length;
         }

         return position;
      }
   }

   public static int readMessage(MessageReader reader, byte[] data, int position, int limit, DecodeState state) throws DecodeException {
      int start = position + 1;
      // A one-byte length is taken inline; a negative byte means a longer varint, which the slow
      // path finishes from the next byte.
      int length = data[position];
      if(length < 0) {
         start = readVarint32Slow(length, data, start, state);
         length = state.intValue;
      }

      // The message must end at or before limit, so a nested message cannot read past its
      // enclosing one.
      if(length < 0 || length > limit - start) {
         throw DecodeException.truncated();
      }

      Object message = reader.newInstance();
      int end = length + start;
      // The message is filled from exactly its own byte range and then made immutable before it is
      // handed out.
      reader.mergeFrom(message, data, start, end, state);
      reader.makeImmutable(message);
      state.objectValue = message;
      return end;
   }

   public static int readGroup(MessageReader reader, byte[] data, int position, int limit, int endTag, DecodeState state) {
      GroupMessageReader groupReader = (GroupMessageReader)reader;
      Object message = groupReader.newInstance();
      // mergeGroup reads until the group's end tag and returns where it stopped.
      position = groupReader.mergeGroup(message, data, position, limit, endTag, state);
      groupReader.makeImmutable(message);
      state.objectValue = message;
      return position;
   }

   public static int readRepeatedVarint(int tag, byte[] data, int position, int limit, ValueList list, DecodeState state) {
      IntList ints = (IntList)list;
      int next = readVarint32(data, position, state);

      while(true) {
         ints.addInt(state.intValue);
         if(next >= limit) {
            return next;
         }

         int afterTag = readVarint32(data, next, state);
         // A different tag ends the run; next still points at that tag, so the caller reads it
         // again. For tag 8 and bytes 01 08 02 10, it adds 1 and 2 and stops in front of 0x10.
         if(tag != state.intValue) {
            break;
         }

         next = readVarint32(data, afterTag, state);
      }

      return next;
   }

   public static int readPackedVarint(byte[] data, int position, ValueList list, DecodeState state) throws DecodeException {
      IntList ints = (IntList)list;
      int next = readVarint32(data, position, state);
      // The length prefix gives the end of the packed block; values are read until reaching it.
      int end = state.intValue + next;

      while(next < end) {
         next = readVarint32(data, next, state);
         ints.addInt(state.intValue);
      }

      // A last value running past the declared end means the block and its length disagree.
      if(next != end) {
         throw DecodeException.truncated();
      } else {
         return next;
      }
   }

   public static int readRepeatedMessage(MessageReader reader, int tag, byte[] data, int position, int limit, ValueList list, DecodeState state) throws DecodeException {
      position = readMessage(reader, data, position, limit, state);

      int result;
      while(true) {
         list.add(state.objectValue);
         if(position >= limit) {
            result = position;
            break;
         }

         int afterTag = readVarint32(data, position, state);
         // As in readRepeatedVarint, stopping here leaves position in front of the foreign tag.
         if(tag != state.intValue) {
            result = position;
            break;
         }

         position = readMessage(reader, data, afterTag, limit, state);
      }

      return result;
   }

   public static int readUnknownField(int tag, byte[] data, int position, int limit, UnknownFields fields, DecodeState state) throws DecodeException {
      // The field number is the tag shifted right by 3; number 0 is not allowed.
      if(tag >>> 3 == 0) {
         throw DecodeException.invalidTag();
      } else {
         // Wire types: 0 varint, 1 fixed 64-bit, 2 length-delimited, 3 group start, 5 fixed
         // 32-bit; type 4 and anything else are invalid here.
         switch(tag & 7) {
         case 0:
            position = readVarint64(data, position, state);
            fields.store(tag, state.longValue);
            break;
         case 1:
            fields.store(tag, readFixed64(data, position));
            position += 8;
            break;
         case 2:
            position = readVarint32(data, position, state);
            int length = state.intValue;
            if(length < 0) {
               throw DecodeException.negativeSize();
            }

            if(length > data.length - position) {
               throw DecodeException.truncated();
            }

            Object value;
            if(length == 0) {
               value = ByteData.EMPTY;
            } else {
               value = ByteData.copyFrom(data, position, length);
            }

            fields.store(tag, value);
            position += length;
            break;
         case 3:
            // Keeps the field number and sets wire type 4; tag 0x1B (field 3, type 3) gives end
            // tag 0x1C.
            int endTag = tag & -8 | 4;
            UnknownFields group = UnknownFields.create();
            int nestedTag = 0;

            while(position < limit) {
               position = readVarint32(data, position, state);
               nestedTag = state.intValue;
               if(nestedTag == endTag) {
                  break;
               }

               // Nested fields are read recursively into the group's own store.
               position = readUnknownField(nestedTag, data, position, limit, group, state);
            }

            // A group must end with its own end tag inside limit; running out of data first is
            // malformed.
            if(position > limit || nestedTag != endTag) {
               throw DecodeException.malformedGroup();
            }

            fields.store(tag, group);
            break;
         case 5:
            fields.store(tag, readFixed32(data, position));
            position += 4;
            break;
         default:
            throw DecodeException.invalidTag();
         }

         return position;
      }
   }

   @Override
   public void recycle(Object target) {
      ((lifecycle.Releasable)target).release();
   }

   @Override
   public ComponentFactory[] createFactories() {
      // A new array with a single default factory on each call.
      return new ComponentFactory[]{new DefaultComponentFactory()};
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
      // T is inferred as RuntimeException at the call site and the cast is erased, so the checked
      // exception passes through undeclared; the return type lets callers write throw
      // throwUnchecked(...) to satisfy the compiler.
      throw (T) thrown;
   }
}
