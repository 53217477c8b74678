package app.auth;

import org.junit.Test;

import java.util.Arrays;

import app.auth.HexCodec.MessageHeader;
import app.auth.HexCodec.MessageParam;
import app.auth.HexCodec.MessageParser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The daemon's binary frames: layout, a round trip of every param type, and the frames a reader rejects. */
public class HexCodecTest {

    @Test
    public void everyParamTypeRoundTrips() {
        byte[] frame = new MessageParser(new MessageHeader((short) 258, Arrays.asList(new MessageParam(0, (short) -800),
                new MessageParam(2, (byte) 30), new MessageParam(11, 70000), new MessageParam(12, new byte[]{1, 2, 3}),
                new MessageParam(13, "名 icon")))).build();
        byte[] head = Arrays.copyOf(frame, 9);
        byte[] body = Arrays.copyOfRange(frame, 9, frame.length);
        assertTrue(MessageParser.isValidHeader(head));
        assertEquals(frame.length, MessageParser.lengthOf(head));
        assertTrue(MessageParser.isValid(body));

        MessageHeader m = new MessageParser(body).parse();
        assertEquals(258, m.msgType);
        assertEquals(-800, m.getParam(0).asShort());
        assertEquals(30, m.getParam(2).asByte());
        assertEquals(70000, m.getParam(11).asInt());
        assertArrayEquals(new byte[]{1, 2, 3}, m.getParam(12).getBytes());
        assertEquals("名 icon", m.getParam(13).asString());
        assertNull(m.getParam(1));
        assertFalse(m.hasParam(1));
    }

    @Test
    public void layoutAsTheDaemonReadsIt() {
        assertEquals("5A 4C 01 00 00 00 00 0C 1B 01 00 00", HexCodec.toHex(new MessageParser(new MessageHeader((short) 256, null)).build()));
        assertEquals("5A 4C 04 01 00 00 00 1B 08 04 01 02 00 02 00 00 00 02 00 55 01 01 00 00 00 01 01",
                HexCodec.toHex(new MessageParser(new MessageHeader((short) 1025,
                        Arrays.asList(new MessageParam(0, (short) 85), new MessageParam(1, (byte) 1)))).build()));
        assertEquals("0a1bff", HexCodec.encodeHex(HexCodec.hexToBytes("0A1BFF"), true));
    }

    @Test
    public void badFramesAreRejected() {
        byte[] frame = new MessageParser(new MessageHeader((short) 274, Arrays.asList(new MessageParam(0, "err")))).build();
        byte[] head = Arrays.copyOf(frame, 9);
        head[0] = 0x5B; // magic
        assertFalse(MessageParser.isValidHeader(head));
        head = Arrays.copyOf(frame, 9);
        head[8] ^= 1; // checksum
        assertFalse(MessageParser.isValidHeader(head));
        byte[] body = Arrays.copyOfRange(frame, 9, frame.length);
        assertFalse(MessageParser.isValid(Arrays.copyOf(body, body.length - 1))); // a param longer than the body
        assertFalse(MessageParser.isValid(Arrays.copyOf(body, body.length + 1))); // bytes left over
        assertFalse(MessageParser.isValid(new byte[]{1, 18}));
    }
}
