/*
 * beforeProcess caches the main stowage block, the waypoint factory and the candidate move
 * collection from the context, and doRun and every helper read only these cached fields, so
 * beforeProcess must run before doRun. doRun walks the eligible moves in order, calling
 * attemptToDeckAscInitiatedMove and then acceptInitiatedMove for each move that decking left
 * included. Decking stores an AscInitiatedMoveInfo on the move under INITIATED_MOVE_INFO. The
 * destination, rack, transfer time and acceptance steps read it back, and the destination check
 * writes the resolved LocPosition into it. Each state change on a move (excluded, included,
 * accepted, deleted) records the reason that led to it.
 */
package com.talbero.control.business.asc.reader;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.agv.TwinTransferTypeResolver;
import com.talbero.control.business.asc.candidate.CandidateMoveState;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.candidate.ICandidateMoveCollection;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.decking.SlotChoiceCompletionEvent;
import com.talbero.yard.business.decking.TransferZoneDeckerInvoker;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.StackBlock;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns the candidate moves that earlier components flagged as eligible ASC initiated moves into accepted moves to
 * the transfer zone, earliest estimated move time first and up to the configured maximum of opportunistic moves. Each
 * one is decked in the transfer zone around the planned fetch time of its AGV; a move that cannot be decked, that
 * would cover another planned move, or that is the second twin of a pair that must be fetched direct, is dropped.
 */
public class AscInitiatedMoveComponent extends AbstractAscModelReaderComponent {

    /**
     * These optional properties are relied on later: _mainStowageBlock is read when a move is
     * decked outside the transfer zone, and _waypointFactory whenever a move is accepted.
     */
    @Override
    protected void beforeProcess(IAscModelReaderContext inContext) {
        super.beforeProcess(inContext);
        _mainStowageBlock = (StackBlock) inContext.getOptionalProperty("MAIN_STOWAGE_BLOCK");
        _waypointFactory = (AscBinModelWaypointFactory) inContext.getOptionalProperty("WAYPOINT_FACTORY");
        _candidateMoves = inContext.getCandidateMoves();
    }

    /**
     * Example: with a limit of 5 and 3 moves already accepted, at most two eligible moves can be
     * accepted here, and the later ones in EMT order are deleted once the count reaches 5. A move
     * that decking excludes uses no slot, because the count rises only on acceptance.
     */
    @Override
    protected void doRun(IAscModelReaderContext inContext) throws BizViolation {

        // The count starts from moves already accepted in the collection, so the limit covers all
        // accepted moves, not just those accepted here.
        int acceptedMoveCount = _candidateMoves.filterCount(CandidateMoveState.ACCEPTED);
        int moveLimit = getContext().getConfigProvider().getMaximumOpportunisticMoveCount();

        // The filter result is copied into a mutable list so that it can be sorted in place.
        List<ICandidateMove> possibleMovesSorted = Lists.newArrayList(_candidateMoves.filter(getAscInitiatedFilter()));
        // Earliest estimated move time of the candidate first, so the earliest moves take the
        // limited slots when the limit is hit.
        possibleMovesSorted.sort(getAscendingEmtComparator());

        // Every eligible move leaves this loop either accepted or deleted.
        for (ICandidateMove candidateMove : possibleMovesSorted) {
            // With a limit of zero or less, every eligible move is deleted before any decking
            // attempt.
            if (acceptedMoveCount >= moveLimit) {
                // Moves past the limit are deleted without any decking attempt.
                candidateMove.setStateDeleted(prependClassName("hit the asc initiated move limit: " + moveLimit));
                continue;
            }
            // This check runs before decking, so a second twin that must be fetched direct never
            // reaches the decker.
            if (isSecondTwinToFetchDirect(candidateMove)) {
                candidateMove.setStateDeleted(prependClassName("the move is the second twin of a pair and must be fetched direct"));
                continue;
            }
            // Decking leaves the move either included or excluded and never deletes it, which is
            // why the else branch below deletes excluded moves.
            attemptToDeckAscInitiatedMove(candidateMove);
            if (candidateMove.isIncluded()) {
                acceptInitiatedMove(candidateMove);
                acceptedMoveCount++;
            } else {
                candidateMove.setStateDeleted(prependClassName("deleting a previously excluded asc initiated move"));
            }
        }
    }

