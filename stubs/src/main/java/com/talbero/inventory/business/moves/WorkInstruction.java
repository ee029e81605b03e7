package com.talbero.inventory.business.moves;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.IJobStepModelInstruction;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.InventoryPropertyKeys;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DeckingRestrictionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.LiftModeEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.WiEcStateEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.units.TbdUnit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the host platform's work-instruction entity: only what this module calls. The move chain is the
 * list of work instructions of one unit's move, in order; the work queue holds its instructions by sequence.
 */
public class WorkInstruction extends WorkInstructionHbr implements IJobStepModelInstruction {

    private boolean _forTbdUnit;
    private Boolean _ladenDispatchRequested;
    private boolean _bkgLadenDispatchRequested;
    private Long _cheIdFromCheId;
    private Date _timeOrigEstStart;

    /** Creates an empty work instruction. */
    public WorkInstruction() {
    }

    /** @return a short description: gkey, move kind, stage, from and to positions */
    public String describeWi() {
        return "WI[" + getWiGkey() + " " + getWiMoveKind() + " " + getWiMoveStage() + " from " + getWiFromPosition()
                + " to " + getWiToPosition() + "]";
    }

    /** @return the description with the dispatch state: EC states, suspend state and work assignments */
    public String describeWiInclDispatchStateInfo() {
        return describeWi() + " ecDispatch=" + getWiEcStateDispatch() + " ecFetch=" + getWiEcStateFetch()
                + " ecItvDispatch=" + getWiEcStateItvDispatch() + " suspend=" + getWiSuspendState()
                + " cheWa=" + getWiCheWorkAssignment() + " itvWa=" + getWiItvWorkAssignment();
    }

    @Override
    public String toString() {
        return describeWi();
    }

    /** @return the move number for a new instruction after this one in the move chain */
    public Double calculateNewWiMoveNumberNext() {
        double own = getWiMoveNumber() == null ? 0.0 : getWiMoveNumber();
        WorkInstruction next = getNextWorkInstruction();
        if (next == null || next.getWiMoveNumber() == null) {
            return own + 1.0;
        }
        return (own + next.getWiMoveNumber()) / 2.0;
    }

    /** @return the move number for a new instruction before this one in the move chain */
    public Double calculateNewWiMoveNumberPrev() {
        double own = getWiMoveNumber() == null ? 0.0 : getWiMoveNumber();
        WorkInstruction prev = getPreviousWorkInstruction();
        if (prev == null || prev.getWiMoveNumber() == null) {
            return own - 1.0;
        }
        return (own + prev.getWiMoveNumber()) / 2.0;
    }

    /** Completes the move of this instruction for a test unit. */
    public void completeForMockTestUnit() {
        setWiMoveStage(WiMoveStageEnum.COMPLETE);
    }

    /** @return the ITV work assignment, after refreshing it from its key */
    public WorkAssignment findAndUpdateItvWaFromGkeyOrPkey() {
        return getWiItvWorkAssignment();
    }

    /** @return the CHE work assignment */
    public WorkAssignment findCheWaFromGkeyOrPkey() {
        return getWiCheWorkAssignment();
    }

    /** @return the ITV work assignment */
    public WorkAssignment findItvWaFromGkeyOrPkey() {
        return getWiItvWorkAssignment();
    }

    /** @return whether no actual sequence is set */
    public boolean isActualSequenceBlank() {
        return getWiActualSequence() == null;
    }

    /** @return whether the ITV of this instruction is an automated truck */
    public boolean isAutoTruckWorkInstruction() {
        return getWiItv() != null && getWiItv().isAutomatedChe();
    }

    /** @return whether the carry of this instruction is under way */
    public boolean isBeingCarried() {
        WiMoveStageEnum stage = getWiMoveStage();
        return WiMoveStageEnum.CARRY_UNDERWAY.equals(stage) || WiMoveStageEnum.CARRY_COMPLETE.equals(stage)
                || WiMoveStageEnum.PUT_UNDERWAY.equals(stage);
    }

    /** @return whether an automated ITV carries this instruction */
    public boolean isBeingCarriedByAutomatedItv() {
        return isBeingCarried() && isAutoTruckWorkInstruction();
    }

    /** @return whether the instruction is bypassed by a user or by the system */
    public boolean isBypassed() {
        return WiSuspendStateEnum.BYPASS.equals(getWiSuspendState()) || WiSuspendStateEnum.SYSTEM_BYPASS.equals(getWiSuspendState());
    }

    /** @return whether the instruction is suspended */
    public boolean isSuspended() {
        return WiSuspendStateEnum.SUSPEND.equals(getWiSuspendState());
    }

    /** @return whether the carry or the put is complete */
    public boolean isCarryOrPutComplete() {
        WiMoveStageEnum stage = getWiMoveStage();
        return WiMoveStageEnum.CARRY_COMPLETE.equals(stage) || WiMoveStageEnum.PUT_UNDERWAY.equals(stage)
                || WiMoveStageEnum.PUT_COMPLETE.equals(stage) || WiMoveStageEnum.COMPLETE.equals(stage);
    }

    /** @return whether the move may be taken as complete */
    public boolean mayConsiderComplete() {
        return isCarryOrPutComplete();
    }

    /** @return whether the move is complete */
    public boolean isWiMoveComplete() {
        return WiMoveStageEnum.COMPLETE.equals(getWiMoveStage());
    }

    /** @return whether the move has started and is not complete */
    public boolean isWiMoveInProgress() {
        WiMoveStageEnum stage = getWiMoveStage();
        return stage != null && !WiMoveStageEnum.NONE.equals(stage) && !WiMoveStageEnum.PLANNED.equals(stage)
                && !WiMoveStageEnum.COMPLETE.equals(stage);
    }

    /** @return whether the move is planned */
    public boolean isPlanned() {
        return WiMoveStageEnum.PLANNED.equals(getWiMoveStage());
    }

    /** @return whether the instruction is dispatched to a chassis or terminal truck */
    public boolean isDispatchedToChassisOrTt() {
        return getWiAssignedChassId() != null || getWiItv() != null;
    }

    /** @return whether the instruction is dispatched to a straddle carrier: a CHE carries it without an ITV */
    public boolean isDispatchedToStraddleCarrier() {
        return getWiItv() == null && getWiChe() != null;
    }

    /** @return whether the instruction is for a unit yet to be determined */
    public boolean isForTbdUnit() {
        return _forTbdUnit;
    }

    /** Sets whether the instruction is for a unit yet to be determined. */
    public void setIsForTbdUnit(final boolean inForTbdUnit) {
        _forTbdUnit = inForTbdUnit;
    }

    /** @return whether the move kind is a vessel discharge */
    public boolean isDischarge() {
        return isVesselDisch();
    }

    /** @return whether the move kind is a vessel discharge */
    public boolean isVesselDisch() {
        return WiMoveKindEnum.VeslDisch.equals(getWiMoveKind());
    }

    /** @return whether the move kind is a vessel load */
    public boolean isVesselLoad() {
        return WiMoveKindEnum.VeslLoad.equals(getWiMoveKind());
    }

