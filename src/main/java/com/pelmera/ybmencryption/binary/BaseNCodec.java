package com.pelmera.ybmencryption.binary;

import java.util.Arrays;

/**
 * Base of the streaming codecs. encode and decode take input in pieces and keep their state in a
 * Context; a length of -1 marks the end of the input. The output is collected in the Context's
 * buffer and taken out with available and readResults.
 */
public abstract class BaseNCodec {

    static class Context {
        int ibitWorkArea;
        byte[] buffer;
        int pos;
        int readPos;
        boolean eof;
        int currentLinePos;
        int modulus;
    }

    abstract void encode(byte[] in, int inPos, int inAvail, Context context);

    abstract void decode(byte[] in, int inPos, int inAvail, Context context);

    int available(Context context) {
        return context.buffer != null ? context.pos - context.readPos : 0;
    }

    /**
     * Copies up to bAvail bytes of output into b. Returns the count, or -1 once the end of the
     * input was seen and everything has been read.
     */
    int readResults(byte[] b, int bPos, int bAvail, Context context) {
        if (context.buffer != null) {
            int len = Math.min(available(context), bAvail);
            System.arraycopy(context.buffer, context.readPos, b, bPos, len);
            context.readPos += len;
            if (context.readPos >= context.pos) {
                context.buffer = null;
            }
            return len;
        }
        return context.eof ? -1 : 0;
    }

    byte[] ensureBufferSize(int size, Context context) {
        if (context.buffer == null) {
            context.buffer = new byte[8192];
            context.pos = 0;
            context.readPos = 0;
        } else if (context.pos + size > context.buffer.length) {
            context.buffer = Arrays.copyOf(context.buffer, context.buffer.length * 2 + size);
        }
        return context.buffer;
    }
}
