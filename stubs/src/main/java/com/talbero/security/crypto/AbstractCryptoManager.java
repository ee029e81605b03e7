package com.talbero.security.crypto;

import java.io.Serializable;

/** Stand-in for the host platform's base crypto manager. It decrypts nothing: decryption is not part of this build. */
public abstract class AbstractCryptoManager implements ISymmetricCryptoManager {

    /**
     * @param inHexSecretKey the key
     * @param inKeyName the key's name
     * @param inCharset the character set
     * @param inProvider the crypto provider
     * @param inAlgorithm the algorithm
     * @param inKeySize the key size in bits
     */
    protected AbstractCryptoManager(final String inHexSecretKey, final String inKeyName, final String inCharset, final String inProvider,
                                    final String inAlgorithm, final int inKeySize) {
    }

    @Override
    public Serializable decryptObject(final String inEncryptedData) {
        throw new UnsupportedOperationException("decryption is not part of this build");
    }
}