    /** @return whether the move kind is a yard move */
    public boolean isYardMove() {
        return WiMoveKindEnum.YardMove.equals(getWiMoveKind());
    }

    /** @return whether the move kind is a gate delivery */
    public boolean isGateDelivery() {
        return WiMoveKindEnum.Delivery.equals(getWiMoveKind());
    }

    /** @return whether the move kind is a gate receival */
    public boolean isGateReceive() {
        return WiMoveKindEnum.Receival.equals(getWiMoveKind());
    }

    /** @return whether the move is a gate delivery or receival */
    public boolean isGateMove() {
        return isGateDelivery() || isGateReceive();
    }

    /** @return whether a laden dispatch is requested */
    public boolean isLadenDispatchRequested() {
        return Boolean.TRUE.equals(_ladenDispatchRequested) || _bkgLadenDispatchRequested;
    }

    /** Sets whether a laden dispatch is requested. */
    public void setLadenDispatchRequested(final Boolean inRequested) {
        _ladenDispatchRequested = inRequested;
    }

    /** Sets whether a laden dispatch is requested in the background. */
    public void setBkgLadenDispatchRequested(final boolean inRequested) {
        _bkgLadenDispatchRequested = inRequested;
    }

    /** @return whether the destination is a transfer zone */
    public boolean isMovingToTransferZone() {
        return getWiToPosition() != null && getWiToPosition().isTransferZone();
    }

    /** @return whether the host completes the move */
    public boolean isN4ToCompleteMove() {
        return Boolean.TRUE.equals(getWiIsN4ToCompleteMove());
    }

    /** @return whether the instruction is tandem with the next or previous one */
    public boolean isPartOfTandemSet() {
        return Boolean.TRUE.equals(getWiIsTandemWithNext()) || Boolean.TRUE.equals(getWiIsTandemWithPrevious());
    }

    /** @return whether the instruction is fetched first: its EC fetch state is a priority fetch */
    public boolean isPrioritized() {
        return WiEcStateEnum.PRIORITY_FETCH.equals(getWiEcStateFetch());
    }

    /** @return whether a twin lift at the quay crane is intended */
    public boolean isTwinLiftAtQCIntended() {
        return getWiTwinWith() != null && !TwinWithEnum.NONE.equals(getWiTwinWith());
    }

    /** @return whether the instruction has a twin companion in its work queue */
    public boolean isWIPotentialForTwinLift() {
        return getTwinCompanion() != null;
    }

    /** @return whether the instruction was modified no earlier than its work queue's last activation change */
    public boolean isWiUpToDate() {
        final Date activation = getWiWorkQueue() == null ? null : getWiWorkQueue().getWqLastActivationChange();
        return activation == null || getWiTimeModified() == null || !getWiTimeModified().before(activation);
    }

    /** Sets the CHE by its id. */
    public void setCheFromCheId(@Nullable final Long inCheId) {
        _cheIdFromCheId = inCheId;
    }

    /** Sets the ITV by its id: the stored CHE with that id, or none. */
    public void setItvFromItvId(@Nullable final Long inItvId) {
        setWiItvId(inItvId);
        final List<?> itvs = inItvId == null ? Collections.emptyList() : HibernateApi.getInstance().findEntitiesByDomainQuery(
                QueryUtils.createDomainQuery("Che").addDqPredicate(PredicateFactory.eq(ArgoField.CHE_ID, inItvId)));
        setWiItv(itvs.isEmpty() ? null : (Che) itvs.get(0));
    }

    /** Sets the estimated move time. */
    public void setEstimatedMoveTime(@Nullable final Date inEstimatedMoveTime) {
        setWiEstimatedMoveTime(inEstimatedMoveTime);
    }

    /** Sets the move kind. */
    public void setWiMoveKindEnum(@Nullable final WiMoveKindEnum inMoveKind) {
        setWiMoveKind(inMoveKind);
    }

    /** Swaps the work-queue sequence numbers of this instruction and the given one. */
    public void swapWqSequenceNums(final WorkInstruction inOther) {
        Long sequence = getWiSequence();
        setWiSequence(inOther.getWiSequence());
        inOther.setWiSequence(sequence);
    }

    /** Sets the assigned chassis id. */
    public void updateAssignedChassisId(@Nullable final String inChassisId) {
        setWiAssignedChassId(inChassisId);
    }

    /** Sets the assigned yard crane. */
    public void updateAssignedYardCrane(@Nullable final Che inCrane) {
        setWiAssignedYardCrane(inCrane);
    }

    /** Sets the carry position. */
    public void updateCarryPosition(@Nullable final CarryPositionEnum inCarryPosition) {
        setWiCarryPosition(inCarryPosition);
    }

    /** Sets the door direction to the one planned at the destination: that of the next instruction of the move chain. */
    public void updateDoorDirBasedOnDestPos() {
        WorkInstruction next = getNextWorkInstruction();
        if (next != null && next.getWiDoorDirection() != null) {
            setWiDoorDirection(next.getWiDoorDirection());
        }
    }

    /** Sets the intended CHE. */
    public void updateIntendedChe(@Nullable final Che inChe) {
        setWiIntendedChe(inChe);
    }

    /** Sets whether the move is definite. */
    public void updateIsDefiniteMove(@Nullable final Boolean inDefinite) {
        setWiIsDefiniteMove(inDefinite);
    }

    /** Sets the position. */
    public void updatePosition(@Nullable final LocPosition inPosition) {
        setWiPosition(inPosition);
    }

    /** Sets the position. */
    public void updateWiPosition(@Nullable final LocPosition inPosition) {
        setWiPosition(inPosition);
    }

    /** Sets the actual sequence. */
    public void updateWiActualSequence(@Nullable final Long inSequence) {
        setWiActualSequence(inSequence);
    }

    /** Sets the actual vessel twin. */
    public void updateWiActualVesselTwinWi(@Nullable final WorkInstruction inTwin) {
        setWiActualVesselTwinWi(inTwin);
    }

    /** Sets the carrier location id. */
    public void updateWiCarrierLocId(@Nullable final String inLocId) {
        setWiCarrierLocId(inLocId);
    }

    /** Sets the CHE work assignment. */
    public void updateWiCheWorkAssignment(@Nullable final WorkAssignment inWa) {
        setWiCheWorkAssignment(inWa);
    }

    /** Sets the confirmed move stage. */
    public void updateWiConfirmedMoveStage(@Nullable final WiMoveStageEnum inStage) {
        setWiConfirmedMoveStage(inStage);
    }

    /** Sets the decking restriction. */
    public void updateWiDeckingRestriction(@Nullable final DeckingRestrictionEnum inRestriction) {
        setWiDeckingRestrict(inRestriction);
    }

    /** Sets the door direction. */
    public void updateWiDoorDirection(@Nullable final DoorDirectionEnum inDoorDirection) {
        setWiDoorDirection(inDoorDirection);
    }

    /** Sets the EC dispatch state. */
    public void updateWiEcStateDispatch(@Nullable final Boolean inState) {
        setWiEcStateDispatch(inState);
    }

