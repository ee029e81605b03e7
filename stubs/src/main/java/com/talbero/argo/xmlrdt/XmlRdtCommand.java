package com.talbero.argo.xmlrdt;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the host platform's XML-RDT command builder: only what this module calls. The message format is
 * the host's and is not known here.
 */
public class XmlRdtCommand {
    private XmlRdtCommand() {
    }

    /** The XML-RDT message that reports a lift by the CHE. */
    @NotNull
    public static String getCheLiftMessage(@NotNull final String inCheId) {
        throw new UnsupportedOperationException("the host's XML-RDT message format is not available in this stand-in");
    }

    /** The XML-RDT message that reports a drop by the CHE. */
    @NotNull
    public static String getCheDropMessage(@NotNull final String inCheId) {
        throw new UnsupportedOperationException("the host's XML-RDT message format is not available in this stand-in");
    }
}
