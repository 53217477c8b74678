/*
 * Encodes bytes to Base64 text and decodes it back, using the alphabet with '+' and '/' and '='
 * padding. A static block fills the two lookup tables before either public method runs. encode
 * packs each 3 bytes into 4 characters and pads a short final group. decode strips spaces, tabs
 * and line breaks, requires whole 4-character groups, decodes all but the last group directly and
 * handles padding in the last one, returning null for malformed input.
 */
package app.util;

/**
 * ************************************************************
 * Base64 - a class for performing Base64 encoding and decoding.
 *
 * Performs Base64 character-set encoding and decoding.
 *
 */
public final class Base64Codec
{
    private static char PAD ='=';

    /**
     * Maps an ASCII code to its 6-bit value, or -1 for characters outside the alphabet; it has
     * only 128 entries, so lookups must first check c < 128.
     */
    private static byte[] DECODE_TABLE = new byte[128];

    private static char[] ENCODE_TABLE = new char[64];
    static {
        for (int i = 0; i < 128; i++) {
            DECODE_TABLE[i] = -1;
        }
        for (int i = 'Z'; i >= 'A'; i--) {
            DECODE_TABLE[i] = (byte)(i - 65);
        }
        for (int i = 'z'; i >= 'a'; i--) {
            DECODE_TABLE[i] = (byte)(i - 97 + 26);
        }
        for (int i = '9'; i >= '0'; i--) {
            DECODE_TABLE[i] = (byte)(i - 48 + 52);
        }
        // The entries for '+' and '/' take 62 and 63, mirroring ENCODE_TABLE.
        DECODE_TABLE[43] = (byte)62;
        DECODE_TABLE[47] = (byte)63;

        for (int i = 0; i <= 25; i++) {
            ENCODE_TABLE[i] = (char)('A' + i);
        }
        for (int i = 26; i <= 51; i++) {
            ENCODE_TABLE[i] = (char)('a' + i - 26);
        }
        for (int i = 52; i <= 61; i++) {
            ENCODE_TABLE[i] = (char)('0' + i - 52);
        }
        ENCODE_TABLE[62] = '+';
        ENCODE_TABLE[63] = '/';
    }

    /**
     *
     * @Param the char[] to remove the whitespace
     * @Return the number of chars left in the array after
     *         the removal.
     */
    private static int removeWhitespace(char[] data) {
        // Compacts in place; characters past the returned count are left stale, so callers must
        // use that count, not data.length.
        if (data == null) {return 0;}
        int newSize = 0;
        int len = data.length;
        for (int i = 0; i < len; i++) {
            // if character is not a whitespace character
            if (!isWhitespace(data[i])) {
                data[newSize++] = data[i];
            }
        }
        return newSize;
    }