    /** Sets the EC fetch state. */
    public void updateWiEcStateFetch(@Nullable final WiEcStateEnum inState) {
        setWiEcStateFetch(inState);
    }

    /** Sets the EC ITV dispatch state. */
    public void updateWiEcStateItvDispatch(@Nullable final Boolean inState) {
        setWiEcStateItvDispatch(inState);
    }

    /** Sets whether the host completes the move. */
    public void updateWiIsN4ToCompleteMove(@Nullable final Boolean inValue) {
        setWiIsN4ToCompleteMove(inValue);
    }

    /** Sets whether the load is strict. */
    public void updateWiIsStrictLoad(@Nullable final Boolean inValue) {
        setWiIsStrictLoad(inValue);
    }

    /** Sets whether the instruction is tandem with the next one. */
    public void updateWiIsTandemWithNext(@Nullable final Boolean inValue) {
        setWiIsTandemWithNext(inValue);
    }

    /** Sets whether the instruction is tandem with the previous one. */
    public void updateWiIsTandemWithPrevious(@Nullable final Boolean inValue) {
        setWiIsTandemWithPrevious(inValue);
    }

    /** Sets the ITV. */
    public void updateWiItv(@Nullable final Che inItv) {
        setWiItv(inItv);
        setWiItvId(inItv == null ? null : inItv.getCheId());
    }

    /** Sets the ITV dispatch order. */
    public void updateWiItvDispatchOrder(@Nullable final Long inOrder) {
        setWiItvDispatchOrder(inOrder);
    }

    /** Sets the ITV work assignment. */
    public void updateWiItvWorkAssignment(@Nullable final WorkAssignment inWa) {
        setWiItvWorkAssignment(inWa);
    }

    /** Sets the lift-mode preference. */
    public void updateWiLiftModePreference(@Nullable final LiftModeEnum inLiftMode) {
        setWiLiftModePreference(inLiftMode);
    }

    /** Sets the move history. */
    public void updateWiMoveHistory(@Nullable final MoveHistory inMoveHistory) {
        setWiMoveHistory(inMoveHistory);
    }

    /** Sets the move kind. */
    public void updateWiMoveKind(@Nullable final WiMoveKindEnum inMoveKind) {
        setWiMoveKind(inMoveKind);
    }

    /** Sets the move number. */
    public void updateWiMoveNumber(@Nullable final Double inMoveNumber) {
        setWiMoveNumber(inMoveNumber);
    }

    /** Sets the move stage. */
    public void updateWiMoveStage(@Nullable final WiMoveStageEnum inStage) {
        setWiMoveStage(inStage);
    }

    /** Sets the nominated CHE. */
    public void updateWiNominatedChe(@Nullable final Che inChe) {
        setWiNominatedChe(inChe);
    }

    /** Sets the original from-qualifier. */
    public void updateWiOriginalFromQual(@Nullable final String inQual) {
        setWiOriginalFromQual(inQual);
    }

    /** Sets the push-rate time offset. */
    public void updateWiPushrateTimeOffset(@Nullable final Long inOffset) {
        setWiPushrateTimeOffset(inOffset);
    }

    /** Sets the push-rate time offset. */
    public void updateWiPushrateTimeOffset(final long inOffset) {
        setWiPushrateTimeOffset(inOffset);
    }

    /** Sets the sequence. */
    public void updateWiSequence(@Nullable final Long inSequence) {
        setWiSequence(inSequence);
    }

    /** Sets the suspend state. */
    public void updateWiSuspendState(@Nullable final WiSuspendStateEnum inState) {
        setWiSuspendState(inState);
    }

    /** Sets the time modified. */
    public void updateWiTimeModified(@Nullable final Date inTime) {
        setWiTimeModified(inTime);
    }

    /** Sets the transaction gkey. */
    public void updateWiTranGkey(@Nullable final Long inGkey) {
        setWiTranGkey(inGkey);
    }

    /** Sets the truck visit gkey. */
    public void updateWiTvGkey(@Nullable final Long inGkey) {
        setWiTvGkey(inGkey);
    }

    /** Sets whether a twin carry is intended. */
    public void updateWiTwinIntendedCarry(@Nullable final Boolean inValue) {
        setWiTwinIntendedCarry(inValue);
    }

    /** Sets whether a twin fetch is intended. */
    public void updateWiTwinIntendedFetch(@Nullable final Boolean inValue) {
        setWiTwinIntendedFetch(inValue);
    }

    /** Sets whether a twin put is intended. */
    public void updateWiTwinIntendedPut(@Nullable final Boolean inValue) {
        setWiTwinIntendedPut(inValue);
    }

    /** Sets the twin-with value. */
    public void updateWiTwinWith(@Nullable final TwinWithEnum inTwinWith) {
        setWiTwinWith(inTwinWith);
    }

    /** Sets the work queue and adds this instruction to its instructions. */
    public void updateWiWorkQueue(@Nullable final WorkQueue inWorkQueue) {
        WorkQueue old = getWiWorkQueue();
        if (old != null && old != inWorkQueue) {
            old.getWqWorkInstructions().remove(this);
        }
        setWiWorkQueue(inWorkQueue);
        if (inWorkQueue != null) {
            setWiWqPkey(inWorkQueue.getWqPkey());
            if (!inWorkQueue.getWqWorkInstructions().contains(this)) {
                inWorkQueue.getWqWorkInstructions().add(this);
            }
        }
    }

    /** Sets the yard-crane sequence. */
    public void updateYardCraneSequence(@Nullable final Long inSequence) {
        setWiYardCraneSequence(inSequence);
    }

    /** Sets the gkey of the yard-crane twin companion. */
    public void updateYcTwinCompanionWiGkey(@Nullable final Long inGkey) {
        setYcTwinCompanionWiGkey(inGkey);
    }

    /** @return the yard-crane twin companion, looked up by its gkey */
    @Nullable
    public WorkInstruction getYcTwinCompanionWi() {
        return getYcTwinCompanionWiGkey() == null ? null : HibernateApi.getInstance().get(WorkInstruction.class, getYcTwinCompanionWiGkey());
    }

    /** @return the move history, made when first asked */
    private MoveHistory mvhs() {
        if (getWiMoveHistory() == null) {
            setWiMoveHistory(new MoveHistory());
        }
        return getWiMoveHistory();
    }

    /** Sets the carry CHE id of the move history. */
    public void updateMvhsCarryCheId(@Nullable final String inId) {
        mvhs().setMvhsCarryCheId(inId);
    }

    /** Sets the carry CHE index of the move history. */
    public void updateMvhsCarryCheIndex(@Nullable final Long inIndex) {
        mvhs().setMvhsCarryCheIndex(inIndex);
    }

    /** Sets the carry distance of the move history. */
    public void updateMvhsDistOfCarry(@Nullable final Long inDistance) {
        mvhs().setMvhsDistOfCarry(inDistance);
    }

    /** Sets the distance to the start of the move history. */
    public void updateMvhsDistToStart(@Nullable final Long inDistance) {
        mvhs().setMvhsDistToStart(inDistance);
    }

