package com.talbero.argo.xmlrdt;

import com.talbero.framework.util.BizViolation;

import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's ECN4 message processor: only what this module calls. */
public class Ecn4MessageProcessor {
    /** Sends the XML-RDT message to the yard's equipment-control side; needs the host's messaging, which this stand-in does not have. */
    public void sendXmlRdtMessage(@NotNull final String inXmlMessage, @NotNull final Long inYardGkey) throws BizViolation {
        throw new UnsupportedOperationException("the host's equipment-control messaging is not available in this stand-in");
    }
}