    /**
     * @return the filter of the candidate moves that earlier components flagged as eligible ASC initiated moves
     */
    protected Predicate<ICandidateMove> getAscInitiatedFilter() {
        // Subclasses may override this to choose a different set of eligible moves.
        return ASC_INITIATED_FILTER;
    }

    /**
     * Sets the fields of an ASC initiated move from its decked transfer zone position and marks it accepted.
     *
     * @param inMove the candidate move that is being accepted; it must hold its INITIATED_MOVE_INFO with a position
     */
    protected void acceptInitiatedMove(ICandidateMove inMove) {
        // The cast and getLocPosition rely on decking having stored the info and on
        // isSlotChoiceDestinationValid having set its position; doRun calls this only for included
        // moves, and inclusion requires both.
        AscInitiatedMoveInfo info = (AscInitiatedMoveInfo) inMove.getOptionalProperty(INITIATED_MOVE_INFO);
        LocPosition fromPosition = inMove.getWiFromPositionCached();
        LocPosition toPosition = info.getLocPosition();

        // Both waypoints come from the factory: the start from the work instruction's from
        // position, the end from the decked transfer zone position.
        inMove.setStartWaypoint(_waypointFactory.createWaypointForLocPosition(fromPosition));
        inMove.setEndWaypoint(_waypointFactory.createWaypointForLocPosition(toPosition));
        inMove.setMovePurpose(WaMovePurposeEnum.TRANSFER_OUT);
        // The transfer type is computed from the same from and to positions that the waypoints
        // use.
        inMove.setTransferType(calculateTransferType(fromPosition, toPosition, WaMovePurposeEnum.TRANSFER_OUT));
        // findTransferTimeforInitiatedMove also adds an audit message and asserts that a transfer
        // time exists before it is stored.
        inMove.setTransportInterchangeTime(findTransferTimeforInitiatedMove(inMove));
        inMove.setAscInitiatedMove(true);

        inMove.setStateAccepted(prependClassName("accepting an asc initiated move"));
    }

