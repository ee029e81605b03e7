package com.talbero.control.esb.tls.util;

import org.jetbrains.annotations.NotNull;

/**
 * TLS queue and topic names with their property keys.
 */
public enum TlsQueues {

    /**
     * The first argument is the property key and the second the queue or topic name. getKey and
     * getValue return them unchanged.
     */
    TLS_INBOUND_QUEUE      ("inboundQueue", "TOS.IN"),
    TLS_INBOUND_TOPIC      ("inboundTopic", "KALMAR.TELEMETRY.N4.OUT"),
    TLS_OUTBOUND_QUEUE     ("outboundQueue", "TOS.OUT"),
    ;
    // Used as property key
    private String _key;
    private String _value;

    private TlsQueues(@NotNull String inKey, @NotNull String inValue) {
        _key = inKey;
        _value = inValue;
    }


    public String getKey() {
        return _key;
    }

    public String getValue() {
        return _value;
    }
}
