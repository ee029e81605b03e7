package com.talbero.argo.xmlrdt;

import com.talbero.argo.business.model.Yard;
import com.talbero.framework.util.BizViolation;

import org.jetbrains.annotations.Nullable;

/** Stand-in for the host platform's XML-RDT message processor: only what this module calls. */
public class XmlRdtMessageProcessor {
    private XmlRdtMessageProcessor() {
    }

    /** Sends the XML-RDT message to the yard's equipment-control side; needs the host's messaging, which this stand-in does not have. */
    public static void sendXmlRdtMessage(@Nullable final String inXmlMessage, @Nullable final Yard inYard) throws BizViolation {
        throw new UnsupportedOperationException("the host's equipment-control messaging is not available in this stand-in");
    }
}
