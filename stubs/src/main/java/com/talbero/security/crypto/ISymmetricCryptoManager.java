package com.talbero.security.crypto;

import java.io.Serializable;

/** Stand-in for the host platform's symmetric crypto manager: only what this module calls. */
public interface ISymmetricCryptoManager {

    /** @return the object held in encrypted text */
    Serializable decryptObject(String inEncryptedData);
}
