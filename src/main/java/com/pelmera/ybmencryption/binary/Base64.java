/*
 * Base64 encoding and decoding on top of BaseNCodec's streaming contract. encode and decode are
 * fed input in pieces with a shared Context, and then a call with inAvail -1 flushes the last
 * partial group. The static helpers make that pair of calls on a whole array and copy the
 * Context's buffer out through results. Each group of 3 bytes maps to 4 characters through a
 * 24-bit shift register. Line breaks are written only when lineLength is positive.
 */
package com.pelmera.ybmencryption.binary;

/**
 * Base64 as RFC 4648 defines it: the standard alphabet ('+', '/') padded with '=', or the URL-safe
 * one ('-', '_') without padding. Encoded output is cut into lines only when a line length is
 * given. Decoding takes either alphabet and skips any byte outside it.
 */
public class Base64 extends BaseNCodec {
    private static final byte PAD = '=';
    private static final byte[] CHUNK_SEPARATOR = {'\r', '\n'};

    private static final byte[] STANDARD_ENCODE_TABLE =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
    private static final byte[] URL_SAFE_ENCODE_TABLE =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".getBytes();
    /**
     * Indexed by the byte value, so it covers only bytes 0 to 127; decode checks b >= 0 before
     * using it.
     */
    private static final byte[] DECODE_TABLE = new byte[128];

    static {
        // -1 marks bytes in neither alphabet, '=' included; decode handles '=' before it reaches
        // this table.
        java.util.Arrays.fill(DECODE_TABLE, (byte) -1);
        for (int i = 0; i < 64; i++) {
            // Both alphabets fill the same table, so decode accepts '+', '/', '-' and '_' mixed in
            // one input.
            DECODE_TABLE[STANDARD_ENCODE_TABLE[i]] = (byte) i;
            DECODE_TABLE[URL_SAFE_ENCODE_TABLE[i]] = (byte) i;
        }
    }

    private final byte[] encodeTable;
    /**
     * Padding follows the alphabet: the standard alphabet is padded and the URL-safe one never is.
     */
    private final boolean pad;
    /** 0 for no line breaks, otherwise a multiple of 4. */
    private final int lineLength;
    private final byte[] lineSeparator;

    public Base64(boolean urlSafe) {
        this(0, CHUNK_SEPARATOR, urlSafe);
    }

    /**
     * Standard alphabet, with lineSeparator after every lineLength characters (rounded down to a
     * multiple of 4) and at the end; a lineLength of 0 or less gives no line breaks.
     */
    public Base64(int lineLength, byte[] lineSeparator) {
        this(lineLength, lineSeparator, false);
    }

    private Base64(int lineLength, byte[] lineSeparator, boolean urlSafe) {
        // Rounds down so a break never splits a 4-character group: 76 stays 76, 10 becomes 8, and
        // 0 or less turns breaks off.
        this.lineLength = lineLength > 0 ? lineLength / 4 * 4 : 0;
        // A copy, so the caller changing its array later does not change the separator.
        this.lineSeparator = lineSeparator != null ? lineSeparator.clone() : CHUNK_SEPARATOR;
        this.encodeTable = urlSafe ? URL_SAFE_ENCODE_TABLE : STANDARD_ENCODE_TABLE;
        this.pad = !urlSafe;
    }

    /**
     * Standard Base64 on one line, with padding.
     */
    public static byte[] encodeBase64(byte[] binaryData) {
        // Null or empty input comes back as the same reference, not as a new array.
        if (binaryData == null || binaryData.length == 0) {
            return binaryData;
        }
        Base64 b64 = new Base64(false);
        Context context = new Context();
        b64.encode(binaryData, 0, binaryData.length, context);
        // The -1 call writes the 2 or 3 characters and the padding for any 1 or 2 bytes left over.
        b64.encode(binaryData, 0, -1, context);
        return b64.results(context);
    }

    public static byte[] decodeBase64(byte[] base64Data) {
        if (base64Data == null || base64Data.length == 0) {
            return base64Data;
        }
        Base64 b64 = new Base64(false);
        Context context = new Context();
        b64.decode(base64Data, 0, base64Data.length, context);
        b64.decode(base64Data, 0, -1, context);
        return b64.results(context);
    }

    private byte[] results(Context context) {
        // One readResults call takes everything at once, because available gives the full count.
        byte[] result = new byte[available(context)];
        readResults(result, 0, result.length, context);
        return result;
    }

