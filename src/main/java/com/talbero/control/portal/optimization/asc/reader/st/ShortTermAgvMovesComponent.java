/*
 * Turns AGV work instructions for the ASC block into scheduler candidate moves, attaching an
 * AscMove entity to each and deciding inclusion by where the move starts and ends. Moves with both
 * ends in the block or its transfer zones get waypoints from their cached positions. Outbound
 * moves leaving the block go through the transfer zone decker, which stores an
 * AscInitiatedMoveInfo with the decked destination on the move. Inbound moves from outside are
 * excluded by default. doRun accepts ordinary included moves first and only then checks the
 * deferred initiated moves against that accepted set, so the two loops must stay in this order.
 */
package com.talbero.control.portal.optimization.asc.reader.st;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.portal.optimization.asc.CandidateMoveState;
import com.talbero.control.portal.optimization.asc.ICandidateMove;
import com.talbero.control.portal.optimization.asc.reader.AbstractWorkInstructionComponent;
import com.talbero.control.portal.optimization.asc.reader.AscInitiatedMoveComponent;
import com.talbero.control.portal.optimization.asc.reader.IAscModelReaderContext;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.util.AscInitiatedMoveInfo;
import com.talbero.control.business.asc.reader.AscSchedulerAgvUtil;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.spatial.business.atoms.BinNameTypeEnum;
import com.talbero.yard.business.decking.SlotChoiceCompletionEvent;
import com.talbero.yard.business.decking.TransferZoneDeckerInvoker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ShortTermAgvMovesComponent extends AbstractWorkInstructionComponent {

    @Override
    protected void doRun(final IAscModelReaderContext inContext) throws BizViolation {
        final List<ICandidateMove> includedInitiatedMoves = new ArrayList<>();
        // Each queried candidate gets its entity found or created before maybeInclude, because the
        // outbound check reads that entity's gkey and scheduler flag.
        for (ICandidateMove m : getCandidateMovesFromWiQuery()) {
            WorkInstruction wi = m.getWorkInstruction();
            AscMove ascMove = findOrCreateAscMove(wi);
            m.setAscMoveEntity(ascMove);
            maybeInclude(m);
            if (m.isIncluded()) {
                // Only deckOutboundMove sets INITIATED_MOVE_INFO, so included moves carrying it
                // are outbound decked moves and are held back for the second loop.
                if (m.containsOptionalProperty(INITIATED_MOVE_INFO, AscInitiatedMoveInfo.class)) {
                    includedInitiatedMoves.add(m);
                }
                else {
                    // updateAscMoveFields dereferences both waypoints, so they are asserted first.
                    assertNotNull("must have start waypoint", m.getStartWaypoint());
                    assertNotNull("must have end waypoint", m.getEndWaypoint());
                    updateAscMoveFields(m);
                    acceptCandidateMove(m);
                }
            }
        }
        // initiated moves are evaluated after all other moves have been accepted
        for (ICandidateMove move : includedInitiatedMoves) {
            // The destination was set by deckOutboundMove just before the move was marked
            // included, so it is present here.
            LocPosition destination = ((AscInitiatedMoveInfo) move.getOptionalProperty(INITIATED_MOVE_INFO)).getLocPosition();
            // Only non-rack (direct transfer) destinations are accepted in this loop; a rack
            // destination leaves the move in whatever state maybeInclude gave it.
            if (!isSlotChoiceDestinationRack(destination)) {
                // The cover check compares against moves already accepted, which is why it can
                // only run after the first loop has finished.
                if (moveDoesNotCoverAnotherMove(move)) {
                    LOGGER.debug("asc initiated move planned to direct transfer slot and does not cover any moves - ok");
                    assertNotNull("must have start waypoint", move.getStartWaypoint());
                    assertNotNull("must have end waypoint", move.getEndWaypoint());
                    updateAscMoveFields(move);
                    acceptCandidateMove(move);
                }
                else {
                    LOGGER.debug("asc initiated move planned to direct transfer slot but does cover other planned move - rejecting");
                    move.setStateExcluded("cannot plan ASC initiated move from on top of other planned moves");
                }
            }
        }
    }

    /**
     * Branches on the cached block flags: origin and destination both in block gives an included
     * move with waypoints; origin only is outbound; origin outside is inbound, whatever the
     * destination.
     */
    protected void maybeInclude(ICandidateMove inMove) {
        LocPosition wiToPosition = inMove.getWiToPositionCached();
        LocPosition wiFromPosition = inMove.getWiFromPositionCached();
        boolean isDestinationInBlock = inMove.isWiDestinationInAscBlock();
        boolean isOriginInBlock = inMove.isWiOriginInAscBlock();
        if (isOriginInBlock) {
            if (isDestinationInBlock) {
                // both endpoints are in the block or its transfer zones
                inMove.setStateIncluded("both endpoints of the move are in the block or transfer zones");
                final IAscWaypoint startWaypoint = _waypointFactory.createWaypointForLocPosition(wiFromPosition);
                inMove.setStartWaypoint(startWaypoint);
                IAscWaypoint endWaypoint = _waypointFactory.createWaypointForLocPosition(wiToPosition);
                inMove.setEndWaypoint(endWaypoint);
            }
            else {
                // outbound: origin in the block, destination outside of it
                getLogger().debug("outbound move, destination outside of asc blocks " + inMove);
                handleOutboundMoveDestinationOutsideBlock(inMove);
            }
        }
        else {
            // inbound: origin outside of the block
            getLogger().debug("inbound move, origin outside of asc blocks " + inMove);
            handleInboundMoveOriginOutsideBlock(inMove);
        }
    }

    /**
     * Outbound moves are decked only when the entity is persisted and scheduler-managed; otherwise
     * the move is excluded without calling the decker.
     */
    protected void handleOutboundMoveDestinationOutsideBlock(ICandidateMove inMove) {
        if (isOutboundMoveIncludedInSchedule(inMove)) {
            //Do the TZ Decking for the dest of the AGV.
            deckOutboundMove(inMove);
            // deckOutboundMove sets the state on each path and marks the move included only after
            // storing the info and its LocPosition, so both reads below have values.
            if (inMove.isIncluded()) {
                final AscInitiatedMoveInfo moveInfo = (AscInitiatedMoveInfo) inMove.getOptionalProperty(INITIATED_MOVE_INFO);
                IAscWaypoint endWaypoint = _waypointFactory.createWaypointForLocPosition(moveInfo.getLocPosition());
                inMove.setEndWaypoint(endWaypoint);
                IAscWaypoint startWaypoint = _waypointFactory.createWaypointForLocPosition(inMove.getWiFromPositionCached());
                inMove.setStartWaypoint(startWaypoint);
            }
        }
        else {
            inMove.setStateExcluded("outbound agv move is not managed by the imminent dispatch scheduler");
        }
    }

    /**
     * Returns true if the associated move entity is persisted and managed by the imminent dispatch scheduler
     */
    protected boolean isOutboundMoveIncludedInSchedule(ICandidateMove inMove) {
        // A null gkey means the entity has not been saved yet, as for a move just created by
        // findOrCreateAscMove.
        AscMove moveEntity = inMove.getAscMoveEntity();
        return moveEntity.getAscmoveGkey() != null
                && moveEntity.isManagedByImminentDispatchScheduler();
    }

    // The work instruction of an inbound move has no destination in the block yet, so the move is excluded
    protected void handleInboundMoveOriginOutsideBlock(ICandidateMove inMove) {
        inMove.setStateExcluded("inbound agv move, work instruction has not been split yet");
    }

    /**
     * Copies the move onto its entity; both waypoints must already be set, the bin gkey is cast to
     * Long and the tier index widened to long.
     */
    protected void updateAscMoveFields(final ICandidateMove inMove) {
        final WorkInstruction wi = inMove.getWorkInstruction();
        final AscMove ascMove = inMove.getAscMoveEntity();
        ascMove.setAscmoveYard(_yard);
        ascMove.setAscmoveBlockGkey(_mainStowageBlock.getAbnGkey());
        ascMove.setAscmoveWorkInstructionGkey(wi.getWiGkey());
        ascMove.setAscmoveTimeHorizon(ControlAscTimeHorizonEnum.IMMINENT);
        IAscWaypoint startWaypoint = inMove.getStartWaypoint();
        ascMove.setAscmoveOriginYardStackGkey((Long) startWaypoint.getBinGkey());
        ascMove.setAscmoveOriginTier((long) startWaypoint.getCoordinates().getTierIndex());
        IAscWaypoint endWaypoint = inMove.getEndWaypoint();
        ascMove.setAscmoveDestYardStackGkey((Long) endWaypoint.getBinGkey());
        ascMove.setAscmoveDestTier((long) endWaypoint.getCoordinates().getTierIndex());
        // Transfer type and purpose both depend on isInbound, that is, on whether the end waypoint
        // is in the main stowage block.
        ControlHorizTransferTypeEnum transferType = findTransferType(inMove);
        ascMove.setAscmoveTransferType(transferType);
        WaMovePurposeEnum movePurpose = findMovePurpose(inMove);
        ascMove.setAscmovePurpose(movePurpose);
        // Initiated moves take their interchange time from the decker window; others estimate it
        // from the neighbouring work instruction.
        if (inMove.containsOptionalProperty(INITIATED_MOVE_INFO, AscInitiatedMoveInfo.class)) {
            ascMove.setAscmoveIsInitiated(Boolean.TRUE);
            ascMove.setAscmoveInterchangeTime(findTransferTimeForInitiatedMove(inMove));
        }
        else {
            ascMove.setAscmoveIsInitiated(Boolean.FALSE);
            ascMove.setAscmoveInterchangeTime(findTransferTime(inMove));
        }
    }

    /**
     * The end of the updated reservation is preferred; without one, the end of the input window is
     * used, and a null result fails the assertion.
     */
    protected Date findTransferTimeForInitiatedMove(@NotNull ICandidateMove inCandidateMove) {
        final AscInitiatedMoveInfo initiatedMove = (AscInitiatedMoveInfo) inCandidateMove.getOptionalProperty(INITIATED_MOVE_INFO);
        final Date transferTime;
        if (initiatedMove.hasUpdatedWindow()) {
            transferTime = initiatedMove.getUpdatedWindow().getReservationEnd();
        }
        else {
            transferTime = initiatedMove.getInputWindow().getEnd();
        }
        LOGGER.debug("Transfer time for ASC initiated move is " + transferTime);
        assertNotNull("any accepted asc initiated move should have an end time for the time window: " + inCandidateMove, transferTime);
        return transferTime;
    }

    protected WaMovePurposeEnum findMovePurpose(final ICandidateMove inMove) {
        return isInbound(inMove) ? WaMovePurposeEnum.TRANSFER_IN : WaMovePurposeEnum.TRANSFER_OUT;
    }

    /**
     * Judged from the end waypoint alone: a move ending in the main stowage block is inbound,
     * anything else outbound.
     */
    protected boolean isInbound(final ICandidateMove inMove) {
        //it is sufficient to just check the end waypoint here
        return inMove.getEndWaypoint().isInMainStowageBlock();
    }

    /**
     * Inbound from a rack gives ASYNC_PUT_HARD, or SYNC_SOFT for a reefer; outbound to a rack
     * gives ASYNC_FETCH_SOFT; a non-rack transfer waypoint gives SYNC_SOFT either way. For
     * example, a non-reefer unit coming in from a rack gives ASYNC_PUT_HARD.
     */
    @NotNull
    protected ControlHorizTransferTypeEnum findTransferType(final ICandidateMove inMove) {
        if (isInbound(inMove)) {
            //in bound
            IAscWaypoint tzWaypoint = inMove.getStartWaypoint();
            boolean isRack = isRack(tzWaypoint);
            if (isRack) {
                final UnitFacilityVisit ufv = inMove.getUfv();
                // A move without a unit visit is treated as non-reefer.
                if (ufv != null && AscSchedulerUtils.isReefer(ufv)) {
                    LOGGER.debug("inbound reefer in rack has transfer type SYNC_SOFT");
                    return ControlHorizTransferTypeEnum.SYNC_SOFT;
                }
                return ControlHorizTransferTypeEnum.ASYNC_PUT_HARD;
            }
            else {
                return ControlHorizTransferTypeEnum.SYNC_SOFT;
            }
        } //end inbound
        else {
            //outbound
            IAscWaypoint tzWaypoint = inMove.getEndWaypoint();
            boolean isRack = isRack(tzWaypoint);
            if (isRack) {
                return ControlHorizTransferTypeEnum.ASYNC_FETCH_SOFT;
            }
            else {
                return ControlHorizTransferTypeEnum.SYNC_SOFT;
            }
        }
    }

    /**
     * Inbound moves estimate from the previous (delivering) work instruction and outbound moves
     * from the next one; any case still null falls back to the default for unknown cases.
     */
    protected Date findTransferTime(final ICandidateMove inMove) {
        final WorkInstruction ascWi = inMove.getWorkInstruction();
        Date transferTime = null;
        if (isInbound(inMove)) {
            final WorkInstruction previous = ascWi.getPreviousWorkInstruction();
            if (previous == null) {
                LOGGER.warn("findTransferTime, cannot locate previous work instruction for " + ascWi);
            }
            else {
                transferTime = findTransferTimeForInboundItv(previous);
            }
            // This also runs when a previous work instruction exists but gave no estimate, so a
            // unit already in the transfer zone gets the ready default.
            if (transferTime == null && isUfvInTransferZone(ascWi.getWiUfv())) {
                LOGGER.debug("findTransferTime for inbound move: unit is already in transfer zone, transfer may proceed immediately: " + ascWi);
                transferTime = getDefaultTransferTimeForReadyInboundMove();
            }
        }
        else {
            //it is outbound
            final WorkInstruction next = ascWi.getNextWorkInstruction();
            if (next == null) {
                LOGGER.warn("findTransferTime, cannot locate next work instruction for " + ascWi);
            }
            else {
                transferTime = findTransferTimeForOutboundItv(next);
            }
        }
        if (transferTime == null) {
            transferTime = getDefaultTransferTimeForUnknownCases();
            LOGGER.warn("transfer time estimate was null, using default value of: " + transferTime);
        }
        return transferTime;
    }

    /**
     * Asks the transfer zone decker for a slot for this single work instruction around its planned
     * fetch time, then records the slot, window and matching reservation on the move. Any
     * throwable is logged and excludes the move.
     */
    private void deckOutboundMove(ICandidateMove inMove) {
        WorkInstruction outboundWi = inMove.getWorkInstruction();

        try {
            final AscSchedulerAgvUtil agvUtil = new AscSchedulerAgvUtil();
            Date adjustedEmt = agvUtil.getAgvPlannedFetchTime(outboundWi, outboundWi.getWiEstimatedMoveTime());
            // Without a planned fetch time there is no window to give the decker, so the move is
            // excluded.
            if (adjustedEmt == null) {
                //this is not a feasible move
                inMove.setStateExcluded("planned fetch time could not be calculated " + outboundWi);
                return;
            }
            // window of 15 seconds on either side of the planned fetch time
            Date windowStart = new Date(adjustedEmt.getTime() - TimeUnit.MILLISECONDS.convert(15L, TimeUnit.SECONDS));
            Date windowEnd = new Date(adjustedEmt.getTime() + TimeUnit.MILLISECONDS.convert(15L, TimeUnit.SECONDS));
            QueueTimeWindow queueTimeWindow = new QueueTimeWindow(windowStart, windowEnd);
            LOGGER.debug("time windows passed to tz decker [start=" + windowStart + "; end=" + windowEnd + "]");

            // A twin in a different block forces a synchronous transfer request; otherwise an
            // asynchronous one is made.
            boolean requiresDirectTransfer = AscInitiatedMoveComponent.hasTwinFromDifferentBlock(inMove);
            // Counted before invoking, so attempts that return null, fail to deck or throw are
            // counted too.
            _tzDeckerInvocationCount += 1;
            //Note that this is a single unit deck.
            TransferZoneDeckerInvoker tzDecker = new TransferZoneDeckerInvoker(Arrays.asList(outboundWi),
                    _mainStowageBlock.getBlockName(),
                    _mainStowageBlock,
                    queueTimeWindow,
                    null,
                    requiresDirectTransfer ? QueueServerClass.getSynchronousTransferTypeRequest(true) :
                    QueueServerClass.getAsynchronousTransferTypeRequest(false),
                    false,
                    false,
                    null, false, null, null);
            SlotChoiceCompletionEvent slotChoice = tzDecker.invoke(false);
            if (slotChoice == null) {
                inMove.setStateExcluded("transfer zone decker slot choice is null");
                return;
            }
            if (slotChoice.isFailedToDeck()) {
                inMove.setStateExcluded("transfer zone failed to deck " + outboundWi);
                return;
            }
            final QueueJob updatedReservation;
            List<QueueJob> updatedReservations = slotChoice.getUpdatedReservations();
            QueueJob updatedReservationCandidate = null;
            // Picks the reservation whose client key is this work instruction's gkey; if several
            // match the last one wins, and if none match the reservation stays null.
            for (QueueJob updatedReservation1 : updatedReservations) {
                if (outboundWi.getWiGkey().equals(updatedReservation1.getClientKey())) {
                    updatedReservationCandidate = updatedReservation1;
                }
            }
            updatedReservation = updatedReservationCandidate;
            final Date updatedReservationStart = updatedReservation == null ? null : updatedReservation.getReservationStart();
            final Date updatedReservationEnd = updatedReservation == null ? null : updatedReservation.getReservationEnd();
            LOGGER.debug("Evaluating the initiated move [" + ControlManagerPea.describeWi(outboundWi) + "; unit=" + outboundWi.getPrimaryEqId() + "; slot=" + slotChoice.getChosenSlot() + "; updated start=" + updatedReservationStart + "; updated end=" + updatedReservationEnd + "]");
            final AscInitiatedMoveInfo ascInitiatedMoveInfo = new AscInitiatedMoveInfo(slotChoice, queueTimeWindow, updatedReservation);
            // The info is stored before the slot is resolved, so a move excluded below still
            // carries it, but without a LocPosition.
            inMove.setOptionalProperty(INITIATED_MOVE_INFO, ascInitiatedMoveInfo);
            LocPosition locPosition = this.convertSlotChoiceToLocPosition(outboundWi, slotChoice);
            if (locPosition == null) {
                inMove.setStateExcluded("cannot resolve loc position: " + slotChoice);
                return;
            }

            ascInitiatedMoveInfo.setLocPosition(locPosition);
            inMove.setStateIncluded("asc outbound move tz-decked to: " + slotChoice);
        } catch (Throwable t) {
            final String message = "failed in deckOutboundMove(): " + outboundWi + "; " + t;
            LOGGER.error(message, t);
            inMove.setStateExcluded(message);
        }
    }

    protected boolean isSlotChoiceDestinationRack(LocPosition inDestLocPos) {
        return inDestLocPos.isRack();
    }

    /**
     * Returns false if an accepted, non-initiated move starts in the same bin at a lower tier than
     * this move's start. For example, an initiated move from tier 3 over an accepted move from
     * tier 1 in the same bin gives false; an equal tier does not count.
     */
    protected boolean moveDoesNotCoverAnotherMove(ICandidateMove inMove) {
        boolean noMoveCovered = true;

        LocPosition inStartLocPos = inMove.getWiFromPositionCached();
        assertNotNull(inStartLocPos);

        for (ICandidateMove candidateMove : this.getContext().getCandidateMoves().filter(CandidateMoveState.ACCEPTED)) {
            LocPosition candStartLocPos = candidateMove.getWiFromPositionCached();
            assertNotNull(candStartLocPos);

            // Ensure the move is in the same block
            if (inStartLocPos.getPosBin().getAbnGkey().equals(candStartLocPos.getPosBin().getAbnGkey())) {
                // Other initiated moves are skipped, so initiated moves never block each other
                // here.
                if (candidateMove.containsOptionalProperty(INITIATED_MOVE_INFO, AscInitiatedMoveInfo.class)) {
                    continue;
                }
                // if the candidate move is in the same block, check the tiers
                LOGGER.debug("Checking position: " +
                        inStartLocPos.getPosBin().getBinNameWithTier(BinNameTypeEnum.STANDARD, inStartLocPos.getPosTier().toString()) +
                        " covers: " + candStartLocPos.getPosBin().getBinNameWithTier(BinNameTypeEnum.STANDARD, candStartLocPos.getPosTier().toString()));

                if (candStartLocPos.getPosTier() < inStartLocPos.getPosTier()) {
                    // Move would cover an already accepted candidate
                    LOGGER.debug("ASC Initiated move would cover planned move " + candidateMove);
                    noMoveCovered = false;
                    break;
                }
            }
        }
        return noMoveCovered;
    }

    @Override
    protected String getComponentId() {
        return COMPONENT_ID;
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    /**
     * Number of decker invocations made by this instance so far.
     */
    public int getTzDeckerInvocationCount(){
        return _tzDeckerInvocationCount;
    }

    private int _tzDeckerInvocationCount = 0;

    /**
     * Key under which the AscInitiatedMoveInfo from the decker is stored on a candidate move.
     */
    private static final String INITIATED_MOVE_INFO = "INITIATED_MOVE_INFO";
    private static final String COMPONENT_ID = "AGV_MOVE_COMPONENT";
    private static final Logger LOGGER = Logger.getLogger(ShortTermAgvMovesComponent.class);
}
