package com.talbero.control.integration.basetls;

/**
 * Names of the XML elements of the TLS-family messages that the request assertions look for.
 */
public interface BaseTlsXmlNames {
}
