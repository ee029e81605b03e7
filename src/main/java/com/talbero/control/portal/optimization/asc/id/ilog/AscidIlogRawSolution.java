package com.talbero.control.portal.optimization.asc.id.ilog;

import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.calculators.IImminentCollisionCalculator;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscOperationType;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Read-only view over solver output for one solved snapshot. Per-crane lists are indexed by the
 * crane's zero-based worker index. Detail lists are then indexed by the zero-based offset taken
 * from the move offset matrix. Times are seconds from 0, not dates.
 */
public class AscidIlogRawSolution {

    //The snapshot of the solved problem
    private final IAscProblemSnapshot _snapshot;
    //MoveOffsetIndex Matrix[MoveIndex][OperationIndex] taken from the imminent collision calculator, offsets are 1-based (0 = none)
    private final int[][] _moveOffsetIndexArray;

    //Jobs
    private final int[] _jobToWorkerIndexArray;
    private final List<Integer> _jobStartTimes;
    private final List<Integer> _jobCompleteTimes;
    private final List<List<Integer>> _jobStartTimesPerCrane;
    private final List<List<Integer>> _jobCompleteTimesPerCrane;
    private final List<List<Integer>> _jobRankPerCrane;

    //Operations (jobs are split into operations, or possibly several sub-operations)
    private final List<List<Integer>> _jobDetailStartTimesPerCrane;
    private final List<List<Integer>> _jobDetailCompleteTimesPerCrane;

    private final Double _bestObjectiveValue;


    /**
     * new Raw Solution from the solver results
     */
    public AscidIlogRawSolution(final IAscProblemSnapshot inSnapshot,
                                final Double inObjectiveValue,
                                final List<Integer> inJobStart,
                                final List<Integer> inJobComplete,
                                final List<List<Integer>> inJobStartPerCrane,
                                final List<List<Integer>> inJobCompletePerCrane,
                                final List<List<Integer>> inJobRankPerCrane,
                                final List<List<Integer>> inJobDetailStartPerCrane,
                                final List<List<Integer>> inJobDetailCompletePerCrane) {
        //Saving the solved snapshot for the converter
        _snapshot = inSnapshot;
        // The calculator is looked up by name and cast, so anything else registered under that key
        // fails here with a ClassCastException. Detail times are later read at the offsets in this
        // matrix.
        IImminentCollisionCalculator collisionCalculator = (IImminentCollisionCalculator) inSnapshot.getCalculators().getByName(IImminentCollisionCalculator.NAME_KEY);
        _moveOffsetIndexArray = collisionCalculator.getMoveOffsetMatrix();
        //Variables from the solver
        _bestObjectiveValue = inObjectiveValue;
        // The lists are stored as passed in, and the getters return those same instances.
        _jobStartTimes = inJobStart;
        _jobCompleteTimes = inJobComplete;
        _jobStartTimesPerCrane = inJobStartPerCrane;
        _jobCompleteTimesPerCrane = inJobCompletePerCrane;
        _jobRankPerCrane = inJobRankPerCrane;
        _jobDetailStartTimesPerCrane = inJobDetailStartPerCrane;
        _jobDetailCompleteTimesPerCrane = inJobDetailCompletePerCrane;

        //Populating worker job mapping by rank; a rank of 0 ends the worker's sequence
        final int moveCount = _snapshot.getModel().getMoves().size();
        // A move found in no rank list keeps the default 0, so its times are read from worker 0's
        // lists.
        _jobToWorkerIndexArray = new int[moveCount];

        // With no moves or no rank lists, every move maps to worker 0.
        if (0 < moveCount && null != _jobRankPerCrane) {
            for (IAscWorker worker : _snapshot.getModel().getWorkers()) {
                final int workerIndex = worker.getZeroBasedIndex();
                // There must be one rank list per worker index, or get throws
                // IndexOutOfBoundsException.
                List<Integer> ranks = _jobRankPerCrane.get(workerIndex);
                for (int i : ranks) {
                    if (i == 0) {
                        break;
                    }
                    // Rank entries are 1-based move indexes: entry 3 maps move index 2 to this
                    // worker. If a move appears for several workers, the worker iterated last
                    // wins.
                    _jobToWorkerIndexArray[i - 1] = workerIndex;
                }
            }
        }
    }


