/*
 * An InputStream that returns the wrapped stream's bytes after they pass through a BaseNCodec,
 * encoding when doEncode is set and decoding otherwise. One Context lives as long as the stream.
 * read pulls a raw chunk from the wrapped stream only when the codec has no output pending, and
 * the codec's own buffer holds whatever the caller's array cannot take yet.
 */
package com.pelmera.ybmencryption.binary;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the wrapped stream through a codec, encoding or decoding it as it goes.
 */
public class BaseNCodecInputStream extends FilterInputStream {
    private final boolean doEncode;
    private final BaseNCodec baseNCodec;
    private final byte[] singleByte = new byte[1];
    private final BaseNCodec.Context context = new BaseNCodec.Context();

    protected BaseNCodecInputStream(InputStream in, BaseNCodec baseNCodec, boolean doEncode) {
        super(in);
        this.doEncode = doEncode;
        this.baseNCodec = baseNCodec;
    }

    @Override
    public int read() throws IOException {
        int r = read(singleByte, 0, 1);
        // A result of 0 means no byte is ready yet, so the read is retried; only -1 becomes end of
        // stream.
        while (r == 0) {
            r = read(singleByte, 0, 1);
        }
        return r > 0 ? singleByte[0] & 0xFF : -1;
    }

    @Override
    public int read(byte[] b, int offset, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        } else if (offset < 0 || len < 0 || offset + len > b.length) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }
        int readLen = 0;
        // Feeds the codec until it has output, or until it has seen the end (-1).
        while (readLen == 0) {
            if (baseNCodec.available(context) == 0) {
                byte[] buf = new byte[doEncode ? 4096 : 8192];
                // At the end of the wrapped stream, c is -1, which the codec takes as its end
                // marker and uses to flush its last partial group.
                int c = in.read(buf);
                if (doEncode) {
                    baseNCodec.encode(buf, 0, c, context);
                } else {
                    baseNCodec.decode(buf, 0, c, context);
                }
            }
            readLen = baseNCodec.readResults(b, offset, len, context);
        }
        return readLen;
    }
}