    /**
     * Decks an ASC initiated move in the transfer zone and checks it. The move ends included if it passes every check,
     * else excluded with the reason.
     *
     * @param inMove the candidate move to deck
     */
    protected void attemptToDeckAscInitiatedMove(ICandidateMove inMove) {

        // When an AGV work instruction is attached, that work instruction, rather than the move's
        // own, is decked and named in every message below.
        WorkInstruction ascInitiatedWi = getAscInitiatedWi(inMove);

        try {
            // A null result means the fetch time is unknown and excludes the move. An error
            // instead yields the fallback time, so it does not exclude the move at this step.
            Date adjustedEmt = getAdjustedEmtForFailedAgvPlanFetchTime(inMove);
            if (adjustedEmt == null) {
                inMove.setStateExcluded("Filtering initiated move, because a planned fetch time could not be calculated ["
                        + ascInitiatedWi.describeWi() + "]");
                return;
            }

            // The time window spans 15 seconds either side of the adjusted EMT.
            long buffer = TimeUnit.MILLISECONDS.convert(15L, TimeUnit.SECONDS);
            // Example: an adjusted EMT of 10:00:00 gives a window from 09:59:45 to 10:00:15.
            Date windowStart = new Date(adjustedEmt.getTime() - buffer);
            Date windowEnd = new Date(adjustedEmt.getTime() + buffer);
            QueueTimeWindow queueTimeWindow = new QueueTimeWindow(windowStart, windowEnd);
            LOGGER.debug("Time window created for asc initiated move [start=" + windowStart + "; end=" + windowEnd + "]");

            AscInitiatedMoveInfo ascInitiatedMoveInfo;
            if (inMove.isWiDestinationInTransferZone()) {
                // The destination is already in the transfer zone, so the slot choice is built from
                // that position and the decker is not called.
                LocPosition wiToPosition = inMove.getWiToPositionCached();
                // The slot, bin key and tier are taken from the work instruction's to position, so
                // the event points at where the container is already going.
                SlotChoiceCompletionEvent completionEvent = new SlotChoiceCompletionEvent(wiToPosition.getPosSlot(),
                        wiToPosition.getPosBin().getAbnGkey(), 100, -1, wiToPosition.getPosTier());
                // The updated reservation is passed as null, so this info carries only the
                // requested window.
                ascInitiatedMoveInfo = new AscInitiatedMoveInfo(completionEvent, queueTimeWindow, null);
                LOGGER.debug("Initiated move references the asc portion of an already split work instruction. No decking is required ["
                        + ascInitiatedWi.describeWi() + "]");
            } else {
                // A twin that the AGV collects from another block with a door turn needs a
                // synchronous transfer; otherwise the request is asynchronous.
                boolean requiresDirectTransfer = isTwinFromDifferentBlockWithDoorTurnRequiredToCollect(inMove);
                // A missing from bin sends a null bin key to the decker rather than failing here.
                AbstractBin fromBin = inMove.getWiFromPositionCached().getPosBin();
                // The decker is given a single-item list holding this work instruction, together
                // with the main stowage block's name and the block itself.
                TransferZoneDeckerInvoker tzDecker = new TransferZoneDeckerInvoker(
                        Arrays.asList(ascInitiatedWi),
                        _mainStowageBlock.getBlockName(),
                        _mainStowageBlock,
                        queueTimeWindow,
                        fromBin == null ? null : fromBin.getAbnGkey(),
                        requiresDirectTransfer
                                ? QueueServerClass.getSynchronousTransferTypeRequest(true)
                                : QueueServerClass.getAsynchronousTransferTypeRequest(false),
                        null,
                        null,
                        null);
                // These four settings are applied before invoke, so the decker places this work
                // instruction alone: no twin decking, no transfer point reservation, no transfer
                // into the block and no hard transfer zone preference.
                tzDecker.setDeckAsTwins(false);
                tzDecker.setTpReservationRequired(false);
                tzDecker.setTransferringIntoBlock(false);
                tzDecker.setHardTzPreference(false);

                // A null result and a failed-to-deck result are both treated as a decking failure.
                SlotChoiceCompletionEvent slotChoice = tzDecker.invoke(false);
                if (slotChoice == null || slotChoice.isFailedToDeck()) {
                    inMove.setStateExcluded("Filtering initiated move, because container failed to deck in the transfer zone ["
                            + ascInitiatedWi.describeWi() + "]");
                    return;
                }

                // If more than one reservation matches this WI's gkey, the last one wins; if none
                // matches, the transfer time falls back to the input window end.
                QueueJob updatedReservation = null;
                for (QueueJob updatedReservationCandidate : slotChoice.getUpdatedReservations()) {
                    if (ascInitiatedWi.getWiGkey().equals(updatedReservationCandidate.getClientKey())) {
                        updatedReservation = updatedReservationCandidate;
                    }
                }
                inMove.addAuditMessage("decked to tz=" + slotChoice.getChosenSlotName()
                        + "; updated start=" + (updatedReservation == null ? null : updatedReservation.getReservationStart())
                        + "; updated end=" + (updatedReservation == null ? null : updatedReservation.getReservationEnd()));
                // The info keeps the chosen slot, the requested window and the matched
                // reservation, which may be null.
                ascInitiatedMoveInfo = new AscInitiatedMoveInfo(slotChoice, queueTimeWindow, updatedReservation);
            }
            // Stored before the checks below, because each of them reads this property.
            inMove.setOptionalProperty(INITIATED_MOVE_INFO, ascInitiatedMoveInfo);

            // If the destination cannot be resolved, isSlotChoiceDestinationValid has already
            // excluded the move.
            if (isSlotChoiceDestinationValid(inMove)) {
                // A rack destination skips the covering check. Because of the short-circuit,
                // moveDoesNotCoverAnotherMove runs only for non-rack destinations.
                if (isSlotChoiceDestinationRack(inMove) || moveDoesNotCoverAnotherMove(inMove)) {
                    inMove.setStateIncluded("asc initiated move passes all checks");
                } else {
                    LOGGER.debug("asc initiated move planned to direct transfer slot but does cover other planned move - rejecting");
                    inMove.setStateExcluded("cannot plan ASC initiated move from on top of other planned moves");
                }
            }
        } catch (Exception e) {
            // An exception excludes only this move, so the loop in doRun goes on with the
            // remaining candidates.
            String message = "Attempting to deck the ASC Initiated Move failed. The move will be excluded ["
                    + ascInitiatedWi.describeWi() + "; error=" + e + "]";
            LOGGER.error(message, e);
            inMove.setStateExcluded(message);
        }
    }