    /**
     *
     * @param data
     * @return the base64 encoding of the data
     */
    public static String encode(final byte[] data) {
        if (data == null) {
            return null;
        }

        // Counts bits, since every 24 bits (3 bytes) become 4 characters; e.g. 5 bytes = 40 bits
        // give one full group, a 16-bit remainder, k = 2 and 8 output characters.
        int byteLeftCnt = data.length * 8;

        if (byteLeftCnt == 0) {
            return "";
        }

        int byteLeftCnt_Mod24 = byteLeftCnt % 24;
        int byteLeftCnt_Dev24 = byteLeftCnt / 24;

        int k = byteLeftCnt_Mod24 == 0 ? byteLeftCnt_Dev24 : byteLeftCnt_Dev24 + 1;
        char[] out = new char[4 * k];

        int dataIndex = 0;
        int outIndex = 0;
        for (int i = 0; i < byteLeftCnt_Dev24; i++) {
            byte b0 = data[dataIndex++];
            byte b1 = data[dataIndex++];
            byte b2 = data[dataIndex++];

            byte b = (byte)(b1 & 0xf);
            byte a1 = (byte)(b0 & 3);
            // Java bytes are signed, so >> copies the sign bit; the XOR clears those copied bits,
            // e.g. b0 = 0xFF gives -1 >> 2 = -1, then 63.
            int i0 = b0 >> 2;
            if((b0 & 0xffffff80) != 0) {
                i0 ^= 0xffffffc0;
            }
            byte a0 = (byte)i0;
            i0 = b1 >> 4;
            if((b1 & 0xffffff80) != 0) {
                i0 ^= 0xfffffff0;
            }
            byte a2 = (byte)i0;
            // a3 is the top 2 bits of b2 with the same sign cleanup; b keeps the low 4 bits of b1
            // and a1 the low 2 bits of b0.
            byte a3 = (byte)((b2 & 0xFF80) == 0 ? b2 >> 6 : b2 >> 6 ^ 0xfc);
            out[outIndex++] = ENCODE_TABLE[a0];
            // Each index joins the leftover bits of one byte with the leading bits of the next,
            // e.g. "Man" encodes to "TWFu".
            out[outIndex++] = ENCODE_TABLE[(a1 << 4) | a2];
            out[outIndex++] = ENCODE_TABLE[(b << 2) | a3];
            out[outIndex++] = ENCODE_TABLE[b2 & 0x3f];
        }

        // One leftover byte gives two characters and "=="; two leftover bytes give three
        // characters and "=".
        if (byteLeftCnt_Mod24 == 8) {
            byte b0 = data[dataIndex++];
            byte a1 = (byte)(b0 & 3);
            int i0 = b0 >> 2;
            if((b0 & 0xffffff80) != 0) {
                i0 ^= 0xffffffc0;
            }
            byte a0 = (byte)i0;
            out[outIndex++] = ENCODE_TABLE[a0];
            out[outIndex++] = ENCODE_TABLE[a1 << 4];
            out[outIndex++] = PAD;
            out[outIndex++] = PAD;
        } else if (byteLeftCnt_Mod24 == 16) {
            byte b0 = data[dataIndex++];
            byte b1 = data[dataIndex++];
            byte b = (byte)(b1 & 0xf);
            byte a1 = (byte)(b0 & 3);
            int i0 = b0 >> 2;
            if((b0 & 0xffffff80) != 0) {
                i0 ^= 0xffffffc0;
            }
            byte a0 = (byte)i0;
            i0 = b1 >> 4;
            if((b1 & 0xffffff80) != 0) {
                i0 ^= 0xfffffff0;
            }
            byte a2 = (byte)i0;
            out[outIndex++] = ENCODE_TABLE[a0];
            out[outIndex++] = ENCODE_TABLE[a1 << 4 | a2];
            out[outIndex++] = ENCODE_TABLE[b << 2 ];
            out[outIndex++] = PAD;
        }
        return new String(out);
    }

    /**
     *
     * @param c  the character to check if it is a base64 char
     * @return true if the specified character is a valid base64 character
     * (only checks for character range, not for "correctness")
     */
    private static boolean isBase64Char(char c) {
        return c < 128 && DECODE_TABLE[c] != -1;
    }

