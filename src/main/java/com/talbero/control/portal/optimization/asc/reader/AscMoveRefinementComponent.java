/*
 * Checks the accepted candidate moves of an ASC optimisation model and fixes their destinations
 * before they are used. doRun sorts eligible moves into two lists: moves that surely need a new
 * slot, and moves whose current destination only has to pass stowage validation.
 * performMovesRefinement validates the second list in one batch and moves rejected moves into the
 * first list, except floating-only ones, which later get a new tier. Moves in the first list are
 * sent to the intra-block decker. The decking range comes from the workers' block ranges, which
 * beforeProcess collects, and from a lazily built overlap of two workers' ranges. beforeProcess
 * must therefore run before doRun.
 */
package com.talbero.control.portal.optimization.asc.reader;

import com.google.common.base.Predicates;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.CandidateMoveState;
import com.talbero.control.portal.optimization.asc.ICandidateMove;
import com.talbero.control.portal.optimization.asc.ICandidateMoveCollection;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscCoordinates;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.portal.optimization.asc.util.AscBinModelWaypointFactory;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.stow.IYardStowValidator;
import com.talbero.yard.business.stow.StowValidationRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * An ASC Optimization model reader that intercepts moves that need fix-up decking.
 * A move needs fix-up decking if its end waypoint does not refer to a specific stack, or if its
 * destination in the main stowage block fails stowage validation.
 * <p/>
 * This component uses the workers' cheZones to determine whether the intra-block decker needs to do a local
 * (i.e. preserving the cheZone) or global deck search.
 *
 */
public class AscMoveRefinementComponent extends AbstractAscModelReaderComponent {

    // ----------------------------------------------------------------------
    // AscModelReaderComponent life cycle
    // ----------------------------------------------------------------------

