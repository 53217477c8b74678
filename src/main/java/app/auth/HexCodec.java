package app.auth;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Codec of the daemon's binary messages (control, key and BT channels) and hex text helpers.
 * A frame is a 9-byte head: magic 5A 4C, u16 msgType, u32 total length (9 + body), XOR of bytes
 * 0..7; then the body: u16 msgType, u8 param count, and per param u8 id, u8 type, u32 length and
 * the value. All numbers are big-endian.
 */
public class HexCodec {

    /**
     * Type codes written after each param id. parse keeps whatever code arrives, including codes
     * not listed here.
     */
    public static final int TYPE_BYTE = 1;
    public static final int TYPE_SHORT = 2;
    public static final int TYPE_INT = 3;
    public static final int TYPE_BYTES = 4;
    public static final int TYPE_STRING = 5;

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    public static class MessageParam {
        public final int id;
        public final int type;
        private final byte[] value;

        /**
         * The value is stored as given, with no check that it matches type.
         */
        MessageParam(int id, int type, byte[] value) {
            this.id = id;
            this.type = type;
            this.value = value;
        }

        public MessageParam(int id, byte v) {
            this(id, TYPE_BYTE, new byte[]{v});
        }

        public MessageParam(int id, short v) {
            // Big-endian, as ByteBuffer writes by default: 0x1234 gives bytes 12 34.
            this(id, TYPE_SHORT, ByteBuffer.allocate(2).putShort(v).array());
        }

        public MessageParam(int id, int v) {
            this(id, TYPE_INT, ByteBuffer.allocate(4).putInt(v).array());
        }

        public MessageParam(int id, byte[] v) {
            this(id, TYPE_BYTES, v);
        }

        public MessageParam(int id, String v) {
            // The length on the wire is the UTF-8 byte count, not the char count.
            this(id, TYPE_STRING, v.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Numeric value of a 1, 2 or 4 byte param, sign-extended.
         */
        public int asInt() {
            // Sign extension applies: a 1-byte 0xFF gives -1. Mask with 0xff for the unsigned
            // value.
            ByteBuffer b = ByteBuffer.wrap(value);
            switch (value.length) {
                case 1:
                    return b.get();
                case 2:
                    return b.getShort();
                default:
                    return b.getInt();
            }
        }

        public byte asByte() {
            // Truncates: an int param of 300 (0x12C) gives 44 (0x2C).
            return (byte) asInt();
        }

        public short asShort() {
            return (short) asInt();
        }

        public String asString() {
            return new String(value, StandardCharsets.UTF_8);
        }

        /**
         * Returns the stored array itself, so writes to it change the param.
         */
        public byte[] getBytes() {
            return value;
        }
    }

    public static class MessageHeader {
        public short msgType;
        public final List<MessageParam> params;

        /**
         * params may be null for a message without parameters.
         */
        public MessageHeader(short msgType, List<MessageParam> params) {
            this.msgType = msgType;
            // Null becomes an empty list, so build and getParam never meet a null list.
            this.params = params != null ? params : new ArrayList<MessageParam>();
        }

        /**
         * The param with this id, or null when the message has none.
         */
        public MessageParam getParam(int id) {
            // If ids repeat, the first param in list order wins.
            for (MessageParam p : params) {
                if (p.id == id) {
                    return p;
                }
            }
            return null;
        }

        public boolean hasParam(int id) {
            return getParam(id) != null;
        }
    }

    /**
     * Built from a header to build a frame, or from a body to parse one. The other field stays
     * null, so only the matching method can run.
     */
    public static class MessageParser {
        private MessageHeader header;
        private byte[] body;

        public MessageParser(MessageHeader header) {
            this.header = header;
        }

        /**
         * Takes the body only: the 9-byte head has been read and checked before.
         */
        public MessageParser(byte[] body) {
            this.body = body;
        }

        /**
         * The whole frame, head and body, ready to be written.
         */
        public byte[] build() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Body head: msgType repeated, then the param count in one byte.
            ByteBuffer b = ByteBuffer.allocate(3).putShort(header.msgType).put((byte) header.params.size());
            out.write(b.array(), 0, 3);
            for (MessageParam p : header.params) {
                // Each param: id and type in one byte each, then the value length as a 4-byte int.
                b = ByteBuffer.allocate(6).put((byte) p.id).put((byte) p.type).putInt(p.value.length);
                out.write(b.array(), 0, 6);
                out.write(p.value, 0, p.value.length);
            }
            byte[] msgBody = out.toByteArray();
            // The total length counts the 9 head bytes, so a body of 3 bytes with no params gives
            // a 12-byte frame.
            byte[] frame = new byte[9 + msgBody.length];
            ByteBuffer.wrap(frame).put((byte) 0x5A).put((byte) 0x4C).putShort(header.msgType).putInt(frame.length);
            // The checksum covers bytes 0..7 only; byte 8 is still 0 here and the body is not
            // included.
            frame[8] = xor(frame);
            System.arraycopy(msgBody, 0, frame, 9, msgBody.length);
            return frame;
        }

        /**
         * Precondition: isValid(body) is true. Otherwise the buffer reads can throw partway
         * through.
         */
        public MessageHeader parse() {
            ByteBuffer b = ByteBuffer.wrap(body);
            short msgType = b.getShort();
            // Count, ids and types are read unsigned, 0..255.
            int count = b.get() & 0xff;
            List<MessageParam> params = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                int id = b.get() & 0xff;
                int type = b.get() & 0xff;
                byte[] value = new byte[b.getInt()];
                b.get(value);
                params.add(new MessageParam(id, type, value));
            }
            return new MessageHeader(msgType, params);
        }

        /**
         * Total frame length, the 9 head bytes included, as the head gives it.
         */
        public static int lengthOf(byte[] head) {
            // Reads bytes 4..7 as a signed int, so head needs at least 8 bytes.
            return ByteBuffer.wrap(head, 4, 4).getInt();
        }

        public static boolean isValidHeader(byte[] head) {
            // Checks only the magic and the checksum. The length field is not compared with
            // anything.
            return head.length >= 9 && head[0] == 0x5A && head[1] == 0x4C && head[8] == xor(head);
        }

        /**
         * True when the params of the body take up exactly the whole body.
         */
        public static boolean isValid(byte[] body) {
            // Three bytes minimum: msgType (2) and param count (1).
            if (body.length < 3) {
                return false;
            }
            int count = body[2] & 0xff;
            int pos = 3;
            for (int i = 0; i < count; i++) {
                if (pos + 6 > body.length) {
                    return false;
                }
                int len = ByteBuffer.wrap(body, pos + 2, 4).getInt();
                // Rejects negative lengths and lengths that run past the end. Comparing against
                // body.length - pos - 6 avoids the overflow that pos + 6 + len could hit.
                if (len < 0 || len > body.length - pos - 6) {
                    return false;
                }
                pos += 6 + len;
            }
            // Trailing bytes after the last param make the body invalid.
            return pos == body.length;
        }

        private static byte xor(byte[] head) {
            byte x = 0;
            for (int i = 0; i < 8; i++) {
                x ^= head[i];
            }
            return x;
        }
    }

    /**
     * Bytes as spaced upper-case hex for logs, e.g. "5A 4C 01".
     */
    public static String toHex(byte[] data) {
        // An empty array gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (byte d : data) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // High nibble first. The & 0xf drops the sign bits that shifting a negative byte
            // brings in, so -1 gives "FF".
            sb.append(DIGITS[(d >> 4) & 0xf]).append(DIGITS[d & 0xf]);
        }
        return sb.toString();
    }

    /**
     * No separators, unlike toHex: {0x5A, 0x4C} gives "5A4C", or "5a4c" with lowerCase.
     */
    public static String encodeHex(byte[] data, boolean lowerCase) {
        StringBuilder sb = new StringBuilder();
        for (byte d : data) {
            sb.append(DIGITS[(d >> 4) & 0xf]).append(DIGITS[d & 0xf]);
        }
        return lowerCase ? sb.toString().toLowerCase() : sb.toString();
    }

    public static String bytesToHex(byte[] data, boolean lowerCase) {
        return encodeHex(data, lowerCase);
    }

    public static byte[] hexToBytes(String hex) {
        // With an odd length, the last character is ignored. A pair that is not hex throws
        // NumberFormatException.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
