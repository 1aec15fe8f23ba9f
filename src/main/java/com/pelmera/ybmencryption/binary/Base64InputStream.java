/*
 * Reading through this stream Base64-decodes the wrapped input by default, or encodes it when
 * doEncode is true. The last constructor sets the line length and separator.
 */
package com.pelmera.ybmencryption.binary;

import java.io.InputStream;

public class Base64InputStream extends BaseNCodecInputStream {
    public Base64InputStream(InputStream in) {
        this(in, false);
    }

    public Base64InputStream(InputStream in, boolean doEncode) {
        super(in, new Base64(false), doEncode);
    }

    public Base64InputStream(InputStream in, boolean doEncode, int lineLength, byte[] lineSeparator) {
        super(in, new Base64(lineLength, lineSeparator), doEncode);
    }
}
