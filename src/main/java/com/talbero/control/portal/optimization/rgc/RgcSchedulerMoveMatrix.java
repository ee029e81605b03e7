/*
 * Holds the composite moves of one scheduling problem in a Guava table keyed by row (track) and
 * column (time). Each cell is an EnumMap from move type to composite move, so a cell carries at
 * most one composite move per type. A second map ties each individual RGC move to the composite
 * move that contains it. putMove and addMoveToCompositeMoveMap fill these structures and raise the
 * composite and priority counters. getAllCompositeMoves and the first and last row indices are
 * computed on their first call and then cached, so they reflect only the moves present at that
 * moment. setSchedulableMoves and resetAllMovesStatus walk that cached list.
 */
package com.talbero.control.portal.optimization.rgc;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.talbero.control.portal.optimization.rgc.calculators.RgcCompositeMoveData;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Move matrix for the RGC Scheduler SA.  Moves are stored by row index (track) and column (time).  Each matrix
 * cell contains one or more moves of different types (i.e., A->B, B->Y).
 * <p/>
 * Design Goals:
 * - Need fast access to moves by row (track) and column (time)
 * - Need to be able to look up a single move (A->B, B->Y) for a work cycle for an RGC.
 * <p/>
 */
public class RgcSchedulerMoveMatrix implements IRgcSchedulerMoveMatrix {

    public RgcSchedulerMoveMatrix() {
        _moveTable = HashBasedTable.create();
        _moveToCompositeMoveMap = new HashMap<IRgcMove, RgcCompositeMoveData>();
    }

    @Override
    @NotNull
    public RgcCompositeMoveData lookupCompositeMove(IRgcMove inMove) {
        // This is a plain map lookup, so a move never passed to addMoveToCompositeMoveMap yields
        // null.
        return _moveToCompositeMoveMap.get(inMove);
    }

    @Override
    @Nullable
    public RgcCompositeMoveData getCompositeMove(int inRow, int inColumn, RgcMoveType inMoveType) {
        // The table returns null for a cell that never received a move, and that becomes a null
        // result rather than an exception.
        Map<RgcMoveType, RgcCompositeMoveData> cellMap = _moveTable.get(inRow, inColumn);
        return cellMap == null ? null : cellMap.get(inMoveType);
    }

    @Override
    @NotNull
    public List<RgcCompositeMoveData> getCompositeMovesInRow(int inRow) {
        List<RgcCompositeMoveData> moveList = new ArrayList<RgcCompositeMoveData>();

        // row(inRow) maps each occupied column to its cell map. The cells' moves are flattened in
        // the table's iteration order, not sorted by column, and an unknown row gives an empty
        // list.
        for (Map<RgcMoveType, RgcCompositeMoveData> moveTypeMap : _moveTable.row(inRow).values()) {
            moveList.addAll(moveTypeMap.values());
        }

        return moveList;
    }

    @Override
    @NotNull
    public List<RgcCompositeMoveData> getCompositeMovesInCol(int inColumn) {
        List<RgcCompositeMoveData> moveList = new ArrayList<RgcCompositeMoveData>();

        for (Map<RgcMoveType, RgcCompositeMoveData> moveTypeMap : _moveTable.column(inColumn).values()) {
            moveList.addAll(moveTypeMap.values());
        }

        return moveList;
    }

    @Override
    @NotNull
    public Map<RgcMoveType, RgcCompositeMoveData> getCompositeMovesInCell(int inRow, int inColumn) {
        Map<RgcMoveType, RgcCompositeMoveData> moveMap = _moveTable.get(inRow, inColumn);
        if (moveMap == null) {
            // The same empty EnumMap instance is handed out for every empty cell.
            return _emptyMap;
        }

        return moveMap;
    }

    /* (non-ASTdoc)
     * @see com.talbero.control.portal.optimization.rgc.IRgcSchedulerMoveMatrix#getAllCompositeMoves()
     */
    @Override
    @NotNull
    public List<RgcCompositeMoveData> getAllCompositeMoves() {
        // The list is built once from all cells on the first call. Later putMove calls do not add
        // to it, and callers receive the cached list itself.
        if (_allMovesList == null) {
            _allMovesList = new ArrayList<RgcCompositeMoveData>();

            for (Map<RgcMoveType, RgcCompositeMoveData> vMap : _moveTable.values()) {
                _allMovesList.addAll(vMap.values());
            }
        }

        return _allMovesList;
    }


    @Override
    public int getNumRows() {
        // Counts the span from the first to the last occupied row inclusive, so empty rows in
        // between are included: rows 3 and 7 give 7 - 3 + 1 = 5.
        return getLastRowIndex() - getFirstRowIndex() + 1;
    }

    @Override
    public int getNumCompositeMoves() {
        return _numCompositeMoves;
    }

    @Override
    public int getNumPriorityMoves() {
        return _numPriorityMoves;
    }

    @Override
    public int getNumRgcMoves() {
        return _moveToCompositeMoveMap.size();
    }


