/*
 * Checks a solved QC model's schedule against the rules a valid result must keep. These rules are:
 * every trolley state of each move is scheduled, intervals on a trolley and within a move run in
 * order without overlap, laden durations and platform transition gaps meet calculator minimums,
 * transport admissions respect arrival times, ongoing moves come first on each trolley, and
 * platform occupancy stays at or below 2 from relative time 0. doAssertProtected runs the base
 * model checks and then each validator in turn. Every validator reads the model's schedule, and
 * several use the named calculators passed in at construction.
 */
package com.talbero.control.portal.optimization.qc;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Range;
import com.talbero.control.portal.optimization.ICalculators;
import com.talbero.control.portal.optimization.qc.calculator.IOccupancyCalculator;
import com.talbero.control.portal.optimization.qc.calculator.IQcCalculator;
import com.talbero.control.portal.optimization.qc.calculator.IQcMoveTimeCalculator;
import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.IQcMoveInterval;
import com.talbero.control.portal.optimization.qc.model.IQcSchedule;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;
import com.talbero.control.timelines.model.BasicCapacityModel;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class QcResultsModelAssertions extends QcModelAssertions {

    public QcResultsModelAssertions(IQcModel inModel, ICalculators<IQcCalculator> inCalculators) {
        super(inModel);
        _calculators = inCalculators;
    }

    @Override
    protected void doAssertProtected() {
        super.doAssertProtected();
        validateSchedule();
        validateKinematics();
        validateTransportAdmissions();
        validateOngoingMoveResults();
        validatePlatformOccupancy();
        validatePlatformTransitionTimes();
    }

    protected void validateKinematics() {
        IQcMoveTimeCalculator calc = (IQcMoveTimeCalculator) _calculators.getByName(IQcMoveTimeCalculator.NAME_KEY);
        IQcSchedule schedule = _model.getSchedule();
        for (IQcMove m : _model.getMoves()) {
            for(final QcMoveState t : m.getMoveFlow().trolleys()) {
                // For an ongoing move, trolley states that come before its current state in the
                // flow are skipped, so only the current and later trolley steps must meet the
                // laden cycle time.
                if(m.isOngoingMove() && m.getMoveFlow().isBefore(t, m.getCurrentMoveState())) {
                    continue;
                }
                IQcMoveInterval i = schedule.getScheduledInterval(t, m);
                int minimumDuration = calc.getLadenCycleTime(t, m);
                // A duration equal to the minimum passes: with a minimum of 90, an interval
                // lasting 90 is accepted and one lasting 89 is not.
                assertTrue("unexpected laden duration " + i, minimumDuration <= i.getDuration());
            }
        }
    }

    /**
     * Makes three passes. The first covers each move's trolley intervals in flow order, the second
     * every trolley's full timeline, and the third every move's full interval list.
     */
    protected void validateSchedule() {
        IQcSchedule schedule = _model.getSchedule();
        for (IQcMove m : _model.getMoves()) {
            List<IQcMoveInterval> trolleysForThisMove = new LinkedList<IQcMoveInterval>();
            for (final QcMoveState t : m.getMoveFlow().trolleys()) {
                IQcMoveInterval i = schedule.getScheduledInterval(t, m);
                assertNotNull("trolley interval should have appeared on schedule " + t + " " + m, i);
                trolleysForThisMove.add(i);
            }
            // The intervals are collected in the order trolleys() yields them, so the flow order
            // of trolley steps must also be their time order.
            assertOrderedNonOverlapping(trolleysForThisMove);
        }
        for(QcMoveState t : QcMoveState.getTrolleyStates()) {
            List<IQcMoveInterval> myList = schedule.getIntervalsForTrolley(t);
            assertOrderedNonOverlapping(myList);
        }
        for (IQcMove m : _model.getMoves()) {
            List<IQcMoveInterval> intervals = schedule.getIntervalsForMove(m);
            // A move must have exactly one scheduled interval per state in its flow, and each
            // interval's move and state must be ones the model itself holds.
            assertEquals(m.getMoveFlow().getStates().size(), intervals.size());
            assertOrderedNonOverlapping(intervals);
            for(IQcMoveInterval i : intervals) {
                assertTrue(_model.getMoves().containsReference(i.getMove()));
                assertTrue(_model.getMoveStates().containsReference(i.getState()));
            }
        }
    }

    /**
     * Only two arrival states are checked. A transport already in the transfer zone must be
     * admitted exactly at its relative arrival time, and one not yet arrived no earlier than that
     * time; any other state passes unchecked.
     */
    protected void validateTransportAdmissions() {
        IQcSchedule schedule = _model.getSchedule();
        for (ITransportArrival a : _model.getTransportArrivals()) {
            int t = schedule.getTransportAdmissionTime(a);
            if(a.getArrivalState() == ITransportArrival.ArrivalState.IN_TRANSFER_ZONE) {
                assertEquals("unexpected transport admission time " + a, _model.toRelativeTime(a.getArrivalTime()), t);
            } else if(a.getArrivalState() == ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET) {
                //consider using transport move arrival rule here, not yet using.
                assertTrue("transport admission time must be after arrival time", t >= _model.toRelativeTime(a.getArrivalTime()));
            }
        }
    }

    /**
     * On each trolley, intervals of moves whose current state is that trolley must form a prefix
     * of the list. indexOf finds the first interval of any other move, and every later interval
     * must also belong to another move. For example, current states [t, t, x, t] give index 2 and
     * fail at index 3. A result of -1 means every interval is ongoing, and nothing more is
     * checked.
     */
    protected void validateOngoingMoveResults() {
        for(final QcMoveState t : QcMoveState.getTrolleyStates()) {
            List<IQcMoveInterval> intervals = _model.getSchedule().getIntervalsForTrolley(t);
            int firstMoveNotOngoing = Iterables.indexOf(intervals, new Predicate<IQcMoveInterval>() {
                @Override
                public boolean apply(IQcMoveInterval inInterval) {
                    return !t.equals(inInterval.getMove().getCurrentMoveState());
                }
            });
            if(firstMoveNotOngoing >= 0) {
                for(int i = firstMoveNotOngoing; i < intervals.size(); i++) {
                    IQcMoveInterval myInterval = intervals.get(i);
                    assertFalse("ongoing moves must be scheduled first: " + myInterval,
                                t.equals(myInterval.getMove().getCurrentMoveState()));
                }
            }
        }
        for(IQcMove m : _model.getMoves()) {
            // An ongoing move that is currently in a trolley state must have that interval span
            // relative time 0, starting at or before it and ending at or after it.
            if(m.isOngoingMove() && m.getCurrentMoveState().isTrolley()) {
                IQcMoveInterval i = _model.getSchedule().getScheduledInterval(m.getCurrentMoveState(), m);
                assertTrue("ongoing move which has a current trolley state must start before t=0", i.getStartTime() <= 0);
                assertTrue("ongoing move which has a current trolley state must start before t=0", i.getEndTime() >= 0);
            }
        }
    }

    /**
     * Builds a platform occupancy timeline from the contribution of each move whose flow includes
     * the platform. It fails if occupancy above 2 occurs at or after relative time 0.
     */
    protected void validatePlatformOccupancy() {
        IOccupancyCalculator calc = (IOccupancyCalculator) _calculators.getByName(IOccupancyCalculator.NAME_KEY);

        BasicCapacityModel capacity = new BasicCapacityModel(2);
        IQcSchedule schedule = _model.getSchedule();
        for (IQcMove move : _model.getMoves()) {
            if(!move.getMoveFlow().contains(QcMoveState.PLATFORM)) {
                continue;
            }
            int value = calc.getMoveOccupancyContribution(QcMoveState.PLATFORM, move);
            // Load moves add their contribution when the portal interval ends and remove it when
            // the main interval starts. Discharge moves remove it at portal start and add it at
            // main end. For example, a load with contribution 1, a portal interval ending at 100
            // and a main interval starting at 160 adds 1 to occupancy from 100 to 160.
            if(move.getMoveFlow().contains(QcMoveState.PORTAL)) {
                IQcMoveInterval portal = schedule.getScheduledInterval(QcMoveState.PORTAL, move);
                if (move.isLoad()) {
                    capacity.adjustValue(utcMillis(portal.getEndTime()), value);
                }
                if (move.isDischarge()) {
                    capacity.adjustValue(utcMillis(portal.getStartTime()), -value);
                }
            }
            if(move.getMoveFlow().contains(QcMoveState.MAIN)) {
                IQcMoveInterval main = schedule.getScheduledInterval(QcMoveState.MAIN, move);
                if (move.isLoad()) {
                    capacity.adjustValue(utcMillis(main.getStartTime()), -value);
                }
                if (move.isDischarge()) {
                    capacity.adjustValue(utcMillis(main.getEndTime()), value);
                }
            }
        }
        capacity.build(false);
        // Searches forward from relative time 0 for the first point where occupancy is above 2,
        // and a negative result means none was found. The message divides the elapsed milliseconds
        // by 1000, so it reports whole seconds after time 0.
        final long time = capacity.getMillisElapsedUntilOccupancyMatches(utcMillis(0), Range.greaterThan(2));
        if(time >= 0) {
            final int occupancy = capacity.getOccupancyAtTime(utcMillis(0) + time);
            fail("solution exceeds platform occupancy constraints at " +
                 "t=" + time / 1000 + " with occupancy=" + occupancy);
        }
    }

    protected void validatePlatformTransitionTimes() {
        IQcMoveTimeCalculator calc = (IQcMoveTimeCalculator) _calculators.getByName(IQcMoveTimeCalculator.NAME_KEY);
        IQcSchedule schedule = _model.getSchedule();
        for (IQcMove m : _model.getMoves()) {
            QcMoveFlow f = m.getMoveFlow();
            // Only flows with a platform step and exactly two trolley states are checked. The gap
            // runs from the end of the first trolley interval to the start of the last. For
            // example, a first interval ending at 50 and a second starting at 80 give 30, which
            // passes against a minimum of 20.
            if (f.contains(QcMoveState.PLATFORM) && Iterables.size(f.trolleys()) == 2) {
                IQcMoveInterval i1 = schedule.getScheduledInterval(f.firstTrolley(), m);
                IQcMoveInterval i2 = schedule.getScheduledInterval(Iterables.getLast(f.trolleys()), m);
                int platformTransitionTime = (i2.getStartTime() - i1.getEndTime());
                int minValue = calc.getPlatformTransitionTime(f);
                assertTrue("platform transition time should be greater than or equal to " + minValue,
                           platformTransitionTime >= minValue);
            }
        }
    }

    /**
     * Maps a model-relative time to absolute milliseconds through the model, so that all capacity
     * adjustments and queries share one time base.
     */
    protected long utcMillis(int inRelativeTime) {
        return _model.toAbsoluteTime(inRelativeTime).getTime();
    }

    /**
     * Compares each interval only with its neighbour in iteration order, so the collection must
     * already be in the order being checked. Empty and single-element collections pass. Touching
     * intervals are allowed: [0,10] then [10,20] passes, while [0,10] then [5,20] fails.
     */
    protected void assertOrderedNonOverlapping(Collection<IQcMoveInterval> inIntervals) {
        if(inIntervals.isEmpty()) {
            return;
        }
        Iterator<IQcMoveInterval> it = inIntervals.iterator();
        IQcMoveInterval prev = it.next();
        while(it.hasNext()) {
            IQcMoveInterval next = it.next();
            assertTrue("ranges must appear in order", isRangeAfter(prev, next));
            prev = next;
        }
    }

    protected boolean isRangeAfter(IQcMoveInterval inBefore, IQcMoveInterval inAfter) {
        return inBefore.getEndTime() <= inAfter.getStartTime();
    }

    /**
     * A registry looked up by name key; each lookup casts the result, assuming the registered
     * calculator implements the interface named by that key.
     */
    private final ICalculators<IQcCalculator> _calculators;
}
