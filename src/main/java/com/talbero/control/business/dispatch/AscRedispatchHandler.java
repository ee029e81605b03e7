/*
 * Redirects a container-handling machine after its move is aborted, by choosing a new destination
 * for the aborted work instruction (and its twin, if any) and dispatching it again. Four public
 * entry points cover the cases: another transfer-zone slot found by the transfer zone decker; the
 * same transfer point once a truck is waiting; the original lift position if it still passes stow
 * validation; and another slot in the yard found by the rehandle decker within the machine's zone.
 * Each path updates or creates work instructions, saves them through HibernateApi, and ends in
 * redispatchAbortedMove. That method turns the instructions into CheUnitAssignments and dispatches
 * them with purpose LADEN_REDIRECT. Decking history records and allocation service events are
 * written along the way so that the chosen slot can be traced later.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoXpsUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgUtrForOutboundMoveFinder;
import com.talbero.control.business.taskhandlers.WorkAssignmentAbortHandler;
import com.talbero.control.esb.autodb.util.DoorDirectionCommon;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.api.AllocationsManager;
import com.talbero.inventory.business.api.InventoryControlUtils;
import com.talbero.inventory.business.api.InventoryServicesUtils;
import com.talbero.inventory.business.atoms.DeckingHistoryRecordPhaseEnum;
import com.talbero.inventory.business.atoms.DeckingTypeEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.DeckingHistory;
import com.talbero.inventory.business.moves.MoveHistory;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.AllocationRange;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.services.business.IServicesFinder;
import com.talbero.services.business.rules.EventType;
import com.talbero.spatial.BlockField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.AbstractSection;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.yard.business.IYardDeckingDataAccessorProvider;
import com.talbero.yard.business.YardUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.decking.IntraBlockDeckerSolveContext;
import com.talbero.yard.business.decking.SlotChoiceCompletionEvent;
import com.talbero.yard.business.decking.TransferZoneDeckerInvoker;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;
import com.talbero.yard.business.stow2.validator.IDispatchYardStowValidator;
import com.talbero.yard.business.stow2.validator.IYardStowRequest;
import com.talbero.yard.data.access.IYardDeckingDataAccessor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only static members and is never instantiated. It extends WorkAssignmentAbortHandler so
 * that the unqualified getControlFinder, getControlManager and getControlDispatcher calls resolve
 * to inherited helpers.
 */
public class AscRedispatchHandler extends WorkAssignmentAbortHandler {

    /**
     * Notes text attached to the CHE_REHANDLED_UNIT_WITHOUT_ALLOCATION service event when a chosen
     * rehandle slot fails the allocation check for its unit.
     */
    private static final String REHANDLE_DECKED_NOT_CONSIDERING_ALLOCATIONS =
            "Che rehandled a unit which did not have an allocation range in the block served by this Che";

    /**
     * Private so that the class cannot be instantiated; every entry point is static.
     */
    private AscRedispatchHandler() {

    }

