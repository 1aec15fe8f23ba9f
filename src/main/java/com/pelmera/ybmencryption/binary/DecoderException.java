package com.pelmera.ybmencryption.binary;

/**
 * Thrown by a {@link Decoder} that cannot decode its input.
 */
public class DecoderException extends Exception {
}