    /**
     *
     * @param s the value to be decoded
     * @return the bytes of text in the specified base64, or null if it is not valid
     */
    public static byte[] decode(String s) {
        byte[] result = null;
        if (s == null) {
            return null;
        }
        char[] data = s.toCharArray();
        int len = removeWhitespace(data);
        // Length is counted after whitespace removal; a length that is not a multiple of 4 returns
        // null, and empty or all-whitespace input returns an empty array.
        if (len % 4 != 0) {
            return null;
        }
        int k = len / 4;
        if (k == 0) {
            return new byte[0];
        }
        // Sized for full groups; a padded last group leads to a shorter copy below.
        byte[] out = new byte[k * 3];
        char b0 = 0;
        char b1 = 0;
        char b2 = 0;
        char b3 = 0;

        int dataIndex = 0;
        int outIndex = 0;

        // Every group but the last must hold four alphabet characters, so '=' there returns null.
        for (int i = 0; i < k - 1; i++)
        {
            b0 = data[dataIndex++];
            if (!isBase64Char(b0)) {
                return null;
            }
            b1 = data[dataIndex++];
            if (!isBase64Char(b1)) {
                return null;
            }
            b2 = data[dataIndex++];
            if (!isBase64Char(b2)) {
                return null;
            }
            b3 = data[dataIndex++];
            if (!isBase64Char(b3)) {
                return null;
            }
            byte c0 = DECODE_TABLE[b0];
            byte c1 = DECODE_TABLE[b1];
            byte c2 = DECODE_TABLE[b2];
            byte c3 = DECODE_TABLE[b3];
            // Table values are 0 to 63 and never negative, so >> needs no sign cleanup; the byte
            // cast drops bits above the low 8.
            out[outIndex++] = (byte)(c0 << 2 | c1 >> 4);
            out[outIndex++] = (byte)((c1 & 0xf) << 4 | c2 >> 2 & 0xf );
            out[outIndex++] = (byte)(c2 << 6 | c3);
        }

        b0 = data[dataIndex++];
        if(!isBase64Char(b0)) {
            return null;
        }
        b1 = data[dataIndex++];
        if(!isBase64Char(b1)) {
            return null;
        }
        b2 = data[dataIndex++];
        b3 = data[dataIndex++];
        if(isBase64Char(b2) && isBase64Char(b3)) {
            byte c0 = DECODE_TABLE[b0];
            byte c1 = DECODE_TABLE[b1];
            byte c2 = DECODE_TABLE[b2];
            byte c3 = DECODE_TABLE[b3];
            out[outIndex++] = (byte)(c0 << 2 | c1 >> 4);
            out[outIndex++] = (byte)((c1 & 0xf) << 4 | c2 >> 2 & 0xf);
            out[outIndex++] = (byte)(c3 | c2 << 6);
            return out;
        } else if(isPadChar(b2) && isPadChar(b3)) {
            // In "xx==" the low 4 bits of the second value must be zero, or the input gives null;
            // e.g. "TQ==" gives the single byte 'M', as 19 << 2 | 16 >> 4 = 77.
            if((DECODE_TABLE[b1] & 0xf) != 0) {
                return null;
            }
            byte[] t1 = new byte[(k - 1) * 3 + 1];
            System.arraycopy(out, 0, t1, 0, (k - 1) * 3);
            byte c0 = DECODE_TABLE[b0];
            byte c1 = DECODE_TABLE[b1];
            t1[outIndex++] = (byte)(c0 << 2 | c1 >> 4);
            return t1;
        } else if(!isPadChar(b2) && isPadChar(b3)) {
            // In "xxx=" the low 2 bits of the third value must be zero; this group then
            // contributes two bytes.
            if((DECODE_TABLE[b2] & 3) != 0) {
                return null;
            }
            byte t1[] = new byte[(k - 1) * 3 + 2];
            System.arraycopy(out, 0, t1, 0, (k - 1) * 3);
            byte c0 = DECODE_TABLE[b0];
            byte c1 = DECODE_TABLE[b1];
            byte c2 = DECODE_TABLE[b2];
            t1[outIndex++] = (byte)(c0 << 2 |  c1 >> 4);
            t1[outIndex++] = (byte)(c2 >> 2 & 0xf | (c1 & 0xf) << 4);
            return t1;
        }

        // Any other last group, such as '=' in third place before an alphabet character, or a
        // non-alphabet character, returns null.
        return result;
    }

    private static boolean isPadChar(char pad) {
        return pad == PAD;
    }
    private static boolean isWhitespace(char c) {
        // Only these four characters are stripped before decoding.
        return c == ' ' || c == '\r' || c == '\n' || c == '\t';
    }
}