    /**
     * Sets the Schedulable flag for all current moves. Returns count of schedulable moves.
     */
    @Override
    public int setSchedulableMoves(boolean inUsePriority) {
        int moveCount = 0;

        // Every move is first deactivated, so only moves that pass the test below stay active
        // after the call.
        for (RgcCompositeMoveData compositeMoveData : getAllCompositeMoves()) {
            compositeMoveData.setIsActive(false);
            // A move counts as priority when it is flagged so, when it is a TCT slack move, or
            // when its first underlying move is locked; get(0) expects at least one underlying
            // move.
            boolean isPriorityMove = compositeMoveData.isPriority() || compositeMoveData.isTctSlackMove()
                    || compositeMoveData.getMoves().get(0).isLocked();
            // A move becomes active only if it is not yet scheduled and has positive initial work.
            // With inUsePriority true, an unscheduled normal, unlocked, non-slack move with work 5
            // stays inactive; with inUsePriority false the same move becomes active.
            if (!compositeMoveData.hasBeenScheduled() && compositeMoveData.getInitialWork() > 0
                    && (!inUsePriority || isPriorityMove)) {
                moveCount++;
                compositeMoveData.setIsActive(true);
                String movePriority = compositeMoveData.isPriority() ? "Priority move" : "Normal move";
                LOGGER.debug(" Setting " + movePriority + " to schedulable" + " at row: " + compositeMoveData.getRowIndex() + " col: "
                        + compositeMoveData.getColIdx() + " Avail Work: " + compositeMoveData.getInitialWork() + " " + compositeMoveData.getMoves().get(0));
            }
        }

        return moveCount;
    }

    @Override
    public boolean containsMove(int inRow, int inCol, RgcMoveType inMoveType) {
        // The null check comes first, so an empty cell returns false instead of failing on
        // containsKey.
        return  _moveTable.get(inRow, inCol) != null && _moveTable.get(inRow, inCol).containsKey(inMoveType);
    }

    @Override
    public boolean isEmpty() {
        return _moveTable.isEmpty();
    }

    @Override
    public void putMove(RgcCompositeMoveData inMoveData) {
        if (inMoveData == null) {
            return;
        }

        int rowIdx = inMoveData.getRowIndex();
        int colIdx = inMoveData.getColIdx();

        // The first move for a cell creates its EnumMap and registers it in the table; later moves
        // for that cell reuse it.
        Map<RgcMoveType, RgcCompositeMoveData> value = _moveTable.get(rowIdx, colIdx);
        if (value == null) {
            value = new EnumMap<RgcMoveType, RgcCompositeMoveData>(RgcMoveType.class);
            _moveTable.put(rowIdx, colIdx, value);
        }

        // A second move of the same type in the same cell replaces the first, yet the counter
        // still rises, so it counts calls rather than distinct entries.
        value.put(inMoveData.getMoveType(), inMoveData);
        _numCompositeMoves++;
    }

    /**
     * Adds a single RgcMove to the map of RgcMove to RgcCompositeMoveData for quick lookup.
     *
     * @param inMove          the RgcMove to be added to the map
     * @param inCompositeMove the composite move that the RgcMove belongs to
     */
    @Override
    public void addMoveToCompositeMoveMap(@NotNull IRgcMove inMove,
            @NotNull RgcCompositeMoveData inCompositeMove) {
        // A repeated move keeps its first composite move and is not counted again as priority.
        if (_moveToCompositeMoveMap.containsKey(inMove)) {
            LOGGER.debug("Composite move map already has a composite move for " + inMove);
        } else {
            _moveToCompositeMoveMap.put(inMove, inCompositeMove);
            if (inMove.isPriority()) {
                _numPriorityMoves++;
            }
            LOGGER.debug("   RgcMove: " + inMove.toString() + "is added to the mapInCompositeMoveData: " + inCompositeMove.getMoves().size());
        }
    }

    @Override
    public int getFirstRowIndex() {
        // -1 marks the value as not yet computed. Collections.min throws NoSuchElementException
        // when the table is empty, and once set, the index stays fixed even if rows are added
        // later.
        if(_firstRowIndex < 0){
            Set<Integer> rowKeys = _moveTable.rowKeySet();
            _firstRowIndex = Collections.min(rowKeys);
        }
        return _firstRowIndex;
    }

    @Override
    public int getLastRowIndex() {
        if (_lastRowIndex < 0) {
            Set<Integer> rowKeys = _moveTable.rowKeySet();
            _lastRowIndex = Collections.max(rowKeys);
        }

		return _lastRowIndex;
	}
	
	@Override
	public void resetAllMovesStatus(boolean inClearTctStatus) {
		// Works over the cached list from getAllCompositeMoves, so only moves present at its first
		// call are reset.
		for (RgcCompositeMoveData origMove : getAllCompositeMoves()) {
            origMove.resetMoveStatus(inClearTctStatus);
		}
	}

	private final Map<RgcMoveType, RgcCompositeMoveData> _emptyMap = new EnumMap<RgcMoveType, RgcCompositeMoveData>(RgcMoveType.class);
    
    
    private Table<Integer, Integer, Map<RgcMoveType, RgcCompositeMoveData>> _moveTable;
    private Map<IRgcMove, RgcCompositeMoveData> _moveToCompositeMoveMap;
    private List<RgcCompositeMoveData> _allMovesList; // cache the result of getAllCompositeMoves()
    
    private static final Logger LOGGER = Logger.getLogger(RgcSchedulerMoveMatrix.class);

	int _numPriorityMoves;
	int _numCompositeMoves;
	private int _firstRowIndex = -1;
	private int _lastRowIndex = -1;
}
