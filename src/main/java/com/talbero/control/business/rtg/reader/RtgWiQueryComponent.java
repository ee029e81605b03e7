/*
 * Turns the yard's planned and underway work instructions into RTG candidate moves and then prunes
 * them. doRun first loads the lane and the coordinate provider from shared resources, and every
 * later lookup depends on them. It then queries work instructions for a set of block keys chosen
 * by config. For each instruction it classifies the endpoints through MoveEndpoints into an
 * inbound, outbound or intrastack type, and assigns coordinates and lift/carry work instructions.
 * Four exclusion passes then run in order, each over the moves still included after the previous
 * pass.
 */
package com.talbero.control.business.rtg.reader;

import com.google.common.base.MoreObjects;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.model.BasicRtgMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.YardBinInventoryQueryManager;
import com.talbero.yard.business.layout.HasBlocks;
import com.talbero.yard.business.layout.IBinCoordinateProvider;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.IBlockGroup;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 *  A basic data reader that loads RTG candidate moves based on the workInstructions queried.
 */
public class RtgWiQueryComponent extends AbstractRtgDataProviderComponent {

    private static final Logger LOGGER = Logger.getLogger(RtgWiQueryComponent.class);

    /**
     * Lane block group read from context in doRun; block lookups, connectivity checks and the
     * stowage-block query all go through it, so it must be set before any other method here runs.
     */
    protected IBlockGroup _lane;

    /**
     * Maps bin keys to blocks and stack coordinates; also set in doRun and read by
     * findBlockForYardStack and isSameRow.
     */
    protected IBinCoordinateProvider _coordinateProvider;

    @Override
    protected void doRun() {

        _lane = (IBlockGroup) findResource(IRtgDataProviderContext.RTG_LANE);
        _coordinateProvider = (IBinCoordinateProvider) findResource(IRtgDataProviderContext.COORDINATE_PROVIDER);

        // The returned move is ignored here; the later passes reach moves only through
        // getCandidateMoves, and WIs for which createCandidateMove returns null yield no move.
        queryWorkInstructions().forEach(this::createCandidateMove);

        // Each pass re-reads the included set, so a move excluded by one pass is not checked by
        // later ones; the transfer-in pass runs last so its per-unit grouping counts only moves
        // that survived the other three.
        getCandidateMoves(IRtgCandidateMove.State.INCLUDED).forEach(this::excludeMovesWithInvalidFromPosition);
        getCandidateMoves(IRtgCandidateMove.State.INCLUDED).forEach(this::excludeMovesWithNullCarryWi);
        getCandidateMoves(IRtgCandidateMove.State.INCLUDED).forEach(this::excludeMovesWithSameFromToPositions);
        excludeTransferInMovesWhenMultipleMovesExist(getCandidateMoves(IRtgCandidateMove.State.INCLUDED));
    }

    protected Collection<WorkInstruction> queryWorkInstructions() {
        List<Serializable> stackBlocks;
        // Config picks the block keys: only the blocks named in the cranes' CHE ranges, or every
        // stowage block of the lane.
        if (getConfigProvider().isWiQueryRestrictedByCheZone()) {
            stackBlocks = getStackBlocksCoveredByRtgs();
        } else {
            stackBlocks = getStackBlocksForLane();
        }

        Collection<WorkInstruction> wis = YardBinInventoryQueryManager.findWiUnderwayAndPlannedForBin(stackBlocks);
        LOGGER.debug("found " + wis.size() + " work instructions");
        return wis;
    }

    protected List<Serializable> getStackBlocksCoveredByRtgs() {
        LOGGER.debug("Querying WorkInstructions Restricted by Che Zones");
        // Block names from all cranes' CHE ranges are resolved through the lane; distinct drops
        // keys shared by several cranes, e.g. two cranes both ranging over one block give that
        // block's key once.
        return getRtgModel().getCranes().stream()
                .map(IRtgCrane::getCheRanges)
                .flatMap(Collection::stream)
                .map(IBlockRange::getBlockName)
                .map(((HasBlocks) _lane)::findBlockByName)
                .map(IBlock::getBlockGkey)
                .distinct()
                .collect(Collectors.toList());
    }

    protected List<Serializable> getStackBlocksForLane() {
        LOGGER.debug("Querying all WorkInstructions by the lane: " + _lane.getGroupName());
        return _lane.getStowageBlocks().stream()
                .map(IBlock::getBlockGkey)
                .collect(Collectors.toList());
    }

