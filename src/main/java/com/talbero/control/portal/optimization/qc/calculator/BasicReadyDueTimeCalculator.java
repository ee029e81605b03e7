/*
 * Computes, for each trolley stage of a QC move, the earliest (ready) and latest (due) times as
 * Dates. init must run before any query: it takes the move time calculator from the configuration
 * provider, then, per trolley state, takes the moves whose step for that trolley is not yet
 * complete, sorts them with EMT_ARRIVAL_COMPARATOR and stores an optimistic start time per move.
 * getReadyTime and getDueTime shift the move's EMT forward through the flow stages before the
 * trolley with getTrolleyTime. They then take the earlier or the later of that time and the stored
 * optimistic start.
 */
package com.talbero.control.portal.optimization.qc.calculator;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.talbero.control.portal.optimization.qc.config.IQcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.min;

public class BasicReadyDueTimeCalculator extends AbstractQcCalculator implements IReadyDueTimeCalculator {
    @Override
    public void init(IQcModel inModel, IQcSchedulerConfigurationProvider inConfigProvider) {
        super.init(inModel, inConfigProvider);
        // Clearing first means a second init against another model leaves no start times from the
        // previous one behind.
        _optimisticStartTimes.clear();
        // Cycle times read from this calculator are in seconds; every use below multiplies them by
        // 1000 to get milliseconds.
        _moveTimeCalculator = (IQcMoveTimeCalculator) inConfigProvider.getCalculators().getByName(IQcMoveTimeCalculator.NAME_KEY);

        // Only trolley states get optimistic start times; for any other state the table stays
        // empty and the ready and due times come from the EMT alone.
        for (QcMoveState state : QcMoveState.values()) {
            if (state.isTrolley()) {
                // Completed steps are left out, so a move already finished on this trolley gets no
                // optimistic start and is not counted in the stream.
                List<IQcMove> moves = getPlannedMoveSequenceForTrolley(state, false);

                // sort moves by EMT (if set) so that we can assign optimistic start times
                Collections.sort(moves, EMT_ARRIVAL_COMPARATOR);

                // assign optimistic start times to reflect a continuous stream of moves
                int counter = 0;
                // The sorted position drives the offset: the n-th move (counter n) starts n times
                // its own laden plus unladen cycle time after the reference time.
                for (IQcMove move : moves) {
                    // need to do this calculation in millis
                    int totalCycleTime = _moveTimeCalculator.getLadenCycleTime(state, move)
                            + _moveTimeCalculator.getUnladenCycleTime(state, move);

                    // Example: counter 2 and a 24-second total cycle give reference time + 48000
                    // ms, then getTrolleyTime adds the durations of the stages before this
                    // trolley.
                    Long startTime = getTrolleyTime(_model.getReferenceTime().getTime() + (counter * 1000 * totalCycleTime), state, move);
                    _optimisticStartTimes.put(state, move, startTime);

                    counter++;
                }
            }
        }
    }

    /**
     * Keeps moves in model order; the caller re-sorts them. With inConsiderCompleteMoves true,
     * moves whose step on this trolley is done are kept as well.
     */
    protected List<IQcMove> getPlannedMoveSequenceForTrolley(QcMoveState inTrolleyState, boolean inConsiderCompleteMoves) {
        List<IQcMove> results = new ArrayList<IQcMove>();

        for (IQcMove move : _model.getMoves()) {
            if (move.getMoveFlow().contains(inTrolleyState) && (inConsiderCompleteMoves || !move.isMoveStepComplete(inTrolleyState))) {
                results.add(move);
            }
        }

        return results;
    }

    /**
     * Without an EMT the move is ready at the model reference time. With one, the earlier of the
     * EMT-based time and the optimistic start wins. Example: EMT-based 180 s and optimistic 0 s
     * give 0 s.
     */
    @Override
    public Date getReadyTime(QcMoveState inTrolley, IQcMove inMove) {
        Date emt = inMove.getEmt();
        if (emt == null) {
            return _model.getReferenceTime();
        } else {
            Long optimisticStartTime = _optimisticStartTimes.get(inTrolley, inMove);
            Long emtStartTime = getTrolleyTime(emt.getTime(), inTrolley, inMove);
            return (optimisticStartTime != null) ? new Date(min(emtStartTime, optimisticStartTime)) : new Date(emtStartTime);
        }
    }

