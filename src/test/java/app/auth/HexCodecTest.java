/*
 * Builds one valid daemon frame and checks that the parser rejects damaged copies of it. The first
 * nine bytes are treated as the header, whose magic byte and checksum are each broken in turn. The
 * body must be rejected when it is too short for its parameter, when bytes are left over, or when
 * it is a bare two-byte body.
 */
package app.auth;

import org.junit.Test;

import java.util.Arrays;

import app.auth.HexCodec.MessageHeader;
import app.auth.HexCodec.MessageParam;
import app.auth.HexCodec.MessageParser;

import static org.junit.Assert.assertFalse;

/** The daemon's binary frames that a reader rejects. */
public class HexCodecTest {

    @Test
    public void badFramesAreRejected() {
        // A frame with message type 274 and one parameter; only damaged copies of it are tested.
        byte[] frame = new MessageParser(new MessageHeader((short) 274, Arrays.asList(new MessageParam(0, "err")))).build();
        // The first nine bytes are checked as the header.
        byte[] head = Arrays.copyOf(frame, 9);
        head[0] = 0x5B; // magic
        assertFalse(MessageParser.isValidHeader(head));
        head = Arrays.copyOf(frame, 9);
        head[8] ^= 1; // checksum
        assertFalse(MessageParser.isValidHeader(head));
        // The body is everything after the nine-byte header.
        byte[] body = Arrays.copyOfRange(frame, 9, frame.length);
        assertFalse(MessageParser.isValid(Arrays.copyOf(body, body.length - 1))); // a param longer than the body
        assertFalse(MessageParser.isValid(Arrays.copyOf(body, body.length + 1))); // bytes left over
        // A two-byte body is rejected too.
        assertFalse(MessageParser.isValid(new byte[]{1, 18}));
    }
}
