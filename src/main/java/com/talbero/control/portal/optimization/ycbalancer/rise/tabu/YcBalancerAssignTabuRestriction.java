/*
 * Tabu rule that stops a crane from going straight back to a block it just left in the same time
 * frame. setTabu runs on an accepted move and stores, for its crane, from-block and time frame,
 * the last iteration through which the reverse is forbidden, namely the current iteration plus the
 * tenure. isTabu checks a candidate using its crane, to-block and time frame, so only a move back
 * into the vacated block matches.
 */
package com.talbero.control.portal.optimization.ycbalancer.rise.tabu;

import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.control.portal.optimization.ycbalancer.rise.dv.YcBalancerAssignMove;
import com.talbero.optimization.rise.nbhd.Move;
import com.talbero.optimization.rise.soln.Solution;
import com.talbero.optimization.rise.tabu.AbstractTabuRestriction;

import java.util.Arrays;

public class YcBalancerAssignTabuRestriction extends AbstractTabuRestriction<Move> {

	/**
	 * Indexed by crane index, block index and time-frame ordinal. Every entry is zero after
	 * construction, and clear sets them to -1.
	 */
	int[][][] _tabuReversals;

	public YcBalancerAssignTabuRestriction(YcBalancerProblemData inProblemData) {
		_tabuReversals = new int[inProblemData.getCraneCount()][inProblemData.getBlockCount()][DemandTimeFrame.count()];
	}

	@Override
	public boolean isTabu(Move inMove, Solution inSolution) {
		YcBalancerAssignMove move = (YcBalancerAssignMove) inMove;
		int craneIndex = move.getCraneIndex();
		int blockIndex = move.getToBlock().getIndex();
		int timeFrame = move.getTimeFrame().ordinal();
		// The comparison is inclusive. Set at iteration 0 with tenure 1, the entry holds 1, so the
		// reversal is tabu at iteration 1 and allowed again at 2.
		return _iteration <= _tabuReversals[craneIndex][blockIndex][timeFrame];
	}

	@Override
	public void setTabu(Move inMove, Solution inSolution) {
		YcBalancerAssignMove move = (YcBalancerAssignMove) inMove;
		int craneIndex = move.getCraneIndex();
		// This uses the from-block while isTabu uses the to-block, which is how a reversal matches
		// the stored entry.
		int blockIndex = move.getFromBlock().getIndex();
		int timeFrame = move.getTimeFrame().ordinal();
		_tabuReversals[craneIndex][blockIndex][timeFrame] = _iteration + _tenure;
	}

	@Override
	public void clear() {
		for (int[][] arr2d : _tabuReversals) {
			for (int[] arr1d : arr2d) {
				// With -1 everywhere, no move is tabu at any iteration from zero upward.
				Arrays.fill(arr1d, -1);
			}
		}
	}

	@Override
	public boolean test(Move inMove) {
		// The move type decides which moves this restriction judges.
		return inMove instanceof YcBalancerAssignMove;
	}
}
