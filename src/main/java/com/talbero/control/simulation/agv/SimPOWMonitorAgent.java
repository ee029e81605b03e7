/*
 * Collects per-POW quay crane statistics during a simulation and renders them as CSV-style text.
 * createStatistics registers three metrics for each POW found under "POWsModelAgent" in the world
 * model: load count, discharge count and moves/hour. setFirstLiftTime stamps the start of each
 * POW's moves/hour window. craneOpComplete then resolves the finished move through the AGV worker,
 * the ASC utility or the AGV move model, records it, and bumps the counters and the rate.
 * createStatistics must run first, because findMetrics finds nothing for a POW without registered
 * metrics, and such events then update no counters.
 */
package com.talbero.control.simulation.agv;

import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.control.simulation.SimulationTestUtils;
import com.talbero.control.simulation.combined.SimAscAgvCombinedUtility;
import com.talbero.control.simulation.combined.SimulationMetricType;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;
import com.talbero.optimization.portal.simulation.SimulationEvent;
import com.talbero.optimization.portal.simulation.api.IReportable;
import com.talbero.optimization.portal.simulation.api.ISimulationMetricType;
import com.talbero.optimization.portal.simulation.api.ISimulationMetrics;
import com.talbero.optimization.portal.simulation.api.ISimulationWorldModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;

/**
 * Monitor agent encapsulating POW related reporting. Also maintains state of
 * initial start time of quay cranes for moves/hour calculation.
 */