    /** Sets the fetch CHE distance of the move history. */
    public void updateMvhsFetchCheDistance(@Nullable final Long inDistance) {
        mvhs().setMvhsFetchCheDistance(inDistance);
    }

    /** Sets the fetch CHE id of the move history. */
    public void updateMvhsFetchCheId(@Nullable final String inId) {
        mvhs().setMvhsFetchCheId(inId);
    }

    /** Sets the fetch CHE index of the move history. */
    public void updateMvhsFetchCheIndex(@Nullable final Long inIndex) {
        mvhs().setMvhsFetchCheIndex(inIndex);
    }

    /** Sets the put CHE distance of the move history. */
    public void updateMvhsPutCheDistance(@Nullable final Long inDistance) {
        mvhs().setMvhsPutCheDistance(inDistance);
    }

    /** Sets the put CHE id of the move history. */
    public void updateMvhsPutCheId(@Nullable final String inId) {
        mvhs().setMvhsPutCheId(inId);
    }

    /** Sets the put CHE index of the move history. */
    public void updateMvhsPutCheIndex(@Nullable final Long inIndex) {
        mvhs().setMvhsPutCheIndex(inIndex);
    }

    /** Sets the transfer-zone arrival time of the move history. */
    public void updateMvhsTZArrivalTime(@Nullable final Date inTime) {
        mvhs().setMvhsTZArrivalTime(inTime);
    }

    /** Sets the tandem put of the move history. */
    public void updateMvhsTandemPut(@Nullable final Boolean inValue) {
        mvhs().setMvhsTandemPut(inValue);
    }

    /** Sets the carry CHE dispatch time of the move history. */
    public void updateMvhsTimeCarryCheDispatch(@Nullable final Date inTime) {
        mvhs().setMvhsTimeCarryCheDispatch(inTime);
    }

    /** Sets the carry CHE fetch-ready time of the move history. */
    public void updateMvhsTimeCarryCheFetchReady(@Nullable final Date inTime) {
        mvhs().setMvhsTimeCarryCheFetchReady(inTime);
    }

    /** Sets the carry CHE put-ready time of the move history. */
    public void updateMvhsTimeCarryChePutReady(@Nullable final Date inTime) {
        mvhs().setMvhsTimeCarryChePutReady(inTime);
    }

    /** Sets the carry-complete time of the move history. */
    public void updateMvhsTimeCarryComplete(@Nullable final Date inTime) {
        mvhs().setMvhsTimeCarryComplete(inTime);
    }

    /** Sets the discharge time of the move history. */
    public void updateMvhsTimeDischarge(@Nullable final Date inTime) {
        mvhs().setMvhsTimeDischarge(inTime);
    }

    /** Sets the dispatch time of the move history. */
    public void updateMvhsTimeDispatch(@Nullable final Date inTime) {
        mvhs().setMvhsTimeDispatch(inTime);
    }

    /** Sets the fetch time of the move history. */
    public void updateMvhsTimeFetch(@Nullable final Date inTime) {
        mvhs().setMvhsTimeFetch(inTime);
    }

    /** Sets the fetch CHE dispatch time of the move history. */
    public void updateMvhsTimeFetchCheDispatch(@Nullable final Date inTime) {
        mvhs().setMvhsTimeFetchCheDispatch(inTime);
    }

    /** Sets the put time of the move history. */
    public void updateMvhsTimePut(@Nullable final Date inTime) {
        mvhs().setMvhsTimePut(inTime);
    }

    /** Sets the put CHE dispatch time of the move history. */
    public void updateMvhsTimePutCheDispatch(@Nullable final Date inTime) {
        mvhs().setMvhsTimePutCheDispatch(inTime);
    }

    /** Sets the twin carry of the move history. */
    public void updateMvhsTwinCarry(@Nullable final Boolean inValue) {
        mvhs().setMvhsTwinCarry(inValue);
    }

    /** Sets the twin fetch of the move history. */
    public void updateMvhsTwinFetch(@Nullable final Boolean inValue) {
        mvhs().setMvhsTwinFetch(inValue);
    }

    /** Sets the twin put of the move history. */
    public void updateMvhsTwinPut(@Nullable final Boolean inValue) {
        mvhs().setMvhsTwinPut(inValue);
    }

    /** @return the instructions of the work queue by sequence, or this one alone */
    private List<WorkInstruction> wqInstructions() {
        List<WorkInstruction> list = new ArrayList<>();
        if (getWiWorkQueue() != null) {
            list.addAll(getWiWorkQueue().getWqWorkInstructions());
            list.sort((inA, inB) -> Long.compare(inA.getWiSequence() == null ? 0L : inA.getWiSequence(),
                    inB.getWiSequence() == null ? 0L : inB.getWiSequence()));
        }
        return list;
    }

    /** @return the next instruction in the work queue by sequence */
    @Nullable
    public WorkInstruction getNextWiInWq() {
        List<WorkInstruction> list = wqInstructions();
        int index = list.indexOf(this);
        return index < 0 || index + 1 >= list.size() ? null : list.get(index + 1);
    }

    /** @return the previous instruction in the work queue by sequence */
    @Nullable
    public WorkInstruction getPrevWiInWq() {
        List<WorkInstruction> list = wqInstructions();
        int index = list.indexOf(this);
        return index <= 0 ? null : list.get(index - 1);
    }

    /** @return the next instruction in the move chain */
    @Nullable
    public WorkInstruction getNextWorkInstruction() {
        List<WorkInstruction> chain = getWiMoveChain();
        int index = chain == null ? -1 : chain.indexOf(this);
        return index < 0 || index + 1 >= chain.size() ? null : chain.get(index + 1);
    }

    /** @return the instructions after this one in the move chain */
    public List<WorkInstruction> getNextWorkInstructions() {
        List<WorkInstruction> chain = getWiMoveChain();
        int index = chain == null ? -1 : chain.indexOf(this);
        return index < 0 ? new ArrayList<>() : new ArrayList<>(chain.subList(index + 1, chain.size()));
    }

    /** @return the previous instruction in the move chain */
    @Nullable
    public WorkInstruction getPreviousWorkInstruction() {
        List<WorkInstruction> chain = getWiMoveChain();
        int index = chain == null ? -1 : chain.indexOf(this);
        return index <= 0 ? null : chain.get(index - 1);
    }

    /** @return the to-position of the next instruction in the move chain */
    @Nullable
    public LocPosition getNextWiPosition() {
        WorkInstruction next = getNextWorkInstruction();
        return next == null ? null : next.getWiToPosition();
    }

    /** @return the from-position of the previous instruction in the move chain */
    @Nullable
    public LocPosition getPreviousWiPosition() {
        WorkInstruction prev = getPreviousWorkInstruction();
        return prev == null ? null : prev.getWiFromPosition();
    }

    /** @return this instruction and the ones tandem with it in the work queue */
    public Set<WorkInstruction> getAllWorkInstructionsInTandemSet() {
        Set<WorkInstruction> set = new LinkedHashSet<>();
        set.add(this);
        set.addAll(getOtherWorkInstructionsInTandemSet());
        return set;
    }

