package com.talbero.framework.esb.client;

/** Stand-in for the host platform's failure of an ESB client call: only what this module calls. */
public class ESBClientException extends RuntimeException {

    /** @param inMessage the failure's description */
    public ESBClientException(final String inMessage) {
        super(inMessage);
    }
}
