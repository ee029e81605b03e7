package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.portal.optimization.rgc.calculators.RgcCompositeMoveData;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.external.optimization.AbstractSolveStrategy;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public abstract class BaseRgcSchedulerSolveStrategy extends AbstractSolveStrategy {
    private static final Logger LOGGER = Logger.getLogger(BaseRgcSchedulerSolveStrategy.class);

    // Per row work, by move type
    protected final List<ArrayList<Double>> _workPerRow = new ArrayList<>();
    // Per track work, by move type
    protected final List<ArrayList<Double>> _workPerTrack = new ArrayList<>();
    protected final List<RgcStatus> _rgcList = new ArrayList<>();
    // First and last composite moves per move type and row
    protected List<ArrayList<ArrayList<RgcCompositeMoveData>>> _firstLastMovePerRow;
    // Locked moves per RGC worker gkey
    protected final Map<Serializable, ArrayList<IRgcMove>> _emtSortedLockedMoveList = new HashMap<>();

    protected void computeWork(@NotNull IRgcSchedulerSolverModel inSolverModel) {
        //Use first rgc to compute work content
        final RgcStatus theRgc = _rgcList.get(0);
        final IRgcWorker theWorker = theRgc.getWorker();

        //Iterate over all composite moves and accumulate work per row and per track
        for (final RgcCompositeMoveData compositeMoveData : inSolverModel.getMoveMatrix().getAllCompositeMoves()) {
            //No work for non schedulable moves
            if (!compositeMoveData.isSchedulable()) {
                continue;
            }
            final int workAvailable = compositeMoveData.getAvailableWork();
            final IRgcMove theMove = compositeMoveData.getFirstMove();
            IRgcMove theTwinMove = null;
            //Offset is twin move and other twin move is still available
            if (theMove.isTwinMove() && inSolverModel.getMoveMatrix().lookupCompositeMove(theMove).getMoves().size() > 1) {
                theTwinMove = theMove.getTwinMove();
            }
            final double workRequired;
            //Compute the work for the twin or single move
            if (compositeMoveData.isDischarge()) {
                // With more than one move available, the work is both laden times plus the unladen
                // hop from this move's end to the twin's start. When there is no twin, it falls
                // back to this move's time alone.
                workRequired = (workAvailable == 1) ? computeLadenDischargeTime(theWorker, theMove) : //Single discharge move
                        //Twin move, so add both discharge times
                        (computeLadenDischargeTime(theWorker, theMove)) + ((theTwinMove != null) ? computeLadenDischargeTime(theWorker, theTwinMove) : 0) + //Add unladen travel
                                ((theTwinMove != null) ? computeUnladenMoveTime(theWorker, theMove.getEndWaypoint(), theMove.getTwinMove().getStartWaypoint()) : 0);
            } else {
                workRequired = (workAvailable == 1) ? computeLadenLoadTime(theWorker, theMove) : //Single move, only add the one work
                        //Twin move, so add both load times
                        (computeLadenLoadTime(theWorker, theMove)) + ((theTwinMove != null) ? computeLadenLoadTime(theWorker, theTwinMove) : 0) + //Add unladen travel
                                ((theTwinMove != null) ? computeUnladenMoveTime(theWorker, theMove.getEndWaypoint(), theTwinMove.getStartWaypoint()) : 0);
            }
            final int moveTypeValue = compositeMoveData.getMoveType().getValue();
            final int rowIdx= compositeMoveData.getRowIndex();
            final int colIdx= compositeMoveData.getColIdx();
            // Each schedulable move adds the same amount to one row cell and one track cell. Both
            // lists must already be sized and filled for every move type, row and column.
            _workPerRow.get(moveTypeValue).set(rowIdx, (_workPerRow.get(moveTypeValue).get(rowIdx) + workRequired)); //Accumulate per row work
            _workPerTrack.get(moveTypeValue).set(colIdx, (_workPerTrack.get(moveTypeValue).get(colIdx) + workRequired));
        }

        // A mismatch is only logged, and computation continues.
        if (!isConsistent( _workPerRow, _workPerTrack)) {
            LOGGER.error("Inconsistent data");
        }
    }

    protected boolean isConsistent(@NotNull final List<ArrayList<Double>> inMatrixA, @NotNull final List<ArrayList<Double>> inMatrixB) {
        double totalA = 0.0;
        double totalB = 0.0;
        for (int rowIdx = 0; rowIdx < inMatrixA.size(); rowIdx++) {
            final int numCols = inMatrixA.get(rowIdx).size();
            for (int colIdx = 0; colIdx < numCols; colIdx++) {
                totalA += inMatrixA.get(rowIdx).get(colIdx);
            }
        }
        for (int rowIdx = 0; rowIdx < inMatrixB.size(); rowIdx++) {
            final int numCols = inMatrixB.get(rowIdx).size();
            for (int colIdx = 0; colIdx < numCols; colIdx++) {
                totalB += inMatrixB.get(rowIdx).get(colIdx);
            }
        }
        LOGGER.debug("TotalA: " + totalA + " TotalB: " + totalB);
        // The two totals are summed in different orders, so floating-point rounding can differ
        // slightly. The 1e-6 tolerance absorbs that.
        return ((Math.abs(totalA - totalB) <= 1e-6)); //Return if same
    }

    protected List<RgcStatus> getActiveRgcList() {
        final List<RgcStatus> activeRgcList = new ArrayList<RgcStatus>();
        for (final RgcStatus rgc : _rgcList) {
            if (rgc.isAvailable()) {
                activeRgcList.add(rgc);
            }
        }
        return activeRgcList;
    }

    protected RgcStatus getPreviousActiveRgc(final List<RgcStatus> inRgcList, final int inIndex) {
        // The search runs backwards from the slot before inIndex. It returns null when inIndex is
        // 0 or no earlier RGC is available.
        for (int i = inIndex - 1; i >= 0; i--) {
            if (inRgcList.get(i).isAvailable()) {
                return inRgcList.get(i);
            }
        }
        return null;
    }

    protected List<Integer> getLockedRgcIndexList() {

        List<Integer> lockedRgcIndexList =  new ArrayList<>();
        List<RgcStatus>  activeRgcList = getActiveRgcList();
        // Indexes refer to positions in the active list, not in _rgcList.
        for(int i = 0; i < activeRgcList.size(); i++) {
            RgcStatus rgcStatus = activeRgcList.get(i);
            IRgcWorker rgcWorker = rgcStatus.getWorker();
            // Every active worker's gkey must have an entry in the map, or this throws.
            if(!_emtSortedLockedMoveList.get(rgcWorker.getGkey()).isEmpty()) {
                lockedRgcIndexList.add(i);
            }
        }

        return lockedRgcIndexList;
    }

    /**
     * The previous-row and previous-move arrays are updated in place for each move type, so the
     * caller carries them across rows. A row of -1 means no earlier row.
     */
    protected double estimateTotalWorkAssignment(final int inRowIdx, final int[] inPrevRowArray, final IRgcMove[] inPrevMoveArray) {
        //Use first RGC for works
        final RgcStatus representativeRgc = _rgcList.get(0);
        double totalWork = 0;
        //Loop over all move types
        for (final RgcMoveType moveType : RgcMoveType.values()) {
            //Stop reaching none move type
            if (moveType == RgcMoveType.NONE) {
                break;
            }
            final double workAvailable = _workPerRow.get(moveType.getValue()).get(inRowIdx); //Get work per row and move
            if ((workAvailable > 0) && (_firstLastMovePerRow.get(moveType.getValue()).get(inRowIdx).get(0) != null)) {
                final IRgcMove theMove = _firstLastMovePerRow.get(moveType.getValue()).get(inRowIdx).get(0).getFirstMove();
                //If no previous move, assume zero travel time and use first available move
                if (inPrevRowArray[moveType.getValue()] == -1) {
                    inPrevMoveArray[moveType.getValue()] = _firstLastMovePerRow.get(moveType.getValue()).get(inRowIdx).get(0).getFirstMove();
                    totalWork += workAvailable;
                } else {
                    //Take into account unladen move
                    totalWork += workAvailable + computeUnladenMoveTime(representativeRgc.getWorker(), theMove.getStartWaypoint(),
                            inPrevMoveArray[moveType.getValue()].getEndWaypoint());
                    // The next row's travel starts from the second move of this row's last
                    // composite move.
                    inPrevMoveArray[moveType.getValue()] = _firstLastMovePerRow.get(moveType.getValue()).get(inRowIdx).get(1).getSecondMove();
                }
                // A row is recorded only when it added work.
                inPrevRowArray[moveType.getValue()] = inRowIdx; //remember row once single or twin move
            }
        }
        return totalWork;
    }
}
