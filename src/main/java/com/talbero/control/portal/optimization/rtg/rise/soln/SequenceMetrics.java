/*
 * Tracks sequence violations between pairs of included indices, together with a count per time
 * slot and the largest magnitude seen. Pairs live in a triangular table: row high holds one cell
 * per lower index, and -1 marks "no violation". recordSequenceViolation and
 * removeSequenceViolation keep the table, the per-slot counts and the maximum in step. copyValueOf
 * needs a source with the same dimensions, and safeClone builds such an object before copying.
 */
package com.talbero.control.portal.optimization.rtg.rise.soln;

import com.talbero.optimization.rise.CopyAndClone;

import java.util.Arrays;

public class SequenceMetrics
        implements CopyAndClone<SequenceMetrics> {
    /**
     * One counter per time slot, indexed by the slot passed to record and remove; its length is
     * the job count given to the constructor.
     */
    final int[] _countSequenceViolations;
    int _maxViolationMagnitude;
    /**
     * Row i has exactly i cells, so a pair is stored at [high][low] with low < high, and row 0 is
     * empty.
     */
    final int[][] _violationByIncludedIndex;

    public SequenceMetrics(int inJobCount, int inSequenceJobCount) {
        _countSequenceViolations = new int[inJobCount];
        _maxViolationMagnitude = 0;

        _violationByIncludedIndex = new int[inSequenceJobCount][];
        for(int i = 0; i < inSequenceJobCount; i++) {
            _violationByIncludedIndex[i] = new int[i];
            Arrays.fill(_violationByIncludedIndex[i], -1);
        }
    }

    public boolean doesSequenceViolationExist(int inLowIncludedIndex, int inHighIncludedIndex) {
        assert inLowIncludedIndex < inHighIncludedIndex;
        // The assert enforces low < high; with assertions off, reversed indices reach past the row
        // length and throw.
        return _violationByIncludedIndex[inHighIncludedIndex][inLowIncludedIndex] != -1;
    }

    void reset() {
        Arrays.fill(_countSequenceViolations, 0);
        _maxViolationMagnitude = 0;

        for(int[] violations : _violationByIncludedIndex) {
            Arrays.fill(violations, -1);
        }
    }

    public int getMaxSequenceViolation() {
        return _maxViolationMagnitude;
    }

    public int countSequenceViolations(int inTimeSlotExclusive) {
        // Slots past the array are ignored: with 4 slots, countSequenceViolations(10) sums all 4
        // counters.
        final int bound = Math.min(inTimeSlotExclusive, _countSequenceViolations.length);

        int sum = 0;
        for(int i = 0; i < bound; i++) {
            sum += _countSequenceViolations[i];
        }
        return sum;
    }

    @Override
    public void copyValueOf(SequenceMetrics inOther) {
        System.arraycopy(inOther._countSequenceViolations, 0, _countSequenceViolations, 0, _countSequenceViolations.length);
        _maxViolationMagnitude = inOther._maxViolationMagnitude;
        // First row is always empty.
        for(int i = 1; i < _violationByIncludedIndex.length; i++) {
            // Copies exactly i cells per row, so the source must have at least as many rows and
            // cells as this object.
            System.arraycopy(inOther._violationByIncludedIndex[i], 0, _violationByIncludedIndex[i], 0, i);
        }
    }

    @Override
    public SequenceMetrics safeClone() {
        final SequenceMetrics copy = new SequenceMetrics(_countSequenceViolations.length, _violationByIncludedIndex.length);
        copy.copyValueOf(this);
        return copy;
    }

    public void recordSequenceViolation(int inIncludedIndexA, int inIncludedIndexB, int inTimeSlot, int inSize) {
        // A is the low index and B the high row. An existing magnitude in that cell is
        // overwritten.
        _violationByIncludedIndex[inIncludedIndexB][inIncludedIndexA] = inSize;
        _countSequenceViolations[inTimeSlot]++;
        // The maximum only rises here; for example, recording 7 when the maximum is 5 makes it 7.
        if(_maxViolationMagnitude < inSize) {
            _maxViolationMagnitude = inSize;
        }
    }

    public void removeSequenceViolation(int inLowIncludedIndex, int inHighIncludedIndex, int inTimeSlot) {
        final int violationMagnitude = _violationByIncludedIndex[inHighIncludedIndex][inLowIncludedIndex];
        assert violationMagnitude != -1;
        _violationByIncludedIndex[inHighIncludedIndex][inLowIncludedIndex] = -1;
        //Only recompute if the removed magnitude was the maximum;
        //removing a smaller magnitude leaves the maximum unchanged.
        if(violationMagnitude == _maxViolationMagnitude) {
            // Starting at 0 means -1 cells never win, so removing the last violation leaves the
            // maximum at 0. Removing 5 while 3 remains gives 3.
            int newMax = 0;
            for(int[] violations : _violationByIncludedIndex) {
                for(int i : violations) {
                    //Equivalent to ternary assignment: newMax = (newMax < i) ? i : newMax
                    newMax ^= (newMax ^ i) & -(newMax < i ? 1 : 0);
                }
            }
            _maxViolationMagnitude = newMax;
        }
        // The slot must still have a counted violation; otherwise the counter would go negative.
        assert _countSequenceViolations[inTimeSlot] > 0;
        _countSequenceViolations[inTimeSlot]--;
    }

    @Override
    public boolean deepEquals(SequenceMetrics inOther) {
        if(!Arrays.equals(_countSequenceViolations, inOther._countSequenceViolations)) {
            return false;
        }
        if(_maxViolationMagnitude != inOther._maxViolationMagnitude) {
            return false;
        }
        if(_violationByIncludedIndex.length != inOther._violationByIncludedIndex.length) {
            return false;
        }
        if(!Arrays.deepEquals(_violationByIncludedIndex, inOther._violationByIncludedIndex)) {
            return false;
        }
        return true;
    }
}
