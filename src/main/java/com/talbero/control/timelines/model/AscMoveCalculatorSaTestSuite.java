/*
 * Checks ASC move statistics produced by AscMoveCountCalculator over the shared recorded data set.
 * setUp obtains the calculator from the test supplier before each test. Each test then reads one
 * multiset keyed by the ASC interval types and compares one figure per move purpose with fixed
 * expected values. Laden-redirect and unordered moves, which AscFullMoveTimelineBuilder also
 * tracks, are not asserted.
 */
package com.talbero.control.timelines.model;

import com.google.common.collect.Multiset;
import com.talbero.control.timelines.BaseTimelineTest;
import com.talbero.control.timelines.TimelineTestFactory;
import com.talbero.control.timelines.TimelineTester;
import com.talbero.control.timelines.analysis.AscMoveCountCalculator;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

/**
 * This test suite evaluates move counts and service times for ASC Moves
 */

public class AscMoveCalculatorSaTestSuite extends BaseTimelineTest {

    public static final Supplier<TimelineTester> TEST_SUPPLIER = TimelineTestFactory.getMaerskSirac();

    private AscMoveCountCalculator _calculator;
    private Set<IntervalType> _moveType;

    @Override
    public void setUp() throws Exception {
        super.setUp();
        // getInstance resolves the calculator from the tester the supplier returns, so its totals
        // come from that data set's timelines.
        _calculator = TEST_SUPPLIER.get().getInstance(AscMoveCountCalculator.class);
        _moveType = new HashSet<>();
        _moveType.add(IntervalType.ASC_HOUSEKEEPING);
        _moveType.add(IntervalType.ASC_TRANSFER_IN);
        _moveType.add(IntervalType.ASC_TRANSFER_OUT);
        _moveType.add(IntervalType.ASC_REHANDLE);
        _moveType.add(IntervalType.ASC_PREPOSITION);
        _moveType.add(IntervalType.ASC_INTRASTACK);
    }

    public void testMoveAllocationByCount() {
        // Each count is the number of moves with that purpose. Multiset.count returns 0 for a type
        // with no entries, so a purpose missing from the data fails its assertion rather than
        // throwing.
        Multiset<IntervalType> moveCount = _calculator.getTotalWaMovePurposeCount();
        int housekeeping = moveCount.count(IntervalType.ASC_HOUSEKEEPING);
        int transferIn = moveCount.count(IntervalType.ASC_TRANSFER_IN);
        int transferOut = moveCount.count(IntervalType.ASC_TRANSFER_OUT);
        int rehandle = moveCount.count(IntervalType.ASC_REHANDLE);
        int preposition = moveCount.count(IntervalType.ASC_PREPOSITION);
        int interstack = moveCount.count(IntervalType.ASC_INTRASTACK);
        int splitInterstack = moveCount.count(IntervalType.ASC_SPLIT_INTRASTACK); //Split Interstack

        // The expected figures are tied to the recorded data, so any change in how intervals are
        // built or in the data itself shifts them.
        assertEquals("Unexpected number of housekeeping moves ", housekeeping,1714);
        assertEquals("Unexpected number of transferIn moves ", transferIn,973);
        assertEquals("Unexpected number of transferOut moves ", transferOut,1888);
        assertEquals("Unexpected number of rehandle moves ", rehandle,756);
        assertEquals("Unexpected number of preposition moves ", preposition,325);
        assertEquals("Unexpected number of interstack moves ", interstack,292);
        assertEquals("Unexpected number of split-interstack moves ", splitInterstack, 42);
    }

    public void testMoveAllocationByTime() {
        // Here the per-type count holds a summed time for each move purpose rather than a number
        // of moves, and it is compared against fixed expected totals.
        Multiset<IntervalType> moveCount = _calculator.getTotalWaMovePurposeTimeCount();
        int housekeeping = moveCount.count(IntervalType.ASC_HOUSEKEEPING);
        int transferIn = moveCount.count(IntervalType.ASC_TRANSFER_IN);
        int transferOut = moveCount.count(IntervalType.ASC_TRANSFER_OUT);
        int rehandle = moveCount.count(IntervalType.ASC_REHANDLE);
        int preposition = moveCount.count(IntervalType.ASC_PREPOSITION);
        int interstack = moveCount.count(IntervalType.ASC_INTRASTACK);
        int splitInterstack = moveCount.count(IntervalType.ASC_SPLIT_INTRASTACK); //Split Interstack

        assertEquals("Unexpected time for housekeeping moves ", housekeeping,274191);
        assertEquals("Unexpected time for transferIn moves ", transferIn,252724);
        assertEquals("Unexpected time for transferOut moves ", transferOut,397813);
        assertEquals("Unexpected time for rehandle moves ", rehandle,102830);
        assertEquals("Unexpected time for preposition moves ", preposition,71085);
        assertEquals("Unexpected time for interstack moves ", interstack,41256);
        assertEquals("Unexpected time for split-interstack moves ", splitInterstack, 7245);
    }
}
