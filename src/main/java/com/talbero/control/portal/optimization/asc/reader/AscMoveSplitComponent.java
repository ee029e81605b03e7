package com.talbero.control.portal.optimization.asc.reader;

import com.google.common.base.Predicates;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.ControlField;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.BasicCandidateMove;
import com.talbero.control.portal.optimization.asc.CandidateMoveState;
import com.talbero.control.portal.optimization.asc.ICandidateMove;
import com.talbero.control.portal.optimization.asc.ICandidateMoveCollection;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.portal.optimization.asc.util.AscBinModelWaypointFactory;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AscMoveSplitComponent extends AbstractAscModelReaderComponent {

    @Override
    protected void beforeProcess(IAscModelReaderContext inContext) {
        super.beforeProcess(inContext);
        _candidateMoves = inContext.getCandidateMoves();
        _workers = inContext.getModel().getWorkers();
        _waypointFactory = (AscBinModelWaypointFactory) inContext.getOptionalProperty("WAYPOINT_FACTORY");
        _mainStowageBlock = (StackBlock) inContext.getOptionalProperty("MAIN_STOWAGE_BLOCK");
        populateCheZonesForBlock();
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    /**
     * Analyze the accepted moves, and determine whether the start and end slots are in a single ChE zone, as defined by
     * the workers' block ranges.  If they are not in the same zone, determine a stacking solution to split the move,
     * creating a new move for the other part where required.
     *
     * @param inContext
     */
    @Override
    public void doRun(IAscModelReaderContext inContext) throws BizViolation {
        // Delete any previous SPLIT_INTRASTACK entities before creating the new ones
        deletePreExistingSplitIntrastackMoves();

        // Moves are collected first and split afterwards, so that moves created by a split are not
        // themselves checked in the loop below.
        List<ICandidateMove> moveNeedsSplit = new LinkedList<ICandidateMove>();

        // Create and store the ChE zone intersection Block Range. It is reset first, so each run
        // computes it from the current workers' ranges.
        _cheZonesIntersection = null;
        createCheZonesIntersection();

        // Iterate over only those candidate moves which have been ACCEPTED
        for (ICandidateMove candidateMove : _candidateMoves.filter(CandidateMoveState.ACCEPTED)) {
            // Only moves with a work instruction, rehandles or prepositions are considered for splitting.
            if (!candidateMove.hasWorkInstruction() && !candidateMove.isRehandle() &&
                    !(WaMovePurposeEnum.PREPOSITION).equals(candidateMove.getAscMoveEntity().getAscmovePurpose())) {
                // Anything else, such as housekeeping with no work instruction, is left untouched.
                continue;
            }

            // Ongoing moves and moves whose end waypoint is not fully defined are never split.
            if (!candidateMove.isOngoingMove() && candidateMove.getEndWaypoint().isFullyDefined()) {
                boolean startendwaypointsInOneChEZone = moveStartAndFinishInOneCheZone(candidateMove);

                if (!startendwaypointsInOneChEZone) {
                     String message = "move for unit gkey=" + candidateMove.getUfvGkey() + " should be split";
                    LOGGER.debug(message);
                    candidateMove.addAuditMessage(prependClassName(message));
                    moveNeedsSplit.add(candidateMove);
                }
             }

         }

        // Split the moves that need splitting.
        performMovesSplit(moveNeedsSplit);

        // Waypoints are refreshed after splitting because the destination or origin stack and tier
        // of the entities may have been changed.
        for (ICandidateMove move : _candidateMoves.filter(Predicates.and(CandidateMoveState.ACCEPTED,
                Predicates.not(ICandidateMove.ONGOING)))) {
            move.updateWaypoints();
        }
    }

    /**
     * De-normalize and populate the _cheZoneRangeCollections with the block ranges of each worker.
     */
    private void populateCheZonesForBlock() {
        // Cleared first so that repeated beforeProcess calls do not pile up zones from earlier
        // runs.
        _cheZoneRangeCollections.clear();

        for (IAscWorker worker : _workers) {
            Collection<IAscBlockRange> ranges = worker.getRanges();
            _cheZoneRangeCollections.add(ranges);
        }
    }

    /**
     * Compare the start and end slots of the move to determine if they are in the same ChE zone.
     * @param inCandidateMove
     * @return - true if they are in the same ChE zone, false if they are not.
     */
    private boolean moveStartAndFinishInOneCheZone(@NotNull ICandidateMove inCandidateMove) {
        // Unpack the move's slot stack coordinates
        int originColIndex = inCandidateMove.getStartWaypoint().getCoordinates().getCellIndex();
        int originRowIndex = inCandidateMove.getStartWaypoint().getCoordinates().getBayIndex();
        String originBlockName = inCandidateMove.getStartWaypoint().getCoordinates().getBlockName();
        int destColIndex = inCandidateMove.getEndWaypoint().getCoordinates().getCellIndex();
        int destRowIndex = inCandidateMove.getEndWaypoint().getCoordinates().getBayIndex();
        String destBlockName = inCandidateMove.getEndWaypoint().getCoordinates().getBlockName();

        // Determine if both the start and end positions are in the same ChE zone:
        for (Collection<IAscBlockRange> cheZoneRangeCollection : _cheZoneRangeCollections) {
            boolean originInThisCheZoneCollection = false;
            boolean destInThisCheZoneCollection = false;
            for (IAscBlockRange cheZoneRange : cheZoneRangeCollection) {
                // A zone is the union of one worker's ranges. Origin and destination may fall in
                // different ranges of the same zone and still count as one zone. With no workers
                // this always returns false.
                if (cheZoneRange.getBlockName().equals(originBlockName) &&
                        cheZoneRange.getFirstCellIndex() <= originColIndex && originColIndex <= cheZoneRange.getLastCellIndex() &&
                        cheZoneRange.getFirstBayIndex() <= originRowIndex && originRowIndex <= cheZoneRange.getLastBayIndex()) {
                    originInThisCheZoneCollection = true;
                }

                if (cheZoneRange.getBlockName().equals(destBlockName) &&
                        cheZoneRange.getFirstCellIndex() <= destColIndex && destColIndex <= cheZoneRange.getLastCellIndex() &&
                        cheZoneRange.getFirstBayIndex() <= destRowIndex && destRowIndex <= cheZoneRange.getLastBayIndex()) {
                    destInThisCheZoneCollection = true;
                }
            }
            if (originInThisCheZoneCollection && destInThisCheZoneCollection) {
                return true;
            }
        }

        return false;
    }

    /**
     * Determine the block subspace that is the first non-empty intersection of the block ranges of two different ChE
     * zones on the main stowage block.
     *
     * Stores the value in the _cheZonesIntersection instance variable.
     */
    private void createCheZonesIntersection() {
        // Populate block coordinates for the intersection:
        for (Collection<IAscBlockRange> cheZoneRangeCollection1 : _cheZoneRangeCollections) {
            for (Collection<IAscBlockRange> cheZoneRangeCollection2 : _cheZoneRangeCollections) {
                // Zone collections that compare equal are skipped, so a zone is never intersected
                // with itself.
                if (cheZoneRangeCollection1.equals(cheZoneRangeCollection2)) {
                    continue;
                }

                for (IAscBlockRange cheZoneRange1 : cheZoneRangeCollection1) {
                    for (IAscBlockRange cheZoneRange2 : cheZoneRangeCollection2) {
                        // Only ranges on the main stowage block are considered, and both ranges of
                        // a pair must name that same block.
                        if (cheZoneRange1.getBlockName() != null &&
                                cheZoneRange1.getBlockName().equals(_mainStowageBlock.getAbnName()) &&
                                cheZoneRange1.getBlockName().equals(cheZoneRange2.getBlockName())) {

                            // Note, for simplicity, we're assuming that the block ranges either overlap, or are adjacent both horizontally and vertically.
                            // e.g., stacks 1-10, and stacks 11-20.
                            // If the block ranges overlap, this will be the intersection range:
                            int lowRow = Math.max(cheZoneRange1.getFirstBayIndex(), cheZoneRange2.getFirstBayIndex());
                            int highRow = Math.min(cheZoneRange1.getLastBayIndex(), cheZoneRange2.getLastBayIndex());
                            int lowCol = Math.max(cheZoneRange1.getFirstCellIndex(), cheZoneRange2.getFirstCellIndex());
                            int highCol = Math.min(cheZoneRange1.getLastCellIndex(), cheZoneRange2.getLastCellIndex());

                            // Only the first overlapping pair found is kept, so with three or more
                            // zones the result depends on iteration order.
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
     * Split moves that need to be split.
     * @param inMovesNeedSplit
     */
    private void performMovesSplit(@NotNull Collection<ICandidateMove> inMovesNeedSplit) throws BizViolation {

        for (ICandidateMove candidateMove : inMovesNeedSplit) {
            // The decking search is asked to skip reefer validation for the staging slot.
            boolean skipReeferValidation = true;
            ChosenSlot chosenSlot = null;
            // With no intersection range there is nowhere to stage the unit, so every move in the
            // list ends up deferred.
            if (_cheZonesIntersection != null) {
                IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");
                // Create a list of gkeys for findIntraBlockDeckingSolution() method call...
                List<Serializable> ufvKeyList = new ArrayList<>();
                ufvKeyList.add(candidateMove.getUfvGkey());

                Map<Serializable, ChosenSlot> cSlotMap =
                    controlManager.findIntraBlockDeckingSolution(ufvKeyList,
                        _mainStowageBlock.getPrimaryKey(),
                        _cheZonesIntersection.getBrFirstRowIndex().intValue(),
                        _cheZonesIntersection.getBrLastRowIndex().intValue(),
                        _cheZonesIntersection.getBrFirstColumnIndex().intValue(),
                        _cheZonesIntersection.getBrLastColumnIndex().intValue(),
                        null,
                        TimeFrame.IMMINENT, skipReeferValidation, false, false, false, 0L, -1.0, false);

                chosenSlot = cSlotMap != null ? cSlotMap.get(candidateMove.getUfvGkey()) : null;
            }
            // A missing map, a missing entry for this unit, or a fail-to-deck result all defer the
            // move at its start waypoint.
            if (chosenSlot == null || chosenSlot.isFailToDeck()) {
                String message = "Move for unit (gKey=" + candidateMove.getUfvGkey() + ") CANNOT be split and is DEFERRED";
                LOGGER.debug(message);
                // No slot found, mark deferred
                candidateMove.setStateDeferred(prependClassName(message),
                        candidateMove.getStartWaypoint());
            } else {
                // set split move purpose, change destination yard stack/tier, create new split move move
                manageMoveSplitCreation(candidateMove, chosenSlot);
                String message = "move for unit (gkey=" + candidateMove.getUfvGkey() + ") split to stack " +
                    chosenSlot.getSlotName();
                candidateMove.addAuditMessage(prependClassName(message));
                LOGGER.debug(message);
            }
        }
    }

    /**
     * Intrastack-like and outbound purposes become SPLIT_INTRASTACK with no horizontal transfer.
     * Inbound purposes become SPLIT_TRANSFER_IN and keep their transfer type. HOUSEKEEPING is left
     * unchanged, and anything else is only logged.
     */
    private void setMoveEntitySplitPurposeAndTransferType(@NotNull AscMove inMoveEntity) {
        if ((WaMovePurposeEnum.PREPOSITION).equals(inMoveEntity.getAscmovePurpose()) ||
                (WaMovePurposeEnum.INTRASTACK).equals(inMoveEntity.getAscmovePurpose()) ||
                (WaMovePurposeEnum.REHANDLE).equals(inMoveEntity.getAscmovePurpose()) ||
                (WaMovePurposeEnum.TRANSFER_OUT).equals(inMoveEntity.getAscmovePurpose()) ||
                (WaMovePurposeEnum.SPLIT_INTRASTACK).equals(inMoveEntity.getAscmovePurpose()) ||
                (WaMovePurposeEnum.SPLIT_TRANSFER_OUT).equals(inMoveEntity.getAscmovePurpose())) {
            inMoveEntity.setAscmovePurpose(WaMovePurposeEnum.SPLIT_INTRASTACK);
            inMoveEntity.setAscmoveTransferType(ControlHorizTransferTypeEnum.NO_TRANSFER);
        }
        else if ((WaMovePurposeEnum.TRANSFER_IN).equals(inMoveEntity.getAscmovePurpose()) ||
                (WaMovePurposeEnum.SPLIT_TRANSFER_IN).equals(inMoveEntity.getAscmovePurpose())) {
            inMoveEntity.setAscmovePurpose(WaMovePurposeEnum.SPLIT_TRANSFER_IN);
        }
        else if (!WaMovePurposeEnum.HOUSEKEEPING.equals(inMoveEntity.getAscmovePurpose())) {
            // Should never happen
            LOGGER.error("Invalud ASC Move Purpose on split; probably UNKNOWN");
        }
    }

    /**
     * Encapsulate the rules for creating both original and split moves.
     * @param inCandidateMove
     */
    private void manageMoveSplitCreation(@NotNull ICandidateMove inCandidateMove, @NotNull ChosenSlot inChosenSlot) {
        AscMove originalMoveEntity = inCandidateMove.getAscMoveEntity();

        // When the conditions below are met, we need to create a second part to the move
        boolean secondPartCreationRequired = (WaMovePurposeEnum.TRANSFER_OUT).equals(originalMoveEntity.getAscmovePurpose()) ||
                (WaMovePurposeEnum.SPLIT_TRANSFER_OUT).equals(originalMoveEntity.getAscmovePurpose() ) ||
                (((WaMovePurposeEnum.INTRASTACK).equals(originalMoveEntity.getAscmovePurpose()) ||
                        (WaMovePurposeEnum.SPLIT_INTRASTACK).equals(originalMoveEntity.getAscmovePurpose()) ||
                        (WaMovePurposeEnum.TRANSFER_IN).equals(originalMoveEntity.getAscmovePurpose()))
                        && inCandidateMove.isUfvReefer());

        if (secondPartCreationRequired) {
            // New second part of move
            AscMove newMoveEntity = new AscMove();
            newMoveEntity.setAscmoveUfvGkey(inCandidateMove.getUfvGkey());
            newMoveEntity.setAscmoveYard(originalMoveEntity.getAscmoveYard());
            newMoveEntity.setAscmoveBlockGkey(originalMoveEntity.getAscmoveBlockGkey());
            newMoveEntity.setAscmoveTimeHorizon(originalMoveEntity.getAscmoveTimeHorizon());

            LOGGER.debug("Creating split move - original move [" + originalMoveEntity.getAscmoveGkey() + "] " +
                    "WI gkey: " + originalMoveEntity.getAscmoveWorkInstructionGkey());

            newMoveEntity.setAscmoveRelatedWiGkey(originalMoveEntity.getAscmoveWorkInstructionGkey());

            // TRANSFER_OUT and SPLIT_TRANSFER_OUT take this branch.
            // Here the new move carries the unit from the original origin to the chosen slot, and
            // the original move then starts from that slot.
            if (WaMovePurposeEnum.TRANSFER_OUT.equals(originalMoveEntity.getAscmovePurpose()) ||
                    WaMovePurposeEnum.SPLIT_TRANSFER_OUT.equals(originalMoveEntity.getAscmovePurpose())) {
                newMoveEntity.setAscmoveTransferType(ControlHorizTransferTypeEnum.NO_TRANSFER);
                newMoveEntity.setAscmoveOriginYardStackGkey(originalMoveEntity.getAscmoveOriginYardStackGkey());
                newMoveEntity.setAscmoveOriginTier(originalMoveEntity.getAscmoveOriginTier());
                // The chosen slot's stack key is cast to Long here and below; any other key type
                // throws ClassCastException.
                newMoveEntity.setAscmoveDestYardStackGkey((Long) inChosenSlot.getStackKey());
                newMoveEntity.setAscmoveDestTier(inChosenSlot.getTier());
                newMoveEntity.setAscmovePurpose(WaMovePurposeEnum.SPLIT_INTRASTACK);
                newMoveEntity.setAscmoveCreateWiToDestination(true);

                // Original move will take the second leg and will remain an outbound
                originalMoveEntity.setAscmoveOriginYardStackGkey((Long) inChosenSlot.getStackKey());
                originalMoveEntity.setAscmoveOriginTier(inChosenSlot.getTier());

                LOGGER.debug("Added first part of split move for outbound move UFV gkey " + inCandidateMove.getUfvGkey());

            }
            else {
                newMoveEntity.setAscmoveTransferType(ControlHorizTransferTypeEnum.NO_TRANSFER);
                newMoveEntity.setAscmoveOriginYardStackGkey((Long) inChosenSlot.getStackKey());
                newMoveEntity.setAscmoveOriginTier(inChosenSlot.getTier());
                newMoveEntity.setAscmoveDestYardStackGkey(originalMoveEntity.getAscmoveDestYardStackGkey());
                newMoveEntity.setAscmoveDestTier(originalMoveEntity.getAscmoveDestTier());
                newMoveEntity.setAscmovePurpose(WaMovePurposeEnum.SPLIT_INTRASTACK);

                // Original move will take the first leg
                originalMoveEntity.setAscmoveCreateWiToDestination(true);

                originalMoveEntity.setAscmoveDestYardStackGkey((Long) inChosenSlot.getStackKey());
                originalMoveEntity.setAscmoveDestTier(inChosenSlot.getTier());
                LOGGER.debug("Added second part of split move for inbound or intrastack reefer move UFV gkey " +
                        inCandidateMove.getUfvGkey());
            }

           // The entity is saved before it is wrapped. It is added to the collection so that the
           // final waypoint update in doRun also sees it.
           HibernateApi.getInstance().save(newMoveEntity);
            ICandidateMove newMove = new BasicCandidateMove(newMoveEntity, "created as part of move split");
            _candidateMoves.addCandidateMove(newMove);
            newMove.updateWaypoints();
            // Accepted only after its waypoints are set, so the scheduler receives it with a
            // defined start and end.
            newMove.setStateAccepted("new move splits should be sent to the scheduler");
        } else {    // No need of second part of move
            // Swap in destination stack and tier from chosen slot
            originalMoveEntity.setAscmoveDestYardStackGkey((Long) inChosenSlot.getStackKey());
            originalMoveEntity.setAscmoveDestTier(inChosenSlot.getTier());
            setMoveEntitySplitPurposeAndTransferType(originalMoveEntity);
        }
    }

    /**
     * Mark AscMove entities of purpose SPLIT_INTRASTACK in this block as deleted, so they do not overstack any new
     * split moves.
     */
    protected void deletePreExistingSplitIntrastackMoves() {
        // Collect the accepted ongoing moves, which must not be deleted:
        Set<Serializable> doNotDeleteGkeys = new HashSet<>();
        // Accepted ongoing moves are collected so that a split leg already in progress is not
        // deleted.
        for (ICandidateMove ongoingMove : _candidateMoves.filter(Predicates.and(ICandidateMove.ONGOING,
                CandidateMoveState.ACCEPTED))) {
            doNotDeleteGkeys.add(ongoingMove.getAscMoveEntity().getAscmoveGkey());
        }

        // Find all split moves within this block that have no work instruction, and are not ongoing moves:
        DomainQuery dq = QueryUtils.createDomainQuery(AscMove.class.getSimpleName());
        dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_BLOCK_GKEY, _mainStowageBlock.getAbnGkey()));
        dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_PURPOSE, WaMovePurposeEnum.SPLIT_INTRASTACK));
        // Only split moves without a work instruction are matched, so a leg that already has one
        // survives.
        dq.addDqPredicate(PredicateFactory.isNull(ControlField.ASCMOVE_WORK_INSTRUCTION_GKEY));
        // The NOT IN predicate is added only when there are gkeys, so no query is built with an
        // empty IN list.
        if (!doNotDeleteGkeys.isEmpty()) {
            dq.addDqPredicate(PredicateFactory.not(PredicateFactory.in(ControlField.ASCMOVE_GKEY, doNotDeleteGkeys)));
        }
        List<AscMove> movesToDelete = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

        // Mark each of these as deleted.
        for (AscMove move : movesToDelete) {
            // Each match is wrapped as a DELETED candidate in the collection rather than being
            // removed from the database here.
            BasicCandidateMove candidateMove = new BasicCandidateMove(
                    move,
                    this.getClass().getSimpleName() + " will delete all pre-existing SPLIT_INTRASTACK moves",
                    CandidateMoveState.DELETED
            );
            _candidateMoves.addCandidateMove(candidateMove);
        }
    }

    /**
     * Collection whose elements are collections of ChE block ranges.  Each collection represents a ChE "zone".
     */
    private Collection<Collection<IAscBlockRange>> _cheZoneRangeCollections = new LinkedList<Collection<IAscBlockRange>>();

    /**
     * This block range represents the intersection of the block ranges of ChE (Asc Worker entities).
     */
    private BlockRange _cheZonesIntersection;

    private IndexSet<IAscWorker> _workers;
    private ICandidateMoveCollection _candidateMoves;
    private AscBinModelWaypointFactory _waypointFactory;
    private StackBlock _mainStowageBlock;
    private final static Logger LOGGER = Logger.getLogger(AscMoveSplitComponent.class);
}
