package com.talbero.control.portal.optimization;

import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.portal.IJobStepProjection;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;

import org.jetbrains.annotations.NotNull;

/**
 * An action that a worker is told to carry out for a move.
 */
public interface IControlAction {

    /**
     * Returns the worker that carries out this action.
     */
    IWorker getWorker();

    /**
     * Returns the move this action carries out.
     */
    IMove getMove();

    /**
     * Returns the projection of the given job step of this action.
     */
    IJobStepProjection getJobStepProjection(@NotNull CheJobStepStateEnum inJobStepType);

    /**
     * Returns the instruction type of this action.
     */
    CheInstructionTypeEnum getPrimaryInstructionType();

    /**
     * Returns the horizontal transfer type at the origin of the move.
     */
    ControlHorizTransferTypeEnum getTransferTypeAtOrigin();

    /**
     * Returns the horizontal transfer type at the destination of the move.
     */
    ControlHorizTransferTypeEnum getTransferTypeAtDestination();

    /**
     * Returns the kind of transfer zone at the origin of the move.
     */
    ZoneLocationGroupType getTransferZoneTypeAtOrigin();

    /**
     * Returns the kind of transfer zone at the destination of the move.
     */
    ZoneLocationGroupType getTransferZoneTypeAtDestination();

    /**
     * Returns the order in which the move is carried out.
     */
    JobExecutionOrderEnum getMoveExecutionOrder();

}
