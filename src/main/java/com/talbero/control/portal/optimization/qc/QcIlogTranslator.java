/*
 * Writes every input parameter an optimization model reads to an ILOG data source writer: counts,
 * flow and move state data, transport arrival timing and status, crane activity incidence,
 * occupancy bounds and contributions, ready and due times, penalties, cycle times and move
 * relations. acceptDataSource hands the writer to customRead, which adds each parameter by name in
 * a fixed order. Most values come from getters that walk an IndexSet of the model and fill arrays
 * at each element's zero-based index. Policy-dependent numbers come from calculators fetched by
 * name key from the shared registry, and dates become model-relative integers through the model.
 * The object registers itself as its only input calculator, and its cell-range, element-parser and
 * validation hooks do nothing.
 */
package com.talbero.control.portal.optimization.qc;

import com.google.common.collect.Iterables;
import com.talbero.control.portal.optimization.ICalculators;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.qc.calculator.IInertiaPenaltyCalculator;
import com.talbero.control.portal.optimization.qc.calculator.IOccupancyCalculator;
import com.talbero.control.portal.optimization.qc.calculator.IOccupancyPenaltyCalculator;
import com.talbero.control.portal.optimization.qc.calculator.IQcCalculator;
import com.talbero.control.portal.optimization.qc.calculator.IQcMoveTimeCalculator;
import com.talbero.control.portal.optimization.qc.calculator.IReadyDueTimeCalculator;
import com.talbero.control.portal.optimization.qc.model.IQcActivity;
import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcActivityIncedenceType;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveRelation;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;
import com.talbero.optimization.portal.api.ilog.IIlogDataSourceWriter;
import com.talbero.optimization.portal.api.ilog.IIlogElementParser;
import com.talbero.optimization.portal.api.ilog.IIlogInputCalculator;
import com.talbero.optimization.portal.api.ilog.IIlogSnapshot;
import com.talbero.optimization.portal.api.ilog.IIlogSolutionCalculator;
import com.talbero.optimization.portal.api.ilog.ISnapshotCalculator;
import com.talbero.optimization.portal.api.ilog.ISnapshotCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;
import com.talbero.util.excel.CellRangeIterator;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Acts both as the snapshot and as its single input calculator; apart from the two final
 * references it keeps no state, so every getter re-reads the model and re-fetches its calculator
 * each time it is called.
 */
public class QcIlogTranslator implements IIlogInputCalculator, IIlogSnapshot {

    private final IQcModel _model;
    /**
     * Registry searched by each calculator interface's NAME_KEY; each result is cast to the
     * expected interface, so an entry of another type fails with ClassCastException at the first
     * getter that needs it.
     */
    private final ICalculators<IQcCalculator> _calculators;

    /**
     * Both references are stored without checks; a null model or registry only fails later, when a
     * getter first uses it.
     */
    public QcIlogTranslator(IQcModel inModel, ICalculators<IQcCalculator> inCalculators) {
        _model = inModel;
        _calculators = inCalculators;
    }