    /** @return the other instructions tandem with this one in the work queue */
    public Set<WorkInstruction> getOtherWorkInstructionsInTandemSet() {
        Set<WorkInstruction> set = new LinkedHashSet<>();
        WorkInstruction wi = this;
        while (Boolean.TRUE.equals(wi.getWiIsTandemWithNext()) && (wi = wi.getNextWiInWq()) != null && set.add(wi)) {
        }
        wi = this;
        while (Boolean.TRUE.equals(wi.getWiIsTandemWithPrevious()) && (wi = wi.getPrevWiInWq()) != null && set.add(wi)) {
        }
        set.remove(this);
        return set;
    }

    /** @return the instruction twinned with this one in the work queue, by the twin-with value */
    @Nullable
    public WorkInstruction getTwinCompanion() {
        if (TwinWithEnum.NEXT.equals(getWiTwinWith())) {
            return getNextWiInWq();
        }
        if (TwinWithEnum.PREV.equals(getWiTwinWith())) {
            return getPrevWiInWq();
        }
        return null;
    }

    /** @return the quay twin companion, else, where asked, the yard-crane twin companion */
    @Nullable
    public WorkInstruction getTwinCompanion(final boolean inIncludeYcTwin) {
        WorkInstruction twin = getTwinCompanion();
        return twin == null && inIncludeYcTwin ? getYcTwinCompanionWi() : twin;
    }

    /** @return the point of work of the work queue's shift */
    @Nullable
    public PointOfWork getWiWqShiftPow() {
        return getWiWorkQueue() == null ? null : getWiWorkQueue().getWqPowViaWorkShift();
    }

    /** @return the transaction gkey, or null */
    @Nullable
    public Long getWiTranGkeyOrNull() {
        return getWiTranGkey();
    }

    /** Sets the preferred transfer location. */
    public void setTransferLocation(@Nullable final TransferLocationEnum inLocation) {
        setWiPreferredTransferLocation(inLocation);
    }

    /** Sets whether an alarm is active. */
    public void updateHasActiveAlarm(@Nullable final Boolean inHasActiveAlarm) {
        setWiHasActiveAlarm(inHasActiveAlarm);
    }

    /** Sets the original estimated start time. */
    public void setTimeOrigEstStart(@Nullable final Date inTime) {
        _timeOrigEstStart = inTime;
    }

    /**
     * Checks that the unit of the given instruction may take this one's place in a vessel load: neither unit is hazardous,
     * both or neither are flexible empties, and their stow factors match.
     */
    public void validateWiUfvSwappableForVesselLoad(@NotNull final WorkInstruction inSwapWi) throws BizViolation {
        UnitFacilityVisit ufv = getWiUfv();
        UnitFacilityVisit swapUfv = inSwapWi.getWiUfv();
        if (ufv == null || swapUfv == null) {
            return;
        }
        if (Boolean.TRUE.equals(ufv.getUfvUnit() == null ? null : ufv.getUfvUnit().getUnitIsHazard())
                || Boolean.TRUE.equals(swapUfv.getUfvUnit() == null ? null : swapUfv.getUfvUnit().getUnitIsHazard())) {
            throw BizViolation.create(InventoryPropertyKeys.UFV_HAZARDOUS_SWAP_NOT_ALLOWED, (BizViolation) null, ufv, swapUfv);
        }
        if (ufv.treatAsFlexLoadEmpty() != swapUfv.treatAsFlexLoadEmpty()) {
            throw BizViolation.create(InventoryPropertyKeys.UFV_FLEX_MTY_OTHER_NON_FLEX_EMTPY, (BizViolation) null, ufv, swapUfv);
        }
        if (!java.util.Objects.equals(ufv.obtainUfvStowFactor(), swapUfv.obtainUfvStowFactor())) {
            throw BizViolation.create(InventoryPropertyKeys.STOW_FACTOR_MISMATCH_IN_SWAP_CHECK, (BizViolation) null, ufv, swapUfv);
        }
    }

    /** @return the CHE carrying the unit: the ITV, else the CHE */
    @Nullable
    public Che getCarryingChe() {
        return getWiItv() != null ? getWiItv() : getWiChe();
    }

    /** @return the container of the unit, or null */
    @Nullable
    public Container getContainer() {
        UnitFacilityVisit ufv = getWiUfv();
        if (ufv == null || ufv.getUfvUnit() == null) {
            return null;
        }
        return ufv.getUfvUnit().getPrimaryEq() instanceof Container ? (Container) ufv.getUfvUnit().getPrimaryEq() : null;
    }

    /** @return the id of the unit's primary equipment, or null */
    @Nullable
    public String getPrimaryEqId() {
        UnitFacilityVisit ufv = getWiUfv();
        return ufv == null ? null : ufv.getPrimaryEqId();
    }

    /** @return the value of a date field */
    @Nullable
    public Date getFieldDate(final MetafieldId inField) {
        return (Date) getFieldValue(inField);
    }

    /** @return the estimated move time, where one is set */
    @Nullable
    public Date getValidatedEstimatedMoveTime() {
        return getWiEstimatedMoveTime();
    }

    /** @return the estimated move time less the horizon, where both are set */
    @Nullable
    public Date getValidatedEmtTimeHorizon() {
        Date emt = getWiEstimatedMoveTime();
        Long horizon = getWiEmtTimeHorizonMin();
        return emt == null || horizon == null ? emt : new Date(emt.getTime() - horizon * 60_000L);
    }

    /** @return the push-rate time offset, 0 where none is set */
    public Long getWiPushrateTimeOffsetNotNull() {
        return getWiPushrateTimeOffset() == null ? 0L : getWiPushrateTimeOffset();
    }

    /** @return the values of this instruction's main fields */
    public ValueObject getValueObject() {
        ValueObject vao = new ValueObject("WorkInstruction");
        vao.setFieldValue(com.talbero.inventory.MovesField.WI_GKEY, getWiGkey());
        vao.setFieldValue(com.talbero.inventory.MovesField.WI_MOVE_STAGE, getWiMoveStage());
        return vao;
    }

    /** @return the carry che of the move history, or null */
    @Nullable
    public Che getMvhsCarryChe() {
        return getWiMoveHistory() == null ? null : getWiMoveHistory().getMvhsCarryChe();
    }

    /** @return the carry che id of the move history, or null */
    @Nullable
    public String getMvhsCarryCheId() {
        return getWiMoveHistory() == null ? null : getWiMoveHistory().getMvhsCarryCheId();
    }

    /** @return the carry che index of the move history, or null */
    @Nullable
    public Long getMvhsCarryCheIndex() {
        return getWiMoveHistory() == null ? null : getWiMoveHistory().getMvhsCarryCheIndex();
    }

    /** @return the fetch che of the move history, or null */
    @Nullable
    public Che getMvhsFetchChe() {
        return getWiMoveHistory() == null ? null : getWiMoveHistory().getMvhsFetchChe();
    }