    public Double getBestObjectiveValue() {
        return _bestObjectiveValue;
    }


    /**
     * Accessor function for the start time <b>seconds</b> from 0 of jobIndex {@param inJobStart}
     * Start of each job in its mainline
     */
    public List<Integer> getJobStartTimes() {

        return _jobStartTimes;
    }

    /**
    * Accessor function for the complete time <b>seconds</b> from 0 of jobIndex {@param inJobComplete}
    * Complete of each job in its mainline
    */
    public List<Integer> getJobCompleteTimes() {

        return _jobCompleteTimes;
    }

    /**
     * Accessor function for the optimal start time <b>seconds</b> from 0 of workerIndex(crane) jobIndex
     * {@param inJobStartPerCrane}
     * Start of each job in its mainline
     */
    public List<List<Integer>> getJobStartTimesPerCrane() {

        return _jobStartTimesPerCrane;
    }

    /**
     * Accessor function for the complete time <b>seconds</b> from 0 of workerIndex(crane) jobIndex
     * {@param inJobCompletePerCrane}
     * Complete of each job in its mainline
     */
    public List<List<Integer>> getJobCompleteTimesPerCrane() {

        return _jobCompleteTimesPerCrane;
    }

    /**
    * Accessor function for the optimal sequence(rank) of workerIndex(crane) jobIndex
    * {@param inJobRankPerCrane}
    * The rank of each job in a mainline
    */
    public List<List<Integer>> getJobRankPerCrane() {

        return _jobRankPerCrane;
    }

    /**
     * Accessor function for the start time <b>seconds</b> from 0 of workerIndex(crane) jobIndex and operation
     * {@param inJobDetailStartPerCrane}
     * Start of each operation for each job and crane, for a mainline
     */
    public List<List<Integer>> getJobDetailStartTimesPerCrane() {

        return _jobDetailStartTimesPerCrane;
    }

    /**
     * Accessor function for the complete time <b>seconds</b> from 0 of workerIndex(crane) jobIndex and operation
     * {@param inJobDetailCompletePerCrane}
     * Complete of each operation for each job and crane, for a mainline
     */
    public List<List<Integer>> getJobDetailCompleteTimesPerCrane() {

        return _jobDetailCompleteTimesPerCrane;
    }

    /**
     * take snapshotTime
     * @return java.util.Date
     */
    @NotNull
    public Date getSnapshotTime() {

        return _snapshot.getModel().getSnapshotTime();
    }

    /**
     * Method gets all the moves
     * that were assigned to inWorker
     * @param inWorker worker/crane
     * @return List<IAscMove> @NotNull
     */
    @NotNull
    public List<IAscMove> getMoveSequenceForWorker(final IAscWorker inWorker) {
        //Full Moves set distinct
        IndexSet<IAscMove> moves = _snapshot.getModel().getMoves();
        //Move optimal sequence for inWorker
        List<Integer> ranks = _jobRankPerCrane.get(inWorker.getZeroBasedIndex());
        //List of moves (return)
        List<IAscMove> myMoves = new LinkedList<IAscMove>();

        // Moves come back in rank-list order up to the first 0. Entries after a 0 are ignored.
        for (int i : ranks) {
            if (i == 0) {
                break;
            }
            myMoves.add(moves.getByIndex(i));
        }

        return myMoves;
    }


