package com.pelmera.ybmencryption.binary;

/**
 * Defines common decoding methods for <code>byte[]</code> decoders.
 *
 * <p>
 * This interface is a counterpart for {@link BinaryEncoder}.
 * </p>
 */
public interface BinaryDecoder extends Decoder {

    /**
     * Decodes a <code>byte[]</code> and returns a <code>byte[]</code>.
     *
     * @param bytes
     *            A <code>byte[]</code> to decode.
     * @return A <code>byte[]</code> containing the decoded data from the decoded byte[].
     * @throws DecoderException
     *             decoder exception
     */
    byte[] decode(byte[] bytes) throws DecoderException;
}
