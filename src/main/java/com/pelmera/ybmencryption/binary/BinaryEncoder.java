package com.pelmera.ybmencryption.binary;

/**
 * Defines common encoding methods for <code>byte[]</code> encoders.
 *
 * <p>
 * This interface is a counterpart for {@link BinaryDecoder}.
 * </p>
 */
public interface BinaryEncoder extends Encoder {

    /**
     * <p>
     * Encodes a <code>byte[]</code>.
     * </p>
     *
     * @param source
     *            <code>byte[]</code>
     * @return A <code>byte[]</code> containing the encoded data
     * @throws EncoderException
     *             thrown if the Encoder encounters a failure condition during the encoding process.
     */
    byte[] encode(byte[] source) throws EncoderException;
}
