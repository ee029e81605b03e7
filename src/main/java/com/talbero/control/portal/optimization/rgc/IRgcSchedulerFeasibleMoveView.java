/*
 * Declares a per-row view of feasible composite moves, read as a collection or by row and index,
 * plus a call that advances a row's pointer.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.portal.optimization.rgc.calculators.RgcCompositeMoveData;

import java.util.Collection;

public interface IRgcSchedulerFeasibleMoveView {
	void initializeFeasibleView();

	Collection<RgcCompositeMoveData> getFeasibleMovesForRow(int inRow);

	RgcCompositeMoveData getFeasibleMove(int inRow, int inIdx);

	void goToNextFeasibleMove(int inRow, int inFeasibleMovePointer);
}