    /** @return the fetch che id of the move history, or null */
    @Nullable
    public String getMvhsFetchCheId() {
        return getWiMoveHistory() == null ? null : getWiMoveHistory().getMvhsFetchCheId();
    }

    /** @return the fetch che index of the move history, or null */
    @Nullable
    public Long getMvhsFetchCheIndex() {
        return getWiMoveHistory() == null ? null : getWiMoveHistory().getMvhsFetchCheIndex();
    }

    /** @return the put che of the move history, or null */
    @Nullable
    public Che getMvhsPutChe() {
        return getWiMoveHistory() == null ? null : getWiMoveHistory().getMvhsPutChe();
    }

    /** @return the put che id of the move history, or null */
    @Nullable
    public String getMvhsPutCheId() {
        return getWiMoveHistory() == null ? null : getWiMoveHistory().getMvhsPutCheId();
    }

    /** @return the put che index of the move history, or null */
    @Nullable
    public Long getMvhsPutCheIndex() {
        return getWiMoveHistory() == null ? null : getWiMoveHistory().getMvhsPutCheIndex();
    }

    /** @return the dist of carry of the move history, or null */
    @Nullable
    public Long getMvhsDistOfCarry() {
        return getWiMoveHistory() == null ? null : getWiMoveHistory().getMvhsDistOfCarry();
    }

    /** @return the dist to start of the move history, or null */
    @Nullable
    public Long getMvhsDistToStart() {
        return getWiMoveHistory() == null ? null : getWiMoveHistory().getMvhsDistToStart();
    }

    /** @return the tandem put of the move history, or null */
    @Nullable
    public Boolean getMvhsTandemPut() {
        return getWiMoveHistory() == null ? null : getWiMoveHistory().getMvhsTandemPut();
    }

    /** @return the twin carry of the move history, or null */
    @Nullable
    public Boolean getMvhsTwinCarry() {
        return getWiMoveHistory() == null ? null : getWiMoveHistory().getMvhsTwinCarry();
    }

    /** @return the twin fetch of the move history, or null */
    @Nullable
    public Boolean getMvhsTwinFetch() {
        return getWiMoveHistory() == null ? null : getWiMoveHistory().getMvhsTwinFetch();
    }

    /** @return the twin put of the move history, or null */
    @Nullable
    public Boolean getMvhsTwinPut() {
        return getWiMoveHistory() == null ? null : getWiMoveHistory().getMvhsTwinPut();
    }

    /** @return the time carry che dispatch of the move history, or null */
    @Nullable
    public Date getMvhsTimeCarryCheDispatch() {
        return getWiMoveHistory() == null ? null : getWiMoveHistory().getMvhsTimeCarryCheDispatch();
    }

    /** @return the time dispatch of the move history, or null */
    @Nullable
    public Date getMvhsTimeDispatch() {
        return getWiMoveHistory() == null ? null : getWiMoveHistory().getMvhsTimeDispatch();
    }

    /** @return the time fetch of the move history, or null */
    @Nullable
    public Date getMvhsTimeFetch() {
        return getWiMoveHistory() == null ? null : getWiMoveHistory().getMvhsTimeFetch();
    }

    /** @return the time fetch che dispatch of the move history, or null */
    @Nullable
    public Date getMvhsTimeFetchCheDispatch() {
        return getWiMoveHistory() == null ? null : getWiMoveHistory().getMvhsTimeFetchCheDispatch();
    }

    /** @return the time put of the move history, or null */
    @Nullable
    public Date getMvhsTimePut() {
        return getWiMoveHistory() == null ? null : getWiMoveHistory().getMvhsTimePut();
    }

    /** @return the time put che dispatch of the move history, or null */
    @Nullable
    public Date getMvhsTimePutCheDispatch() {
        return getWiMoveHistory() == null ? null : getWiMoveHistory().getMvhsTimePutCheDispatch();
    }

    /** @return the point-of-work pkey of the move history, or null */
    @Nullable
    public Long getMvhsPowPkey() {
        return getWiMoveHistory() == null ? null : getWiMoveHistory().getMvhsPowPkey();
    }

    /** @return the pool pkey of the move history, or null */
    @Nullable
    public Long getMvhsPoolPkey() {
        return getWiMoveHistory() == null ? null : getWiMoveHistory().getMvhsPoolPkey();
    }

    /** @return whether the move history names a carry CHE */
    public boolean isMvhsCarryCheSet() {
        Long index = getMvhsCarryCheIndex();
        return index != null && index != 0L;
    }

    /** @return whether the move history names a fetch CHE */
    public boolean isMvhsFetchCheSet() {
        Long index = getMvhsFetchCheIndex();
        return index != null && index != 0L;
    }

    /** @return whether the move history names a put CHE */
    public boolean isMvhsPutCheSet() {
        Long index = getMvhsPutCheIndex();
        return index != null && index != 0L;
    }

    /** Where a new instruction goes in a move chain, relative to a given instruction. */
    public enum WiChainInsertionPoint {
        /** Before the given instruction. */
        PREV
    }

    /** @return the stored instruction with the given key, or null */
    @Nullable
    public static WorkInstruction hydrate(@Nullable final java.io.Serializable inKey) {
        return HibernateApi.getInstance().get(WorkInstruction.class, inKey);
    }

    /** @return a new stored instruction with nothing set */
    public static WorkInstruction createWorkInstruction() {
        WorkInstruction wi = new WorkInstruction();
        wi.setWiTimeCreated(new Date());
        wi.setWiMoveStage(WiMoveStageEnum.PLANNED);
        wi.setWiSuspendState(WiSuspendStateEnum.NONE);
        wi.setWiTwinWith(TwinWithEnum.NONE);
        HibernateApi.getInstance().save(wi);
        return wi;
    }

    /** @return a new instruction moving the unit of the yard visit to the given position */
    public static WorkInstruction createWorkInstruction(@Nullable final UnitYardVisit inUyv, @Nullable final Double inMoveNumber,
                                                        @Nullable final WorkQueue inWq, final long inSequence,
                                                        @Nullable final LocPosition inToPosition) {
        WorkInstruction wi = createWorkInstruction();
        wi.setWiUyv(inUyv);
        wi.setWiUfv(inUyv == null ? null : inUyv.getUyvUfv());
        wi.setWiMoveNumber(inMoveNumber);
        wi.setWiSequence(inSequence);
        wi.setWiToPosition(inToPosition);
        wi.setWiFromPosition(wi.getWiUfv() == null ? null : wi.getWiUfv().getUfvLastKnownPosition());
        wi.setWiPosition(wi.getWiFromPosition());
        wi.setWiMoveKind(moveKindOf(wi.getWiFromPosition(), inToPosition));
        wi.updateWiWorkQueue(inWq);
        wi.joinMoveChain();
        return wi;
    }

    /** @return a new instruction with no destination yet */
    public static WorkInstruction createWorkInstruction(@Nullable final UnitYardVisit inUyv, @Nullable final Double inMoveNumber,
                                                        @Nullable final WorkQueue inWq, final long inSequence) {
        return createWorkInstruction(inUyv, inMoveNumber, inWq, inSequence, null);
    }