    /**
     * Converts a start time in milliseconds to the time this move reaches inTrolley. For every
     * state before the last occurrence of inTrolley in the flow, it adds the platform transition
     * time for PLATFORM, nothing for TZ and that state's laden cycle time otherwise. It throws
     * IllegalArgumentException when the flow does not contain the trolley.
     */
    private long getTrolleyTime(long inStartTime, QcMoveState inTrolley, IQcMove inMove) {
        List<QcMoveState> flowStates = inMove.getMoveFlow().getStates();
        if (flowStates.contains(inTrolley)) {
            Long result = inStartTime;
            // lastIndexOf means an earlier occurrence of the same trolley in the flow is counted
            // as a preceding stage too.
            for (QcMoveState state : flowStates.subList(0, flowStates.lastIndexOf(inTrolley))) {
                switch (state) {
                    case PLATFORM:
                        result += 1000 * _moveTimeCalculator.getPlatformTransitionTime(inMove.getMoveFlow());
                        break;

                    case TZ:
                        break;

                    default:
                        result += 1000 * _moveTimeCalculator.getLadenCycleTime(state, inMove);
                }
            }
            return result;
        } else {
            throw new IllegalArgumentException("invalid arguments: " + inMove + " " + inTrolley);
        }
    }


    /**
     * Without an EMT the due time is the model's absolute time for the offset 10000. With one, the
     * later of the EMT-based time and the optimistic start is used, so the ready time never
     * exceeds the due time.
     */
    @Override
    public Date getDueTime(QcMoveState inTrolley, IQcMove inMove) {
        Date emt = inMove.getEmt();
        if (emt == null) {
            return _model.toAbsoluteTime(10000);
        } else {
            Long optimisticStartTime = _optimisticStartTimes.get(inTrolley, inMove);
            Long emtStartTime = getTrolleyTime(emt.getTime(), inTrolley, inMove);
            return optimisticStartTime != null ? new Date(max(emtStartTime, optimisticStartTime)) : new Date(emtStartTime);
        }
    }

    /**
     * Orders moves with an EMT before moves without one, and treats two null EMTs as equal. EMTs
     * more than 20000 ms apart are ordered by EMT. Closer EMTs are ordered by transport arrival
     * time when both arrivals exist and differ by more than 20000 ms; otherwise they fall back to
     * EMT order. Example: EMTs 10 s apart with arrivals 30 s apart sort by arrival.
     */
    private static class EmtArrivalComparator implements Comparator<IQcMove> {
        public int compare(IQcMove inMove1, IQcMove inMove2) {
            Date emt1 = inMove1.getEmt();
            Date emt2 = inMove2.getEmt();

            if ((emt1 == null) || (emt2 == null)) {
                return (emt1 != null) ? -1 : (emt2 != null) ? 1 : 0;
            }

            // move with earlier EMT should have lower (=better) value
            long emtDiff = emt1.getTime() - emt2.getTime();
            if (abs(emtDiff) > 20000) {
                return emt1.compareTo(emt2);
            } else {
                Date arrival1 = inMove1.getTransportArrival() != null ? inMove1.getTransportArrival().getArrivalTime() : null;
                Date arrival2 = inMove2.getTransportArrival() != null ? inMove2.getTransportArrival().getArrivalTime() : null;

                if ((arrival1 == null) || (arrival2 == null)) {
                    return emt1.compareTo(emt2);
                }

                // if the EMTs are very close, move with the earlier arrival time should have lower value
                long arrDiff = arrival1.getTime() - arrival2.getTime();
                if (abs(arrDiff) > 20000) {
                    return arrival1.compareTo(arrival2);
                } else {
                    return emt1.compareTo(emt2);
                }
            }
        }
    }

    // members
    IQcMoveTimeCalculator _moveTimeCalculator;
    /**
     * Optimistic start time in milliseconds, keyed by trolley state and move; filled only by init.
     */
    private final Table<QcMoveState, IQcMove, Long> _optimisticStartTimes = HashBasedTable.create();
    private static final Comparator<IQcMove> EMT_ARRIVAL_COMPARATOR = new EmtArrivalComparator();
}