    /**
     * Each 3 input bytes give 4 characters. At the end (inAvail -1) the 1 or 2 bytes left over
     * give 2 or 3 characters and the padding.
     */
    @Override
    void encode(byte[] in, int inPos, int inAvail, Context context) {
        if (context.eof) {
            return;
        }
        // Each step writes at most one group plus one separator, so the buffer is grown to fit
        // this much before each write.
        int maxOut = 4 + lineSeparator.length;
        if (inAvail < 0) {
            context.eof = true;
            // Nothing is pending and the last line already ended with a separator, so no output is
            // added.
            if (context.modulus == 0 && context.currentLinePos == 0) {
                return;
            }
            byte[] buffer = ensureBufferSize(maxOut, context);
            int start = context.pos;
            int w = context.ibitWorkArea;
            // For example, the single byte 'M' (0x4D) gives indexes 19 and 16, which are "TQ",
            // then "==".
            if (context.modulus == 1) {
                buffer[context.pos++] = encodeTable[(w >> 2) & 0x3f];
                buffer[context.pos++] = encodeTable[(w << 4) & 0x3f];
                if (pad) {
                    buffer[context.pos++] = PAD;
                    buffer[context.pos++] = PAD;
                }
            } else if (context.modulus == 2) {
                // For example, "Ma" (0x4D61) gives indexes 19, 22 and 4, which are "TWE", then
                // "=".
                buffer[context.pos++] = encodeTable[(w >> 10) & 0x3f];
                buffer[context.pos++] = encodeTable[(w >> 4) & 0x3f];
                buffer[context.pos++] = encodeTable[(w << 2) & 0x3f];
                if (pad) {
                    buffer[context.pos++] = PAD;
                }
            }
            context.currentLinePos += context.pos - start;
            // A final line that was not yet broken is closed with the separator, even when no
            // characters were added here.
            if (lineLength > 0 && context.currentLinePos > 0) {
                System.arraycopy(lineSeparator, 0, buffer, context.pos, lineSeparator.length);
                context.pos += lineSeparator.length;
            }
            return;
        }
        for (int i = 0; i < inAvail; i++) {
            byte[] buffer = ensureBufferSize(maxOut, context);
            context.modulus = (context.modulus + 1) % 3;
            // Bits older than the current triple stay in the int, but the 0x3f masks below read
            // only the newest 24 bits.
            context.ibitWorkArea = (context.ibitWorkArea << 8) + (in[inPos++] & 0xff);
            if (context.modulus == 0) {
                int w = context.ibitWorkArea;
                buffer[context.pos++] = encodeTable[(w >> 18) & 0x3f];
                buffer[context.pos++] = encodeTable[(w >> 12) & 0x3f];
                buffer[context.pos++] = encodeTable[(w >> 6) & 0x3f];
                buffer[context.pos++] = encodeTable[w & 0x3f];
                context.currentLinePos += 4;
                // Once the line reaches lineLength, the separator follows and the line count
                // starts again.
                if (lineLength > 0 && lineLength <= context.currentLinePos) {
                    System.arraycopy(lineSeparator, 0, buffer, context.pos, lineSeparator.length);
                    context.pos += lineSeparator.length;
                    context.currentLinePos = 0;
                }
            }
        }
    }

    /**
     * Each 4 characters give 3 bytes; '=' ends the input. At the end 2 or 3 characters left over
     * give 1 or 2 bytes.
     */
    @Override
    void decode(byte[] in, int inPos, int inAvail, Context context) {
        if (context.eof) {
            return;
        }
        if (inAvail < 0) {
            context.eof = true;
        }
        for (int i = 0; i < inAvail; i++) {
            byte[] buffer = ensureBufferSize(3, context);
            byte b = in[inPos++];
            // Padding ends decoding; any bytes after it in this call are not read, and later calls
            // return at once.
            if (b == PAD) {
                context.eof = true;
                break;
            }
            if (b >= 0 && DECODE_TABLE[b] >= 0) {
                context.modulus = (context.modulus + 1) % 4;
                context.ibitWorkArea = (context.ibitWorkArea << 6) + DECODE_TABLE[b];
                if (context.modulus == 0) {
                    int w = context.ibitWorkArea;
                    buffer[context.pos++] = (byte) (w >> 16);
                    buffer[context.pos++] = (byte) (w >> 8);
                    buffer[context.pos++] = (byte) w;
                }
            }
        }
        // One leftover character holds only 6 bits and gives no byte; for example, leftover "TWE"
        // (w = 79236) gives 0x4D and 0x61, "Ma".
        if (context.eof && context.modulus > 1) {
            byte[] buffer = ensureBufferSize(3, context);
            int w = context.ibitWorkArea;
            if (context.modulus == 2) {
                buffer[context.pos++] = (byte) (w >> 4);
            } else {
                buffer[context.pos++] = (byte) (w >> 10);
                buffer[context.pos++] = (byte) (w >> 2);
            }
            // Reset, so a later flush call does not emit the tail again.
            context.modulus = 0;
        }
    }
}
