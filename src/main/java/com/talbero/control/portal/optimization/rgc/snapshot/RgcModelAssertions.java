/*
 * Validates an RGC model by running a fixed sequence of checks over its moves, workers, units,
 * railcars, ongoing moves and rail-track line strings, recording failures through the inherited
 * assertion collector. doAssertProtected sets the order and logs timings. checkForExceptions then
 * either hands reporting to the superclass or throws one exception carrying every collected
 * failure, depending on the printErrors flag. The checks also write to the model: validateMoves
 * marks moves whose railcar waypoints land on the same spot as EXCLUDED.
 */
package com.talbero.control.portal.optimization.rgc.snapshot;

import com.talbero.control.portal.optimization.rgc.RgcMoveType;
import com.talbero.control.portal.optimization.rgc.calculators.RailAlignmentUtils;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailTrack;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailcar;
import com.talbero.control.portal.optimization.rgc.snapshot.unit.IRgcUnit;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.IRgcWaypoint;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.RgcBinBackedWaypoint;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.RgcRailcarWaypoint;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.optimization.portal.solver.util.AssertionCollector;
import com.talbero.optimization.portal.solver.util.AssertionCollectorException;
import com.talbero.spatial.util.JTSUtils;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class RgcModelAssertions extends AssertionCollector {

    /**
     * The model is held by reference, so any move state changed during validation lands on the
     * caller's model.
     */
    protected final IRgcModel _model;

    public RgcModelAssertions(IRgcModel inModel) {
        _model = inModel;
    }

    /**
     * Passing false makes checkForExceptions throw a single exception instead of delegating to the
     * superclass.
     */
    public void setPrintErrors(boolean inPrintErrors) {
        _printErrors = inPrintErrors;
    }

    public Collection<Throwable> getAllFailures() {
        return getFailures();
    }

    /**
     * With printErrors on, the superclass decides how failures reach the logger. With it off, all
     * collected failures and uncaught throwables are wrapped in one AssertionCollectorException
     * labelled RgcModelAssertions. An empty list returns normally.
     */
    @Override
    protected void checkForExceptions(Logger inLogger) throws AssertionCollectorException {
        if (_printErrors) {
            super.checkForExceptions(inLogger);
        } else if (!_failuresAndUncaughtThrowables.isEmpty()) {
            throw new AssertionCollectorException("RgcModelAssertions", _failuresAndUncaughtThrowables);
        }
    }

    /**
     * The checks run in this order: null getters on the IRgcModel interface, then moves, workers,
     * units, railcars, ongoing moves and line strings. Every trace figure is measured from the
     * same start time, so the figures are cumulative. For example, if moves finish at 40 ms and
     * workers at 55 ms, the worker check alone took 15 ms.
     */
    protected void doAssertProtected() {
        long startTimeMs = System.currentTimeMillis();

        assertNotNullGetters(_model, IRgcModel.class);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Null getter assertion time: " + (System.currentTimeMillis() - startTimeMs));
        }

        validateMoves();
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Move assertion time: " + (System.currentTimeMillis() - startTimeMs));
        }

        validateWorkers();
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Worker assertion time: " + (System.currentTimeMillis() - startTimeMs));
        }

        validateUnits();
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Unit assertion time: " + (System.currentTimeMillis() - startTimeMs));
        }

        validateRailcars();
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Railcar assertion time: " + (System.currentTimeMillis() - startTimeMs));
        }

        validateOngoingMoves();
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Ongoing move assertion time: " + (System.currentTimeMillis() - startTimeMs));
        }

        validateAnchorLineStringsExist();
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Linestring assertion time: " + (System.currentTimeMillis() - startTimeMs));
        }

        LOGGER.debug("Total assertion time: " + (System.currentTimeMillis() - startTimeMs));
    }

    /**
     * The anchor line string is the reference that validateMoves measures distances along. Each
     * rail track must also carry its own line string with a length above zero.
     */
    protected void validateAnchorLineStringsExist() {
        assertNotNull("Anchor linestring is null ", _model.getAnchorLineString());
        LOGGER.debug("Anchor line string: " + _model.getAnchorLineString());

        for (IRgcRailTrack railTrack : _model.getRailTracks()) {
            assertNotNull("Anchor line string is not defined for rail track " + railTrack.getNameKey(), railTrack.getLineString());
            assertTrue("Length of linestring must be greater than zero", railTrack.getLineString().getLength() > 0.0);
            LOGGER.debug("Rail track: " + railTrack + " lineString: " + railTrack.getLineString());
        }
    }

    @Override
    protected Logger getDefaultLogger() {
        return LOGGER;
    }

    /**
     * Besides asserting per-move invariants over included moves, this finds pairs of moves whose
     * railcar waypoints coincide and sets both to EXCLUDED.
     */
    protected void validateMoves() {
        LineString ls = _model.getAnchorLineString();
        // The list holds one map per move type, added in enum order. The lookups below index it
        // with moveType.getValue(), so that value must match the map's position in the list. Each
        // map groups moves by their distance along the anchor line string.
        ArrayList<HashMap<Double, ArrayList<IRgcMove>>> moveDistancesAlongTrack = new ArrayList<>();
        for (RgcMoveType moveType : RgcMoveType.values()) {
            // The loop stops at NONE, so only the move types declared before NONE get a map.
            if(moveType == RgcMoveType.NONE) {
                break;
            }
            HashMap<Double, ArrayList<IRgcMove>> mapOfMoves = new HashMap<>();
            moveDistancesAlongTrack.add(mapOfMoves);
        }
        HashMap<Double, ArrayList<IRgcMove>> hashMapForMoveType;
        // Only included moves are checked here, whereas validateOngoingMoves walks every move in
        // the model.
        for (IRgcMove m : _model.getIncludedRgcMoves()) {
            RgcMoveType moveType = RailAlignmentUtils.determineMoveType(m);
            // Make sure the centroids of waypoints are not empty
            IRgcWaypoint startWaypoint = m.getStartWaypoint();
            assertNotNull("null start waypoint", startWaypoint);
            // The nested null checks record the failure but keep the calls below from
            // dereferencing a missing waypoint or centroid.
            if (startWaypoint != null) {
                assertNotNull("null start centroid", startWaypoint.getCentroid());
                if (startWaypoint.getCentroid() != null) {
                    assertTrue("empty start waypoint", !startWaypoint.getCentroid().isEmpty());
                }
            }
            Point startCentroid = startWaypoint == null ? null : startWaypoint.getCentroid();
            // Only railcar waypoints must carry the platform and railcar ids asserted here, and
            // only they take part in the same-location check.
            if (m.getStartWaypoint() instanceof RgcRailcarWaypoint) {
                assertNotNull("null platform id", startWaypoint.getPlatformId());
                assertNotNull("null railcar id", startWaypoint.getRailCarId());
                hashMapForMoveType = moveDistancesAlongTrack.get(moveType.getValue());
                double distance = JTSUtils.getDistanceAlongLineString(ls, startCentroid);
                // Distances are map keys compared exactly, so only moves at the identical computed
                // distance are compared. Among those, centroids closer than 0.000001 count as the
                // same spot. For example, two load moves whose start centroids both sit at 120.0
                // along the line at the same point are both set to EXCLUDED, and each exclusion is
                // logged.
                if (hashMapForMoveType.get(distance) == null) {
                    ArrayList<IRgcMove> listOfMoves = new ArrayList<>();
                    listOfMoves.add(m);
                    hashMapForMoveType.put(JTSUtils.getDistanceAlongLineString(ls, startCentroid), listOfMoves);
                } else {
                    ArrayList<IRgcMove> listOfMoves = hashMapForMoveType.get(distance);
                    for (IRgcMove existingMove : listOfMoves) {
                        if (existingMove.getStartWaypoint().getCentroid().distance(startCentroid) < 0.000001) {
                            LOGGER.error("Found two moves in the same location! Existing move: " + existingMove
                                                 + "] on railcar with platform centroid map [" + existingMove.getRailcar()
                                    .getPlatformCentroidMap() + "] Offending move: [" + m
                                                 + "] centroid map [" + m.getRailcar().getPlatformCentroidMap() + "]");
                            LOGGER.warn(existingMove.getLogLabelForMoveExcluded());
                            existingMove.getMutator().setMoveState("EXCLUDED");
                            LOGGER.warn(m.getLogLabelForMoveExcluded());
                            m.getMutator().setMoveState("EXCLUDED");
                        }
                    }
                }
            }
            IRgcWaypoint endWaypoint = m.getEndWaypoint();
            assertNotNull("null end waypoint", endWaypoint);
            if (endWaypoint != null) {
                assertNotNull("null end waypoint centroid", endWaypoint.getCentroid());
                if (endWaypoint.getCentroid() != null) {
                    assertTrue("empty end waypoint", !endWaypoint.getCentroid().isEmpty());
                }
            }
            Point endCentroid = endWaypoint == null ? null : endWaypoint.getCentroid();
            // A missing end centroid skips every check below for this move, including the work
            // instruction, unit, move kind and waypoint-pairing checks.
            if (endCentroid == null) {
                continue;
            }
            // End-side entries go into the same per-type map as start-side ones, keyed by the end
            // centroid's distance along the anchor line.
            if (m.getEndWaypoint() instanceof RgcRailcarWaypoint) {
                assertNotNull("null platform id", endWaypoint.getPlatformId());
                assertNotNull("null railcar id", endWaypoint.getRailCarId());
                hashMapForMoveType = moveDistancesAlongTrack.get(moveType.getValue());
                double distance = JTSUtils.getDistanceAlongLineString(ls, endCentroid);
                if (hashMapForMoveType.get(distance) == null) {
                    ArrayList<IRgcMove> listOfMoves = new ArrayList<>();
                    listOfMoves.add(m);
                    hashMapForMoveType.put(JTSUtils.getDistanceAlongLineString(ls, endCentroid), listOfMoves);
                } else {
                    ArrayList<IRgcMove> listOfMoves = hashMapForMoveType.get(distance);
                    for (IRgcMove existingMove : listOfMoves) {
                        if (existingMove.getEndWaypoint().getCentroid().distance(endCentroid) < 0.000001) {
                            LOGGER.error("Found two moves in the same location! Existing move: " + existingMove
                                                 + "] on railcar with platform centroid map [" + existingMove.getRailcar()
                                    .getPlatformCentroidMap() + "] Offending move: [" + m
                                                 + "] centroid map [" + m.getRailcar().getPlatformCentroidMap() + "]");
                            LOGGER.warn(existingMove.getLogLabelForMoveExcluded());
                            existingMove.getMutator().setMoveState("EXCLUDED");
                            LOGGER.warn(m.getLogLabelForMoveExcluded());
                            m.getMutator().setMoveState("EXCLUDED");
                        }
                    }
                }
            }

            assertNotNull("null work instruction gkey", m.getWiGkey());

            assertNotNull("null unit", m.getUnit());

            assertNotNull("null move kind", m.getMoveKind());

            // Twin moves must share a move kind, compared by name key rather than by object
            // identity.
            if (m.isTwinMove()) {
                assertTrue("twin moves have different move kinds", m.getMoveKind().getNameKey().equals(m.getTwinMove().getMoveKind().getNameKey()));
            }

            // An empty move should never be added to the model
            if (startWaypoint != null) {
                // A move must change location, so its start may not equal its end. It also may not
                // run bin-to-bin or railcar-to-railcar.
                assertFalse(String.format("move (%s) starts and ends in the same waypoint", m.getGkey()), startWaypoint.equals(m.getEndWaypoint()));
            }

            // Moves that both start and end on a transfer zone should never appear in the model
            assertFalse("move " + m.getGkey() + " starts and ends in a transfer zone", startWaypoint instanceof RgcBinBackedWaypoint
                    && m.getEndWaypoint() instanceof RgcBinBackedWaypoint);

            // Moves that both start and end on a rail car should never appear in the model
            assertFalse("move " + m.getGkey() + " starts and ends on a railcar", startWaypoint instanceof RgcRailcarWaypoint
                    && m.getEndWaypoint() instanceof RgcRailcarWaypoint);

            IRgcUnit unit = m.getUnit();
            // The move's unit object must be found among the model's units through
            // containsReference.
            assertTrue("unit was not added to the model [" + unit + "]", _model.getUnits().containsReference(unit));

            // Inbound moves must be loads (RLOD) and outbound moves must be discharges (RDSC).
            // Internal moves are accepted with any move kind.
            if (m.isInboundMove()) {
                assertTrue("invalid move kind for inbound move: " + m, "RLOD".equals(m.getMoveKind().getNameKey()));
            } else if (m.isOutboundMove()) {
                assertTrue("invalid move kind for outbound move: " + m, "RDSC".equals(m.getMoveKind().getNameKey()));
            } else { // Internal move is neither inbound nor outbound
                assertTrue("invalid move kind - neither load or discharge [" + m + "]", true);
            }

        }
    }

    /**
     * Every in-progress move must name a worker, and that worker's assigned moves must contain the
     * same move. Both directions of the link are therefore checked.
     */
    protected void validateOngoingMoves() {
        for (IRgcMove move : _model.getRgcMoves()) {
            if (move.isMoveInProgress()) {
                assertNotNull("Move should be asigned to a worker", move.getAssignedWorker());
                IRgcWorker worker = move.getAssignedWorker();
                assertTrue("Worker should have move assigned to it ", worker.getAssignedMoves().contains(move));
            }
        }
    }

    protected void validateUnits() {
        for (IRgcUnit unit : _model.getUnits()) {
            assertNotNull("null ufvGkey", unit.getUfvGkey());
            assertNotNull("null unit id", unit.getUnitId());
        }
    }

    /**
     * Identifiers, train, rail track and a non-empty centroid are required for every railcar. The
     * platform maps only need entries when the railcar has at least one included move.
     */
    protected void validateRailcars() {
        for (IRgcRailcar railcar : _model.getRailCars()) {
            LOGGER.info("Validating railcar: " + railcar.getRailcarId() + " gkey: " + railcar.getRcarGkey());
            assertNotNull("null railcar gkey", railcar.getRcarGkey());
            assertNotNull("null railcar visit gkey", railcar.getRcarVisitGkey());
            assertNotNull("null railcar centroid", railcar.getRailcarCentroid());
            if (railcar.getRailcarCentroid() != null) {
                assertTrue("empty railcar centroid", !railcar.getRailcarCentroid().isEmpty());
            }
            assertNotNull("null platform centroid map", railcar.getPlatformCentroidMap());
            // If the railcar has no moves, or the moves are not included, platform centroid map would be empty.
            // If there is at least one included move, then platform centroid map should not be empty
            for (IRgcMove move : railcar.getMoves()) {
                // One included move is enough to require both platform maps to be non-empty, so
                // the loop stops after the first one found.
                if (move.isIncluded()) {
                    assertFalse("null platform Tp centroid map", railcar.getPlatformToTpGeometryMap().isEmpty());
                    assertFalse("platform centroid map is empty for railcar " + railcar.getRailcarId(), railcar
                            .getPlatformCentroidMap().isEmpty());
                    break;
                }
            }
            assertNotNull("null railtrack for railcar", railcar.getRailTrack());
            assertNotNull("null train for railcar", railcar.getTrain());

            // Every platform key in the geometry map must map to a non-null geometry.
            if (!railcar.getPlatformToTpGeometryMap().isEmpty()) {
                for (Long platformId : railcar.getPlatformToTpGeometryMap().keySet()) {
                    assertNotNull("centroid for tp of platform:" + platformId + " is null for railcar " + railcar
                            .getRailcarId(), railcar.getPlatformToTpGeometryMap().get(platformId));
                }
            }
        }
    }

    /**
     * Only the presence of each worker property is checked; none of the values is range-checked.
     */
    protected void validateWorkers() {
        for (IRgcWorker w : _model.getWorkers()) {
            assertNotNull("null start waypoint for worker " + w, w.getStartWaypoint());
            assertNotNull("null kinematic constants", w.getKinematicConstants());
            assertNotNull("null ranges", w.getAccessibleRanges());
            assertNotNull("null che status", w.getCheStatusEnum());
        }
    }

    /**
     * This defaults to true, so failures are reported through the superclass unless
     * setPrintErrors(false) is called.
     */
    protected boolean _printErrors = true;
    protected static final Logger LOGGER = Logger.getLogger(RgcModelAssertions.class);

}
