/*
 * Declares a matrix of composite RGC moves addressed by row, column and move type. Each cell is a
 * map from move type to composite move, so a cell holds at most one composite move per type.
 * Single moves are resolved through a separate move-to-composite map that
 * addMoveToCompositeMoveMap fills.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.portal.optimization.rgc.calculators.RgcCompositeMoveData;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IRgcSchedulerMoveMatrix {
	/**
	 * Declared non-null, so callers do not check the result, unlike the cell lookup below.
	 */
	@NotNull
	RgcCompositeMoveData lookupCompositeMove(IRgcMove inRgcMove);

	/**
	 * May return null when the cell has no composite move of the given type.
	 */
	@Nullable
	RgcCompositeMoveData getCompositeMove(int inRow, int inCol, RgcMoveType inRgcMoveType);

	@NotNull
	List<RgcCompositeMoveData> getCompositeMovesInRow(int inRow);

	@NotNull
	List<RgcCompositeMoveData> getCompositeMovesInCol(int inCol);

	@NotNull
	Map<RgcMoveType, RgcCompositeMoveData> getCompositeMovesInCell(int inRow, int inCol);

	@NotNull
	List<RgcCompositeMoveData> getAllCompositeMoves();

	int getNumRows();

	int getNumPriorityMoves();

	int getNumCompositeMoves();

	int getNumRgcMoves();

	boolean containsMove(int inRow, int inCol, RgcMoveType inRgcMoveType);

	boolean isEmpty();

	void putMove(RgcCompositeMoveData inCompositeMove);

	int setSchedulableMoves(boolean inSchedulable);

	void addMoveToCompositeMoveMap(@NotNull IRgcMove inRgcMove, @NotNull RgcCompositeMoveData inRgcCompositeMove);

	int getFirstRowIndex();

	int getLastRowIndex();

	void resetAllMovesStatus(boolean inMoveStatus);
}