    /**
     * The string names are the keys handed to the writer, so a renamed key no longer matches
     * whatever reads the data; arrays are positioned by zero-based index while many cell values
     * carry getIndex values, and both bases must agree with the receiving model.
     */
    protected void customRead(IIlogDataSourceWriter inWriter) {
        inWriter.addIntParameter("uHorizon", _model.getModelHorizon());
        inWriter.addIntParameter("uMoves", _model.getMoves().size());
        inWriter.addIntParameter("uTransportArrivals", _model.getTransportArrivals().size());
        inWriter.addIntParameter("uCraneActivities", _model.getCraneActivities().size());
        inWriter.addIntParameter("uTrolleys", getTrolleyCount());
        inWriter.addIntParameter("uStates", _model.getMoveStates().size());
        // Pass the indices of the TZ and PORTAL states as scalars so the receiving model can
        // identify those two states among the uStates states.
        inWriter.addIntParameter("transfer_zone_state", getTzStateIndex());
        inWriter.addIntParameter("optional_trolley_state", getPortalTrolleyStateIndex());
        inWriter.addIntParameter("uFlows", _model.getMoveFlows().size());

        // Flow and state data must describe the same IndexSets used for the counts above, since
        // each array's size is taken from those sets.
        inWriter.addIntMatrixParameter("flow_sequence_state", getFlowSequenceState());
        inWriter.addIntArrayParameter("move_flow", getMoveFlows());
        inWriter.addIntArrayParameter("move_current_state", getMoveCurrentStates());

        inWriter.addIntArrayParameter("transport_arrival_time", getTransportArrivalTimes());
        inWriter.addIntArrayParameter("transport_transfer_zone_status", getTransportTransferZoneStatus());
        inWriter.addIntMatrixParameter("transport_move_incidence", getTransportMoveIncidence());
        inWriter.addNamedTupleParameter("activity_moves", getActivityMoves());
        inWriter.addIntArrayParameter("activity_ready_time", getActivityReadyTime());
        inWriter.addIntArrayParameter("activity_due_time", getActivityDueTime());
        inWriter.addIntArrayParameter("activity_duration", getActivityDuration());

        inWriter.addIntArrayParameter("transport_occupancy_contribution", getTransportOccupancyContribution());
        inWriter.addIntMatrixParameter("move_occupancy_contribution", getMoveOccupancyContribution());

        inWriter.addIntArrayParameter("min_occupancy", getMinOccupancy());
        inWriter.addIntArrayParameter("max_occupancy", getMaxOccupancy());

        inWriter.addIntMatrixParameter("ready_time", getReadyTimes());
        inWriter.addIntMatrixParameter("due_time", getDueTimes());
        inWriter.addIntArrayParameter("move_last_known_time", getMoveLastKnownTime());

        inWriter.addNumberMatrixParameter("early_inertia_penalty", getEarlyInertiaPenalty());
        inWriter.addNumberMatrixParameter("late_inertia_penalty", getLateInertiaPenalty());
        inWriter.addNumberMatrixParameter("occupancy_penalty", getOccupancyPenalty());
        inWriter.addIntMatrixParameter("occupancy_grace_interval", getOccupancyGraceInterval());
        inWriter.addNumberArrayParameter("transport_admission_delay_penalty", getTransportAdmissionDelayPenalty());
        inWriter.addIntArrayParameter("transport_admission_grace_interval", getTransportAdmissionGraceInterval());

        inWriter.addIntMatrixParameter("laden_cycle_time", getLadenCycleTime());
        inWriter.addIntMatrixParameter("unladen_cycle_time", getUnladenCycleTime());
        inWriter.addIntArrayParameter("alternative_laden_cycle_time", getAlternativeLadenCycleTime());

        inWriter.addIntArrayParameter("current_state_occupancy", getCurrentStateOccupancy());
        inWriter.addIntArrayParameter("transfer_type", getTransferType());

        inWriter.addIntArrayParameter("platform_transition_times", getPlatformTransitionTimes());

        inWriter.addNamedTupleParameter("precedence_relations", getPrecedenceRelations());
        inWriter.addNamedTupleParameter("incidence_relations", getIncidenceRelations());


    }

    /**
     * Builds one row per flow, listing the indices of the flow's states in iteration order and
     * leaving trailing columns at 0; for example, with 5 states in the model, a flow of states
     * with indices 2, 4 and 5 gives the row [2, 4, 5, 0, 0]. A flow may not hold more states than
     * the model's state set, or the write overruns the row.
     */
    protected int[][] getFlowSequenceState() {
        IndexSet<QcMoveFlow> flows = _model.getMoveFlows();

        int[][] arr = new int[_model.getMoveFlows().size()][_model.getMoveStates().size()];
        for (QcMoveFlow flow : flows) {
            int count = 0;
            for (QcMoveState s : flow) {
                arr[flow.getZeroBasedIndex()][count++] = s.getIndex();
            }
        }

        return arr;
    }

    /**
     * Each move's entry is the index of its flow, so every move must have a flow or the call
     * fails.
     */
    protected int[] getMoveFlows() {
        IndexSet<IQcMove> moves = _model.getMoves();
        int[] arr = new int[moves.size()];
        for (IQcMove m : moves) {
            arr[m.getZeroBasedIndex()] = m.getMoveFlow().getIndex();
        }

        return arr;
    }

