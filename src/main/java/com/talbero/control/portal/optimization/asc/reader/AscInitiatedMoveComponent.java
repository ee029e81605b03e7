/*
 * Picks opportunistic ASC-initiated moves out of the candidate move collection and commits the
 * ones that can be placed in the transfer zone. beforeProcess caches the main stowage block, the
 * yard and the candidate collection from the context. doRun then takes the candidates flagged as
 * eligible, sorts them with ASCENDING_EMT_CANDIDATE_MOVE_COMPARATOR and, while under a configured
 * limit, tries to deck each one. Decking stores an AscInitiatedMoveInfo on the move under
 * INITIATED_MOVE_INFO. The later checks, the AscMove field updates and the interchange-time lookup
 * all read that info back, so decking must come first. Any move that does not end up included, or
 * that falls past the limit, is deleted.
 */
package com.talbero.control.portal.optimization.asc.reader;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Lists;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.portal.optimization.asc.CandidateMoveState;
import com.talbero.control.portal.optimization.asc.ICandidateMove;
import com.talbero.control.portal.optimization.asc.ICandidateMoveCollection;
import com.talbero.control.portal.optimization.asc.util.AscInitiatedMoveInfo;
import com.talbero.control.business.asc.reader.AscSchedulerAgvUtil;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.spatial.business.atoms.BinNameTypeEnum;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.decking.SlotChoiceCompletionEvent;
import com.talbero.yard.business.decking.TransferZoneDeckerInvoker;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AscInitiatedMoveComponent extends AbstractAscModelReaderComponent {

    /**
     * Must run before doRun, because every helper reads these fields. The block and yard are read
     * as optional properties and cast without a null check, yet both are dereferenced later when
     * decking and when filling the AscMove entity.
     */
    @Override
    protected void beforeProcess(IAscModelReaderContext inContext) {
        super.beforeProcess(inContext);
        _mainStowageBlock = (StackBlock) inContext.getOptionalProperty("MAIN_STOWAGE_BLOCK");
        _yard = (Yard) inContext.getOptionalProperty("YARD_ENTITY");
        _candidateMoves = inContext.getCandidateMoves();
    }

    @Override
    protected void doRun(IAscModelReaderContext inContext) throws BizViolation {

        // The count starts from moves already accepted before this component runs, so the limit
        // caps all accepted moves, not just initiated ones. For example, with a limit of 5 and 3
        // moves already accepted, at most 2 initiated moves are accepted and the rest are deleted.
        int acceptedMoveCount = _candidateMoves.filterCount(CandidateMoveState.ACCEPTED);
        int moveLimit = getContext().getConfigProvider().getMaximumOpportunisticMoveCount();

        // The filtered moves are copied into a new list so that sorting does not reorder the
        // shared collection; only moves whose eligibility flag is Boolean.TRUE get through.
        List<ICandidateMove> possibleMovesSorted = Lists.newArrayList(_candidateMoves.filter(ASC_INITIATED_FILTER));
        Collections.sort(possibleMovesSorted, ASCENDING_EMT_CANDIDATE_MOVE_COMPARATOR);

        // Once the limit is reached, each remaining move is deleted without a decking attempt, so
        // later moves in EMT order lose out to earlier ones.
        for (ICandidateMove candidateMove : possibleMovesSorted) {
            if (acceptedMoveCount < moveLimit) {
                attemptToDeckAscInitiatedMove(candidateMove);
                // attemptToDeckAscInitiatedMove sets the move's state; anything it did not mark
                // included, whether excluded by a check or by an exception, is deleted here.
                if (candidateMove.isIncluded()) {
                    acceptInitiatedMove(candidateMove);
                    acceptedMoveCount++;
                } else {
                    candidateMove.setStateDeleted(prependClassName("deleting a previously excluded asc initiated move"));
                }
            } else {
                candidateMove.setStateDeleted(prependClassName("hit the asc initiated move limit: " + moveLimit));
            }
        }
    }

    /**
     * Set the corresponding fields for an asc initiated move, save its AscMove entity and mark it accepted.
     *
     * @param inMove The candidate move that is being accepted.
     */
    protected void acceptInitiatedMove(ICandidateMove inMove) {

        // The order matters: the entity must exist before its fields are written, and waypoints
        // are refreshed before the save. The move is marked accepted only after the save returns,
        // so an exception from the save leaves it unaccepted.
        createAscMoveEntityIfRequired(inMove);
        updateAscMoveFromWorkInstruction(inMove);
        inMove.updateWaypoints();
        HibernateApi.getInstance().save(inMove.getAscMoveEntity());

        inMove.setStateAccepted("accepting an asc initiated move");
    }

    /**
     * Creates a new AscMove entity for the move if it does not already have one.
     *
     * @param inMove The move that may have no AscMove linked to it.
     */
    protected void createAscMoveEntityIfRequired(ICandidateMove inMove) {
        // A move that already carries an AscMove keeps it and has it overwritten, so a re-run
        // never creates a second entity for the same move.
        if (!inMove.hasAscMoveEntity()) {
            AscMove ascMoveEntity = new AscMove();
            inMove.addAuditMessage(prependClassName("creating a new AscMove entity"));
            inMove.setAscMoveEntity(ascMoveEntity);
        }
    }

    /**
     * Populate an existing AscMove entity from an initiated move.
     *
     * @param inMove The candidate move that defines an asc initiated move.
     */
    protected void updateAscMoveFromWorkInstruction(ICandidateMove inMove) {
        // This relies on state left by attemptToDeckAscInitiatedMove: INITIATED_MOVE_INFO with a
        // slot choice, and the destination LocPosition stored by
        // createAndSetDestinationLocPosition.
        WorkInstruction wi = inMove.getWorkInstruction();
        AscMove ascMove = inMove.getAscMoveEntity();

        LOGGER.debug("setting asc move entity fields on: " + inMove);
        ascMove.setAscmoveYard(_yard);
        ascMove.setAscmoveBlockGkey(_mainStowageBlock.getAbnGkey());
        ascMove.setAscmoveWorkInstructionGkey(wi.getWiGkey());
        ascMove.setAscmoveTimeHorizon(ControlAscTimeHorizonEnum.IMMINENT);
        ascMove.setAscmoveIsInitiated(Boolean.TRUE);

        LocPosition wiFromPosition = inMove.getWiFromPositionCached();
        ascMove.setAscmoveOriginYardStackGkey(wiFromPosition.getPosBin().getAbnGkey());
        ascMove.setAscmoveOriginTier(wiFromPosition.getPosTier());

        // The destination stack and tier come from the decker's slot choice, or from the synthetic
        // one built for moves already in the transfer zone. The stack key is Serializable and is
        // cast to Long here.
        AscInitiatedMoveInfo info = (AscInitiatedMoveInfo) inMove.getOptionalProperty(INITIATED_MOVE_INFO);
        SlotChoiceCompletionEvent slotChoice = info.getSlotChoice();
        Serializable stackGkey = slotChoice.getStackKey();
        Long stackTier = slotChoice.getTier();
        ascMove.setAscmoveDestYardStackGkey((Long) stackGkey);
        ascMove.setAscmoveDestTier(stackTier);

        // Every initiated move is recorded as TRANSFER_OUT, and that same purpose feeds the
        // transfer type calculation.
        WaMovePurposeEnum movePurpose = WaMovePurposeEnum.TRANSFER_OUT;
        ascMove.setAscmovePurpose(movePurpose);
        LocPosition toPosition = info.getLocPosition();
        ControlHorizTransferTypeEnum transferType = calculateTransferType(
                wiFromPosition,
                toPosition,
                movePurpose,
                inMove.getUfv());
        ascMove.setAscmoveTransferType(transferType);

        // The interchange time is the updated reservation end if the decker returned one,
        // otherwise the end of the ±15 s input window.
        ascMove.setAscmoveInterchangeTime(findTransferTimeforInitiatedMove(inMove));
    }

    /**
     * Check the validity and update target of an asc initiated move.  If the initiated move does not continue to
     * meet the necessary requirements, the move will be excluded.
     *
     * @param inMove The candidate move that needs to be validated.
     */
    protected void attemptToDeckAscInitiatedMove(ICandidateMove inMove) {

        // For an AGV gantry, the cloned AGV work instruction is used for fetch time and decking,
        // while the AscMove fields are still filled from the move's own work instruction.
        WorkInstruction ascInitiatedWi = null;
        if (inMove.containsOptionalProperty("ASC_INITIATED_MOVE_AGV_WI", WorkInstruction.class)) {
            // if this is initiated move is for an AGV gantry, then use the converted/cloned AGV WI
            ascInitiatedWi = (WorkInstruction) inMove.getOptionalProperty("ASC_INITIATED_MOVE_AGV_WI");
        } else {
            // this is an initiated move for an ASC
            ascInitiatedWi = inMove.getWorkInstruction();
        }

        try {
            AscSchedulerAgvUtil agvUtil = new AscSchedulerAgvUtil();
            // The planned fetch time replaces the raw estimated move time as the centre of the
            // window; if it cannot be computed, the move is excluded and no decking is tried.
            Date adjustedEmt = agvUtil.getAgvPlannedFetchTime(ascInitiatedWi, inMove.getWiEstimatedMoveTime());
            if (adjustedEmt == null) {
                inMove.setStateExcluded("Filtering initiated move, because a planned fetch time could not be calculated ["
                        + ascInitiatedWi.describeWi() + "]");
                return;
            }

            // the time window spans 15 seconds either side of the adjusted EMT
            long buffer = TimeUnit.MILLISECONDS.convert(15L, TimeUnit.SECONDS);

            Date windowStart = new Date(adjustedEmt.getTime() - buffer);
            Date windowEnd = new Date(adjustedEmt.getTime() + buffer);

            QueueTimeWindow queueTimeWindow = new QueueTimeWindow(windowStart, windowEnd);
            LOGGER.debug("Time window created for asc initiated move [start=" + windowStart + "; end=" + windowEnd + "]");
            AscInitiatedMoveInfo ascInitiatedMoveInfo;

            // When the work instruction already ends in the transfer zone, no decking is run. A
            // slot choice is built from its to-position with score 100 and row index -1, and the
            // info carries no updated reservation.
            if (inMove.isWiDestinationInTransferZone()) {

                LocPosition wiToPosition = inMove.getWiToPositionCached();

                String chosenSlot = wiToPosition.getPosSlot();
                Serializable yardStackGkey = wiToPosition.getPosBin().getAbnGkey();
                long slotScore = 100;
                long rowIndex = -1;
                long slotTier = wiToPosition.getPosTier();
                SlotChoiceCompletionEvent completionEvent = new SlotChoiceCompletionEvent(chosenSlot,
                        yardStackGkey,
                        slotScore,
                        rowIndex,
                        slotTier);
                ascInitiatedMoveInfo = new AscInitiatedMoveInfo(completionEvent, queueTimeWindow, null);

                LOGGER.debug("Initiated move references the asc portion of an already split work instruction. No decking is required [" + ascInitiatedWi.describeWi() + "]");

            } else {

                // A twin stowed in another block asks the decker for a synchronous transfer
                // request; otherwise an asynchronous one is requested.
                boolean requiresDirectTransfer = hasTwinFromDifferentBlock(inMove);
                TransferZoneDeckerInvoker tzDecker = new TransferZoneDeckerInvoker(
                        Arrays.asList(ascInitiatedWi),
                        _mainStowageBlock.getBlockName(),
                        _mainStowageBlock,
                        queueTimeWindow,
                        null,
                        requiresDirectTransfer
                                ? QueueServerClass.getSynchronousTransferTypeRequest(true)
                                : QueueServerClass.getAsynchronousTransferTypeRequest(false),
                        false,
                        false,
                        null,
                        false,
                        null,
                        null);
                SlotChoiceCompletionEvent slotChoice = tzDecker.invoke(false);
                // A null result and a failed-to-deck result are treated the same: the move is
                // excluded and nothing is stored under INITIATED_MOVE_INFO.
                if (slotChoice == null || slotChoice.isFailedToDeck()) {
                    inMove.setStateExcluded("Filtering initiated move, because container failed to deck in the transfer zone [" + ascInitiatedWi.describeWi() + "]");
                    return;
                }

                QueueJob updatedReservation = null;
                // The loop keeps the last reservation whose client key equals this work
                // instruction's gkey; if none matches, null is stored as the updated reservation.
                for (QueueJob updatedReservationCandidate : slotChoice.getUpdatedReservations()) {
                    if (ascInitiatedWi.getWiGkey().equals(updatedReservationCandidate.getClientKey())) {
                        updatedReservation = updatedReservationCandidate;
                    }
                }

                Date updatedReservationStart = updatedReservation == null ? null : updatedReservation.getReservationStart();
                Date updatedReservationEnd = updatedReservation == null ? null : updatedReservation.getReservationEnd();
                LOGGER.debug("Evaluating the initiated move ["
                        + ControlManagerPea.describeWi(ascInitiatedWi)
                        + "; unit=" + ascInitiatedWi.getPrimaryEqId()
                        + "; slot=" + slotChoice.getChosenSlot()
                        + "; updated start=" + updatedReservationStart
                        + "; updated end=" + updatedReservationEnd
                        + "]");

                ascInitiatedMoveInfo = new AscInitiatedMoveInfo(slotChoice, queueTimeWindow, updatedReservation);

            }
            // The info is stored before the checks below, because each of them reads it back from
            // the move.
            inMove.setOptionalProperty(INITIATED_MOVE_INFO, ascInitiatedMoveInfo);

            // Determine whether this move should be excluded.

            if (isSlotChoiceDestinationValid(inMove)) {
                // If the destination cannot be resolved, the move has already been excluded inside
                // isSlotChoiceDestinationValid and is left as is. A rack destination passes
                // outright; any other destination passes only if the move would not cover a
                // planned move.
                if (isSlotChoiceDestinationRack(inMove)) {
                    inMove.setStateIncluded("asc initiated move passes all checks");

                } else if (moveDoesNotCoverAnotherMove(inMove)) {
                    LOGGER.debug("asc initiated move planned to direct transfer slot and does not cover any moves - ok");
                    inMove.setStateIncluded("asc initiated move passes all checks");

                } else {
                    LOGGER.debug("asc initiated move planned to direct transfer slot but does cover other planned move - rejecting");
                    inMove.setStateExcluded("cannot plan ASC initiated move from on top of other planned moves");
                }
            }

        } catch (Throwable t) {
            // Catching Throwable means a failure on one move excludes only that move and lets
            // doRun go on with the rest. The message reuses ascInitiatedWi, which was set before
            // the try.
            String message = new StringBuilder()
                    .append("Attempting to deck the ASC Initiated Move failed. The move will be excluded [")
                    .append(ascInitiatedWi.describeWi())
                    .append("; ")
                    .append("error=")
                    .append(t.toString())
                    .append("]")
                    .toString();
            LOGGER.error(message, t);
            inMove.setStateExcluded(message);
        }

    }

    /**
     * Not a pure check: it resolves the slot choice to a LocPosition, stores it on the info, and
     * excludes the move when resolution fails.
     */
    protected boolean isSlotChoiceDestinationValid(ICandidateMove inMove) {

        LocPosition locPosition = createAndSetDestinationLocPosition(inMove);
        if (locPosition == null) {
            return false;
        }
        inMove.addAuditMessage("loc position for intiated move [destination=" + locPosition.toString() + "]");
        return true;
    }

    protected boolean isSlotChoiceDestinationRack(ICandidateMove inMove) {

        // This depends on isSlotChoiceDestinationValid having stored the LocPosition, so it must
        // be called after that method returns true.
        AscInitiatedMoveInfo initiatedMoveInfo = (AscInitiatedMoveInfo) inMove.getOptionalProperty(INITIATED_MOVE_INFO);
        LocPosition destLocPos = initiatedMoveInfo.getLocPosition();

        return destLocPos.isRack();
    }

    protected boolean moveDoesNotCoverAnotherMove(ICandidateMove inMove) {

        // Planned moves are the candidates currently in ACCEPTED or DEFERRED state; the first
        // conflict found stops the scan.
        boolean noMoveCovered = true;

        LocPosition inStartLocPos = inMove.getWiFromPositionCached();
        assertNotNull(inStartLocPos);

        // get candidate moves that currently in accepted or in deferred states.
        // these are considered as planned moves
        for (ICandidateMove candidateMove : _candidateMoves.filter(Predicates.or(CandidateMoveState.ACCEPTED, CandidateMoveState.DEFERRED))) {

            // Only planned moves that start in the same stack as this move are compared; planned
            // moves that carry INITIATED_MOVE_INFO are skipped.
            LocPosition candStartLocPos = candidateMove.getWiFromPositionCached();
            assertNotNull(candStartLocPos);

            // check if both moves are on the same stack and the proposed initiated move is above the current candidate move
            if (inStartLocPos.getPosBin().getAbnGkey().equals(candStartLocPos.getPosBin().getAbnGkey())) {

                // if current candidate move is not a initiated move then check if it is higher up than the proposed move
                if (!candidateMove.containsOptionalProperty(INITIATED_MOVE_INFO, AscInitiatedMoveInfo.class)) {

                    LOGGER.debug("Checking position: " + inStartLocPos.getPosBin().getBinNameWithTier(BinNameTypeEnum.STANDARD, inStartLocPos.getPosTier().toString()) +
                            " covers: " + candStartLocPos.getPosBin().getBinNameWithTier(BinNameTypeEnum.STANDARD, candStartLocPos.getPosTier().toString()));

                    //check if the current candidate move is on top of the proposed move
                    if (candStartLocPos.getPosTier() < inStartLocPos.getPosTier()) {
                        // A conflict is flagged when the planned move's from-tier number is lower
                        // than this move's. For example, this move starting at tier 3 and a
                        // planned move at tier 2 in the same stack rejects this move.
                        LOGGER.debug("ASC Initiated move would cover planned move " + candidateMove);
                        noMoveCovered = false;
                        break;
                    }
                }
            }
        }

        return noMoveCovered;
    }

    @Nullable
    protected LocPosition createAndSetDestinationLocPosition(ICandidateMove inMove) {

        // Uses the move's own work instruction, not the AGV clone, when converting the slot choice
        // to a position.
        WorkInstruction wi = inMove.getWorkInstruction();
        AscInitiatedMoveInfo initiatedMoveInfo = (AscInitiatedMoveInfo) inMove.getOptionalProperty(INITIATED_MOVE_INFO);
        SlotChoiceCompletionEvent slotChoice = initiatedMoveInfo.getSlotChoice();
        LocPosition locPosition = convertSlotChoiceToLocPosition(wi, slotChoice);

        // On failure the move is excluded here, so callers only need the null return value to
        // stop.
        if (locPosition == null) {
            inMove.setStateExcluded("cannot resolve LocPosition for tz decker slot choice " + slotChoice);
        } else {
            initiatedMoveInfo.setLocPosition(locPosition);
        }

        return locPosition;
    }

    protected Date findTransferTimeforInitiatedMove(@NotNull ICandidateMove inCandidateMove) {
        Date transferTime;
        // The updated reservation end wins over the input window end. For a move already in the
        // transfer zone there is no updated reservation, so its time is the adjusted EMT plus 15
        // s. A null result fails the assertion.
        AscInitiatedMoveInfo initiatedMove = (AscInitiatedMoveInfo) inCandidateMove.getOptionalProperty(INITIATED_MOVE_INFO);
        if (initiatedMove.hasUpdatedWindow()) {
            transferTime = initiatedMove.getUpdatedWindow().getReservationEnd();
        } else {
            transferTime = initiatedMove.getInputWindow().getEnd();
        }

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
        // The result stays false when there is no paired work instruction or when this move's own
        // block cannot be resolved. Completed twins are looked up too, and the twin's block is
        // taken from its transfer-zone decking position.
        boolean hasDiffBlockTwin = false;
        WorkInstruction thisWI = inMove.getWorkInstruction();
        WorkInstruction twinWI = ControlUtils.getPairedWIConsiderCompleted(thisWI, false);
        if (twinWI != null) {
            LocPosition twinStowagePosition = TransferZoneDeckerUtils.getPositionForTzDecking(twinWI);
            AbstractBin twinStowageBlock = TransferZoneDeckerUtils.getBinLevelBlock(twinStowagePosition);

            AbstractBin thisStowageBlock = TransferZoneDeckerUtils.getBinLevelBlock(thisWI.getWiFromPosition());
            if (thisStowageBlock != null) {
                hasDiffBlockTwin = !(thisStowageBlock.equals(twinStowageBlock));
            }
        }

        if (hasDiffBlockTwin) {
            // The primary equipment id comes from the move's unit, not from the work instruction.
            LOGGER.debug("Different block twin found for move " + inMove.getUfv().getPrimaryEqId());
        } else {
            LOGGER.debug("No different block twin found for move " + inMove.getUfv().getPrimaryEqId());
        }

        return hasDiffBlockTwin;
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    /**
     * A missing or non-Boolean flag value counts as not eligible, because only Boolean.TRUE
     * matches.
     */
    private static final Predicate<ICandidateMove> ASC_INITIATED_FILTER = new Predicate<ICandidateMove>() {
        @Override
        public boolean apply(ICandidateMove inMove) {
            return Boolean.TRUE.equals(inMove.getOptionalProperty("ELIGIBLE_INITIATED_MOVE_FLAG"));
        }
    };
    /**
     * This key links the decking step, the destination checks, the AscMove update and the
     * transfer-time lookup; moveDoesNotCoverAnotherMove also uses it to recognise other initiated
     * moves.
     */
    private static final String INITIATED_MOVE_INFO = "INITIATED_MOVE_INFO";
    private static final Logger LOGGER = Logger.getLogger(AscInitiatedMoveComponent.class);

    /**
     * These fields are set per run in beforeProcess and read by doRun and the helpers.
     */
    private StackBlock _mainStowageBlock;
    private ICandidateMoveCollection _candidateMoves;
    private Yard _yard;
}