    /**
     * Finds the planned fetch time of the AGV for the move's work instruction. If it cannot be computed because of an
     * error, the move's estimated move time less three minutes is used instead.
     *
     * @param inMove the candidate move
     * @return the planned fetch time, the fallback time, or null if the fetch time is not known
     */
    @Nullable
    private Date getAdjustedEmtForFailedAgvPlanFetchTime(@NotNull ICandidateMove inMove) {
        // The EMT serves both as the input to the fetch time lookup and as the base of the
        // fallback.
        Date emt = inMove.getWiEstimatedMoveTime();
        WorkInstruction ascInitiatedWi = getAscInitiatedWi(inMove);
        try {
            // A null returned by the lookup is passed through unchanged, and the caller then
            // excludes the move.
            return _ahtUtil.getAgvPlannedFetchTime(ascInitiatedWi, emt);
        } catch (Exception e) {
            LOGGER.warn("planned fetch time of " + ascInitiatedWi.describeWi() + " could not be calculated, using the move time less "
                    + FAILED_FETCH_TIME_OFFSET_MINUTES + " minutes", e);
            // Example: a move with an EMT of 10:00 whose lookup throws gets 09:57 as its adjusted
            // time.
            return new Date(emt.getTime() - TimeUnit.MINUTES.toMillis(FAILED_FETCH_TIME_OFFSET_MINUTES));
        }
    }

    /**
     * @return the converted AGV work instruction if the move is initiated for an AGV, else the move's own work
     * instruction
     */
    protected WorkInstruction getAscInitiatedWi(@NotNull ICandidateMove inMove) {
        // Because containsOptionalProperty is given the class, the cast below applies only to a
        // value that is a WorkInstruction.
        if (inMove.containsOptionalProperty("ASC_INITIATED_MOVE_AGV_WI", WorkInstruction.class)) {
            return (WorkInstruction) inMove.getOptionalProperty("ASC_INITIATED_MOVE_AGV_WI");
        }
        return inMove.getWorkInstruction();
    }

    /**
     * @return whether the move's twin is already in another block and this move, as the second twin, must be fetched
     * direct
     */
    protected boolean isSecondTwinToFetchDirect(@NotNull ICandidateMove inMove) {
        // All three conditions are checked in order: a paired work instruction exists, the twin
        // sits in another block, and both are vessel loads that the twin resolver says must be
        // fetched direct. hasTwinFromDifferentBlock looks up the paired work instruction again
        // itself.
        WorkInstruction wi = inMove.getWorkInstruction();
        WorkInstruction twinWi = ControlUtils.getPairedWIConsiderCompleted(wi, false);
        return twinWi != null && hasTwinFromDifferentBlock(inMove) && mustFetchDirectAsSecondTwin(inMove, wi, twinWi);
    }

    /**
     * @param inMove the candidate move
     * @param inWi the work instruction of the move
     * @param inTwinWi its twin
     * @return whether the move must be fetched direct when it is the second twin; only vessel loads are
     */
    protected boolean mustFetchDirectAsSecondTwin(@NotNull ICandidateMove inMove, @NotNull WorkInstruction inWi,
                                                  @NotNull WorkInstruction inTwinWi) {
        // If either the move or its twin is not a vessel load, the method returns false before any
        // resolver is built.
        if (!WiMoveKindEnum.VeslLoad.equals(inWi.getWiMoveKind()) || !WiMoveKindEnum.VeslLoad.equals(inTwinWi.getWiMoveKind())) {
            return false;
        }
        return new TwinTransferTypeResolver(inWi, inTwinWi).mustFetchDirectIfSecondTwin();
    }