    protected int[] getMoveCurrentStates() {
        IndexSet<IQcMove> moves = _model.getMoves();
        int[] arr = new int[moves.size()];
        // -1 marks moves that are not ongoing and therefore have no current state; ongoing moves
        // overwrite it with their current state's index.
        Arrays.fill(arr, -1);
        for (IQcMove m : moves) {
            if (m.isOngoingMove()) {
                arr[m.getZeroBasedIndex()] = m.getCurrentMoveState().getIndex();
            }
        }

        return arr;
    }

    /**
     * Clamps the relative arrival time by arrival state: a transport not yet arrived gets at least
     * 0, and one already in or past the transfer zone gets at most 0. For example, an overdue
     * not-yet-arrived transport at -5 becomes 0, and an arrived one recorded at 15 also becomes 0.
     */
    protected int[] getTransportArrivalTimes() {
        IndexSet<ITransportArrival> arrivals = _model.getTransportArrivals();
        int[] arr = new int[arrivals.size()];
        for (ITransportArrival a : arrivals) {
            if (ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET.equals(a.getArrivalState())) {
                arr[a.getZeroBasedIndex()] = Math.max(0, relativeTime(a.getArrivalTime()));
            }
            else {
                arr[a.getZeroBasedIndex()] = Math.min(0, relativeTime(a.getArrivalTime()));
            }
        }

        return arr;
    }

    /**
     * Encodes arrival state as -1 for not yet arrived, 0 for in the transfer zone and 1 for
     * departed; any other enum constant throws, so a new arrival state needs its own case here,
     * and a null state throws from the switch itself.
     */
    protected int[] getTransportTransferZoneStatus() {
        IndexSet<ITransportArrival> arrivals = _model.getTransportArrivals();
        int[] arr = new int[arrivals.size()];
        for (ITransportArrival a : arrivals) {
            int value;
            switch (a.getArrivalState()) {
                case IN_TRANSFER_ZONE:
                    value = 0;
                    break;
                case HAS_NOT_ARRIVED_YET:
                    value = -1;
                    break;
                case DEPARTED_TRANSFER_ZONE:
                    value = 1;
                    break;
                default:
                    throw new IllegalArgumentException("unrecognized arrival state: " + a.getArrivalState());
            }
            arr[a.getZeroBasedIndex()] = value;
        }

        return arr;
    }

    /**
     * Builds a 0/1 matrix of arrivals by moves, with 1 where the move's transport arrival is that
     * arrival; the test is by reference, so a move must point to the same arrival object held in
     * the model's set.
     */
    protected int[][] getTransportMoveIncidence() {
        IndexSet<ITransportArrival> arrivals = _model.getTransportArrivals();
        IndexSet<IQcMove> moves = _model.getMoves();
        int[][] arr = new int[arrivals.size()][moves.size()];
        for (IQcMove m : moves) {
            for (ITransportArrival a : arrivals) {
                arr[a.getZeroBasedIndex()][m.getZeroBasedIndex()] = ((m.getTransportArrival() == a)
                        ? 1 : 0);
            }
        }

        return arr;
    }

