/*
 * Bundles what a candidate crane schedule is scored on: one YardCraneMetrics per crane, one
 * SequenceMetrics per preferred sequence, and a LinearCranePositionModel holding each crane's
 * motion per time slot. The arrays are sized once from the problem data, so copyValueOf and
 * deepEquals pair up instances built from the same problem. The builder in this package fills
 * these results. Before recomputing it calls a package-private reset: resetCranes for a full
 * rebuild, resetCranePositionsAtOrBeyondTime for a partial one, and resetSequences before sequence
 * scoring.
 */
package com.talbero.control.portal.optimization.rtg.rise.soln;

import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.rise.problem.PreferredSequence;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.optimization.rise.CopyAndClone;
import com.talbero.optimization.rise.soln.Results;

public class YardCraneResults implements Results
{

    YardCraneMetrics[] _craneMetrics;
    SequenceMetrics[] _sequenceMetrics;
    LinearCranePositionModel _cranePositions;

    public YardCraneResults(YardCraneProblemData inProblemData)
    {
        this._craneMetrics = new YardCraneMetrics[inProblemData.getCraneCount()];
        for (int i = 0; i < _craneMetrics.length; i++) {
            _craneMetrics[i] = new YardCraneMetrics();
        }
        int sequenceCount = inProblemData.getPreferredSequences().size();
        this._sequenceMetrics = new SequenceMetrics[sequenceCount];
        // Sequences are taken in the map's values() order. The builder builds its own sequence
        // array the same way, so index i pairs each sequence with these metrics.
        PreferredSequence[] prefSequences = inProblemData.getPreferredSequences().values().toArray(new PreferredSequence[sequenceCount]);
        for (int i = 0; i < sequenceCount; i++) {
            this._sequenceMetrics[i] = new SequenceMetrics(inProblemData.getJobCount(), prefSequences[i].getIncludedJobs().length);
        }

        // When the model lacks this resource the value falls back to 0, which the position model
        // gets as its minimum gap between cranes.
        long minimumSafetyDistance = (Long) inProblemData.getModel().findResource(IRtgModel.MINIMUM_SAFE_CRANE_DISTANCE, Long.valueOf(0L));

        this._cranePositions = new LinearCranePositionModel(inProblemData.getCraneCount(), inProblemData.getJobCount(), minimumSafetyDistance);
    }

    /**
     * Leaves every field null; only safeClone uses it, and it fills each field right away.
     */
    private YardCraneResults() { /* for safe cloning */ }

    // this is the time slot index, not the number of moves. Schedule gaps can make them differ.
    public int getMaxAssignedTimeSlot()
    {
        // Starts at -1 so the result is -1 when no crane has a job. For example, crane maxima of
        // 3, -1 and 7 return 7.
        int max = -1;
        for (YardCraneMetrics m : _craneMetrics) {
            if (m._maxAssignedTimeSlot > max) {
                max = m._maxAssignedTimeSlot;
            }
        }
        return max;
    }
    public YardCraneMetrics getCraneMetrics(int inCrane) { return _craneMetrics[inCrane]; }
    public YardCraneMetrics[] getCraneMetrics() { return _craneMetrics; }
    public SequenceMetrics getSequenceMetrics(int inSeqIndex) { return _sequenceMetrics[inSeqIndex]; }
    public boolean hasCraneConflicts() { return _cranePositions.hasConflicts(); }
    public LinearCraneMotion getCraneMotion(int inCraneIndex, int inTimeSlot)
    {
        // Reads the model's array directly, indexed by crane and then slot; an out-of-range index
        // throws ArrayIndexOutOfBoundsException.
        return _cranePositions._craneMotion[inCraneIndex][inTimeSlot];
    }

    @Override
    public void copyValueOf(Results inOther)
    {
        // The cast throws ClassCastException for any other Results type.
        YardCraneResults other = (YardCraneResults) inOther;
        CopyAndClone.copyValueOf1D(other._craneMetrics, this._craneMetrics);
        CopyAndClone.copyValueOf1D(other._sequenceMetrics, this._sequenceMetrics);
        this._cranePositions.copyValueOf(other._cranePositions);
    }

    @Override
    public YardCraneResults safeClone()
    {
        // Each part is cloned on its own, so the copy shares no metrics object or position model
        // with this instance.
        YardCraneResults safeClone = new YardCraneResults();
        safeClone._craneMetrics = CopyAndClone.safeClone1D(this._craneMetrics);
        safeClone._sequenceMetrics = CopyAndClone.safeClone1D(this._sequenceMetrics);
        safeClone._cranePositions = this._cranePositions.safeClone();
        return safeClone;
    }

    @Override
    public boolean deepEquals(Results inOther)
    {
        YardCraneResults other = (YardCraneResults) inOther;
        return CopyAndClone.deepEquals1D(this._craneMetrics, other._craneMetrics) &&
                CopyAndClone.deepEquals1D(this._sequenceMetrics, other._sequenceMetrics) &&
                this._cranePositions.deepEquals(other._cranePositions);
    }

    void resetCranes()
    {
        for (YardCraneMetrics m : _craneMetrics) {
            m.reset();
        }
        this._cranePositions.reset();
    }

    void resetCranePositionsAtOrBeyondTime(int inTime)
    {
        // Crane metrics are cleared completely, not just from inTime on, because
        // computeCraneMetrics counts them again over the whole schedule. Only the position model
        // is reset from inTime.
        for (YardCraneMetrics m : _craneMetrics) {
            m.reset();
        }
        this._cranePositions.resetAtOrBeyondTime(inTime);
    }

    void resetSequences()
    {
        for (SequenceMetrics m : _sequenceMetrics) {
            m.reset();
        }
    }

    public LinearCranePositionModel getCranePositions()
    {
        return _cranePositions;
    }

}
