package com.talbero.eci.common.exception;

/** Stand-in for the ECI client's checked exception: only what this module calls. */
public class EciException extends Exception {

    /**
     * @param inMessage the message
     */
    public EciException(final String inMessage) {
        super(inMessage);
    }
}