    /**
     * Returns crane activity move incidence data describing the relationship between all crane activities
     * and relevant moves (those that are either currently ahead of the activity (move states upstream of the activity
     * or the next move that this trolley needs to serve at the activity.)
     *
     * @return crane activity move incidence data describing the relationship between all crane activities
     * and relevant moves, returned as a sparse matrix representation whose rows consist of the crane activity
     * index, move index, move state index, and incidence type index
     */
    protected Number[][] getActivityMoves() {
        // Tuples are collected in a list because their number is only known after every incidence
        // map has been read.
        List<Number[]> result = new LinkedList<>();

        IndexSet<IQcActivity> activities = _model.getCraneActivities();
        IndexSet<IQcMove> moves = _model.getMoves();
        int[][] arr = new int[activities.size()][moves.size()];
        for (IQcActivity a : activities) {
            for (IQcMove m : moves) {
                // For each activity and move pair, the map gives an incidence type per move state,
                // and each entry yields at most one tuple after the state key is remapped below.
                Map<QcMoveState, QcActivityIncedenceType> map = a.getIncidenceTypes(m);
                for (Map.Entry<QcMoveState, QcActivityIncedenceType> entry : map.entrySet()) {
                    QcActivityIncedenceType r = entry.getValue();
                    QcMoveState t = null;
                    switch (entry.getKey()) {
                        case TZ:
                            // For moves that have not arrived in transfer zone yet, crane activity is still considered
                            // relevant if it is an arrival of that container - so we should include incidence of such
                            // activities with TZ of the move. In all other cases, we are only interested in the trolley
                            // that the next move for this trolley will use - after a transport has left the transfer zone.
                            t = (m.getTransportArrival() != null &&
                                ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET.equals(m.getTransportArrival().getArrivalState()))
                                    ? entry.getKey() : m.getNextTrolley();
                            break;
                        // Worked case for the platform key: an END_BEFORE_ACTIVITY or
                        // END_RIGHT_BEFORE_ACTIVITY entry maps to the flow's last trolley; any
                        // other type on a move currently on PLATFORM maps to its next trolley;
                        // otherwise PORTAL if the flow contains it, else the flow's first trolley.
                        case PLATFORM:
                            // Currently, the only cases in which we would check for an overlap with the platform are:
                            // the move is either finished already, or currently on trolley without portal modeled.
                            // In either case, the only relevant activity is the next time this trolley will leave the platform
                            // (if it has unprocessed moves), or the next move for the trolley was on the platform
                            // previously if we are close to it being processed and the trolley is moving.
                            t = (QcActivityIncedenceType.END_BEFORE_ACTIVITY.equals(r) ||
                                QcActivityIncedenceType.END_RIGHT_BEFORE_ACTIVITY.equals(r))
                                    ? m.getMoveFlow().lastTrolley() // If move is already done we just look at moves that ended before activity starts
                                    : (QcMoveState.PLATFORM.equals(m.getCurrentMoveState())
                                        ? m.getNextTrolley() // If we are on platform, we look at the next trolley for single cycle
                                        // If we are not on platform, we look at the last time the crane will be on platform due to this move - if portal was modeled.
                                        : (m.getMoveFlow().contains(QcMoveState.PORTAL) ? QcMoveState.PORTAL
                                                : m.getMoveFlow().firstTrolley()));
                            break;
                        // Any other state key is passed through unchanged, so the tuple names the
                        // same state the incidence map reported.
                        default:
                            t = entry.getKey();
                            break;
                    }

                    // Not all move flows contain TZ and portal
                    if (t != null) {
                        result.add(new Number[] {
                                a.getIndex(),
                                m.getIndex(),
                                t.getIndex(),
                                r.getIndex()});
                    }
                }
            }
        }


        // The sized array is filled with the collected rows; when no pair has an incidence the
        // result is a zero-length array.
        return result.toArray(new Number[result.size()][]);
    }

    /**
     * Ready and due times of activities are converted to model-relative integers through the
     * model, unlike durations, which are written as given.
     */
    protected int[] getActivityReadyTime() {
        IndexSet<IQcActivity> activities = _model.getCraneActivities();
        int[] arr = new int[activities.size()];
        for (IQcActivity a : activities) {
            arr[a.getZeroBasedIndex()] = relativeTime(a.getActivityReadyTime());
        }

        return arr;
    }

    protected int[] getActivityDueTime() {
        IndexSet<IQcActivity> activities = _model.getCraneActivities();
        int[] arr = new int[activities.size()];
        for (IQcActivity a : activities) {
            arr[a.getZeroBasedIndex()] = relativeTime(a.getActivityDueTime());
        }

        return arr;
    }

    /**
     * Durations are copied raw, with no relative-time conversion.
     */
    protected int[] getActivityDuration() {
        IndexSet<IQcActivity> activities = _model.getCraneActivities();
        int[] arr = new int[activities.size()];
        for (IQcActivity a : activities) {
            arr[a.getZeroBasedIndex()] = a.getActivityDuration();
        }

        return arr;
    }