    /**
     * Returns null, creating no move, when the WI lacks a to position, from position or unit
     * visit, or when its endpoints yield no instruction type. Coordinates are assigned before
     * setWorkInstructionFields because that method chooses lift and carry WIs by whether both
     * coordinates are present.
     */
    protected IRtgCandidateMove createCandidateMove(WorkInstruction inWi) {
        LocPosition toPos = inWi.getWiToPosition();
        if (toPos == null) {
            LOGGER.warn("invalid to position: " + inWi);
            return null;
        }
        LocPosition fromPos = inWi.getWiFromPosition();
        if (fromPos == null) {
            LOGGER.warn("invalid from position: " + inWi);
            return null;
        }
        UnitFacilityVisit ufv = inWi.getWiUfv();
        if (ufv == null) {
            LOGGER.warn("cannot find ufv: " + inWi);
            return null;
        }

        // The positions already read above are reused, so they are not fetched from the WI a
        // second time.
        String wiDescription = getWiDescriptionAvoidQueries(inWi, fromPos, toPos);
        MoveEndpoints endpoints = createMoveEndpoints(fromPos, toPos, wiDescription);

        CheInstructionTypeEnum instructionType = endpoints.findInstructionType();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("found instruction type: " + instructionType + " for " + wiDescription);
        }
        if (instructionType == null) {
            return null;
        }

        IRtgCandidateMove move = _context.createCandidateMove(new BasicRtgMove(instructionType));
        move.setUfv(ufv);

        move.addAuditMessage(Level.DEBUG, "created for " + wiDescription);
        // Stored so excludeMovesWithInvalidFromPosition can later compare it with the unit's last
        // known position.
        move.putValue(IRtgCandidateMove.QUERY_WI_FROM_POS, fromPos);

        EquipType equipType = move.getEquipType();
        // An endpoint with no block in this lane, or one MoveEndpoints flagged as not the WI's own
        // position, leaves that coordinate unset; RtgWiSplitComponent later fills it with the
        // closest transfer point.
        if (endpoints.isFromPosSameAsWorkInstruction()) {
            ICoordinate fromCoord = createCoordinateForLocPosition(fromPos, equipType);
            move.setStartCoordinate(fromCoord);
        }
        if (endpoints.isToPosSameAsWorkInstruction()) {
            ICoordinate toCoord = createCoordinateForLocPosition(toPos, equipType);
            move.setEndCoordinate(toCoord);
        }

        setWorkInstructionFields(move, inWi);

