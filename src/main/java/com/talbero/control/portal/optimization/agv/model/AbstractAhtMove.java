/*
 * Answers three questions about a move by comparing the name keys of its instruction type and
 * status with fixed names. Each check guards against a missing type or status, so a move without
 * one reports false rather than failing. isCarried and isBlocked both go through hasStatus, so
 * status names are matched in one place.
 */
package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.optimization.AbstractIndexableObject;

/**
 * Base of the horizontal transport moves: indexable, and with what all kinds of move share.
 */
public abstract class AbstractAhtMove extends AbstractIndexableObject implements IAhtMove {

    /** Name of the status of a move being carried. */
    private static final String CARRIED_STATUS = "Carried";

    /** Name of the status of a suspended move. */
    private static final String BLOCKED_STATUS = "Suspended";

    /**
     * @return whether this is a container move with a job to assign, that is whether its instruction
     * type is {@link IAhtInstructionType#DISPATCH}
     */
    @Override
    public boolean isDispatchable() {
        final IAhtInstructionType instructionType = getInstructionType();
        // The constant is the receiver, so a null name key also gives false; a type keyed "Park"
        // gives false too.
        return instructionType != null && IAhtInstructionType.DISPATCH.equals(instructionType.getNameKey());
    }

    /**
     * @return whether this move's status is the carried one
     */
    @Override
    public boolean isCarried() {
        return hasStatus(CARRIED_STATUS);
    }

    /**
     * @return whether this move's status is the suspended one
     */
    @Override
    public boolean isBlocked() {
        return hasStatus(BLOCKED_STATUS);
    }

    /**
     * inStatusName is only ever one of the constants, so it is non-null; the match is exact and
     * case-sensitive.
     */
    private boolean hasStatus(final String inStatusName) {
        final IAhtMoveStatus status = getStatus();
        return status != null && inStatusName.equals(status.getNameKey());
    }
}
