package com.pelmera.ybmencryption.binary;

/**
 * Thrown by an {@link Encoder} that cannot encode its input.
 */
public class EncoderException extends Exception {
}