    /** @return a new instruction of the kind for the unit yet to be determined, to the given position */
    public static WorkInstruction createWorkInstruction(@Nullable final TbdUnit inTbdUnit, @Nullable final Double inMoveNumber,
                                                        @Nullable final WiMoveKindEnum inMoveKind, @Nullable final WorkQueue inWq,
                                                        @Nullable final LocPosition inToPosition) {
        long sequence = inWq == null ? 1L : inWq.getNextSequenceNbrForNewWi();
        WorkInstruction wi = createWorkInstruction(null, inMoveNumber, inWq, sequence, inToPosition);
        wi.setWiTbdUnit(inTbdUnit);
        wi.setIsForTbdUnit(true);
        wi.setWiMoveKind(inMoveKind);
        if (inTbdUnit != null) {
            inTbdUnit.getTbduWiList().add(wi);
        }
        return wi;
    }

    /** @return a new instruction to the given position, with the next sequence of the queue */
    public static WorkInstruction createWorkInstructionToPosition(@Nullable final UnitYardVisit inUyv, @Nullable final Double inMoveNumber,
                                                                  @Nullable final WorkQueue inWq, @Nullable final LocPosition inToPosition) {
        long sequence = inWq == null ? 1L : inWq.getNextSequenceNbrForNewWi();
        return createWorkInstruction(inUyv, inMoveNumber, inWq, sequence, inToPosition);
    }

    /** @return a new instruction to the given position, put into the given instruction's move chain */
    public static WorkInstruction createWorkInstructionToPosition(@NotNull final WorkInstruction inWi, @NotNull final WiChainInsertionPoint inWhere,
                                                                  @Nullable final WorkQueue inWq, @Nullable final LocPosition inToPosition) {
        return createWorkInstructionToPosition(inWi.getWiUyv(), inWi.calculateNewWiMoveNumberPrev(), inWq, inToPosition);
    }

    /** @return the instruction of the yard visit with the move number, updated to the queue and position, or a new one */
    public static WorkInstruction createOrUpdateWorkInstructionToPosition(@Nullable final UnitYardVisit inUyv, @Nullable final Double inMoveNumber,
                                                                          @Nullable final WorkQueue inWq, @Nullable final LocPosition inToPosition) {
        WorkInstruction wi = findWorkInstruction(inUyv, inMoveNumber, null);
        if (wi == null) {
            return createWorkInstructionToPosition(inUyv, inMoveNumber, inWq, inToPosition);
        }
        wi.updateWiWorkQueue(inWq);
        wi.setWiToPosition(inToPosition);
        return wi;
    }

    /** @return the instruction of the yard visit with the move number and queue, or a new one */
    public static WorkInstruction findOrCreateWorkInstruction(@Nullable final UnitYardVisit inUyv, @Nullable final Double inMoveNumber,
                                                              @Nullable final WorkQueue inWq, final long inSequence) {
        WorkInstruction wi = findWorkInstruction(inUyv, inMoveNumber, inWq);
        return wi != null ? wi : createWorkInstruction(inUyv, inMoveNumber, inWq, inSequence, null);
    }

    /** @return the instruction of the yard visit to the position in the queue, or a new one */
    public static WorkInstruction findOrCreateWorkInstructionToPosition(@Nullable final UnitYardVisit inUyv, @Nullable final LocPosition inToPosition,
                                                                        @Nullable final WorkQueue inWq) {
        for (WorkInstruction wi : stored()) {
            if (wi.getWiUyv() == inUyv && wi.getWiWorkQueue() == inWq && java.util.Objects.equals(wi.getWiToPosition(), inToPosition)) {
                return wi;
            }
        }
        double moveNumber = 1.0;
        for (WorkInstruction wi : stored()) {
            if (wi.getWiUyv() == inUyv && wi.getWiMoveNumber() != null && wi.getWiMoveNumber() >= moveNumber) {
                moveNumber = wi.getWiMoveNumber() + 1.0;
            }
        }
        return createWorkInstructionToPosition(inUyv, moveNumber, inWq, inToPosition);
    }

    /** @return the instruction as above, shifting for the yard instruction with the given gkey */
    public static WorkInstruction findOrCreateWorkInstructionToPosition(@Nullable final UnitYardVisit inUyv, @Nullable final LocPosition inToPosition,
                                                                        @Nullable final WorkQueue inWq, @Nullable final Long inYardShiftTargetWiGkey) {
        WorkInstruction wi = findOrCreateWorkInstructionToPosition(inUyv, inToPosition, inWq);
        wi.setWiYardShiftTargetWi(hydrate(inYardShiftTargetWiGkey));
        return wi;
    }

    /**
     * @return the yard visit's stored instruction to the position (in whatever queue) where one is looked for and found;
     * otherwise a new one in the queue with the move number (after the visit's others where none is given) and the sequence;
     * either way shifting for the yard instruction with the given gkey
     */
    public static WorkInstruction findOrCreateWorkInstructionToPosition(@Nullable final UnitYardVisit inUyv, @Nullable final LocPosition inToPosition,
                                                                        @Nullable final Double inMoveNumber, @Nullable final WorkQueue inWq,
                                                                        final long inSequence, @Nullable final Long inYardShiftTargetWiGkey,
                                                                        final boolean inLookForExisting) {
        WorkInstruction found = null;
        if (inLookForExisting) {
            for (WorkInstruction wi : stored()) {
                if (wi.getWiUyv() == inUyv && java.util.Objects.equals(wi.getWiToPosition(), inToPosition)) {
                    found = wi;
                    break;
                }
            }
        }
        if (found == null) {
            double moveNumber = 1.0;
            if (inMoveNumber != null) {
                moveNumber = inMoveNumber;
            } else {
                for (WorkInstruction wi : stored()) {
                    if (wi.getWiUyv() == inUyv && wi.getWiMoveNumber() != null && wi.getWiMoveNumber() >= moveNumber) {
                        moveNumber = wi.getWiMoveNumber() + 1.0;
                    }
                }
            }
            found = createWorkInstruction(inUyv, moveNumber, inWq, inSequence, inToPosition);
        }
        found.setWiYardShiftTargetWi(hydrate(inYardShiftTargetWiGkey));
        return found;
    }

    /** @return the stored instruction of the yard visit with the move number (and queue, where one is given), or null */
    @Nullable
    public static WorkInstruction findWorkInstruction(@Nullable final UnitYardVisit inUyv, @Nullable final Double inMoveNumber,
                                                      @Nullable final WorkQueue inWq) {
        for (WorkInstruction wi : stored()) {
            if (wi.getWiUyv() == inUyv && java.util.Objects.equals(wi.getWiMoveNumber(), inMoveNumber)
                    && (inWq == null || wi.getWiWorkQueue() == inWq)) {
                return wi;
            }
        }
        return null;
    }

