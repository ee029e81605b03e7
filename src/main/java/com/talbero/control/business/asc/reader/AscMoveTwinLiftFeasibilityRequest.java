/*
 * Adapts a pair of candidate moves to the twin-lift feasibility request interface, answering each
 * question once for the primary move and once for its twin. Positions, descriptions and unit
 * facility visits come straight from the moves. Move kind, lift mode, door direction and truck
 * slot position are read from each move's work instruction through private helpers, which fall
 * back to fixed defaults when no work instruction is linked. The request carries no CHE.
 */
package com.talbero.control.business.asc.reader;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.portal.IYcTwinLiftFeasibilityRequest;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.LiftModeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AscMoveTwinLiftFeasibilityRequest implements IYcTwinLiftFeasibilityRequest {

    /**
     * Both moves are fixed at construction, and every getter reads from them at call time, so
     * answers reflect the moves' state when asked rather than when the request was built.
     */
    private final ICandidateMove _move;
    private final ICandidateMove _twinMove;

    public AscMoveTwinLiftFeasibilityRequest(@NotNull ICandidateMove inMove, @NotNull ICandidateMove inTwinMove) {
        _move = inMove;
        _twinMove = inTwinMove;
    }

    @Override
    @Nullable
    public Che getChe() {
        // The request never names a CHE; callers always get null here.
        return null;
    }

    @Override
    @NotNull
    public LocPosition getOrigin() {
        // Start and end positions come directly from the move; the twin variants mirror these for
        // the companion.
        return _move.getStartPosition();
    }

    @Override
    @NotNull
    public LocPosition getTwinOrigin() {
        return _twinMove.getStartPosition();
    }

    @Override
    @NotNull
    public LocPosition getDestination() {
        return _move.getEndPosition();
    }

    @Override
    @NotNull
    public LocPosition getTwinDestination() {
        return _twinMove.getEndPosition();
    }

    @Override
    @NotNull
    public String getMoveInfo() {
        return _move.toString();
    }

    @Override
    @NotNull
    public String getTwinMoveInfo() {
        return _twinMove.toString();
    }

    @Override
    @NotNull
    public WiMoveKindEnum getMoveKind() {
        return getMoveKind(_move);
    }

    @Override
    @NotNull
    public WiMoveKindEnum getTwinMoveKind() {
        return getMoveKind(_twinMove);
    }

    @Override
    @Nullable
    public Unit getUnit() {
        // Null when the move has no unit facility visit; otherwise that visit's unit.
        return _move.getUfv() != null ? _move.getUfv().getUfvUnit() : null;
    }

    @Override
    @Nullable
    public Unit getTwinUnit() {
        return _twinMove.getUfv() != null ? _twinMove.getUfv().getUfvUnit() : null;
    }

    @Override
    @Nullable
    public UnitFacilityVisit getUfv() {
        return _move.getUfv();
    }

    @Override
    @Nullable
    public UnitFacilityVisit getTwinUfv() {
        return _twinMove.getUfv();
    }

    @Override
    @NotNull
    public LiftModeEnum getLiftMode() {
        return getLiftMode(_move);
    }

    @Override
    @NotNull
    public LiftModeEnum getTwinLiftMode() {
        return getLiftMode(_twinMove);
    }

    @Override
    @NotNull
    public DoorDirectionEnum getMovePlannedDoorDirection() {
        return getDoorDirection(_move);
    }

    @Override
    @NotNull
    public DoorDirectionEnum getTwinMovePlannedDoorDirection() {
        return getDoorDirection(_twinMove);
    }

    @Override
    @NotNull
    public Integer getMovePlannedSlotPosOnCarriage() {
        // Zero for any move that is not a delivery, per getContainerTruckPosition below.
        return getContainerTruckPosition(_move);
    }

    @Override
    @NotNull
    public Integer getTwinMovePlannedSlotPosOnCarriage() {
        return getContainerTruckPosition(_twinMove);
    }

    /**
     * Without a work instruction the move is reported as a yard move. That default also makes
     * getContainerTruckPosition return 0 for such a move, because only a delivery move kind gets a
     * real truck position.
     */
    private static WiMoveKindEnum getMoveKind(@NotNull ICandidateMove inMove) {
        WorkInstruction wi = inMove.getWorkInstruction();
        if (wi != null) {
            return wi.getWiMoveKind();
        }
        LOGGER.debug("No work instruction linked to " + inMove + " returning the move kind as yard");
        return WiMoveKindEnum.YardMove;
    }

    /**
     * Falls back to UNKNOWN when no work instruction is linked.
     */
    private static LiftModeEnum getLiftMode(@NotNull ICandidateMove inMove) {
        WorkInstruction wi = inMove.getWorkInstruction();
        if (wi != null) {
            // Uses the preferred lift mode of the work instruction.
            return wi.getWiLiftModePreference();
        }
        LOGGER.debug("No work instruction linked to " + inMove + " returning the lift mode as unknown");
        return LiftModeEnum.UNKNOWN;
    }

    /**
     * Same fallback pattern as the lift mode: the work instruction's door direction, or UNKNOWN
     * without one.
     */
    private static DoorDirectionEnum getDoorDirection(@NotNull ICandidateMove inMove) {
        WorkInstruction wi = inMove.getWorkInstruction();
        if (wi != null) {
            return wi.getWiDoorDirection();
        }
        LOGGER.debug("No work instruction linked to " + inMove + " returning the door direction as unknown");
        return DoorDirectionEnum.UNKNOWN;
    }

    private Integer getContainerTruckPosition(@NotNull ICandidateMove inMove) {
        // Only deliveries report a position on the truck; all other moves use 0.
        if (!WiMoveKindEnum.Delivery.equals(getMoveKind(inMove))) {
            return 0;
        }

        // For a delivery, the position comes from the overload that takes the work instruction.
        WorkInstruction wi = inMove.getWorkInstruction();
        if (wi == null) {
            LOGGER.debug("No work instruction is linked to " + inMove + " returning container position on truck as 0");
            return 0;
        }
        return getContainerTruckPosition(wi);
    }

    private static final Logger LOGGER = Logger.getLogger(AscMoveTwinLiftFeasibilityRequest.class);
}
