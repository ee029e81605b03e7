/*
 * Describes an AHT worker as the optimisation sees it. This covers its type, start and last known
 * waypoints and times, kinematic constants, and an ordered list of assigned moves. It also covers
 * the current job step type and status flags such as busy, laden and parking. Further settings
 * control which move kinds it may take, its transfer type at Qc and its lift capability.
 */
package com.talbero.control.portal.optimization.agv.model;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.IWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;
import com.talbero.optimization.portal.queueing.QueueServerClass;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IAhtWorker extends IWorker {

    IAhtWorkerType getWorkerType();

    @NotNull
    IAhtWaypoint getStartWaypoint();

    void setStartWaypoint(@NotNull IAhtWaypoint inStartWaypoint);

    @NotNull
    IAhtWaypoint getLastKnownWaypoint();

    @NotNull
    Date getLastKnownTime();

    void setStartTime(@NotNull Date inStartTime);

    void setLastKnownTime(@NotNull Date inLastKnownTime);

    @Nullable
    Date getEstimatedCompletionTime();

    void setEstimatedCompletionTime(@NotNull Date inEstimatedCompletionTime);

    void setLastKnownWaypoint(@NotNull IAhtWaypoint inLastKnownWaypoint);

    AhtKinematicConstants getKinematicConstants();

    void setKinematicConstants(@NotNull AhtKinematicConstants inKinematicConstants);

    /**
     * Order matters: hasDispatchableVesselMoveAssigned treats the element at index 0 as the
     * current move.
     */
    @NotNull
    List<IAhtMove> getAssignedMoves();

    void addNextAssignedMove(@NotNull IAhtMove inMove);

    void addNextAssignedMove(@NotNull IAhtMove inMove, boolean inFlag);

    void removeAssignedMove(@NotNull IAhtMove inMove);

    IAhtJobStepType getJobStepType();

    void setJobStepType(IAhtJobStepType inJobStepType);

    boolean isBusy();

    boolean isAutoDispacthed();

    boolean isEligibleForCancel();

    boolean isLaden();

    boolean isLiftAgv();

    boolean isParking();

    QueueServerClass getTransferTypeAtQc();

    void setTransferTypeAtQc(@Nullable QueueServerClass inTransferType);

    /**
     * The default setter below does nothing, so this stays false unless an implementation
     * overrides both methods.
     */
    default boolean isStuckWithCurrentMove() {
        return false;
    }

    default void setIsStuckWithCurrentMove(boolean inIsStuckWithCurrentMove) {
    }

    void setEligibleForLoadD2B(boolean inEligibleForLoadD2B);

    boolean isEligibleForLoadD2B();

    default boolean hasDispatchableVesselMoveAssigned() {
        // Checked first so that get(0) below cannot throw when the worker has no assigned moves.
        if (getAssignedMoves().isEmpty()) {
            return false;
        }
        IAhtMove currentMove = getAssignedMoves().get(0);
        // Only the first assigned move counts. With moves [DSCH, LOAD] where the DSCH move is not
        // dispatchable, the result is false even if the later LOAD move is dispatchable.
        boolean isVesselMove = "LOAD".equals(currentMove.getMoveKind().getNameKey()) || "DSCH".equals(currentMove.getMoveKind().getNameKey());
        return isVesselMove && currentMove.isDispatchable();
    }

    /**
     * Defaults to false, so an implementation that does not override it never reports a start at a
     * PB outside zones.
     */
    default boolean isStartWaypointAtPbOutsideZones() {
        return false;
    }

    IAhtWaypoint getPlannedDestination();

    void setPlannedDestination(@NotNull IAhtWaypoint inPlannedDestination);

    void setEligibleMoveKinds(@NotNull Collection<WiMoveKindEnum> inMoveKinds);

    void clearEligibleMoveKinds();

    Collection<WiMoveKindEnum> getEligibleMoveKinds();

    boolean isMoveKindEligible(@NotNull WiMoveKindEnum inMoveKind);

    void setS2BFromSameTransferZoneOnly();

    boolean isS2BFromSameTransferZoneOnly();

    void setIsCheLiftCapable(boolean inIsCheLiftCapable);

    boolean isCheLiftCapable();
}
