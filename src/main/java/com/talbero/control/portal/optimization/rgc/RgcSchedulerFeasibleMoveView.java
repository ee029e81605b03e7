package com.talbero.control.portal.optimization.rgc;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.talbero.control.portal.optimization.rgc.calculators.RgcCompositeMoveData;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The "feasible move table" is derived from the move matrix.  For each row and column of the move matrix it holds
 * the current feasible move.  This table is examined to select the best move.
 */

public class RgcSchedulerFeasibleMoveView implements IRgcSchedulerFeasibleMoveView {
    /**
     * Maps row index to column index to the chosen move. An absent cell means there is no feasible
     * move there.
     */
    private Table<Integer, Integer, RgcCompositeMoveData> _feasibleMoveTable;
    private IRgcSchedulerMoveMatrix _moveMatrix;

    public RgcSchedulerFeasibleMoveView(IRgcSchedulerMoveMatrix inMoveMatrix) {
        _moveMatrix = inMoveMatrix;
        _feasibleMoveTable = HashBasedTable.create();
    }

    /**
    * Rebuild the feasible move table from the move matrix.
    * For each row and column, keep the unscheduled move with available work that has the lowest move type value.
    */
    @Override
    public void initializeFeasibleView() {
        // Cleared first so that no cell from an earlier build survives.
        _feasibleMoveTable.clear();
        // Both row bounds are inclusive.
        for (int rowIdx = _moveMatrix.getFirstRowIndex(); rowIdx <= _moveMatrix.getLastRowIndex(); rowIdx ++) {
            List<RgcCompositeMoveData> movesInRow = _moveMatrix.getCompositeMovesInRow(rowIdx);
            for (RgcCompositeMoveData compositeMoveData : movesInRow) {
                // Scheduled moves and moves with zero available work never enter the table. Any
                // nonzero amount passes, negative included.
                if (!compositeMoveData.hasBeenScheduled() && compositeMoveData.getAvailableWork() != 0) {
                    int colIdx = compositeMoveData.getColIdx();
                    boolean moveExits = _feasibleMoveTable.contains(rowIdx, colIdx);
                    // The comparison is strict, so on equal move type values the first move met in
                    // the row keeps the cell.
                    if (!moveExits
                            || compositeMoveData.getMoveType().getValue() < _feasibleMoveTable.get(rowIdx, colIdx).getMoveType().getValue()) {
                        _feasibleMoveTable.put(rowIdx, colIdx, compositeMoveData);
                    }
                }
            }
        }
    }

    /**
     * Get the move(s) for the inRow row
     *
     * @param inRow - index of row in table
     */
    @Override
    public Collection<RgcCompositeMoveData> getFeasibleMovesForRow(int inRow) {
        // This is a live view of the Guava table row and is empty when the row has no cells.
        // goToNextFeasibleMove changes it, so copy it before advancing cells while iterating.
        return _feasibleMoveTable.row(inRow).values();
    }

    /**
     * Get the move for the given row and column
     *
     * @param inRow - index of row in table
     * @param inColumn - index of column in table
     */
    @Override
    public RgcCompositeMoveData getFeasibleMove(int inRow, int inColumn) {
        // Returns null when the cell is empty or has been removed.
        return _feasibleMoveTable.get(inRow, inColumn);
    }

    /**
     *
     * Replace the move at the given row and column with the move of the next move type.  If there is no such move
     * or it has already been scheduled, remove the entry from the feasible set.
     */
    @Override
    public void goToNextFeasibleMove(int inRow, int inColumn) {
        RgcCompositeMoveData currentMove = _feasibleMoveTable.get(inRow, inColumn);
        if (currentMove == null) {
            LOGGER.warn(" Attempted to go to next feasible move but current move is null for Row: " + inRow +
                    "Col: " + inColumn);
            return;
        }
        // getValue is used as the position in RgcMoveType.values(), so the two must agree.
        int nextTypeIdx = currentMove.getMoveType().getValue() + 1;
        // The current move already has the last move type; there is no next move
        if (nextTypeIdx >= RgcMoveType.values().length) {
            _feasibleMoveTable.remove(inRow, inColumn);
            return;
        }
        RgcMoveType nextType = RgcMoveType.values()[nextTypeIdx];
        // Only the type right after the current one is tried. If that move is missing or
        // scheduled, the cell is removed even when a later type has a move.
        RgcCompositeMoveData nextMove = _moveMatrix.getCompositeMove(inRow, inColumn, nextType);
        // If the next move exists and is not scheduled it becomes the feasible move for this cell,
        // otherwise the cell is removed from the table
        if (nextMove == null || nextMove.hasBeenScheduled()) {
            _feasibleMoveTable.remove(inRow, inColumn);
        } else {
            _feasibleMoveTable.put(inRow, inColumn, nextMove);
        }
    }

    private static final Logger LOGGER = Logger.getLogger(RgcSchedulerFeasibleMoveView.class);
}