    /**
     * Builds a states by moves matrix; only the states that occur in a move's flow are filled, so
     * a state the move never passes through stays 0.
     */
    protected int[][] getMoveOccupancyContribution() {
        IndexSet<QcMoveState> states = _model.getMoveStates();
        IndexSet<IQcMove> moves = _model.getMoves();
        IOccupancyCalculator calc = (IOccupancyCalculator) _calculators.getByName(IOccupancyCalculator.NAME_KEY);
        int[][] arr = new int[states.size()][moves.size()];
        for (IQcMove m : moves) {
            for (QcMoveState s : m.getMoveFlow()) {
                arr[s.getZeroBasedIndex()][m.getZeroBasedIndex()] = calc.getMoveOccupancyContribution(s, m);
            }
        }

        return arr;
    }

    /**
     * One contribution per transport arrival, taken from the same occupancy calculator that
     * supplies per-move contributions and state bounds.
     */
    protected int[] getTransportOccupancyContribution() {
        IndexSet<ITransportArrival> arrivals = _model.getTransportArrivals();
        int[] arr = new int[arrivals.size()];
        IOccupancyCalculator calc = (IOccupancyCalculator) _calculators.getByName(IOccupancyCalculator.NAME_KEY);
        for (ITransportArrival a : arrivals) {
            arr[a.getZeroBasedIndex()] = calc.getTransportOccupancyContribution(a);
        }

        return arr;
    }

    /**
     * Lower occupancy bound per state, indexed by the state's zero-based index; getMaxOccupancy
     * below fills the matching upper bound the same way.
     */
    protected int[] getMinOccupancy() {
        IndexSet<QcMoveState> states = _model.getMoveStates();
        int[] arr = new int[states.size()];
        IOccupancyCalculator calc = (IOccupancyCalculator) _calculators.getByName(IOccupancyCalculator.NAME_KEY);
        for (QcMoveState s : states) {
            arr[s.getZeroBasedIndex()] = calc.getMinOccupancy(s);
        }

        return arr;
    }

    protected int[] getMaxOccupancy() {
        IndexSet<QcMoveState> states = _model.getMoveStates();
        int[] arr = new int[states.size()];
        IOccupancyCalculator calc = (IOccupancyCalculator) _calculators.getByName(IOccupancyCalculator.NAME_KEY);
        for (QcMoveState s : states) {
            arr[s.getZeroBasedIndex()] = calc.getMaxOccupancy(s);
        }

        return arr;
    }

    /**
     * Non-ongoing moves, and ongoing moves with no known time, both keep 0, which equals a time at
     * the start of the horizon.
     */
    protected int[] getMoveLastKnownTime() {
        IndexSet<IQcMove> moves = _model.getMoves();
        int[] arr = new int[moves.size()];
        for (IQcMove m : moves) {
            if (m.isOngoingMove() && m.getLastKnownMoveTime() != null) {
                // If move is pulled from movement node before start of model horizon, we want the
                // time to always be negative or zero (so it tried to start the move ASAP)
                arr[m.getZeroBasedIndex()] = Math.min(0, relativeTime(m.getLastKnownMoveTime()));
            }
        }

        return arr;
    }

    /**
     * Rows are indexed by trolley state zero-based index and sized by the trolley count, so
     * trolley states must have zero-based indices below that count; for each move only its flow's
     * trolleys are filled, and other rows stay 0.
     */
    protected int[][] getReadyTimes() {
        IndexSet<IQcMove> moves = _model.getMoves();
        int[][] arr = new int[getTrolleyCount()][moves.size()];
        IReadyDueTimeCalculator calc = (IReadyDueTimeCalculator) _calculators.getByName(IReadyDueTimeCalculator.NAME_KEY);
        for (IQcMove m : moves) {
            for (QcMoveState t : m.getMoveFlow().trolleys()) {
                // The calculator's ready time is a date, so it goes through relativeTime; a
                // trolley's due time in getDueTimes is converted the same way.
                arr[t.getZeroBasedIndex()][m.getZeroBasedIndex()] = relativeTime(calc.getReadyTime(t, m));
            }
        }

        return arr;
    }

    protected int[][] getDueTimes() {
        IndexSet<IQcMove> moves = _model.getMoves();
        int[][] arr = new int[getTrolleyCount()][moves.size()];
        IReadyDueTimeCalculator calc = (IReadyDueTimeCalculator) _calculators.getByName(IReadyDueTimeCalculator.NAME_KEY);
        for (IQcMove m : moves) {
            for (QcMoveState t : m.getMoveFlow().trolleys()) {
                arr[t.getZeroBasedIndex()][m.getZeroBasedIndex()] = relativeTime(calc.getDueTime(t, m));
            }
        }

        return arr;
    }

