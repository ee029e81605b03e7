/*
 * Fixes all crypto settings passed to the base constructor except the hex secret key, which
 * callers supply.
 */
package com.talbero.control.util;

import com.talbero.security.crypto.AbstractCryptoManager;

public class ControlCrytoManager extends AbstractCryptoManager {

    protected ControlCrytoManager(String inHexSecretKey) {
        super(inHexSecretKey, "ZES-FW", "UTF-8", "SunJCE", "AES", 128);
    }
}
