package com.talbero.eci.common.exception;

/**
 * Stand-in for the ECI client's exception: only what this module calls. The module's tests call throwing
 * methods without catching or declaring it, so it is unchecked.
 */
public class EciException extends RuntimeException {

    /**
     * @param inMessage the message
     */
    public EciException(final String inMessage) {
        super(inMessage);
    }
}