    /**
     * Penalty results are converted with doubleValue, so the calculator must not return null for
     * any trolley in a move's flow; the late penalty below follows the same layout.
     */
    protected double[][] getEarlyInertiaPenalty() {
        IndexSet<IQcMove> moves = _model.getMoves();
        double[][] arr = new double[getTrolleyCount()][moves.size()];
        IInertiaPenaltyCalculator calc = (IInertiaPenaltyCalculator) _calculators.getByName(IInertiaPenaltyCalculator.NAME_KEY);
        for (IQcMove m : moves) {
            for (QcMoveState t : m.getMoveFlow().trolleys()) {
                arr[t.getZeroBasedIndex()][m.getZeroBasedIndex()] = calc.getEarlyInertiaPenalty(t, m).doubleValue();
            }
        }

        return arr;
    }

    protected double[][] getLateInertiaPenalty() {
        IndexSet<IQcMove> moves = _model.getMoves();
        double[][] arr = new double[getTrolleyCount()][moves.size()];
        IInertiaPenaltyCalculator calc = (IInertiaPenaltyCalculator) _calculators.getByName(IInertiaPenaltyCalculator.NAME_KEY);
        for (IQcMove m : moves) {
            for (QcMoveState t : m.getMoveFlow().trolleys()) {
                arr[t.getZeroBasedIndex()][m.getZeroBasedIndex()] = calc.getLateInertiaPenalty(t, m).doubleValue();
            }
        }

        return arr;
    }

    /**
     * Grace intervals use the states by moves layout of the occupancy matrices and are filled only
     * for states in each move's flow.
     */
    protected int[][] getOccupancyGraceInterval() {
        IndexSet<IQcMove> moves = _model.getMoves();
        int[][] arr = new int[_model.getMoveStates().size()][moves.size()];
        IOccupancyPenaltyCalculator calc = (IOccupancyPenaltyCalculator) _calculators.getByName(IOccupancyPenaltyCalculator.NAME_KEY);
        for (IQcMove m : moves) {
            for (QcMoveState s : m.getMoveFlow()) {
                arr[s.getZeroBasedIndex()][m.getZeroBasedIndex()] = calc.getOccupancyGraceInterval(s, m);
            }
        }

        return arr;
    }

    /**
     * Per-arrival grace interval and delay penalty both come from the occupancy penalty
     * calculator; the penalty is converted with doubleValue.
     */
    protected int[] getTransportAdmissionGraceInterval() {
        IndexSet<ITransportArrival> arrivals = _model.getTransportArrivals();
        int[] arr = new int[arrivals.size()];
        IOccupancyPenaltyCalculator calc = (IOccupancyPenaltyCalculator) _calculators.getByName(IOccupancyPenaltyCalculator.NAME_KEY);
        for (ITransportArrival a : arrivals) {
            arr[a.getZeroBasedIndex()] = calc.getTransportAdmissionGraceInterval(a);
        }

        return arr;
    }

    protected double[] getTransportAdmissionDelayPenalty() {
        IndexSet<ITransportArrival> arrivals = _model.getTransportArrivals();
        double[] arr = new double[arrivals.size()];
        IOccupancyPenaltyCalculator calc = (IOccupancyPenaltyCalculator) _calculators.getByName(IOccupancyPenaltyCalculator.NAME_KEY);
        for (ITransportArrival a : arrivals) {
            arr[a.getZeroBasedIndex()] = calc.getTransportAdmissionDelayPenalty(a).doubleValue();
        }

        return arr;
    }

    /**
     * Laden cycle time per trolley and move, filled only for trolleys in the move's flow; unladen
     * cycle time below uses the same layout.
     */
    protected int[][] getLadenCycleTime() {
        IndexSet<IQcMove> moves = _model.getMoves();
        int[][] arr = new int[getTrolleyCount()][moves.size()];
        IQcMoveTimeCalculator calc = (IQcMoveTimeCalculator) _calculators.getByName(IQcMoveTimeCalculator.NAME_KEY);
        for (IQcMove m : moves) {
            for (QcMoveState t : m.getMoveFlow().trolleys()) {
                arr[t.getZeroBasedIndex()][m.getZeroBasedIndex()] = calc.getLadenCycleTime(t, m);
            }
        }

        return arr;
    }