    /** @return the stored instructions whose CHE or ITV work assignment has the given gkey */
    public static List<WorkInstruction> findAssociatedWorkInstruction(@Nullable final java.io.Serializable inWaGkey) {
        List<WorkInstruction> found = new ArrayList<>();
        for (WorkInstruction wi : stored()) {
            if (inWaGkey != null && (wi.getWiCheWorkAssignment() != null && inWaGkey.equals(wi.getWiCheWorkAssignment().getWorkassignmentGkey())
                    || wi.getWiItvWorkAssignment() != null && inWaGkey.equals(wi.getWiItvWorkAssignment().getWorkassignmentGkey()))) {
                found.add(wi);
            }
        }
        return found;
    }

    /** @return the stored instructions of the unit with the given gkey */
    public static List<WorkInstruction> findByUnitGkey(@Nullable final Long inUnitGkey) {
        List<WorkInstruction> found = new ArrayList<>();
        for (WorkInstruction wi : stored()) {
            if (inUnitGkey != null && wi.getWiUfv() != null && wi.getWiUfv().getUfvUnit() != null
                    && inUnitGkey.equals(wi.getWiUfv().getUfvUnit().getUnitGkey())) {
                found.add(wi);
            }
        }
        return found;
    }

    /** @return the stored instructions of the unit facility visit with the given gkey */
    public static List<WorkInstruction> findWorkInstructionByUfvGkey(@Nullable final java.io.Serializable inUfvGkey) {
        List<WorkInstruction> found = new ArrayList<>();
        for (WorkInstruction wi : stored()) {
            if (inUfvGkey != null && wi.getWiUfv() != null && inUfvGkey.equals(wi.getWiUfv().getUfvGkey())) {
                found.add(wi);
            }
        }
        return found;
    }

    /** @return the stored gate moves of the truck transaction with the given gkey */
    public static List<WorkInstruction> findGateMovesForTruckTransaction(@Nullable final Long inTranGkey) {
        List<WorkInstruction> found = new ArrayList<>();
        for (WorkInstruction wi : stored()) {
            if (inTranGkey != null && inTranGkey.equals(wi.getWiTranGkey()) && wi.isGateMove()) {
                found.add(wi);
            }
        }
        return found;
    }

    /** @return the stored gate moves of the truck visit with the given gkey */
    public static List<WorkInstruction> findGateMovesForTruckVisit(@Nullable final Long inTvGkey) {
        List<WorkInstruction> found = new ArrayList<>();
        for (WorkInstruction wi : stored()) {
            if (inTvGkey != null && inTvGkey.equals(wi.getWiTvGkey()) && wi.isGateMove()) {
                found.add(wi);
            }
        }
        return found;
    }

    /** @return whether the stage is carry complete or later */
    public static boolean isCarryOrPutCompleteStage(@Nullable final WiMoveStageEnum inStage) {
        return WiMoveStageEnum.CARRY_COMPLETE.equals(inStage) || WiMoveStageEnum.PUT_UNDERWAY.equals(inStage)
                || WiMoveStageEnum.PUT_COMPLETE.equals(inStage) || WiMoveStageEnum.COMPLETE.equals(inStage);
    }

    /** @return the descriptions of the instructions, comma-separated */
    public static String listOfWisAsString(@Nullable final java.util.Collection<WorkInstruction> inWis) {
        return listOfWisAsString(inWis, false);
    }

    /** @return the descriptions of the instructions, with their dispatch state where asked, comma-separated */
    public static String listOfWisAsString(@Nullable final java.util.Collection<WorkInstruction> inWis, final boolean inWithDispatchState) {
        StringBuilder sb = new StringBuilder();
        if (inWis != null) {
            for (WorkInstruction wi : inWis) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(inWithDispatchState ? wi.describeWiInclDispatchStateInfo() : wi.describeWi());
            }
        }
        return sb.toString();
    }

    /** Makes the two instructions each other's yard-crane twin companion; a null second one clears the first's companion. */
    public static void setAsYcTwinLiftCompanions(@NotNull final WorkInstruction inWi1, @Nullable final WorkInstruction inWi2) {
        if (inWi2 == null) {
            Long old = inWi1.getYcTwinCompanionWiGkey();
            inWi1.updateYcTwinCompanionWiGkey(null);
            inWi1.updateWiLiftModePreference(null);
            WorkInstruction companion = hydrate(old);
            if (companion != null && inWi1.getWiGkey() != null && inWi1.getWiGkey().equals(companion.getYcTwinCompanionWiGkey())) {
                companion.updateYcTwinCompanionWiGkey(null);
                companion.updateWiLiftModePreference(null);
            }
            return;
        }
        inWi1.updateYcTwinCompanionWiGkey(inWi2.getWiGkey());
        inWi2.updateYcTwinCompanionWiGkey(inWi1.getWiGkey());
        inWi1.updateWiLiftModePreference(LiftModeEnum.TWIN);
        inWi2.updateWiLiftModePreference(LiftModeEnum.TWIN);
    }

    /** Puts this instruction into the move chain of its yard visit: the visit's instructions by move number. */
    private void joinMoveChain() {
        UnitYardVisit uyv = getWiUyv();
        if (uyv == null) {
            List<WorkInstruction> alone = new ArrayList<>();
            alone.add(this);
            setWiMoveChain(alone);
            return;
        }
        if (!uyv.getUyvWiList().contains(this)) {
            uyv.getUyvWiList().add(this);
        }
        List<WorkInstruction> chain = uyv.getSortedMoveChain();
        for (WorkInstruction wi : chain) {
            wi.setWiMoveChain(chain);
        }
    }

    /** @return the stored instructions */
    private static List<WorkInstruction> stored() {
        List<WorkInstruction> list = new ArrayList<>();
        for (Object wi : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("WorkInstruction"))) {
            list.add((WorkInstruction) wi);
        }
        return list;
    }

    /** @return the move kind from where a move starts and ends */
    private static WiMoveKindEnum moveKindOf(@Nullable final LocPosition inFrom, @Nullable final LocPosition inTo) {
        LocTypeEnum from = inFrom == null ? null : inFrom.getPosLocType();
        LocTypeEnum to = inTo == null ? null : inTo.getPosLocType();
        if (LocTypeEnum.VESSEL.equals(from)) {
            return LocTypeEnum.VESSEL.equals(to) ? WiMoveKindEnum.ShiftOnBoard : WiMoveKindEnum.VeslDisch;
        }
        if (LocTypeEnum.VESSEL.equals(to)) {
            return WiMoveKindEnum.VeslLoad;
        }
        if (LocTypeEnum.TRUCK.equals(from)) {
            return WiMoveKindEnum.Receival;
        }
        if (LocTypeEnum.TRUCK.equals(to)) {
            return WiMoveKindEnum.Delivery;
        }
        if (LocTypeEnum.RAILCAR.equals(from) || LocTypeEnum.TRAIN.equals(from)) {
            return WiMoveKindEnum.RailDisch;
        }
        if (LocTypeEnum.RAILCAR.equals(to) || LocTypeEnum.TRAIN.equals(to)) {
            return WiMoveKindEnum.RailLoad;
        }
        return WiMoveKindEnum.YardMove;
    }
}
