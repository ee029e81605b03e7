/*
 * Holds a swap in place for a tenure. After a swap, each side's job is recorded at the crane and
 * timeslot the swap moved it to. A later swap that would take that job out of that place is tabu
 * until the iteration passes the recorded expiry. Both setTabu and isTabu skip a side whose job
 * index is negative.
 */
package com.talbero.control.portal.optimization.rtg.rise.tabu;

import com.talbero.control.portal.optimization.rtg.rise.dv.SwapMove;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.optimization.rise.nbhd.HasDvIndex;
import com.talbero.optimization.rise.nbhd.Move;
import com.talbero.optimization.rise.soln.Solution;
import com.talbero.optimization.rise.tabu.AbstractTabuRestriction;

import java.util.Arrays;

public class YardCraneSwapTabuRestriction extends AbstractTabuRestriction<Move>
    implements HasDvIndex {

    final YardCraneProblemData _problemData;
    /**
     * Indexed [job][crane][timeslot], with the timeslot dimension sized by the job count. Each
     * cell holds the last tabu iteration: -1 after clear(), but 0 in a fresh array, so before
     * clear() every cell reads as tabu at iteration 0.
     */
    int[][][] _tabuSwaps;

    public YardCraneSwapTabuRestriction(YardCraneProblemData inProblemData) {
        _problemData = inProblemData;
        _tabuSwaps = new int[inProblemData.getJobCount()][inProblemData.getCraneCount()][inProblemData.getJobCount()];
    }

    public int getDvIndex() {
        return 0; // only CraneAssignmentDv
    }

    public boolean isTabu(Move inMove, Solution inSolution) {
        SwapMove swap = (SwapMove) inMove;
        // Inclusive test: with tenure 2 set at iteration 1, the expiry is 3, and the job stays
        // held through iterations 1, 2 and 3.
        boolean aTabu = swap._jobIndexA < 0 ? false :  this._iteration <=  _tabuSwaps[swap._jobIndexA][swap._craneIndexA] [swap._timeSlotA];
        boolean bTabu = swap._jobIndexB < 0 ? false :  this._iteration <=  _tabuSwaps[swap._jobIndexB][swap._craneIndexB] [swap._timeSlotB];
        return aTabu || bTabu;
    }


    public void setTabu(Move inMove, Solution inSolution) {
        SwapMove swap = (SwapMove) inMove;
        // Indices are crossed: job A is stored at B's crane and slot, where the swap places it.
        setTabuSwap(swap._jobIndexA, swap._craneIndexB, swap._timeSlotB);
        setTabuSwap(swap._jobIndexB, swap._craneIndexA, swap._timeSlotA);
    }

    protected void setTabuSwap(int inJobIndex, int inCraneIndex, int inTimeSlot) {
        if (inJobIndex >= 0)
            _tabuSwaps[inJobIndex][inCraneIndex][inTimeSlot] = this._iteration + _tenure;
    }

    @Override
    public void clear() {
        for( int[][] arr2d : _tabuSwaps) {
            for (int[] arr1d : arr2d) {
                Arrays.fill(arr1d, -1);
            }
        }
    }

    @Override
    public boolean test(Move inMove) {
        // isTabu and setTabu cast to SwapMove without checking, so they expect only moves that
        // pass this test.
        return inMove instanceof SwapMove;
    }
}