    /**
     * The value is written once per trolley of the flow but depends only on the move, so each
     * entry equals the calculator's alternative time when the flow has at least one trolley, and 0
     * otherwise.
     */
    protected int[] getAlternativeLadenCycleTime() {
        IndexSet<IQcMove> moves = _model.getMoves();
        int[] arr = new int[moves.size()];
        IQcMoveTimeCalculator calc = (IQcMoveTimeCalculator) _calculators.getByName(IQcMoveTimeCalculator.NAME_KEY);
        for (IQcMove m : moves) {
            for (QcMoveState t : m.getMoveFlow().trolleys()) {
                arr[m.getZeroBasedIndex()] = calc.getAlternativeLadenCycleTime(m);
            }
        }

        return arr;
    }

    protected int[][] getUnladenCycleTime() {
        IndexSet<IQcMove> moves = _model.getMoves();
        int[][] arr = new int[getTrolleyCount()][moves.size()];
        IQcMoveTimeCalculator calc = (IQcMoveTimeCalculator) _calculators.getByName(IQcMoveTimeCalculator.NAME_KEY);
        for (IQcMove m : moves) {
            for (QcMoveState t : m.getMoveFlow().trolleys()) {
                arr[t.getZeroBasedIndex()][m.getZeroBasedIndex()] = calc.getUnladenCycleTime(t, m);
            }
        }

        return arr;
    }

    /**
     * Occupancy penalties use the states by moves layout and are converted with doubleValue for
     * each state in a move's flow.
     */
    protected double[][] getOccupancyPenalty() {
        IndexSet<IQcMove> moves = _model.getMoves();
        double[][] arr = new double[_model.getMoveStates().size()][moves.size()];
        IOccupancyPenaltyCalculator calc = (IOccupancyPenaltyCalculator) _calculators.getByName(IOccupancyPenaltyCalculator.NAME_KEY);
        for (IQcMove m : moves) {
            for (QcMoveState s : m.getMoveFlow()) {
                arr[s.getZeroBasedIndex()][m.getZeroBasedIndex()] = calc.getOccupancyPenalty(s, m).doubleValue();
            }
        }

        return arr;
    }

    /**
     * Sums the occupancy contribution of every ongoing move into its current state; for example,
     * two ongoing moves on the same state with contributions 1 and 1 give 2, and states with no
     * ongoing move stay 0.
     */
    protected int[] getCurrentStateOccupancy() {
        IndexSet<QcMoveState> states = _model.getMoveStates();
        int[] arr = new int[states.size()];
        IOccupancyCalculator calc = (IOccupancyCalculator) _calculators.getByName(IOccupancyCalculator.NAME_KEY);
        for (IQcMove m : _model.getMoves()) {
            if (m.isOngoingMove()) {
                QcMoveState currentState = m.getCurrentMoveState();
                // Starting state of an ongoing move is not really occupied - but MIP model does not allow for transition
                // from such an occupied state to itself.
                arr[currentState.getZeroBasedIndex()] += calc.getMoveOccupancyContribution(currentState, m);
            }
        }

        return arr;
    }

    /**
     * Encodes the transfer as 0 for a move with no transport arrival, 1 for a load and 2 for any
     * other move with an arrival.
     */
    protected int[] getTransferType() {
        IndexSet<IQcMove> moves = _model.getMoves();
        int[] arr = new int[moves.size()];
        for (IQcMove m : moves) {
            if (m.getTransportArrival() != null) {
                if (m.isLoad()) {
                    arr[m.getZeroBasedIndex()] = 1;
                }
                else {
                    arr[m.getZeroBasedIndex()] = 2;
                }
            }
        }

        return arr;
    }

