package com.talbero.control.business.api;

import com.talbero.argo.business.model.LocPosition;

/**
 * The answer of an ASC move validation: whether the condition holds, the message for the audit
 * trail and, where the check found one, the destination of the outbound move.
 */
public interface IAscMoveValidationResult {

    /**
     * @return true if the condition checked holds
     */
    boolean isTrue();

    /**
     * @return the message that records why the check answered as it did
     */
    String getAuditMessage();

    /**
     * @return the position the outbound move goes to, or null where the check found none
     */
    LocPosition getDestinationForOutboundMove();
}