    /**
     * Accessor function for the CompletionTime Seconds by {@param inMove} and {@param inOperationType}
     *
     * @param inMove
     * @param inOperationType
     * @return int
     */
    public int getCompletionTimeSeconds(IAscMove inMove, IAscOperationType inOperationType) {
        int moveIndex = inMove.getZeroBasedIndex();
        int operationIndex = inOperationType.getZeroBasedIndex();
        // Matrix entries are 1-based, so an entry of 0 becomes -1, meaning this operation has no
        // result for the move.
        int moveOffset = _moveOffsetIndexArray[moveIndex][operationIndex] - 1;
        if (moveOffset < 0) {
            // Unlike the per-move overload, a missing operation is an error here rather than
            // skipped.
            throw new IllegalArgumentException("cannot find results for this move / operation combination: " + inMove + " : " + inOperationType);
        }
        // The worker comes from the rank lists, so the detail list read belongs to the crane the
        // move was ranked on.
        int workerIndex = _jobToWorkerIndexArray[moveIndex];
        return _jobDetailCompleteTimesPerCrane.get(workerIndex).get(moveOffset);
    }

    /**
     * Accessor function for the latest CompletionTime Seconds over all operations of {@param inMove}
     *
     *
     * @param inMove
     * @return int
     */
    public int getCompletionTimeSeconds(IAscMove inMove) {
        int moveIndex = inMove.getZeroBasedIndex();
        int numSteps = _moveOffsetIndexArray[moveIndex].length;
        // Stays Integer.MIN_VALUE when no operation of the move has an offset, so callers get that
        // value instead of an exception.
        int result = Integer.MIN_VALUE;
        int completionTime;
        int moveOffset;

        for (int i = 0; i < numSteps; i++) {
            // Example: row [3, 0, 5] reads offsets 2 and 4 of the worker's detail complete list
            // and returns the larger value. The 0 entry is skipped.
            moveOffset = _moveOffsetIndexArray[moveIndex][i] - 1;
            if (moveOffset >= 0) {
                int workerIndex = _jobToWorkerIndexArray[moveIndex];
                completionTime = _jobDetailCompleteTimesPerCrane.get(workerIndex).get(moveOffset);
                if (completionTime > result) {
                    result = completionTime;
                }
            }
        }
        return result;
    }

    /**
     * Accessor function for the StartTime Seconds by {@param inMove} and {@param inOperationType}
     *
     * @param inMove
     * @param inOperationType
     * @return int
     */
    public int getStartTimeSeconds(IAscMove inMove, IAscOperationType inOperationType) {
        int moveIndex = inMove.getZeroBasedIndex();
        int operationIndex = inOperationType.getZeroBasedIndex();
        int moveOffset = _moveOffsetIndexArray[moveIndex][operationIndex] - 1;
        if (moveOffset < 0) {
            throw new IllegalArgumentException("cannot find results for this move / move operation combination: " + inMove + " : " + inOperationType);
        }
        int workerIndex = _jobToWorkerIndexArray[moveIndex];
        return _jobDetailStartTimesPerCrane.get(workerIndex).get(moveOffset);
    }

    /**
     * Accessor function for the earliest StartTime Seconds over all operations of {@param inMove}
     *
     *
     * @param inMove
     * @return int
     */
    public int getStartTimeSeconds(IAscMove inMove) {
        int moveIndex = inMove.getZeroBasedIndex();
        int numSteps = _moveOffsetIndexArray[moveIndex].length;
        // Stays Integer.MAX_VALUE when no operation of the move has an offset.
        int result = Integer.MAX_VALUE;
        int startTime;
        int moveOffset;

        for (int i = 0; i < numSteps; i++) {
            // This is the same scan as the completion overload but keeps the smallest start. Row
            // [3, 0, 5] gives the lesser of offsets 2 and 4.
            moveOffset = _moveOffsetIndexArray[moveIndex][i] - 1;
            if (moveOffset >= 0) {
                int workerIndex = _jobToWorkerIndexArray[moveIndex];
                startTime = _jobDetailStartTimesPerCrane.get(workerIndex).get(moveOffset);
                if (startTime < result) {
                    result = startTime;
                }
            }
        }
        return result;
    }

}