    /**
     * One platform transition time per flow, indexed by the flow's zero-based index and taken from
     * the move time calculator.
     */
    protected int[] getPlatformTransitionTimes() {
        IQcMoveTimeCalculator calc = (IQcMoveTimeCalculator) _calculators.getByName(IQcMoveTimeCalculator.NAME_KEY);
        IndexSet<QcMoveFlow> flows = _model.getMoveFlows();
        int[] arr = new int[flows.size()];
        for (QcMoveFlow f : flows) {
            arr[f.getZeroBasedIndex()] = calc.getPlatformTransitionTime(f);
        }

        return arr;
    }

    /**
     * Each precedence relation becomes one tuple in relationToArray's layout, in list order; an
     * empty list gives a zero-length array.
     */
    protected Number[][] getPrecedenceRelations() {
        List<QcMoveRelation> relations = _model.getMoveRelations().getPrecedenceRelations();
        List<Number[]> tuples = new LinkedList<>();
        for (QcMoveRelation r : relations) {
            tuples.add(relationToArray(r));
        }

        return tuples.toArray(new Number[tuples.size()][]);
    }

    /**
     * The incidence_relations parameter is fed from the direct precedence relations, using the
     * same tuple layout as precedence_relations.
     */
    protected Number[][] getIncidenceRelations() {
        List<QcMoveRelation> relations = _model.getMoveRelations().getDirectPrecedenceRelations();
        List<Number[]> tuples = new LinkedList<>();
        for (QcMoveRelation r : relations) {
            tuples.add(relationToArray(r));
        }

        return tuples.toArray(new Number[tuples.size()][]);
    }

    /**
     * Tuple layout is first move index, first trolley index, second move index, second trolley
     * index, then duration; each getter must return non-null or the call fails.
     */
    protected Number[] relationToArray(QcMoveRelation inRelation) {
        return new Number[] {
                inRelation.getMove1().getIndex(),
                inRelation.getTrolley1().getIndex(),
                inRelation.getMove2().getIndex(),
                inRelation.getTrolley2().getIndex(),
                inRelation.getDuration()};
    }

    /**
     * Entry point for writing input: all parameters are produced by customRead on the given
     * writer.
     */
    public void acceptDataSource(@NotNull IIlogDataSourceWriter inDataSource) {customRead(inDataSource);}

    /**
     * Intentionally empty, as is the element parser hook below; this translator reads nothing
     * back.
     */
    @Override
    public void acceptCellRangeFeeder(@NotNull CellRangeIterator inCellRangeFeeder) {

    }

    public void acceptElementParser(@NotNull IIlogElementParser inElementParser) {

    }

    /**
     * Returns itself as the only input calculator, so a caller running input calculators reaches
     * acceptDataSource on this object.
     */
    public List<IIlogInputCalculator> getInputCalculators() {return Collections.singletonList(this);}

    public List<IIlogSolutionCalculator> getSolutionCalculators() {return Collections.emptyList();}

    public List<ISnapshotCalculator> getConfigurationCalculators() {return Collections.emptyList();}

    /**
     * Returns null rather than a data type; solution and configuration calculator lists above are
     * both empty.
     */
    public SnapshotCalculatorDataTypeEnum getCalculatorDataType() {return null;}

    @Override
    public String getCalculatorName() {return QcIlogTranslator.class.getName();}

    /**
     * Always reports valid, and validateData below adds nothing to the collector.
     */
    public boolean isValid() {return true;}

    public void validateData(AssertionCollector inCollector, ISnapshotCalculatorSetting inSetting) {

    }

    @Override
    public boolean isDataNotNull() {return true;}

    // UTILITY FUNCTIONS


    protected int getTrolleyCount() {
        // Counts trolleys by iterating the model's trolley iterable on every call; the result
        // sizes the uTrolleys scalar and the row dimension of every trolley by move matrix.
        return Iterables.size(_model.getTrolleys());
    }

    protected int getTzStateIndex() {
        // Both state index helpers return the fixed enum states' indices rather than looking them
        // up in the model.
        return QcMoveState.TZ.getIndex();
    }

    protected int getPortalTrolleyStateIndex() {
        return QcMoveState.PORTAL.getIndex();
    }

    protected int relativeTime(Date inDate) {
        // All date conversion goes through the model, so every relative time written shares its
        // reference point and unit.
        return _model.toRelativeTime(inDate);
    }
}