    /**
     * Initializes component fields based on the context.
     *
     * @param inContext <code>IAscModelReaderContext</code>
     */
    @Override
    protected void beforeProcess(IAscModelReaderContext inContext) {
        // The base setup runs first, so the context is prepared before the fields below are read
        // from it.
        super.beforeProcess(inContext);
        _candidateMoves = inContext.getCandidateMoves();

        _workers = inContext.getModel().getWorkers();
        // Both values are optional context properties. The main stowage block bounds every decking
        // range built later, and its name selects which worker ranges count toward the overlap.
        _waypointFactory = (AscBinModelWaypointFactory)inContext.getOptionalProperty("WAYPOINT_FACTORY");
        _mainStowageBlock = (StackBlock)inContext.getOptionalProperty("MAIN_STOWAGE_BLOCK");
        // This must follow the assignment of _workers because it reads their ranges. It also
        // clears any overlap left from an earlier run, so the overlap is rebuilt for the current
        // workers.
        populateCheZonesForBlock();
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    /**
     * Classifies the accepted moves, refines or drops them through performMovesRefinement, then
     * refreshes the waypoints of every accepted move that is not ongoing, so they match the
     * destinations written onto the move entities.
     */
    @Override
    public void doRun(IAscModelReaderContext inContext) throws BizViolation {
        // These moves go straight to the intra-block decker. performMovesRefinement appends to
        // this list, so it must stay mutable.
        List<ICandidateMove> moveNeedsRefinement = new LinkedList<ICandidateMove>();
        // These moves keep their destination unless stowage validation rejects it.
        List<ICandidateMove> movesMayNeedRefinement = new LinkedList<ICandidateMove>();

        // The overlap is built here before any refinement because the reefer retry in
        // performMovesRefinement only reads the field and never builds it.
        if (_cheZonesIntersection == null) {
            createCheZonesIntersection();
        }
        // Now run through all accepted moves that are not rehandles
        // checking if their destinations are fully defined
        for (ICandidateMove candidateMove : _candidateMoves.filter(CandidateMoveState.ACCEPTED)) {
            // Move must have WIs or be a preposition, and must not be ongoing or a rehandle for refinement
            if ((candidateMove.hasWorkInstruction() ||
                    candidateMove.isRehandle() ||
                    WaMovePurposeEnum.PREPOSITION.equals(candidateMove.getAscMoveEntity().getAscmovePurpose())) && !candidateMove.isOngoingMove() &&
                            !candidateMove.isRehandle()) {
                // ----------------------------------------------------------------------------------------------------
                // Now check if targets are fully defined, deal with undefined ones
                // ----------------------------------------------------------------------------------------------------
                if (!candidateMove.getEndWaypoint().isFullyDefined()) {
                    // some flexibility is allowed for moves planned to a stack without a tier
                    if (isMovePlannedToStackWithNoTier(candidateMove)) {
                        // Example: an end waypoint spanning tiers 1–4 in one bay and one cell
                        // names a stack but no tier. If the entity holds a destination stack key,
                        // it gets a tier and is only validated; otherwise the decker must choose
                        // the whole slot.
                        AscMove moveEntity = candidateMove.getAscMoveEntity();
                        if (moveEntity.getAscmoveDestYardStackGkey() != null) {
                            LOGGER.debug("Picking highest unoccupied tier for move planned to stack without a tier");
                            // assign the lowest empty tier of the planned stack to the move
                            Serializable stackGkey = candidateMove.getAscMoveEntity().getAscmoveDestYardStackGkey();
                            // The stack keeps its planned position and only the tier is filled in,
                            // for the imminent time frame. The move still goes through validation,
                            // which may keep it, drop it or send it to the decker.
                            moveEntity.setAscmoveDestTier(AscSchedulerUtils.findLowestEmptyTier(stackGkey, TimeFrame.IMMINENT));
                            movesMayNeedRefinement.add(candidateMove);
                        } else {
                            moveNeedsRefinement.add(candidateMove);
                        }
                    } else {
                        // Reached when the waypoint spans several bays or cells, so no single
                        // stack can be read from it.
                        candidateMove.addAuditMessage(
                                prependClassName("move needs refinement, end waypoint does not refer to a specific stack")
                        );
                        moveNeedsRefinement.add(candidateMove);
                    }
                } else {
                    // -----------------------------------------------------------------------------------------------
                    // If destination is in main stowage block,
                    // run it thru stowage validators
                    // -----------------------------------------------------------------------------------------------
                    if (candidateMove.getEndWaypoint().isInMainStowageBlock()) {
                        // Fully defined destinations outside the main stowage block are left as
                        // they are; only those inside it are validated.
                        movesMayNeedRefinement.add(candidateMove);
                    }
                }
            }
        }

        performMovesRefinement(moveNeedsRefinement, movesMayNeedRefinement);

        // Refresh the waypoints of accepted moves that are not ongoing
        for (ICandidateMove move : _candidateMoves.filter(Predicates.and(CandidateMoveState.ACCEPTED, Predicates.not(ICandidateMove.ONGOING)))) {
            // Runs after refinement so that refreshed waypoints show the stack and tier just
            // written onto the entities. Ongoing moves are skipped, as they were skipped during
            // classification.
            move.updateWaypoints();
        }
    }


    /**
     * Determines whether move that has a defined stack destination, but undefined tier needs refinement by this class
     *
     * @param inCandidateMove candidate move in question
     *
     * @return true if the end waypoint spans multiple tiers but only a single bay and cell
     */
    protected boolean isMovePlannedToStackWithNoTier(@NotNull ICandidateMove inCandidateMove) {
        // Example: a waypoint over tiers 1–4 at bay 10, cell 3 gives true; one spanning bays 10–11
        // gives false even if the tier is open.
        IAscCoordinates c = inCandidateMove.getEndWaypoint().getCoordinates();
        return c.spansMultipleTiers() && !c.spansMultipleBays() && !c.spansMultipleCells();
    }

    /**
     * Stores one range collection per worker, in worker order. It also nulls the overlap so the
     * next lookup rebuilds it from these ranges.
     */
    private void populateCheZonesForBlock() {
        _cheZoneRangeCollections.clear();
        _cheZonesIntersection = null;

        for (IAscWorker worker : _workers) {
            Collection<IAscBlockRange> ranges = worker.getRanges();
            _cheZoneRangeCollections.add(ranges);
        }
    }

    /**
     * Returns true only when the move's start lies in the overlap's block and within its inclusive
     * row and column bounds. It builds the overlap on demand and returns false when no overlap
     * exists.
     */
    private boolean moveStartsInCheZoneIntersection(@NotNull ICandidateMove inCandidateMove) {
        if (_cheZonesIntersection == null) {
            createCheZonesIntersection();
        }

        if (_cheZonesIntersection == null) {
            return false;
        }
        // In a BlockRange, cell indexes are compared with columns and bay indexes with rows.
        int originColIndex = inCandidateMove.getStartWaypoint().getCoordinates().getCellIndex();
        int originRowIndex = inCandidateMove.getStartWaypoint().getCoordinates().getBayIndex();
        String originBlockName = inCandidateMove.getStartWaypoint().getCoordinates().getBlockName();
        // Example: with an overlap covering rows 10–14 and columns 0–5, a start at bay 12, cell 3
        // in that block is inside; bay 15 is not.
        if (originBlockName != null &&
                originBlockName.equals(_cheZonesIntersection.getBrBlock().getAbnName()) &&
                _cheZonesIntersection.getBrFirstRowIndex() <= originRowIndex && originRowIndex <= _cheZonesIntersection.getBrLastRowIndex() &&
                _cheZonesIntersection.getBrFirstColumnIndex() <= originColIndex && originColIndex <= _cheZonesIntersection.getBrLastColumnIndex()) {
            return true;
        }
        return false;
    }

    /**
     * Compares every ordered pair of worker range collections, looking only at ranges of the main
     * stowage block that both members share. On each axis the overlap runs from the larger first
     * index to the smaller last index. The first non-empty overlap is stored and the search stops,
     * so only one is kept even with three or more workers. If no pair overlaps, the field stays
     * null.
     */
    private void createCheZonesIntersection() {
        for (Collection<IAscBlockRange> cheZoneRangeCollection1 : _cheZoneRangeCollections) {
            for (Collection<IAscBlockRange> cheZoneRangeCollection2 : _cheZoneRangeCollections) {
                // This skips pairing a collection with itself. It also skips any two collections
                // that compare equal by content.
                if (cheZoneRangeCollection1.equals(cheZoneRangeCollection2)) {
                    continue;
                }
                for (IAscBlockRange cheZoneRange1 : cheZoneRangeCollection1) {
                    for (IAscBlockRange cheZoneRange2 : cheZoneRangeCollection2) {
                        if (cheZoneRange1.getBlockName() != null && cheZoneRange1.getBlockName().equals(_mainStowageBlock.getAbnName()) &&
                                cheZoneRange1.getBlockName().equals(cheZoneRange2.getBlockName())) {
                            // Example: bays 0–20 and 15–30 with cells 0–8 and 2–10 give rows 15–20
                            // and columns 2–8. Bays 0–10 and 12–20 give low 12 above high 10, so
                            // there is no overlap.
                            int lowRow = Math.max(cheZoneRange1.getFirstBayIndex(), cheZoneRange2.getFirstBayIndex());
                            int highRow = Math.min(cheZoneRange1.getLastBayIndex(), cheZoneRange2.getLastBayIndex());
                            int lowCol = Math.max(cheZoneRange1.getFirstCellIndex(), cheZoneRange2.getFirstCellIndex());
                            int highCol = Math.min(cheZoneRange1.getLastCellIndex(), cheZoneRange2.getLastCellIndex());
                            if (lowRow <= highRow && lowCol <= highCol) {
                                _cheZonesIntersection = new BlockRange(_mainStowageBlock, lowRow, highRow, lowCol, highCol, 1, 1);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the first worker whose ranges contain the move's start and returns that worker's
     * main-stowage-block range, so decking stays inside the same worker's zone. A worker without a
     * main-block range is passed over. Null means no zone matched, and the move is then deferred
     * without a decker call.
     */
    private BlockRange getStowageRangeInCheZoneOfMoveOrigin(@NotNull ICandidateMove inCandidateMove) {
        int originColIndex = inCandidateMove.getStartWaypoint().getCoordinates().getCellIndex();
        int originRowIndex = inCandidateMove.getStartWaypoint().getCoordinates().getBayIndex();
        String originBlockName = inCandidateMove.getStartWaypoint().getCoordinates().getBlockName();

        for (Collection<IAscBlockRange> cheZoneRangeCollection : _cheZoneRangeCollections) {
            boolean withinCurrentZone = false;
            for (IAscBlockRange cheZoneRange : cheZoneRangeCollection) {
                if (cheZoneRange.getBlockName().equals(originBlockName) &&
                        cheZoneRange.getFirstBayIndex() <= originRowIndex && originRowIndex <= cheZoneRange.getLastBayIndex() &&
                        cheZoneRange.getFirstCellIndex() <= originColIndex && originColIndex <= cheZoneRange.getLastCellIndex()) {
                    withinCurrentZone = true;
                    break;
                }
            }
            if (withinCurrentZone) {
                for (IAscBlockRange cheZoneRange : cheZoneRangeCollection) {
                    if (cheZoneRange.getBlockName().equals(_mainStowageBlock.getAbnName())) {
                        return new BlockRange(_mainStowageBlock, cheZoneRange.getFirstBayIndex(),
                                cheZoneRange.getLastBayIndex(), cheZoneRange.getFirstCellIndex(), cheZoneRange.getLastCellIndex(), 1, 1);
                    }
                }
            }
        }

        return null;

    }

    /**
     * Validates the possibly-unsuitable moves in one batch and splits the rejected ones into drops
     * and full refinements. It then runs the decker for each move needing refinement, with one
     * reefer retry, and finally lowers the tier of the drops. The first argument is extended in
     * place.
     */
    private void performMovesRefinement(@NotNull Collection<ICandidateMove> inMovesNeedRefinement, @NotNull Collection<ICandidateMove> inMovesMayNeedRefinement) throws BizViolation {
        CodeTimer codeTimer = new CodeTimer(LOGGER, Level.DEBUG);
        List<StowValidationRequest> valRequests = new LinkedList<StowValidationRequest>();
        // Each request is keyed by its move so results can be read back after the batch call,
        // which reports through the request objects.
        Map<ICandidateMove, StowValidationRequest> requestToCandMoveMap = new HashMap<ICandidateMove, StowValidationRequest>();

        codeTimer.reportInterval("create stowage validation requests: start");
        for (ICandidateMove candidateMove : inMovesMayNeedRefinement) {
            AscMove moveEntity = candidateMove.getAscMoveEntity();
            StowValidationRequest request = new StowValidationRequest(candidateMove.getUfvGkey(),
                    moveEntity.getAscmoveDestYardStackGkey(), moveEntity.getAscmoveDestTier());
            // Reefer checks are off for this check, and validation does not stop at the first
            // error. Each request is therefore checked for every violation, not just the first
            // one.
            request.setSvrSkipReeferValidation(true);
            request.setSvrFailOnFirstError(false);
            valRequests.add(request);
            requestToCandMoveMap.put(candidateMove, request);

        }
        codeTimer.reportInterval("create stowage validation requests: end");
        // moves whose only violation is floating are dropped, other unsuitable moves are refined
        LinkedList<ICandidateMove> movesNeedDrop = new LinkedList<ICandidateMove>();

        IYardStowValidator theYardStowValidator = (IYardStowValidator)PortalApplicationContext.getBean("yardStowValidator");
        if (!valRequests.isEmpty()) {
            // The batch is skipped when no move needs validation.
            theYardStowValidator.validateContainerAndPositionSuitability(valRequests, TimeFrame.IMMINENT);
            codeTimer.reportInterval("validate stowage request: end");
            for (ICandidateMove candidateMove : inMovesMayNeedRefinement) {
                StowValidationRequest request = requestToCandMoveMap.get(candidateMove);
                if (request != null) {
                    boolean positionSuitable = request.isPositionSuitable();
                    if (!positionSuitable) {
                        LOGGER.warn("Move for UFV " + candidateMove.getUfvGkey() + ": stowage violation " +request.getViolationsChain().getMessage());
                        // A move rejected only for floating keeps its stack and just gets a lower
                        // tier. Any other violation sends it to the decker.
                        if (request.hasOnlyFloatingError()) {
                            // always drop the container to the lowest empty tier of its stack
                            movesNeedDrop.add(candidateMove);
                        } else {
                            // Appending here means the decker loop below handles both the original
                            // refinements and these rejected moves.
                            inMovesNeedRefinement.add(candidateMove);
                        }
                    }
                }
            }
        }
        for (ICandidateMove candidateMove : inMovesNeedRefinement) {
            IControlManager controlManager = (IControlManager)Roastery.getBean("controlManager");
            AscMove moveEntity = candidateMove.getAscMoveEntity();
            ChosenSlot chosenSlot = null;
            // hazardous containers are not refined, the move is blocked
            if (candidateMove.isUfvHazard()) {
                candidateMove.setStateBlocked("hazardous containers are not refined", candidateMove.getStartWaypoint());
            } else {
                // For split-purpose moves this is already true, which also rules out the reefer
                // retry below.
                boolean skipReeferValidation = getSkipReeferValidationForRefinement(moveEntity);
                String message = "Move for unit (gKey=" + candidateMove.getUfvGkey() + ") should be refined";
                LOGGER.debug(message);
                candidateMove.addAuditMessage(message);
                // find empty slot to place moved UFV
                BlockRange rangeForRefinement = getDeckingRangeForRefinement(candidateMove);
                // When the move starts in the main stowage block, its origin stack is excluded so
                // the decker cannot place the unit back on the stack it is leaving.
                List<Serializable> excludedStacks = new ArrayList<Serializable>(1);
                if (candidateMove.getStartWaypoint().isInMainStowageBlock()) {
                    excludedStacks.add(candidateMove.getStartWaypoint().getBinGkey());
                }
                codeTimer.reportInterval("intra block decker: start");
                List<Serializable> ufvKeyList = new ArrayList<Serializable>();
                ufvKeyList.add(candidateMove.getUfvGkey());
                // The decker is asked about a single unit, and its result map is read by that
                // unit's key.
                Map<Serializable, ChosenSlot> cSlotMap = rangeForRefinement == null ? null : controlManager.findIntraBlockDeckingSolution(ufvKeyList, _mainStowageBlock.getPrimaryKey(),
                        rangeForRefinement.getBrFirstRowIndex(), rangeForRefinement.getBrLastRowIndex(), rangeForRefinement.getBrFirstColumnIndex(),
                        rangeForRefinement.getBrLastColumnIndex(), excludedStacks, TimeFrame.IMMINENT, skipReeferValidation, false, false, false, 0L, -1.0, false);
                chosenSlot = (cSlotMap != null ? cSlotMap.get(candidateMove.getUfvGkey()) : null);
                codeTimer.reportInterval("intra block decker: end");
                // retry reefers without reefer validation in the cheZone intersection in case of failure
                if ((chosenSlot == null || chosenSlot.isFailToDeck()) && !skipReeferValidation && candidateMove.isUfvReefer() && _cheZonesIntersection != null) {
                    skipReeferValidation = true;
                    rangeForRefinement = _cheZonesIntersection;
                    codeTimer.reportInterval("intra block decker 2: start");
                    cSlotMap = controlManager.findIntraBlockDeckingSolution(ufvKeyList,
                            _mainStowageBlock.getPrimaryKey(), rangeForRefinement.getBrFirstRowIndex(), rangeForRefinement.getBrLastRowIndex(),
                            rangeForRefinement.getBrFirstColumnIndex(), rangeForRefinement.getBrLastColumnIndex(),
                            excludedStacks, TimeFrame.IMMINENT, skipReeferValidation, false, false, false, 0L, -1.0, false);
                    chosenSlot = (cSlotMap != null ? cSlotMap.get(candidateMove.getUfvGkey()) : null);
                    codeTimer.reportInterval("intra block decker 2: end");
                }
                // If refinement is found, assign to the move and add audit info.
                // If it's not, defer the move
                if (chosenSlot != null && !chosenSlot.isFailToDeck()) {
                    moveEntity.setAscmoveDestYardStackGkey((Long)chosenSlot.getStackKey());
                    moveEntity.setAscmoveDestTier(chosenSlot.getTier());
                    String refineMessage = "Move " + moveEntity.getPrimaryKey() + " for unit (gKey=" + candidateMove.getUfvGkey() + ") refined to stack " + chosenSlot.getSlotName();
                    LOGGER.debug(refineMessage);
                    candidateMove.addAuditMessage(prependClassName(refineMessage));
                } else {
                    String blockedMessage = "Move for unit (gKey=" + candidateMove.getUfvGkey() + ") CANNOT be refined and is DEFERRED";
                    LOGGER.debug(blockedMessage);
                    // Deferral keeps the start waypoint, so the unit stays where it is for now.
                    candidateMove.setStateDeferred(blockedMessage, candidateMove.getStartWaypoint());
                }
            }
        }
        // This runs after refinement. Dropped moves keep their planned stack; only the tier is
        // replaced with the value findLowestEmptyTier returns for that stack.
        for (ICandidateMove candidateMove : movesNeedDrop) {
            AscMove moveEntity = candidateMove.getAscMoveEntity();
            long topTier = AscSchedulerUtils.findLowestEmptyTier(candidateMove.getAscMoveEntity().getAscmoveDestYardStackGkey(), TimeFrame.IMMINENT);
            moveEntity.setAscmoveDestTier(topTier);
            LOGGER.debug("Move for unit (gKey=" + candidateMove.getUfvGkey() + ") is floating and dropped to tier " + topTier);
        }
        codeTimer.reportTotalInterval("move refinement: end");
    }

    /**
     * Returns true only for the three split purposes. Any other purpose, including a null one,
     * gives false, because equals is called on the enum constant.
     */
    private boolean getSkipReeferValidationForRefinement(AscMove inMoveEntity) {
        if (WaMovePurposeEnum.SPLIT_INTRASTACK.equals(inMoveEntity.getAscmovePurpose()) ||
                WaMovePurposeEnum.SPLIT_TRANSFER_IN.equals(inMoveEntity.getAscmovePurpose())||
                WaMovePurposeEnum.SPLIT_TRANSFER_OUT.equals(inMoveEntity.getAscmovePurpose())) {
            return true;
        }
        return false;
    }

    /**
     * The order of checks decides the range. Split purposes always get the overlap, even when it
     * is null. Other moves get the whole block only if they start in the overlap; otherwise they
     * fall back to the origin worker's zone.
     */
    private BlockRange getDeckingRangeForRefinement(ICandidateMove inCandidateMove) {
        AscMove moveEntity = inCandidateMove.getAscMoveEntity();
        if (WaMovePurposeEnum.SPLIT_INTRASTACK.equals(moveEntity.getAscmovePurpose()) ||
                WaMovePurposeEnum.SPLIT_TRANSFER_IN.equals(moveEntity.getAscmovePurpose())||
                WaMovePurposeEnum.SPLIT_TRANSFER_OUT.equals(moveEntity.getAscmovePurpose())) {
            if (_cheZonesIntersection  == null) {
                createCheZonesIntersection();
            }
            return _cheZonesIntersection;
        }

        // If the move originates in the chezone intersection, allow decking anywhere in the main stowage block
        if (moveStartsInCheZoneIntersection(inCandidateMove)) {
            // The block's row and column limits are cast to int to build a range over the entire
            // main stowage block.
            return new BlockRange(_mainStowageBlock, (int)_mainStowageBlock.getMinRow(),  (int)_mainStowageBlock.getMaxRow(),
                    (int)_mainStowageBlock.getMinColumn(),  (int)_mainStowageBlock.getMaxColumn(), 1, 1);
        }


        return getStowageRangeInCheZoneOfMoveOrigin(inCandidateMove);
    }


    // ----------------------------------------------------------------------
    // Private class constants and variables
    // ----------------------------------------------------------------------
    private AscBinModelWaypointFactory _waypointFactory;
    private StackBlock _mainStowageBlock;
    private ICandidateMoveCollection _candidateMoves;
    /**
     * Holds one range collection per worker. It is rebuilt by populateCheZonesForBlock and read by
     * both the overlap search and the zone lookup.
     */
    private Collection<Collection<IAscBlockRange>> _cheZoneRangeCollections = new LinkedList<Collection<IAscBlockRange>>();
    /**
     * Stays null until it is built, or when no two workers overlap in the main stowage block; each
     * beforeProcess resets it.
     */
    private BlockRange _cheZonesIntersection;

    /**
     * The model's workers. Their ranges define the zones used for local and global deck searches.
     */
    private IndexSet<IAscWorker> _workers;

    private static final Logger LOGGER = Logger.getLogger(AscMoveRefinementComponent.class);
}