    /**
     * @param inMove the candidate move
     * @return whether the move is carried by an AGV whose twin comes from another block and the AGV must make a door
     * turn to collect the twins
     */
    public boolean isTwinFromDifferentBlockWithDoorTurnRequiredToCollect(@NotNull ICandidateMove inMove) {
        // Moves not carried by an AGV, and AGV moves with no related work instruction or no twin
        // companion, return false. The twin here comes from the related AGV work instruction,
        // while hasTwinFromDifferentBlock uses the paired work instruction of the move's own work
        // instruction.
        if (!inMove.isTransportTypeAgv()) {
            return false;
        }
        WorkInstruction agvWi = inMove.getRelatedAgvWi();
        WorkInstruction twinWi = agvWi == null ? null : agvWi.getTwinCompanion();
        if (twinWi == null) {
            return false;
        }
        return hasTwinFromDifferentBlock(inMove) && ControlUtils.shouldItvMakeDoorTurnForTwins(agvWi, twinWi);
    }

    protected boolean isSlotChoiceDestinationValid(ICandidateMove inMove) {
        // Has a side effect: on success it stores the LocPosition in the move's
        // INITIATED_MOVE_INFO; on failure it excludes the move.
        LocPosition locPosition = createAndSetDestinationLocPosition(inMove);
        if (locPosition == null) {
            return false;
        }
        inMove.addAuditMessage("loc position for intiated move [destination=" + locPosition + "]");
        return true;
    }

    /**
     * Requires a resolved LocPosition, so it must run after isSlotChoiceDestinationValid returns true.
     */
    protected boolean isSlotChoiceDestinationRack(ICandidateMove inMove) {
        AscInitiatedMoveInfo initiatedMoveInfo = (AscInitiatedMoveInfo) inMove.getOptionalProperty(INITIATED_MOVE_INFO);
        return initiatedMoveInfo.getLocPosition().isRack();
    }