        return move;
    }

    /**
     * Produces text of the form WorkInstruction[gkey:kind:stage:eqId:from>to]; the WI's move kind,
     * move stage and unit visit must be non-null.
     */
    public String getWiDescriptionAvoidQueries(@NotNull WorkInstruction inWi, @NotNull LocPosition inFromPos, @NotNull LocPosition inToPos) {
        return "WorkInstruction[" + inWi.getWiGkey() + ':'
                + inWi.getWiMoveKind().getName() + ':'
                + inWi.getWiMoveStage().getName() + ':'
                + inWi.getWiUfv().getPrimaryEqId() + ':'
                + inFromPos + '>' + inToPos + ']';
    }

    protected MoveEndpoints createMoveEndpoints(LocPosition inFromPosition, LocPosition inToPosition, String inWiDescription) {
        return new MoveEndpoints(inFromPosition, inToPosition, inWiDescription);
    }

    /**
     * Returns null when the position has no bin or the bin is not a yard stack known to the
     * coordinate provider; MoveEndpoints treats a null result as an endpoint with no block.
     */
    public IBlock findBlockForYardStack(@NotNull LocPosition inLocPosition) {
        AbstractBin bin = inLocPosition.getPosBin();
        if (bin == null) {
            return null;
        }
        if (!_coordinateProvider.containsYardStack(bin.getAbnGkey())) {
            return null;
        }
        return _coordinateProvider.findBlockContaining(bin.getAbnGkey());
    }

    /**
     * Gate moves use the query WI for both roles. With both coordinates, an inbound move lifts
     * with the query WI and carries with its previous WI, or, when there is none, carries with the
     * query WI and has no lift. An outbound move lifts with the query WI and carries with the next
     * WI, which may be null and is then excluded by excludeMovesWithNullCarryWi. An intrastack
     * move gets only a lift WI. With a coordinate missing, only the carry WI is set, and
     * RtgWiSplitComponent reads the null lift WI as not yet split.
     */
    protected void setWorkInstructionFields(IRtgCandidateMove inMove, WorkInstruction inQueryWi) {
        if (inQueryWi.isGateMove()) {
            inMove.setLiftWi(inQueryWi);
            inMove.setCarryWi(inQueryWi);
        } else if (hasBothCoordinates(inMove)) {
            if (inMove.isInbound()) {
                WorkInstruction previousWi = inQueryWi.getPreviousWorkInstruction();
                if (previousWi == null) {
                    inMove.addAuditMessage(Level.WARN, "inbound move has wi.fromPos in transfer zone, but no previous work instruction");
                    inMove.setCarryWi(inQueryWi);
                } else {
                    inMove.setCarryWi(previousWi);
                    inMove.setLiftWi(inQueryWi);
                }
            } else if (inMove.isOutbound()) {
                inMove.setLiftWi(inQueryWi);
                inMove.setCarryWi(inQueryWi.getNextWorkInstruction());
            } else {
                // intrastack
                inMove.setLiftWi(inQueryWi);
            }
        } else {
            inMove.setCarryWi(inQueryWi);
        }
    }

    protected boolean hasBothCoordinates(IRtgCandidateMove inMove) {
        return inMove.getStartCoordinate() != null &&
                inMove.getEndCoordinate() != null;
    }

    protected boolean isConnected(IBlock inFromBlock, IBlock inToBlock) {
        return _lane.isConnected(inFromBlock, inToBlock);
    }

    /**
     * Classifies one WI's endpoints. findInstructionType must run first: it fills the block fields
     * and may clear the two flags, which the two getters at the bottom then read.
     */
    protected class MoveEndpoints {
        final LocPosition _fromPos;
        final LocPosition _toPos;
        final String _wiDescription;
        IBlock _fromBlock;
        IBlock _toBlock;
        /**
         * Cleared when an endpoint should not become a coordinate of the move, so that end is left
         * for a transfer point instead.
         */
        boolean _fromPosSameAsWorkInstruction = true;
        boolean _toPosSameAsWorkInstruction = true;

        public MoveEndpoints(@NotNull LocPosition inFromPos, @NotNull LocPosition inToPos, @NotNull String inWiDescription) {
            _fromPos = inFromPos;
            _toPos = inToPos;
            _wiDescription = inWiDescription;
        }

        /**
         * With only one block found, a stowage to-block gives inbound and a stowage from-block
         * gives outbound, and any other lone block gives no type. Example: a from position whose
         * bin is not a known yard stack, with a to position in a stowage stack, gives ASC_INBOUND
         * with no start coordinate.
         */
        protected CheInstructionTypeEnum findInstructionType() {
            _fromBlock = findBlockForYardStack(_fromPos);
            _toBlock = findBlockForYardStack(_toPos);
            if (_fromBlock == null && _toBlock == null) {
                LOGGER.warn("from and to block cannot be found in lane " + _lane.getGroupName() + ": " + _wiDescription);
                return null;
            }
            if (_fromBlock == null || _toBlock == null) {
                if (_fromBlock == null) {
                    // "_toBlock" must be a regular stow block
                    return _toBlock.isStowageBlock() ? CheInstructionTypeEnum.ASC_INBOUND : null;
                } else {
                    // "_fromBlock" must be a regular stow block
                    return _fromBlock.isStowageBlock() ? CheInstructionTypeEnum.ASC_OUTBOUND : null;
                }
            }
            if (!isConnected(_fromBlock, _toBlock)) {
                return handleDisconnectedBlocks();
            } else {
                // connected lane
                return handleConnectedBlocks();
            }
        }

        /**
         * For blocks the lane does not connect: transfer zone to stowage is inbound with the start
         * coordinate dropped, stowage to transfer zone is ignored, two transfer zones give no
         * type, and every other pair falls through to outbound with the end coordinate dropped.
         */
        protected CheInstructionTypeEnum handleDisconnectedBlocks() {
            if (_fromBlock.isTransferZone() && _toBlock.isTransferZone()) {
                return null;
            } else if (_fromBlock.isTransferZone() && _toBlock.isStowageBlock()) {
                // tz in an adjacent lane
                _fromPosSameAsWorkInstruction = false;
                return CheInstructionTypeEnum.ASC_INBOUND;
            } else if (_toBlock.isTransferZone() && _fromBlock.isStowageBlock()) {
                // tz in an adjacent lane
                LOGGER.warn("work instruction with unexpected endpoints will be ignored: " + _wiDescription);
                return null;
            }
            // from block outside of this lane
            _toPosSameAsWorkInstruction = false;
            return CheInstructionTypeEnum.ASC_OUTBOUND;
        }

        /**
         * For connected blocks, a row difference (compared by first bay index) matters only when
         * laden gantry is disallowed. Example with laden gantry disallowed and rows 3 and 5: TZ to
         * stowage is inbound with no start coordinate, stowage to TZ is ignored, and other pairs
         * become outbound with no end coordinate. With equal rows or laden gantry allowed, these
         * cases give inbound, outbound and intrastack with both ends kept.
         */
        protected CheInstructionTypeEnum handleConnectedBlocks() {
            if (_fromBlock.isTransferZone() && _toBlock.isTransferZone()) {
                return null;
            } else if (_fromBlock.isTransferZone() && _toBlock.isStowageBlock()) {
                if (!isSameRow(_fromPos, _toPos) && !isLadenGantryAllowed()) {
                    _fromPosSameAsWorkInstruction = false;
                }
                return CheInstructionTypeEnum.ASC_INBOUND;

            } else if (_fromBlock.isStowageBlock() && _toBlock.isTransferZone()) {
                if (!isSameRow(_fromPos, _toPos) && !isLadenGantryAllowed()) {
                    LOGGER.warn("work instruction with unexpected endpoints will be ignored: " + _wiDescription);
                    return null;
                }
                return CheInstructionTypeEnum.ASC_OUTBOUND;
            } else if (!isLadenGantryAllowed() && !isSameRow(_fromPos, _toPos)) {
                // intra bay cancel
                _toPosSameAsWorkInstruction = false;
                return CheInstructionTypeEnum.ASC_OUTBOUND;
            } else {
                return CheInstructionTypeEnum.ASC_INTRASTACK;
            }
        }

        /**
         * Also false when no block was found, so an endpoint without a block never gets a
         * coordinate.
         */
        boolean isFromPosSameAsWorkInstruction() {
            return _fromBlock != null && _fromPosSameAsWorkInstruction;
        }

        boolean isToPosSameAsWorkInstruction() {
            return _toBlock != null && _toPosSameAsWorkInstruction;
        }
    }

    /**
     * Both positions need a bin known to the coordinate provider; MoveEndpoints calls this only
     * after both blocks were found, which guarantees that.
     */
    protected boolean isSameRow(@NotNull LocPosition inPosOne, @NotNull LocPosition inPosTwo) {
        int row1 = _coordinateProvider.getStackCoordinate(inPosOne.getPosBin().getAbnGkey()).getFirstBayIndex();
        int row2 = _coordinateProvider.getStackCoordinate(inPosTwo.getPosBin().getAbnGkey()).getFirstBayIndex();
        return row1 == row2;
    }

    protected boolean isLadenGantryAllowed() {
        return getConfigProvider().isLadenGantryAllowed();
    }

    /**
     * Intrastack moves are exempt because setWorkInstructionFields gives them only a lift WI.
     */
    protected void excludeMovesWithNullCarryWi(IRtgCandidateMove inMove) {
        if (!inMove.isIntrastack() && inMove.getCarryWi() == null) {
            inMove.setStateExcluded(Level.WARN, "carryWi is null");
        }
    }

    /**
     * Inbound moves are skipped; for the others, the unit must still be at the WI from position
     * stored at creation, otherwise the move is excluded.
     */
    protected void excludeMovesWithInvalidFromPosition(IRtgCandidateMove inMove) {
        if (inMove.isInbound()) {
            return;
        }
        UnitFacilityVisit ufv = inMove.getUfv();
        if (!ufv.getUfvLastKnownPosition().equals(inMove.findResource(IRtgCandidateMove.QUERY_WI_FROM_POS))) {
            inMove.setStateExcluded(
                    Level.DEBUG,
                    "last known location of the ufv does not match WI from position " + ufv.getUfvLastKnownPosition());
        }
    }

    /**
     * Moves with no start coordinate are not checked; the lift WI is preferred for the message,
     * falling back to the carry WI.
     */
    protected void excludeMovesWithSameFromToPositions(IRtgCandidateMove inMove) {
        if (inMove.getStartCoordinate() != null && Objects.equals(inMove.getStartCoordinate(), inMove.getEndCoordinate())) {
            WorkInstruction wi = MoreObjects.firstNonNull(inMove.getLiftWi(), inMove.getCarryWi());
            inMove.setStateExcluded(Level.ERROR, "WI has the same from and to positions " + wi.describeWi());
        }
    }

    /**
     * Groups the still-included moves by unit visit. When a unit has two or more, each move with
     * TRANSFER_IN purpose is excluded and the rest stay; e.g. a unit with one transfer-in and one
     * outbound move keeps only the outbound one. A unit with a single move is never touched.
     */
    protected void excludeTransferInMovesWhenMultipleMovesExist(Iterable<IRtgCandidateMove> inMoves) {
        Map<UnitFacilityVisit, List<IRtgCandidateMove>> movesGroupedByUfv =
                StreamSupport.stream(inMoves.spliterator(), false)
                        .collect(Collectors.groupingBy(IRtgCandidateMove::getUfv));
        movesGroupedByUfv.forEach((inUfv, inMoveList) -> {
            if (inMoveList.size() > 1) {
                inMoveList.forEach(move -> {
                    if (WaMovePurposeEnum.TRANSFER_IN.equals(move.getWaMovePurpose())) {
                        move.setStateExcluded(Level.ERROR, "Ufv has other moves to be completed " + inUfv.toString());
                    }
                });
            }
        });
    }
}