public class SimPOWMonitorAgent
        extends AbstractSimulationAgent
        implements IReportable {
    public SimPOWMonitorAgent(String inId) {
        super(inId);
    }

    /**
     * Registers a VESSEL_LOAD, a VESSEL_DISCHARGE and a QC_MPH metric for every SimPOW in the POW
     * model, each under a fresh gkey from SimulationTestUtils so entries never overwrite one
     * another. Calling it twice adds a second set, and findMetrics then returns whichever match
     * comes first in key order.
     */
    public void createStatistics(SimulationEvent inEvent, @NotNull ISimulationWorldModel inWorldModel) {
        // The cast is unchecked, so the loop below type-tests each value and skips anything that
        // is not a SimPOW.
        Map<Serializable, SimPOW> powModel = (Map<Serializable, SimPOW>) inWorldModel.get("POWsModelAgent");
        for (final Object po : powModel.values()) {
            if (po instanceof SimPOW) {
                final SimPOW pow = (SimPOW) po;
                final Serializable metricGkey = SimulationTestUtils.getNextGkey();
                createMetrics(metricGkey, SimulationMetricType.VESSEL_LOAD, pow.getPOWGkey());
                createMetrics(SimulationTestUtils.getNextGkey(), SimulationMetricType.VESSEL_DISCHARGE, pow.getPOWGkey());
                createMetrics(SimulationTestUtils.getNextGkey(), SimulationMetricType.QC_MPH, pow.getPOWGkey());
            }
        }
    }

    /**
     * Stores the metric under its own gkey, not the POW gkey; findMetrics later matches on type
     * and POW by scanning.
     */
    private SimulationQcMetrics createMetrics(Serializable inGkey,
                                              ISimulationMetricType inMetricType,
                                              Serializable inPowGkey) {
        final SimulationQcMetrics metrics = new SimulationQcMetrics(inGkey, inMetricType, inPowGkey);
        _metrics.put(inGkey, metrics);
        return metrics;
    }

    /**
     * Any exception during the lookup, such as a missing or differently typed POW model, is turned
     * into null, so callers treat it like an unknown POW.
     */
    public SimPOW getPow(Serializable inGkey, @NotNull ISimulationWorldModel inWorldModel) {
        SimPOW simPow=null;
        try {
            final Map<Serializable, SimPOW> powModel = (Map< Serializable, SimPOW>) inWorldModel.get("POWsModelAgent");
            simPow = powModel.get(inGkey);
        } catch (Exception e) {
            return null;
        }
        return simPow;
    }

    /**
     * For quay crane moves/hour - records the time of the first vessel move of the POW,
     * which is the start of the window used for the moves/hour calculation.
     */
    public void setFirstLiftTime(@NotNull ISimulationWorldModel inWorldModel,
                                 SimulationEvent inEvent) {
        // Without a POWGkey attribute the event sets nothing.
        Serializable powGkey = (Serializable) inEvent.getAttribute("POWGkey");
        if (powGkey != null) {
            ISimulationMetrics metrics = findMetrics(SimulationMetricType.QC_MPH, powGkey);
            if ((metrics != null) && (metrics instanceof SimulationQcMetrics)) {
                LOGGER.debug("Setting first event time for POW: " + powGkey);
                SimulationQcMetrics qcMetrics = (SimulationQcMetrics) metrics;
                // Zero marks "not yet set", so only the first lift per POW is kept: events at 120
                // and then 300 leave 120. A first lift at time 0 stays 0 and can be overwritten by
                // the next event.
                if (qcMetrics.getFirstLift() == 0) {
                    qcMetrics.setFirstLift(inEvent.getEventTime());
                }
            }
        }

    }

    /**
     * Two sections: one row per metric in _metrics key order, then every completed move sorted by
     * POW and time. The cast holds because createMetrics only inserts SimulationQcMetrics.
     */
    public String report() {
        StringBuilder sb = new StringBuilder();
        sb.append("\nPOW Metrics\nPow,Type,#Moves,MPH\n");
        for (ISimulationMetrics metrics : _metrics.values()) {
            SimulationQcMetrics qcMetrics = (SimulationQcMetrics) metrics;
            sb.append(qcMetrics.getPowGkey())
                    .append(",")
                    .append(qcMetrics.getType())
                    .append(",")
                    .append(qcMetrics.getValue())
                    .append(",")
                    .append(qcMetrics.getMovePerHour())
                    .append("\n");
        }

        sb.append("\nCompleted Moves\nPow,Type,Time,Move\n");
        for (CompletedQCMove move : sortCompletedMoves(_completedMoves)) {
            sb.append(move).append("\n");
        }
        sb.append("\n");
        return sb.toString();
    }

    public Collection<ISimulationMetrics> getMetrics() {
        // A read-only view over the live map, so metrics registered later still appear through it.
        return Collections.unmodifiableCollection(_metrics.values());
    }

    public Collection<ISimulationMetrics> getDetailMetrics() {
        return null;
    }

    public void agvArrived(@NotNull ISimulationWorldModel inWorldModel, SimulationEvent inEvent) {
    }

    /**
     * Handles a completed crane operation by resolving which move finished, then counting it for
     * the event's POW if it is a LOAD or DSCH.
     */
    public void craneOpComplete(@NotNull ISimulationWorldModel inWorldModel,
                                SimulationEvent inEvent) {
        // Finds the AGV worker named by the event's AgvGkey; the event's AhtMove attribute is the
        // starting move key.
        SimAGVWorker simAGVWorker = ((Map<Serializable, SimAGVWorker>) inWorldModel.get("AGVsModelAgent")).get(inEvent.getAttribute("AgvGkey"));
        IAhtMove move = null;
        Serializable moveGkey = (Serializable) inEvent.getAttribute("AhtMove");

        if (simAGVWorker != null) {
            // With an AGV, its first assigned move is taken as the one just handled. Once the AGV
            // holds no moves, only the worker's finished move gkey is known, and the move is
            // resolved from the AGV move model below.
            if (!simAGVWorker.getAgvWorker().getAssignedMoves().isEmpty()) {
                move = simAGVWorker.getAgvWorker().getAssignedMoves().iterator().next();
                moveGkey = move.getMoveGkey();
            } else {
                moveGkey = simAGVWorker.getFinishedMoveGkey();
            }
        } else {

            // Without an AGV worker, the move is looked up from the event's AgvUnit, and only when
            // an ASC model is present; otherwise the AhtMove attribute stands.
            final Serializable unitId = (Serializable) inEvent.getAttribute("AgvUnit");
            if (SimAscAgvCombinedUtility.getInstance().isASCinWorldModel(inWorldModel)) {
                move = (IAhtMove) SimAscAgvCombinedUtility.getInstance().findMoveFromUnit(inWorldModel, unitId, IAhtMove.class.getName());
                if (move == null) {
                    LOGGER.error("moveGkey must not be null for unit " + unitId);
                } else {
                    moveGkey = move.getMoveGkey();
                }
            }

        }

        // Last resort: map the key to a SimAGVMove in the "AGVMovesModelAgent" model.
        if (move == null && moveGkey != null) {
            SimAGVMove simMove = ((Map<Serializable, SimAGVMove>) inWorldModel.get("AGVMovesModelAgent")).get(moveGkey);
            if (simMove != null) {
                move = simMove.getAgvMove();
            }
        }

        if (move == null) {
            LOGGER.debug("craneOpComplete -- No move could be found");
            return;
        }

        IMoveKind moveKind = move.getMoveKind();
        // The POW comes from the event attribute, not from the move.
        SimPOW pow = getPow((Serializable) inEvent.getAttribute("POWGkey"), inWorldModel);

        if (pow == null) {
            LOGGER.debug("craneOpComplete -- No POW could be found");
            return;
        }

        // Throws AssertionError when no move key could be determined, so the move is neither
        // recorded nor counted.
        Assert.assertTrue("moveGkey must not be null", moveGkey != null);
        // Only LOAD and DSCH moves are recorded; other move kinds fall through without any effect.
        if (("LOAD".equals(moveKind.getNameKey())) || "DSCH".equals(moveKind.getNameKey())) {
            SimulationMetricType type = "LOAD".equals(moveKind.getNameKey()) ?
                    SimulationMetricType.VESSEL_LOAD : SimulationMetricType.VESSEL_DISCHARGE;
            final CompletedQCMove completedQCMove = new CompletedQCMove(pow.getPOWGkey(),
                    inEvent.getEventTime(), type, moveGkey);

            _completedMoves.add(completedQCMove);
            // Total number of all moves for POW across all durations
            incrementMetrics(type, pow.getPOWGkey());
            // The QC_MPH value counts loads and discharges together, and the rate is that count ×
            // 3600 / seconds since first lift. For example, the 30th move at time 4600 with first
            // lift at 1000 gives 30 × 3600 / 3600 = 30. The zero check avoids dividing when a move
            // completes at the first-lift instant.
            final ISimulationMetrics metrics = incrementMetrics(SimulationMetricType.QC_MPH, pow.getPOWGkey());
            if (metrics != null) {
                final SimulationQcMetrics qcMetrics = (SimulationQcMetrics) metrics;
                final long elapsed = inEvent.getEventTime() - qcMetrics.getFirstLift();
                if (elapsed != 0) {
                    qcMetrics.setMovePerHour(
                            (qcMetrics.getValue() * 3600) / elapsed);
                }
            }
        }
    }

    /**
     * Returns null without counting when no metric of that type is registered for the POW.
     */
    @Nullable
    private ISimulationMetrics incrementMetrics(@NotNull ISimulationMetricType inMetricType,
                                                @NotNull Serializable inPowGkey) {
        final ISimulationMetrics metrics = findMetrics(inMetricType, inPowGkey);
        if (metrics == null) {
            return null;
        }
        metrics.incrementValue(1);
        return metrics;
    }

    /**
     * Linear scan in gkey order; the first entry matching both type and POW wins. The cast relies
     * on every stored metric being a SimulationQcMetrics.
     */
    @Nullable
    private ISimulationMetrics findMetrics(@NotNull ISimulationMetricType inMetricType,
                                           @NotNull Serializable inPowGkey) {
        // Match metric type and POW
        for (ISimulationMetrics metrics : _metrics.values()) {
            if (inMetricType.equals(metrics.getType())) {
                if (inPowGkey.equals(((SimulationQcMetrics) metrics).getPowGkey())) {
                    return metrics;
                }
            }
        }

        return null;
    }

    public void lateAgvArrival(@NotNull ISimulationWorldModel inWorldModel, SimulationEvent inEvent) {
        // Late arrivals are only logged and do not affect any metric.
        LOGGER.debug("Late AGV " + inEvent.getAttribute("AgvGkey") + " arrived at time " + inEvent.getEventTime());
    }

    /**
     * For report, sort completed moves by POW ID and then by time
     */
    private static List<CompletedQCMove> sortCompletedMoves(Collection<CompletedQCMove> inMoves) {
        // Sorts a copy, so _completedMoves keeps its arrival order.
        List<CompletedQCMove> sortedMoves = new ArrayList<CompletedQCMove>(inMoves);
        // Moves for the same POW are ordered by event time. Different POWs are ordered by the
        // string form of the gkey, so "P10" sorts before "P9".
        Collections.sort(sortedMoves, new Comparator() {
            public int compare(Object inO1, Object inO2) {
                CompletedQCMove move1 = (CompletedQCMove) inO1;
                CompletedQCMove move2 = (CompletedQCMove) inO2;
                if (move1.getPowGkey().equals(move2.getPowGkey())) {
                    return (int)(move1.getEventTime() - move2.getEventTime());
                } else {
                    return move1.getPowGkey().toString().compareTo(move2.getPowGkey().toString());
                }
            }
        });

        return sortedMoves;
    }

    public String toString() {
        return "SimPOWMonitorAgent";
    }

    /**
     * One counted LOAD or DSCH completion; toString yields a row in the report's
     * Pow,Type,Time,Move column order.
     */
    private class CompletedQCMove implements Serializable {
        private Serializable _powGkey;

        private Serializable _moveGkey;
        private SimulationMetricType _metricType;
        private long _eventTime;

        private CompletedQCMove(Serializable inPowGkey,
                                long inEventTime,
                                SimulationMetricType inType,
                                Serializable inMoveGkey) {
            _powGkey = inPowGkey;
            _eventTime = inEventTime;
            _metricType = inType;
            _moveGkey = inMoveGkey;
        }

        public Serializable getPowGkey() {
            return _powGkey;
        }

        public long getEventTime() {
            return _eventTime;
        }

        public SimulationMetricType getMetricType() {
            return _metricType;
        }

        public Serializable getMoveGkey() {
            return _moveGkey;
        }

        public String toString() {
            return getPowGkey() +
                    "," + getMetricType() +
                    "," + getEventTime() +
                    "," + getMoveGkey();
        }
    }

    /**
     * Every counted crane move in arrival order; it only grows.
     */
    private List<CompletedQCMove> _completedMoves = new ArrayList<CompletedQCMove>();
    /**
     * Keyed by metric gkey, not POW gkey; as a TreeMap, all gkeys used must be mutually
     * comparable.
     */
    private NavigableMap<Serializable, ISimulationMetrics> _metrics =
            new TreeMap<Serializable, ISimulationMetrics>();

    private static final Logger LOGGER = Logger.getLogger(SimPOWMonitorAgent.class);
}
