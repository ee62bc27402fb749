package com.ralledor.col.cbb.protocol.intf;

/**
 * Decodes the secrets (community, passphrases) that are stored encoded.
 */
public interface IEncryption {
    /**
     * @param encoded the stored form
     * @return the plain chars, or null if encoded cannot be decoded
     */
    char[] decode(char[] encoded);

    /**
     * Overwrite plain chars once they are no longer needed.
     *
     * @param chars chars to wipe
     */
    void clearCharArray(char[] chars);
}
