package com.talbero.control.esb.basetls.transformers.inbound;

import org.jetbrains.annotations.Nullable;

/**
 * Informs about invalid data received from TLS.
 */
public class TlsDataException extends RuntimeException {

    /**
     * Constructs a new tls data exception.
     *
     * @param inMessage Detail message.
     */
    public TlsDataException(@Nullable String inMessage) {
        // A null message is allowed; failOnNull passes null when it has no template.
        super(inMessage);
    }

    /**
     * Serial Version UID.
     */
    private static final long serialVersionUID = 6842173568082283861L;
}