    /**
     * Example: a proposed move from tier 3 of a bin that also holds an accepted move from tier 1
     * returns false. An accepted move from tier 4 of that bin, or a lower move that is itself an
     * initiated move, does not block it.
     */
    protected boolean moveDoesNotCoverAnotherMove(ICandidateMove inMove) {
        LocPosition startLocPos = inMove.getWiFromPositionCached();
        assertNotNull(startLocPos);

        // Candidate moves that are accepted or deferred are the planned moves.
        for (ICandidateMove candidateMove : _candidateMoves.filter(
                m -> CandidateMoveState.ACCEPTED.apply(m) || CandidateMoveState.DEFERRED.apply(m))) {
            LocPosition candStartLocPos = candidateMove.getWiFromPositionCached();
            assertNotNull(candStartLocPos);

            // A planned move below the proposed move on the same stack would be covered by it;
            // other initiated moves are not counted.
            if (startLocPos.getPosBin().getAbnGkey().equals(candStartLocPos.getPosBin().getAbnGkey())
                    && !candidateMove.containsOptionalProperty(INITIATED_MOVE_INFO, AscInitiatedMoveInfo.class)
                    && candStartLocPos.getPosTier() < startLocPos.getPosTier()) {
                LOGGER.debug("ASC Initiated move would cover planned move " + candidateMove);
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the slot choice stored during decking. On success, the LocPosition is kept in the info
     * for the rack check and for acceptance.
     */
    @Nullable
    protected LocPosition createAndSetDestinationLocPosition(ICandidateMove inMove) {
        WorkInstruction wi = inMove.getWorkInstruction();
        AscInitiatedMoveInfo initiatedMoveInfo = (AscInitiatedMoveInfo) inMove.getOptionalProperty(INITIATED_MOVE_INFO);
        SlotChoiceCompletionEvent slotChoice = initiatedMoveInfo.getSlotChoice();
        // Null when the slot choice cannot be converted; callers treat null as an invalid
        // destination.
        LocPosition locPosition = convertSlotChoiceToLocPosition(wi, slotChoice);
        if (locPosition == null) {
            inMove.setStateExcluded("cannot resolve LocPosition for tz decker slot choice " + slotChoice);
        } else {
            initiatedMoveInfo.setLocPosition(locPosition);
        }
        return locPosition;
    }

    /**
     * A reservation end updated by the decker wins over the end of the requested window.
     */
    protected Date findTransferTimeforInitiatedMove(@NotNull ICandidateMove inCandidateMove) {
        // Example: if the decker moved the reservation to end at 10:00:40, the transfer time is
        // 10:00:40. With no updated window, a requested window of 09:59:45 to 10:00:15 gives
        // 10:00:15.
        AscInitiatedMoveInfo initiatedMove = (AscInitiatedMoveInfo) inCandidateMove.getOptionalProperty(INITIATED_MOVE_INFO);
        Date transferTime = initiatedMove.hasUpdatedWindow()
                ? initiatedMove.getUpdatedWindow().getReservationEnd()
                : initiatedMove.getInputWindow().getEnd();

        inCandidateMove.addAuditMessage(prependClassName("transfer time " + transferTime));
        assertNotNull("any accepted asc initiated move should have an end time for the time window: " + inCandidateMove, transferTime);
        return transferTime;
    }

    /**
     * Check if this move has a twin that is in a different block.
     *
     * @param inMove Move in question.
     * @return True if the twin is in a different storage block.
     */
    public static boolean hasTwinFromDifferentBlock(@NotNull ICandidateMove inMove) {
        // The twin's block comes from its transfer zone decking position, while this move's block
        // comes from its from position. A twin whose block resolves to null, paired with a
        // resolved block for this move, counts as a different block, because equals with null is
        // false.
        boolean hasDiffBlockTwin = false;
        WorkInstruction thisWi = inMove.getWorkInstruction();
        WorkInstruction twinWi = ControlUtils.getPairedWIConsiderCompleted(thisWi, false);
        if (twinWi != null) {
            LocPosition twinStowagePosition = TransferZoneDeckerUtils.getPositionForTzDecking(twinWi);
            AbstractBin twinStowageBlock = TransferZoneDeckerUtils.getBinLevelBlock(twinStowagePosition);
            AbstractBin thisStowageBlock = TransferZoneDeckerUtils.getBinLevelBlock(thisWi.getWiFromPosition());
            // If this WI's block cannot be resolved the result stays false.
            if (thisStowageBlock != null) {
                hasDiffBlockTwin = !thisStowageBlock.equals(twinStowageBlock);
            }
        }
        LOGGER.debug((hasDiffBlockTwin ? "Different block twin found for move " : "No different block twin found for move ")
                + inMove.getUfv().getPrimaryEqId());
        return hasDiffBlockTwin;
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    private static final Predicate<ICandidateMove> ASC_INITIATED_FILTER = new Predicate<ICandidateMove>() {
        @Override
        public boolean apply(ICandidateMove inMove) {
            // Only an exact Boolean.TRUE makes a move eligible; a missing or null flag excludes it.
            return Boolean.TRUE.equals(inMove.getOptionalProperty("ELIGIBLE_INITIATED_MOVE_FLAG"));
        }
    };
    /**
     * The key under which the decking result is kept on each move. The covering check also uses it
     * to leave other initiated moves out.
     */
    private static final String INITIATED_MOVE_INFO = "INITIATED_MOVE_INFO";
    /** When the planned fetch time fails, the move time less this many minutes is used. */
    private static final long FAILED_FETCH_TIME_OFFSET_MINUTES = 3L;
    private static final Logger LOGGER = Logger.getLogger(AscInitiatedMoveComponent.class);

    /**
     * Supplies the AGV planned fetch time; one instance is created for each component.
     */
    private AscSchedulerAgvUtil _ahtUtil = new AscSchedulerAgvUtil();
    /**
     * The three fields below are set in beforeProcess from the reader context.
     */
    private StackBlock _mainStowageBlock;
    private AscBinModelWaypointFactory _waypointFactory;
    private ICandidateMoveCollection _candidateMoves;
}