    /**
     * Finds an alternate transfer zone position for the aborted move (and its twin, if any) and
     * redispatches the move to it.
     *
     * @param inWorkInstruction
     * @throws BizViolation
     */
    public static WorkAssignment redispatchToAlternateTzPosition(@NotNull WorkInstruction inWorkInstruction) throws BizViolation {
        // The stowage side is whichever end is a protected yard position. For a
        // yard-to-transfer-zone move the from position is in the yard, so it becomes the stowage
        // position and the to position becomes the planned transfer-zone position.
        LocPosition fromPosition = inWorkInstruction.getWiFromPosition();
        LocPosition toPosition = inWorkInstruction.getWiToPosition();
        LocPosition stowagePosition = fromPosition.isProtectedYardPosition() ? fromPosition : toPosition;
        // plannedTzPos stays null when the move does not end in a transfer zone; later code must
        // tolerate this, which is why orientation and transfer type both branch on null.
        LocPosition plannedTzPos = toPosition.isTransferZone() ? toPosition : null;
        List<AbstractBin> preferredTz = new ArrayList<AbstractBin>();
        if (plannedTzPos != null) {
            // Prefers the block that owns the originally planned transfer-zone bin, while
            // findAlternateTzPosition separately avoids that exact stack, so the decker tends to
            // pick a neighbouring slot in the same transfer zone.
            preferredTz.add(AscSchedulerUtils.getOwningBlock(plannedTzPos.getPosBin()));
        }
        ChosenSlot slot = null;
        // The paired instruction is looked up even if it is already completed. It is handed to the
        // decker only when both moves go to or from the same block; otherwise the lead instruction
        // is decked alone.
        WorkInstruction twinWi = ControlUtils.getPairedWIConsiderCompleted(inWorkInstruction, true);
        boolean twinsFromSameBlock = false;
        if(twinWi != null) {
	        twinsFromSameBlock =
                TransferZoneDeckerUtils.twinsToOrFromSameBlock(inWorkInstruction, twinWi, false);
            LOGGER.info("Trying to find the Alternate TzPosition for aborted twin outbound moves : " + inWorkInstruction.describeWi() +
                    " and " + twinWi.describeWi());
        }
        // A null event comes back when the stowage block cannot be found; that case falls through
        // to the failure log and null return below, the same as a failed decking.
        SlotChoiceCompletionEvent completionEvent =
        		findAlternateTzPosition(inWorkInstruction, stowagePosition, plannedTzPos, preferredTz,
                twinsFromSameBlock? twinWi : null);

        if (completionEvent != null && !completionEvent.isFailedToDeck()) {
            // A successful event with no stack key is also treated as a failure and falls through
            // to the final log and null return.
            if(completionEvent.getStackKey() != null) {
            	Serializable twinStackKey = completionEvent.getPairedStackKey();
            	// When the two moves were decked as twins, the event must carry a paired stack.
            	// Throwing here happens before either instruction's position is touched, so
            	// nothing is left half-updated.
            	if(twinsFromSameBlock && twinStackKey == null) {
            		throw BizViolation.create(ControlPropertyKeys.TZWI_NO_SOLUTIONS_FOUND_FOR_TWIN, null,
                                			  twinWi.describeWi());
            	}
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("Redispatch to alternate tz pos: TZ Decking returned new slot : "
                    		+ completionEvent.getChosenSlotName() + " for " + inWorkInstruction.describeWi());
                }
                YardStack yardStack = YardStack.hydrate(completionEvent.getStackKey());
                // The same decking score is reused for the lead's and the twin's history records
                // further down.
                long deckingScore = completionEvent.getSlotScore();
                slot = new ChosenSlot(yardStack, completionEvent.getTier(), deckingScore, completionEvent.getChosenSlotName());
                completionEvent.getUpdatedReservations();
                // Keeps the orientation of the originally planned transfer-zone position so that
                // the container is set down the same way in the new slot; it is null only when
                // there was no planned transfer-zone position.
                String plannedTzPosOrientation = plannedTzPos == null ? null : plannedTzPos.getPosOrientation();
                if (plannedTzPosOrientation == null) {
                    LOGGER.warn("Planned TZ position orientation is null, creating alternate TZ position with orientation null");
                }
                LocPosition pos = LocPosition.createYardPosition(
                        ContextHelper.getThreadYard(), slot.getSlotName(), plannedTzPosOrientation,
                        inWorkInstruction.getWiUfv().getBasicLength(),true);
                // Only updated in memory at this point. The lead instruction is saved after the
                // decking history records have been created.
                inWorkInstruction.updateWiPosition(pos);
                LocPosition twinPos = null;
                if(twinsFromSameBlock) {
                	YardStack twinStack = YardStack.hydrate(twinStackKey);
                	// plannedTzPos is reused here to hold the twin's own planned to-position, so
                	// that the twin position takes the twin's orientation rather than the lead's.
                	plannedTzPos = twinWi.getWiToPosition();
                	twinPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), twinStack.getAbnName(),
                    										  plannedTzPos.getPosOrientation(),
                    										  twinWi.getWiUfv().getBasicLength(),true);
                    LOGGER.debug("Updating the twin WI position to the new position " + twinPos);
                	// Unlike the lead, the twin instruction is saved immediately, before any
                	// history record exists for it.
                	twinWi.updateWiPosition(twinPos);
                    HibernateApi.getInstance().saveOrUpdate(twinWi);
                }
                // Only the first returned slot is relabelled TZ_DECKING_ALT. The lead and twin
                // history records are both built from the same slot list and score, and each gets
                // its own unit and new position.
                List<ChosenSlot> slots = TransferZoneDeckerUtils.getChosenSlotsWithDeckingHistoryData(completionEvent);
                if (!slots.isEmpty()) {
                    ChosenSlot cSlot = slots.get(0);
                    cSlot.setDeckingType(DeckingTypeEnum.TZ_DECKING_ALT);
                    TransferZoneDeckerUtils.createTzDeckingHistoryRecord(
                        inWorkInstruction.getWiUfv(), pos, deckingScore, slots, QueueJob.JobUrgency.UNDEFINED);
                    if(twinsFromSameBlock) {
	                    TransferZoneDeckerUtils.createTzDeckingHistoryRecord(
                            twinWi.getWiUfv(), twinPos, deckingScore, slots, QueueJob.JobUrgency.UNDEFINED);
                    }
                }
                HibernateApi.getInstance().saveOrUpdate(inWorkInstruction);
                // Only inWorkInstruction is passed to the dispatch here; the twin's change reaches
                // the database through the save above.
                return redispatchAbortedMove(inWorkInstruction.getWiCheWorkAssignment(), inWorkInstruction, null);
            } 
        }
            LOGGER.info("Redispatch to alternate tz pos: TZ Decking failed to deck " + inWorkInstruction.describeWi()
                    + " to another tz position");
            return null;
       
    }

    /**
     * For an ASC WiMoveKindEnum.DisOnTrk the abort ABORT_05 disconnects the destination, at start of move,
     * so its redispatched to the same TP/Spot.
     * Should not be called for TT or road moves
     *
     * @param inWorkInstruction
     * @throws BizViolation
     */
    @Nullable
    public static WorkAssignment redispatchToSameTpPosition(@NotNull WorkInstruction inWorkInstruction) throws BizViolation {
        // Road delivery moves are rejected before any lookup, and the caller receives null.
        if (WiMoveKindEnum.Delivery.equals(inWorkInstruction.getWiMoveKind())) {
            LOGGER.error("Do not call redispatchToSameTpPosition  for road moves - " + inWorkInstruction.describeWi());
            return null;
        }

        LocPosition toPos = inWorkInstruction.getWiToPosition();
        // The destination must be a YardStack bin inside a transfer zone. Any other to-position,
        // or none, ends the redispatch with null and leaves the instruction unchanged.
        if (toPos == null || !AbstractBin.isBinInstanceOf(toPos.getPosBin(), YardStack.class) || !toPos.isTransferZone()) {
            LOGGER.error("Expected TP bin for " + inWorkInstruction.describeWi());
            return null;
        }

        // Ensure a UTR is at the TP to collect the container
        Che che = findUtrInTpWaitIfNeeded(inWorkInstruction);
        // Without a waiting truck nothing is dispatched. The instruction keeps its original
        // to-position either way, because this path never rewrites it.
        if (che == null) {
            LOGGER.warn("UTR not found in TP for ABORT_05 (wrong truck) redispatch for " + inWorkInstruction.describeWi());
            return null;
        }

        // Dispatches the unchanged instruction, so the new assignment carries the original
        // transfer point as its destination.
        return redispatchAbortedMove(inWorkInstruction.getWiCheWorkAssignment(), inWorkInstruction, null);
    }

    /**
     * Polls for up to five seconds for a UTR at the TP waiting to collect the container of the given work instruction.
     *
     * @param inWorkInstruction
     * @return the candidate UTR, or null if none was found
     */
    @Nullable
    private static Che findUtrInTpWaitIfNeeded(@NotNull WorkInstruction inWorkInstruction) {
        // Polls at most about 5000 ms with 100 ms pauses, which is roughly 50 lookups. The loop
        // condition is checked only after a sleep, so at least one lookup always runs.
        long maxWait = 5000;
        long sleepDelay = 100;
        long start = System.currentTimeMillis();

        Che utrToUse = null;
        do {
            // The finder only shows that some truck is present at the instruction's position. Once
            // one is found, the candidate is chosen again by RtgUtrForOutboundMoveFinder, limited
            // to the ATROWTOCOLLECTCNTR step state, and that result is returned at once even if it
            // is null.
            utrToUse = getControlFinder().findItvAtTpToCollectContainer(inWorkInstruction.getWiPosition());
            if (utrToUse != null) {
                utrToUse = new RtgUtrForOutboundMoveFinder(inWorkInstruction,
                        new CheJobStepStateEnum[]{CheJobStepStateEnum.ATROWTOCOLLECTCNTR}).selectCandidateItvParkedAtTpForOutboundMove();
                return utrToUse;
            }
            try {
                // An interrupt ends the wait early. The interrupt flag is restored for callers
                // higher up and null is returned, so the redispatch is abandoned.
                Thread.sleep(sleepDelay);
            } catch (InterruptedException ie) {
                LOGGER.error(ie, ie);
                Thread.currentThread().interrupt();
                return null;
            }
        } while (System.currentTimeMillis() - start < maxWait);

        // Reaching this line means every lookup returned null, since a non-null result returns
        // inside the loop; the value is therefore null here.
        return utrToUse;
    }

    /**
     * For a non-ASC Che, inserts a new work instruction that drops the container back to its lift (from) position
     * and dispatches it, provided the lift position still passes stow validation.
     *
     * @param inWorkInstruction
     */
    @Nullable
    public static WorkAssignment redispatchToLiftStowagePosition(@NotNull WorkInstruction inWorkInstruction) throws BizViolation {
        Che che = inWorkInstruction.getWiChe();
        // Both a missing machine and an ASC machine are rejected, so this path only ever inserts
        // work for other machine kinds.
        if (che == null || CheKindEnum.ASC.equals(che.getCheKindEnum())) {
            LOGGER.error("redispatchToLiftStowagePosition: che kind must not be ASC since XPS does not support this behavior for ASCs - " + inWorkInstruction.describeWi());
            return null;
        }
        LocPosition fromPosition = inWorkInstruction.getWiFromPosition();
        // The lift position must still have a bin and must pass a single-request stow validation
        // for this unit; otherwise the method returns null and changes nothing.
        if (fromPosition != null && fromPosition.getPosBin() != null
                && !runStowValidation(inWorkInstruction.getWiUfv(), fromPosition).isFailure()) {
            // Stage and move history are read before clearWiDispatchFields so that updateNewWi can
            // copy them onto the inserted instruction.
            WiMoveStageEnum origMoveStageEnum = inWorkInstruction.getWiMoveStage();
            MoveHistory origMoveHistory = inWorkInstruction.getWiMoveHistory();
            ControlUtils.clearWiDispatchFields(che, inWorkInstruction);
            // The original instruction goes back to PLANNED, so it can be worked again after the
            // inserted drop-back move.
            inWorkInstruction.updateWiMoveStage(WiMoveStageEnum.PLANNED);
            // The new instruction is for the same unit yard visit and work queue, uses the queue's
            // last sequence number and the move number from calculateNewWiMoveNumberPrev, and
            // targets the from position, i.e. the spot the container was lifted from.
            WorkInstruction wiToDispatch = WorkInstruction.createWorkInstruction(inWorkInstruction.getWiUyv(),
                    inWorkInstruction.calculateNewWiMoveNumberPrev(), inWorkInstruction.getWiWorkQueue(),
                    inWorkInstruction.getWiWorkQueue().getLastSequenceNbr().intValue(), fromPosition);
            // Door direction is worked out from the original instruction, because the new one has
            // none yet.
            DoorDirectionEnum doorDirection = getNewAlternateStowagePositionWiDoorDirection(inWorkInstruction);
            updateNewWi(wiToDispatch, che, origMoveStageEnum, origMoveHistory, doorDirection);
            LOGGER.info("Inserting and dispatching a new work instruction " + wiToDispatch.describeWi() + " before " + inWorkInstruction.describeWi());
            return redispatchAbortedMove(inWorkInstruction.getWiCheWorkAssignment(), wiToDispatch, null);
        } else {
            LOGGER.debug("Stow validation failed for lift position of " + inWorkInstruction.describeWi());
            return null;
        }
    }

    /**
     * Finds alternate stowage position and creates a new work instruction from the new position.
     * Returns  a workAssignment for Che so that it drops the container to alternate stowage position.
     *
     * @param inWorkAssignment - the workAssignment  that is aborted.
     * @throws BizViolation
     */
    @Nullable
    public static WorkAssignment redispatchToAlternateStowagePosition(@NotNull WorkAssignment inWorkAssignment) throws BizViolation {
        // Defaults to allowing a new instruction to be inserted when the move switches from a
        // transfer-zone destination to a yard one.
        return redispatchToAlternateStowagePosition(inWorkAssignment, true);
    }

    @Nullable
    public static WorkAssignment redispatchToAlternateStowagePosition(
        @NotNull WorkAssignment inWorkAssignment, boolean inAttemptCreateNewWi) throws BizViolation {
        // Every work instruction of the assignment is fetched; an assignment with none is not
        // redispatched.
        List<WorkInstruction> wis = getControlFinder().findWorkInstructionsForWorkAssignment(inWorkAssignment);
        if (wis.isEmpty()) {
            LOGGER.debug("No valid WorkInstruction present for WorkAssignment " + inWorkAssignment);
            return null ;
        }
        // Only the first two instructions can be considered; with two, the one carrying the
        // twin-lift leading unit becomes the lead.
        WorkInstruction leadingWi = getLeadingWi(wis);
        LocPosition plannedPos = leadingWi.getWiToPosition();
        LocPosition stowagePosition = getStowagePosition(leadingWi);
        // The twin is taken from the lead's companion link rather than from the fetched list, so a
        // single fetched instruction can still be handled as a twin lift.
        boolean isTwinLiftWi = leadingWi.getYcTwinCompanionWi() != null;
        WorkInstruction twinWi = isTwinLiftWi ? leadingWi.getYcTwinCompanionWi() : null;
        LocPosition twinPlannedPosition = isTwinLiftWi ? twinWi.getWiToPosition() : null;
        LocPosition twinStowagePosition = isTwinLiftWi ? getStowagePosition(twinWi) : null;
        LOGGER.debug("The leading " + leadingWi.describeWi());

        // The range is limited to the machine's zone within the stowage block. Without a range the
        // decker has nowhere to search, so the move is not redispatched.
        BlockRange deckingRange = getDeckingRange(leadingWi);
        if (deckingRange == null) {
            LOGGER.error("No decking range found for " + leadingWi.getWiChe() + " in " + getStowageBlock(leadingWi)
                    + ", not redispatching aborted move.");
            return null;
        }

        // Never returns null: when nothing is found it returns a ChosenSlot marked fail-to-deck,
        // which the branch below checks.
        ChosenSlot cSlot =
        		findAlternateStowagePosition(leadingWi, twinWi, plannedPos, twinPlannedPosition, deckingRange);
        String newSlot = null;
        String newTwinSlot = null;
        // A twin lift that cannot be decked as a pair is not sent back to the origin slots; both
        // instructions are system-bypassed for the machine and null is returned.
        if (cSlot.isFailToDeck()) {
            if(isTwinLiftWi) {
                LOGGER.debug("Unable to find twin slot. " + leadingWi.describeWi() + " and " + twinWi.describeWi() +
                        " will not go back to the origin slots");
                getControlManager().systemBypassIncompleteWis(inWorkAssignment.getWorkassignmentChe(), wis);
                return null;
            }
            // A single move falls back to its origin stowage slot, which must be validated again
            // because another unit may have taken it since the lift.
            newSlot = stowagePosition.getPosSlot();
            LOGGER.info("Rehandle decking failed to deck " + leadingWi.describeWi()
                    + " to another stowage position, will try to place the container back in its origin position " + newSlot);
            //Make sure that the original stowage position is still available
            IYardStowRequest stowRequest = runStowValidation(leadingWi.getWiUfv(), stowagePosition);
            if (stowRequest.isFailure()) {
                LOGGER.warn("Origin position " + newSlot + " for the aborted move is no longer valid, "
                        + leadingWi.describeWi() + " will not be redispatched, " + stowRequest);
                return null;
            }
        } else {
            newSlot = cSlot.getSlotName();
            // The twin slot name comes from the same ChosenSlot as the lead's, because twin
            // decking returns both positions in one result.
            newTwinSlot = isTwinLiftWi ? cSlot.getTwinSlotName() : null;
            String twinLogMessage = isTwinLiftWi ? " and new twin slot : " + newTwinSlot + " for " + twinWi.describeWi() : "" ;
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Redispatch to alternate stowage pos: Rehandle decking returned new slot : "
                        + newSlot + " for " + leadingWi.describeWi() + twinLogMessage);
            }
        }
        // In the fallback case newSlot is the origin slot, so the new position puts the container
        // back where it was lifted from. Orientation is taken from each unit's own stowage
        // position.
        LocPosition newPlannedPos = createYardPosition(leadingWi, newSlot, stowagePosition);
        LocPosition newTwinPlannedPos = isTwinLiftWi ? createYardPosition(twinWi, newTwinSlot, twinStowagePosition) : null;

        WorkInstruction wiToDispatch = leadingWi;
        WorkInstruction twinWiToDispatch = twinWi;
        // A new instruction is inserted only when allowed and when the old destination was a
        // transfer zone and the new one is not. For example, an aborted yard-to-transfer-zone move
        // now dropping in the yard gets a new instruction and the old one is bypassed; otherwise
        // the existing instructions are simply retargeted.
        if (inAttemptCreateNewWi && shouldCreateNewWi(plannedPos, newPlannedPos)) {
            wiToDispatch = createNewWiToDispatch(leadingWi, newPlannedPos, cSlot);
            twinWiToDispatch = isTwinLiftWi ? createNewWiToDispatch(twinWi, newTwinPlannedPos, cSlot) : null;
            // History is written only for a slot picked by the decker; a fallback to the origin
            // slot leaves no decking history record.
            if (!cSlot.isFailToDeck()) {
                if (isTwinLiftWi) {
                    updateDeckingHistoryForUfv(wiToDispatch.getWiUfv(), twinWiToDispatch.getWiUfv(),
                            cSlot, newPlannedPos, newTwinPlannedPos);
                } else {
                    updateDeckingHistoryForUfv(wiToDispatch.getWiUfv(), null, cSlot, newPlannedPos, null);
                }
            }
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Redispatch to alternate stowage pos: inserted a new work instruction " + wiToDispatch.describeWi()
                        + " before " + leadingWi.describeWi());
                LOGGER.info("Redispatching a new " + wiToDispatch.describeWi()
                        + " to drop the container to new position " + newPlannedPos.getPosSlot());
                if(isTwinLiftWi) {
                    LOGGER.info("Redispatch to alternate stowage pos: inserted a new twin " + twinWiToDispatch.describeWi()
                            + " before " + twinWi.describeWi());
                    LOGGER.info("Redispatching a new " + twinWiToDispatch.describeWi()
                            + " to drop the container to new position " + newTwinPlannedPos.getPosSlot());
                }
            }

        } else {
            // In-place branch: the existing lead and twin instructions keep their identity and
            // only their to-positions change, with history written first from the unchanged slot
            // result.
            if (!cSlot.isFailToDeck()) {
                UnitFacilityVisit twinUfv = twinWiToDispatch != null ? twinWiToDispatch.getWiUfv() : null;
                updateDeckingHistoryForUfv(wiToDispatch.getWiUfv(), twinUfv, cSlot, newPlannedPos, newTwinPlannedPos);
            }
            wiToDispatch.updateWiPosition(newPlannedPos);
            String twinLogMessage = "";
            if(isTwinLiftWi) {
                twinWiToDispatch.updateWiPosition(newTwinPlannedPos);
                twinLogMessage = "Redispatch to alternate twin stowage pos: updated to position for twin " + twinWiToDispatch.describeWi();
            }
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Redispatch to alternate stowage pos: updated to position for " + wiToDispatch.describeWi() +
                        "  " + twinLogMessage);
            }
        }

        // Both dispatched instructions are saved before the dispatch so that the dispatcher reads
        // the new positions.
        HibernateApi.getInstance().saveOrUpdate(wiToDispatch);
        if(isTwinLiftWi) {
            HibernateApi.getInstance().saveOrUpdate(twinWiToDispatch);
        }
        // The assignment to redirect is looked up from the original lead instruction, because a
        // newly created instruction belongs to no assignment yet.
        return redispatchAbortedMove(leadingWi.getWiCheWorkAssignment(), wiToDispatch, twinWiToDispatch);
    }

    private static WorkInstruction getLeadingWi(@NotNull List<WorkInstruction> inWis) {
        // A single instruction is the lead by default; in any larger list, entries after the
        // second are ignored.
        if (inWis.size() == 1) {
            return inWis.get(0);
        }
        return getLeadingWi(inWis.get(0), inWis.get(1));
    }

    /**
     * Twin lift - returns whichever of the two work instructions carries the leading unit
     */
    private static WorkInstruction getLeadingWi(@NotNull WorkInstruction inWi, @NotNull WorkInstruction inTwinWi) {
        // Whichever instruction owns the leading unit is returned; if the leading unit matches
        // neither, the second instruction is returned.
        UnitFacilityVisit leadingUfv = AscSchedulerUtils.findTwinLiftLeadingUfv(inWi, inTwinWi);
        return leadingUfv.equals(inWi.getWiUfv()) ? inWi : inTwinWi;
    }

    @NotNull
    private static LocPosition getStowagePosition(@NotNull WorkInstruction inWi) {
        // Same rule as the transfer-zone entry point: the from position if it is a protected yard
        // position, otherwise the to position.
        return inWi.getWiFromPosition().isProtectedYardPosition() ? inWi.getWiFromPosition() : inWi.getWiToPosition();
    }

    private static StackBlock getStowageBlock(@NotNull WorkInstruction inWi) {
        LocPosition stowagePosition = getStowagePosition(inWi);
        // May return null when the stowage bin has no owning block; getDeckingRange passes that on
        // to the zone lookup.
        return AscSchedulerUtils.getOwningBlock(stowagePosition.getPosBin());
    }

    /**
     * Taking the Che zone boundaries into account, returns the decking range for the Che and stowage block of
     * <code>inWi</code>, narrowed around the from position when the move goes to a transtainer transfer zone
     */
    private static BlockRange getDeckingRange(@NotNull WorkInstruction inWi) {
        Che che = inWi.getWiChe();
        StackBlock stowageBlock = getStowageBlock(inWi);
        // Starts from the block range that the machine's zone allows within the stowage block.
        BlockRange deckingRange = AscSchedulerUtils.getBlockRangeAccountingForCheZone(che, stowageBlock);
        StackBlock toBlock = AscSchedulerUtils.getOwningBlock(inWi.getWiToPosition().getPosBin());
        AbstractBin fromBin = inWi.getWiFromPosition().getPosBin();
        // When the move ends in a transtainer transfer-zone block, the rows are narrowed around
        // the section of the from bin, so the alternate slot stays near where the container was
        // lifted.
        if (toBlock != null && toBlock.isTranstainerTransferZoneBlock()) {
            deckingRange = adjustBlockRangeForTranstainerTz(deckingRange, fromBin);
        }
        return deckingRange;
    }

    @NotNull
    private static LocPosition createYardPosition(@NotNull WorkInstruction inWi, @NotNull String inNewSlotPosName
        ,@Nullable LocPosition inStowagePosition) throws BizViolation {
        // Orientation is copied from the original stowage position; a null orientation is logged
        // and carried into the new position.
        String stowagePositionOrientation =
        		inStowagePosition.getPosOrientation() == null ? null : inStowagePosition.getPosOrientation();
        if (stowagePositionOrientation == null) {
            LOGGER.warn("Original stowage position " + inStowagePosition +
                " orientation is null, creating alternate stowage position with orientation null");
        }
        return LocPosition.createYardPosition(
            ContextHelper.getThreadYard(), inNewSlotPosName, stowagePositionOrientation,
            inWi.getWiUfv().getBasicLength(), true);
    }

    @NotNull
    private static WorkInstruction createNewWiToDispatch(@NotNull WorkInstruction inOldWi,
                                                         @NotNull LocPosition inNewPos, @NotNull ChosenSlot inChosenSlot) {
        Che che = inOldWi.getWiChe();
        WiMoveStageEnum moveStage = inOldWi.getWiMoveStage();
        MoveHistory moveHistory = inOldWi.getWiMoveHistory();
        // Stage and history are captured before the dispatch fields are cleared, then the old
        // instruction is bypassed before its replacement is created, so the two are never both
        // active.
        ControlUtils.clearWiDispatchFields(che, inOldWi);
        systemBypassOldWi(inOldWi);
        // The replacement uses the same unit yard visit, queue and sequence rules as the drop-back
        // instruction in redispatchToLiftStowagePosition, but targets the newly chosen position.
        WorkInstruction newWiToDispatch = createWorkInstructionToNewPlannedPosition(inOldWi, inNewPos);
        // Door direction is read from the old instruction, because the rule compares its original
        // from and to blocks.
        DoorDirectionEnum doorDirection = getNewAlternateStowagePositionWiDoorDirection(inOldWi);
        updateNewWi(newWiToDispatch, che, moveStage, moveHistory, doorDirection);

        return newWiToDispatch;
    }

    private static void systemBypassOldWi(@NotNull WorkInstruction inWi) {
        // PLANNED together with SYSTEM_BYPASS takes the old instruction out of active work; it is
        // saved at once so that the bypass is stored before the new instruction is dispatched.
        inWi.updateWiMoveStage(WiMoveStageEnum.PLANNED);
        inWi.updateWiSuspendState(WiSuspendStateEnum.SYSTEM_BYPASS);
        HibernateApi.getInstance().saveOrUpdate(inWi);
    }

    private static void updateDeckingHistoryForUfv(@NotNull UnitFacilityVisit inUfv,
                                                   @Nullable UnitFacilityVisit inTwinUfv,
                                                   @NotNull ChosenSlot inChosenSlot,
                                                   @NotNull LocPosition inPlannedPos,
                                                   @Nullable LocPosition inTwinPlannedPos) {
        // update decking history record
        inChosenSlot.setDeckingType(DeckingTypeEnum.INTRABLOCK_RDCK_ASC_ABORT);
        DeckingHistory dhrecord = null;
        // Twin records are made with the overload taking true, one for each unit. Each record is
        // then given its own new position name and set to SELECTED.
        if(inTwinUfv != null && inTwinPlannedPos != null) {
        	dhrecord = inChosenSlot.createDeckingHistoryRecord(inUfv, true);
        	// create a new DeckingHistory record for twin
        	DeckingHistory twinDhrecord = inChosenSlot.createDeckingHistoryRecord(inTwinUfv, true);
        	twinDhrecord.setDhToPosName(inTwinPlannedPos.getPosName());
            twinDhrecord.setDhPhase(DeckingHistoryRecordPhaseEnum.SELECTED);

            DeckingTypeEnum.INTRABLOCK_RDCK_ASC_ABORT.getKey();
            LOGGER.debug(" Updating " + inTwinUfv.getPrimaryEqId() + " to new slot position [" +
                inChosenSlot.getTwinSlotName() + "] from the old position [" +
                inTwinUfv.getUfvLastKnownPosition().getPosSlot() + "]");

        } else {
        	dhrecord = inChosenSlot.createDeckingHistoryRecord(inUfv);
        }
        // The lead record always receives the lead's new position and SELECTED phase, in both the
        // twin and the single case.
        dhrecord.setDhToPosName(inPlannedPos.getPosName());
        dhrecord.setDhPhase(DeckingHistoryRecordPhaseEnum.SELECTED);
        LOGGER.debug(" Updating " + inUfv.getPrimaryEqId() + " to new slot position [" + inPlannedPos.getPosSlot()
        		 + "] from the old position [" + inUfv.getUfvLastKnownPosition().getPosSlot() + "]");
    }

    private static WorkInstruction createWorkInstructionToNewPlannedPosition(@NotNull WorkInstruction inOlWi, @NotNull LocPosition inNewPlannedPos) {
        // Shared by createNewWiToDispatch; the new instruction goes on the old one's queue using
        // the queue's last sequence number.
        return WorkInstruction.createWorkInstruction(inOlWi.getWiUyv(),
                inOlWi.calculateNewWiMoveNumberPrev(),
                inOlWi.getWiWorkQueue(),
                inOlWi.getWiWorkQueue().getLastSequenceNbr().intValue(), inNewPlannedPos);
    }

    private static void updateNewWi(@NotNull WorkInstruction inNewWi, @NotNull Che inChe
        ,@NotNull WiMoveStageEnum inWiMoveStage, @NotNull MoveHistory inWiMoveHistory
        ,@Nullable DoorDirectionEnum inWiDoorDirection) {
        // Dispatch fields are set for the machine first. Stage, move history and door direction
        // copied from the old instruction then override them, and the door direction may be null.
        getControlDispatcher().updateWorkInstructionDispatchFields(inNewWi, inChe, null);
        inNewWi.updateWiMoveStage(inWiMoveStage);
        inNewWi.updateWiMoveHistory(inWiMoveHistory);
        inNewWi.updateWiDoorDirection(inWiDoorDirection);
        // Runs the to-complete flag update on the new instruction alone, after all its fields are
        // set.
        InventoryControlUtils.performN4ToCompleteFlagSet(Collections.singletonList(inNewWi));
    }

    /**
     * In situations where user takes a container from bay system stacks and drops it to an alternate
     * bay system position, the new WI door direction will likely need to be set to opposite direction.
     * @param inOrigWi  : the original WI that will be replaced by new WI
     * @return DoorDirectionEnum : the door direction, possibly opposite to that of inOrigWi
     */
    @Nullable
    private static DoorDirectionEnum getNewAlternateStowagePositionWiDoorDirection(@NotNull final WorkInstruction inOrigWi) {
        // Without an original door direction nothing can be worked out, and the new instruction
        // gets a null direction.
        final DoorDirectionEnum origWiDoorDirection = inOrigWi.getWiDoorDirection();
        if (origWiDoorDirection == null) {
            LOGGER.error("original WI door direction is null, cannot calculate door direction for alternate stowage position WI, "
                    + inOrigWi);
            return null;
        }
        DoorDirectionEnum retVal = origWiDoorDirection;
        // Cardinal directions are kept unchanged; only non-cardinal ones can flip.
        if (!InventoryControlUtils.isCardinalDoorDirection(origWiDoorDirection)) {
            final LocPosition origWiToPos = inOrigWi.getWiToPosition();
            assert(origWiToPos != null);
            // A flip is considered only when the original destination was not a protected yard
            // position, and only when both from and to blocks and their directions are known.
            if (!origWiToPos.isProtectedYardPosition()) {
                final LocPosition origWiFromPos = inOrigWi.getWiFromPosition();
                if (origWiFromPos != null) {
                    final StackBlock fromPosBlock = AscSchedulerUtils.getOwningBlock(origWiFromPos.getPosBin());
                    final StackBlock toPosBlock = AscSchedulerUtils.getOwningBlock(origWiToPos.getPosBin());
                    if (fromPosBlock != null && toPosBlock != null) {
                        final CompassDirectionEnum fromPosBlockDirection = fromPosBlock.getStkblkDirection();
                        final CompassDirectionEnum toPosBlockDirection = toPosBlock.getStkblkDirection();
                        // When the two blocks face different ways, the relative door direction is
                        // reversed, so a container from one block keeps its physical door side in
                        // the other. Equal directions keep the original value.
                        if (fromPosBlockDirection != null && toPosBlockDirection != null
                                && !fromPosBlockDirection.equals(toPosBlockDirection)) {
                           retVal = DoorDirectionCommon.getOppositeDoorDirectionForNonCompassDirection(origWiDoorDirection);
                        }
                    }
                }
            }
        }
        return retVal;
    }

    private static SlotChoiceCompletionEvent findAlternateTzPosition(
    		@NotNull WorkInstruction inWorkInstruction, @NotNull LocPosition inStowagePos,
            LocPosition inOriginalPlannedTzPos, List<AbstractBin> inPreferredTzs, 
            @Nullable WorkInstruction inTwinWi) throws BizViolation{

        StackBlock stowageBlock = AscSchedulerUtils.getOwningBlock(inStowagePos.getPosBin());
        // A null return is read by the caller as a failed decking.
        if (stowageBlock == null) {
            LOGGER.error("Either from or the to position of an asc wi should be a stowage position ");
            return null;
        }
        List<Serializable> avoidStacks = new ArrayList<Serializable>();
        // Avoid the originally planned tz pos when trying to find an alternate position
        if (inOriginalPlannedTzPos != null) {
            // The original planned transfer-zone stack is avoided, so the decker cannot return the
            // position that was just aborted.
            avoidStacks.add(inOriginalPlannedTzPos.getPosBin().getPrimaryKey());
        }
        List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
        wiList.add(inWorkInstruction);
        Map<String, Object> rackValidationProperties = new HashMap<String, Object>();
        // With a twin, both instructions are decked together, and the rack validation properties
        // carry lift mode FULL and the twin's unit visit; they are passed to the decker only in
        // this case.
        if(inTwinWi != null) {
            wiList.add(inTwinWi);
            rackValidationProperties.put("agvLiftMode", CheLiftOperationalStatusEnum.FULL);
            rackValidationProperties.put("twinUFV",inTwinWi.getWiUfv());
        }
        TransferZoneDeckerInvoker tzDecker =
            new TransferZoneDeckerInvoker(wiList, stowageBlock.getBlockName(),
                inStowagePos.getPosBin(), getExistingQueueTimeWindow(inWorkInstruction),
                null, getPreferredTransferType(inOriginalPlannedTzPos), inPreferredTzs, avoidStacks, inTwinWi != null ? rackValidationProperties : null);
        tzDecker.setDeckAsTwins(inTwinWi != null);
        // Requires a transfer-point reservation, decks out of the block rather than into it, and
        // treats the preferred transfer-zone blocks as a hard rule instead of a soft one.
        tzDecker.setTpReservationRequired(true);
        tzDecker.setTransferringIntoBlock(false);
        tzDecker.setHardTzPreference(true);
        return tzDecker.invoke();
    }

    @NotNull
    protected static ChosenSlot findAlternateStowagePosition(
    		@NotNull WorkInstruction inWorkInstruction, @Nullable WorkInstruction inTwinWorkInstruction,
            @NotNull LocPosition inOriginalPlannedPos1, @Nullable LocPosition inOriginalPlannedPos2,
            @NotNull BlockRange inDeckingRange) throws BizViolation {
        // The machine is taken from the instruction's work assignment, and its last known position
        // drives the preferred starting row below.
        Che che = inWorkInstruction.getWiCheWorkAssignment().getWorkassignmentChe();
        List<Serializable> excludedStacks = new ArrayList<Serializable>();
        // Both originally planned stacks are excluded so that neither aborted destination is
        // offered again; avoidStacks stays empty.
        excludedStacks.add(inOriginalPlannedPos1.getPosBin().getPrimaryKey());
        if(inOriginalPlannedPos2 != null) {
        	excludedStacks.add(inOriginalPlannedPos2.getPosBin().getPrimaryKey());
        }
        List<Serializable> avoidStacks = new ArrayList<Serializable>();
        UnitFacilityVisit ufv = inWorkInstruction.getWiUfv();
        Long ufvGkey = ufv.getUfvGkey();
        // The solve is keyed by the lead unit's gkey only, and the result map is read back with
        // that same key, even for twin decking.
        List<Serializable> ufvKeyList = new ArrayList<Serializable>();
        ufvKeyList.add(ufvGkey);
        StackBlock stowageBlock = getStowageBlock(inWorkInstruction);
        final boolean isTwinDecking = inTwinWorkInstruction != null;
        // Row and column bounds come straight from the decking range. Whether allocations are
        // considered depends on the unit having an allocation range in the stowage block.
        IntraBlockDeckerSolveContext solveContext = new IntraBlockDeckerSolveContext(ufvKeyList, inDeckingRange.getBrBlock().getAbnGkey(),
                inDeckingRange.getBrFirstRowIndex().intValue(), inDeckingRange.getBrLastRowIndex().intValue(),
                inDeckingRange.getBrFirstColumnIndex().intValue(), inDeckingRange.getBrLastColumnIndex().intValue(), excludedStacks,
                avoidStacks, TimeFrame.IMMINENT, false, true, false, false, false, 0L, -1D, true, shouldConsiderAllocations(stowageBlock, ufv), isTwinDecking);
        // A value of -1 means no preferred row was found.
        long preferredRowIndex = getPreferredRowIndex(inWorkInstruction, che.getCheLastKnownLocPos(),
                inDeckingRange.getBrBlock().getAbnGkey());
        solveContext.setPreferredRowIndexToStartDecking(preferredRowIndex);
        LOGGER.debug("Invoking Rehandle Decker to find alternate slots");
        SlotChoiceCompletionEvent completionEvent = getControlManager().findRehandleDeckingSolution(solveContext);
        ChosenSlot chosenSlot = null;
        if (completionEvent != null) {
            List<ChosenSlot> cSlots = (List<ChosenSlot>) completionEvent.getChosenSlotMap().get(ufvGkey);
            if (cSlots != null && !cSlots.isEmpty()) {
                // The first slot is taken as the choice, and the full list is recorded as
                // penalties and alternatives in its decking details.
                chosenSlot = cSlots.get(0);
                chosenSlot.addPenaltiesAndAlternativeSlotsToDeckingDetails(cSlots);
            }
        }
        if (chosenSlot == null) {
            // No event, or no slots for the lead unit, gives a fail-to-deck marker instead of
            // null, so callers can test isFailToDeck safely.
            chosenSlot = new ChosenSlot(true);
        }
        if(!chosenSlot.isFailToDeck()) {
        	// For a chosen slot, each unit, lead and then twin, is checked against allocations,
        	// and a service event is recorded for each one that does not fit.
        	registerServiceEventIfDeckedOutsideAllocations(ufv, che, chosenSlot);
        	if(inTwinWorkInstruction != null) {
        		UnitFacilityVisit twinUfv = inTwinWorkInstruction.getWiUfv();
        		registerServiceEventIfDeckedOutsideAllocations(twinUfv, che, chosenSlot);
        	}
        }
        return chosenSlot;
    }
    
    private static QueueTimeWindow getExistingQueueTimeWindow(@NotNull WorkInstruction inWorkInstruction) {
        // Reservation jobs are looked up for this one instruction without time-window validation;
        // only the first job's window is used.
        List<Serializable> wiGkeys = Arrays.asList(inWorkInstruction.getPrimaryKey());
        Map<Serializable, List<QueueJob>> queueJobsMap =
        	getControlManager().findReservationJobsForWorkInstructions(wiGkeys, QueueTimeWindow.ValidationOption.NONE);
        List<QueueJob> reservations = queueJobsMap.get(inWorkInstruction.getPrimaryKey());
        QueueTimeWindow window = null;
        if(reservations != null && !reservations.isEmpty()) {
            window = reservations.get(0).getReservationWindow();
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("Found existing reservation time window for " + inWorkInstruction.describeWi() + ": " + ControlUtils.describeQueueTimeWindow(window));
            }
        }
        // Null when there is no reservation; the transfer zone decker receives it as is.
        return window;
    }

    /**
     * Decking should start either very close to the from position or the to position of an intrablock
     * move depending on the unit location and Che location.
     *
     * @param inWorkInstruction - intrablock move
     * @param inCheLastKnownPos - the last known location of the Che
     * @return - preferred starting row index
     */
    private static long getPreferredRowIndex(WorkInstruction inWorkInstruction, LocPosition inCheLastKnownPos,
            Serializable inBlockGkey) {
        StackBlock inBlock = StackBlock.hydrate(inBlockGkey);
        LocPosition toPos = inWorkInstruction.getWiToPosition();
        AbstractBin bin = inCheLastKnownPos.getPosBin();
        // Without a bin for the machine's last position there is no section to start from, so -1
        // is returned.
        if (bin == null) {
            LOGGER.debug("Redispatch on abort: CheLastKnownPosition does not have a valid pos bin");
            return -1;
        }

        // Machine at a transfer point and move to a transfer point: the block's transfer-zone
        // association picks the end row. ROWHIGH starts at the block's max row and ROWLOW at its
        // min row; any other association falls through to the section of the machine's bin.
        if (inCheLastKnownPos.isWatersideTransferPoint() || inCheLastKnownPos.isLandsideTransferPoint()) {
            //Che is at a TP and the move goes to the transfer zone: start decking close to the transfer zone
            if (toPos.isWatersideTransferPoint() || toPos.isLandsideTransferPoint()) {
                LOGGER.debug("Redispatch on abort: Move is to transfer zone, attempt to deck " +
                        inWorkInstruction.describeWi() + " close to transfer zone");
                // The level-2 ancestor of the destination bin is the block passed to the
                // association lookup.
                AbstractBin toBlock = toPos.getPosBin().findAncestorBinAtLevel(2);
                TZBlockAssociationEnum association =
                    AscSchedulerUtils.getTzAssociationForBlock(StackBlock.downcast(toBlock));
                if (TZBlockAssociationEnum.ROWHIGH.equals(association)) {
                    return inBlock.getMaxRow();
                } else if (TZBlockAssociationEnum.ROWLOW.equals(association)) {
                    return inBlock.getMinRow();
                }
            }
        } else if (toPos.isProtectedYardPosition()) {
            //Che is not at a TP: start decking close to the original planned position
            LOGGER.debug("Redispatch on abort: Attempt to deck " + inWorkInstruction.describeWi()
                    + " close to its original planned position.");
            // Machine away from a transfer point with a yard destination: decking starts from the
            // section of the planned to-position instead of the machine's bin.
            bin = toPos.getPosBin();
        }

        // The level-3 ancestor is the section, and its row index becomes the preferred start. For
        // example, a bin in a section with row index 7 returns 7, and a bin without a section
        // returns -1.
        AbstractBin section = bin.findAncestorBinAtLevel(3);
        if (section == null) {
            return -1;
        }
        Long preferredRowIndex = (Long)section.getFieldValue(BlockField.ASN_ROW_INDEX);
        LOGGER.debug("Redispatch on abort: Found preferred section to start decking: " + preferredRowIndex);
        return preferredRowIndex;
    }

    private static QueueServerClass getPreferredTransferType(LocPosition inPosition) {
    	// Without an original transfer-zone position the request asks for an undefined transfer
    	// type; otherwise asynchronous or synchronous follows the original transfer point.
    	if(inPosition == null) {
    		return QueueServerClass.getUndefinedTransferTypeRequest();
    	}
        if (inPosition.isAsynchronousTp()) {
        	return QueueServerClass.getAsynchronousTransferType();
        }
        return QueueServerClass.getSynchronousTransferType();
    }

    private static boolean shouldCreateNewWi(LocPosition inPrevPlannedPosition, LocPosition inNewPlannedPosition) {
        // Only a switch from a transfer-zone destination to a non-transfer-zone one needs a new
        // instruction. Yard-to-yard and any new transfer-zone destination reuse the existing one.
        if (inPrevPlannedPosition.isTransferZone() && !inNewPlannedPosition.isTransferZone()) {
            return true;
        } else {
            return false;
        }
    }

    private static WorkAssignment redispatchAbortedMove(WorkAssignment inAbortedWa, WorkInstruction inWorkInstruction,
                                                        @Nullable WorkInstruction inTwinWorkInstruction) throws BizViolation {
        List<CheUnitAssignment> cheAssignments = new ArrayList<CheUnitAssignment>();
        // One assignment per instruction, lead first; the twin's assignment is added only when a
        // twin is given.
        CheUnitAssignment cheUnitAssignment = createCheUnitAssignement(inWorkInstruction);
        cheAssignments.add(cheUnitAssignment);
        if(inTwinWorkInstruction != null) {
            CheUnitAssignment twinCheUnitAssignment = createCheUnitAssignement(inTwinWorkInstruction);
            cheAssignments.add(twinCheUnitAssignment);
        }
        Che che = inAbortedWa.getWorkassignmentChe();
        // Dispatches to the machine of the aborted assignment with purpose LADEN_REDIRECT; the
        // returned assignment is what every public entry point hands back.
        return getControlDispatcher().dispatch(cheAssignments, che.getCheGkey(), WaMovePurposeEnum.LADEN_REDIRECT);
    }

    private static IYardStowRequest runStowValidation(@NotNull UnitFacilityVisit inUfv, @NotNull LocPosition inPosition) {
        // A validator bean is fetched for each call and given a single request: unit, bin and tier
        // of the position to check.
        IDispatchYardStowValidator validator =
            (IDispatchYardStowValidator) PortalApplicationContext.getBean("dispatchYardStowValidator");
        validator.addRequestForUfv(inUfv.getUfvGkey(), inPosition.getPosBin().getAbnGkey(), inPosition.getPosTier());
        return validator.runValidation();
    }

    private static CheUnitAssignment createCheUnitAssignement(@NotNull WorkInstruction inWi) {
        LocPosition toPosition = inWi.getWiToPosition();
        CheUnitAssignment cheUnitAssignment =
        new CheUnitAssignment(inWi.getWiUyv().getUyvGkey(), toPosition);
        // Redecking is set to NONE so that the dispatch does not re-deck the destination just
        // chosen here.
        cheUnitAssignment.setTransferZoneRedeckingPreference(TransferZoneRedeckingPreference.NONE);
        cheUnitAssignment.setWorkQueueName(inWi.getWiWorkQueue().getWqName());
        return cheUnitAssignment;
    }

    /**
     * Adjusts the input range's min/max row to account for the section row index of the from position bin
     * for a transtainer TZ.  The row range is set at the configured tolerance from each side of
     * the section row index.
     *
     * @param inBlockRange original range using the mins and max's of the configured zones
     * @param inFromBin    from position bin
     * @return adjusted range for transtainer TZ
     */
    protected static BlockRange adjustBlockRangeForTranstainerTz(BlockRange inBlockRange, @NotNull AbstractBin inFromBin) {
        int allowedDeckingTolerance = 0;
        // The tolerance comes from an EC parameter; an empty or missing value leaves it at 0, and
        // a non-numeric value makes Integer.valueOf throw NumberFormatException.
        String deckingToleranceParamValue = ArgoXpsUtils.getEcParameterValue("ASCDRT");
        if (!StringUtils.isEmpty(deckingToleranceParamValue)) {
            allowedDeckingTolerance = Integer.valueOf(deckingToleranceParamValue);
        }
        int sectionRowIndex = getSectionRowIndex(inFromBin);
        // If the from bin has no section, the zone range is returned unchanged.
        if (sectionRowIndex == -1) {
            LOGGER.warn("Invalid section row index found for " + inFromBin + " using the same decking range");
            return inBlockRange;
        }

        // The rows are clamped to the section row plus or minus the tolerance, inside the zone
        // range. For example, section row 10 with tolerance 2 and zone rows 9 to 30 gives rows 9
        // to 12; with tolerance 0 only row 10 remains.
        int adjustedMinRowIndex = sectionRowIndex - allowedDeckingTolerance;
        int adjustedMaxRowIndex = sectionRowIndex + allowedDeckingTolerance;
        int newMinRowIndex = Math.max(inBlockRange.getBrFirstRowIndex().intValue(), adjustedMinRowIndex);
        int newMaxRowIndex = Math.min(inBlockRange.getBrLastRowIndex().intValue(), adjustedMaxRowIndex);
        // Columns and tiers are copied unchanged from the input range; only the row bounds are
        // narrowed.
        BlockRange adjustedRange = new BlockRange(inBlockRange.getBrBlock(), newMinRowIndex, newMaxRowIndex,
                inBlockRange.getBrFirstColumnIndex(), inBlockRange.getBrLastColumnIndex(),
                inBlockRange.getBrFirstTierIndex(), inBlockRange.getBrLastTierIndex());
        LOGGER.info("Adjusted decking row range as : " + newMinRowIndex + " to " + newMaxRowIndex);
        return adjustedRange;
    }

    private static int getSectionRowIndex(@NotNull AbstractBin inBin) {
        // The level-3 ancestor is downcast to a section; a failed downcast returns -1, which the
        // caller treats as an invalid index.
        AbstractBin abstractSectionBin = inBin.findAncestorBinAtLevel(3);
        AbstractSection section = (AbstractSection) HibernateApi.getInstance().downcast(abstractSectionBin, AbstractSection.class);
        if (section != null) {
            return section.getAsnRowIndex().intValue();
        }
        return -1;
    }

    private static boolean shouldConsiderAllocations(@NotNull StackBlock inStackBlock,
    					@NotNull UnitFacilityVisit inUfv) {
        boolean considerAllocations = false;
        AllocationsManager alManager = (AllocationsManager) Roastery.getBean("allocationsManager");
        // All allocation ranges of the unit are fetched, and the result is whether any of them
        // lies in this block; the considerAllocations local is not used.
        List<AllocationRange> allocationRanges = alManager.findAllAllocationRangesForUfv(inUfv.getUfvGkey(), true);
        return YardUtils.blockHasAllocationRange(allocationRanges, inStackBlock);
	}

    private static void registerServiceEventIfDeckedOutsideAllocations(@NotNull UnitFacilityVisit inUfv, 
    				@NotNull Che inChe, @NotNull ChosenSlot inChosenSlot) throws BizViolation {
    	// The short form always checks the main stack and slot name of the chosen slot.
    	registerServiceEventIfDeckedOutsideAllocations(inUfv, inChe, inChosenSlot, false);
    }
    
    private static void registerServiceEventIfDeckedOutsideAllocations(@NotNull UnitFacilityVisit inUfv, 
    			@NotNull Che inChe, @NotNull ChosenSlot inChosenSlot, boolean inForTwin) throws BizViolation {
    	IYardDeckingDataAccessorProvider dataAccessorProvider =
            (IYardDeckingDataAccessorProvider) PortalApplicationContext.getBean("yardDeckingDataAccessorProvider");
		IYardDeckingDataAccessor dataAccessor = dataAccessorProvider.getYardDeckingDataAccessor();
        // inForTwin picks between the twin stack or slot and the main stack or slot; the stack key
        // is cast to Long for the accessor.
        Serializable stackKey = inForTwin? inChosenSlot.getTwinStackKey(): inChosenSlot.getStackKey();
		boolean fitsAllocation =
                dataAccessor.doesSlotFitAllocations ((Long)stackKey, inChosenSlot.getTier(), inUfv.getUfvGkey());
		// The event is recorded only when the slot, tier and unit fail the allocation check; a
		// slot that fits writes nothing.
		if (!fitsAllocation) {
			String slotName = inForTwin? inChosenSlot.getTwinSlotName() : inChosenSlot.getSlotName();
			LOGGER.trace("Detected " + slotName + " does not fit allocations for " + inUfv.getPrimaryEqId() + ".");
			LOGGER.trace("Recording service event CHE_REHANDLED_UNIT_WITHOUT_ALLOCATION");
			InventoryServicesUtils.recordServiceEventOnCheException(
                inChe, inUfv, EventType.resolveIEventType(EventEnum.CHE_REHANDLED_UNIT_WITHOUT_ALLOCATION),
                    REHANDLE_DECKED_NOT_CONSIDERING_ALLOCATIONS);
		}
	}

    @NotNull private static IServicesFinder getServicesFinder() {
        // Fetches the services finder bean by name on each call.
        return (IServicesFinder) Roastery.getBean("servicesFinder");
    }

    /**
     * Shared logger, used by every static method above for info, debug, warn and trace messages.
     */
    private final static Logger LOGGER = Logger.getLogger(AscRedispatchHandler.class);
}
