package com.talbero.control.business.api;

import com.talbero.control.business.api.IAscMoveRequestDataProvider;
import com.talbero.control.business.api.IAscMoveValidationResult;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

import org.jetbrains.annotations.NotNull;

/**
 * Checks whether an ASC can collect a unit from the transfer zone.
 */
public interface IAscMoveValidator {

    /** Tells whether coupled utr in transfer zone to collect. */
    IAscMoveValidationResult isCoupledUtrInTransferZoneToCollect(@NotNull WorkInstruction inWorkInstruction) throws BizViolation;

    /** Tells whether chassis in transfer zone to collect. */
    IAscMoveValidationResult isChassisInTransferZoneToCollect(@NotNull WorkInstruction inWorkInstruction) throws BizViolation;

    /** Tells whether coupled utr in transfer zone to collect. */
    IAscMoveValidationResult isCoupledUtrInTransferZoneToCollect(@NotNull IAscMoveRequestDataProvider inAscMoveRequestData) throws BizViolation;

    /** Tells whether chassis in transfer zone to collect. */
    IAscMoveValidationResult isChassisInTransferZoneToCollect(@NotNull IAscMoveRequestDataProvider inAscMoveRequestData) throws BizViolation;
}
