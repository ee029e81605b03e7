/*
 * Precomputes, for a model with one or two gantry workers, which pairs of move operations could
 * make the two workers collide, and for each such pair the time at which they would meet and how
 * each worker's motion contributes to it. setAscModel must be called first: it numbers every
 * (move, operation) pair, builds one Entry per pair for the low-bay worker and one for the
 * high-bay worker, then has initMatrices pass every row/column pair through isCollisionPossible.
 * That check fills the intercept and slope matrices as a side effect and decides whether the pair
 * gets a collision offset. The getters then hand out these matrices as they stand. With a single
 * worker no entries are built, so the collision count stays zero and the matrices keep their -1
 * fill.
 */
package com.talbero.control.portal.optimization.asc.calculators;

import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscOperationType;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CollisionCalculator extends AbstractAscCalculator implements IImminentCollisionCalculator {
    /**
     * Operation types looked up by key in the two-worker branch; Entry reads them while it is
     * being built, so they must be set before any Entry is created. They stay null with one
     * worker, where no Entry exists.
     */
    private IAscOperationType _laden;
    private IAscOperationType _unladen;
    private IAscOperationType _tzwait;
    private IAscOperationType _idle;
    /**
     * Entries for the low-bay worker (rows) and the high-bay worker (columns), built in the same
     * move and workflow order, so position i in both lists stands for the same move and operation.
     */
    List<Entry> _rowEntries;
    List<Entry> _colEntries;
    private int _nEntries;
    /**
     * 1-based number of each (move, operation) pair, indexed by zero-based move and operation
     * type; 0 marks an operation type absent from that move's workflow. In the two-worker case the
     * number equals the Entry index plus one.
     */
    private int[][] _moveOffsets;
    /**
     * Meeting time for each (row entry, column entry) pair; -1 where no collision is recorded.
     */
    private double[][] _intercepts;
    /**
     * Each worker's share of that meeting, indexed first by the worker's zero-based index and then
     * like _intercepts.
     */
    private double[][][] _workerSlopes;
    private int _numWorkers;
    /**
     * 1-based collision number per entry pair, 0 where no collision is possible.
     */
    private int[][] _collisionOffset;
    private int _collisionCount;

    @Override
    public void setAscModel(IAscModel inModel) {
        super.setAscModel(inModel);
        IndexSet<IAscWorker> workers = inModel.getWorkers();
        // A model with no workers passes this check and takes the single-worker branch below.
        if (workers.size() > 2) {
            throw new IllegalStateException(getClass() + ": this calculator can only be used with one or two cranes");
        }
        _rowEntries = new ArrayList<>();
        _colEntries = new ArrayList<>();
        _moveOffsets = new int[inModel.getMoves().size()][inModel.getOperationTypes().size()];
        _numWorkers = workers.size();
        // With one worker there is nobody to collide with: offsets are still numbered
        // (pre-increment, so the first is 1), but the entry lists stay empty and initMatrices
        // records no collision.
        if (workers.size() < 2) {
            int counter = 0;
            for (IAscMove m : inModel.getMoves()) {
                for (IAscOperationType operation : m.getMoveWorkflow()) {
                    _moveOffsets[m.getZeroBasedIndex()][operation.getZeroBasedIndex()] = ++counter;
                }
            }
            _rowEntries = new ArrayList<>();
            _colEntries = new ArrayList<>();
            _nEntries = counter;
            _collisionOffset = new int[_nEntries][_nEntries];
            _intercepts = createDoubleMatrix(_nEntries, -1);
            _workerSlopes = new double[1][][];
            _workerSlopes[0] = createDoubleMatrix(_nEntries, -1);
        } else {
            _laden = inModel.getOperationTypes().getByKey("Laden");
            _unladen = inModel.getOperationTypes().getByKey("Unladen");
            _tzwait = inModel.getOperationTypes().getByKey("TZWait");
            _idle = inModel.getOperationTypes().getByKey("Idle");
            IAscWorker worker1 = workers.getByIndex(workers.getBaseIndex());
            IAscWorker worker2 = workers.getByIndex(workers.getBaseIndex() + 1);
            IAscWorker lowWorker, highWorker;
            // The worker whose home bay coordinate is lower feeds the rows; on a tie the second
            // worker is treated as the low one.
            if (worker1.getHomeWaypoint().getCoordinates().getBayCoord() < worker2.getHomeWaypoint().getCoordinates().getBayCoord()) {
                lowWorker = worker1;
                highWorker = worker2;
            } else {
                lowWorker = worker2;
                highWorker = worker1;
            }
            int indexCounter = 0;
            for (IAscMove m : inModel.getMoves()) {
                for (IAscOperationType operation : m.getMoveWorkflow()) {
                    _rowEntries.add(new Entry(m, operation, indexCounter++, lowWorker));
                }
            }
            int indexCounter1 = 0;
            for (IAscMove m : inModel.getMoves()) {
                for (IAscOperationType operation : m.getMoveWorkflow()) {
                    _colEntries.add(new Entry(m, operation, indexCounter1++, highWorker));
                }
            }
            int counter = 1;
            for (IAscMove m : inModel.getMoves()) {
                for (IAscOperationType operation : m.getMoveWorkflow()) {
                    _moveOffsets[m.getZeroBasedIndex()][operation.getZeroBasedIndex()] = counter++;
                }
            }
            _nEntries = _rowEntries.size();
            _collisionOffset = new int[_nEntries][_nEntries];
            _intercepts = createDoubleMatrix(_nEntries, -1);
            _workerSlopes = new double[2][][];
            for (int i = 0; i < 2; i++) {
                _workerSlopes[i] = createDoubleMatrix(_nEntries, -1);
            }
        }
        // Runs only after entries and matrices exist, since it reads the entries and writes the
        // matrices through isCollisionPossible.
        initMatrices();
    }

    private static double[][] createDoubleMatrix(int inDimension, double inDefaultValue) {
        double[][] matrix = new double[inDimension][inDimension];
        for (double[] row : matrix) {
            Arrays.fill(row, inDefaultValue);
        }
        return matrix;
    }

    private void initMatrices() {
        // collision offsets are numbered from 1; 0 means no collision is possible
        int counter = 0;
        // Row-major order fixes the numbering: if only (row 0, col 3) and (row 2, col 1) qualify,
        // they get offsets 1 and 2 and the count is 2.
        for (Entry eRow : _rowEntries) {
            for (Entry eCol : _colEntries) {
                if (isCollisionPossible(eRow, eCol)) {
                    _collisionOffset[eRow._index][eCol._index] = ++counter;
                }
            }
        }
        _collisionCount = counter;
    }

    /**
     * Checks the cases in order; only the three approaching-motion cases return true, and each
     * writes the pair's intercept and both worker slopes first. Same move or unit, two stationary
     * entries, same-direction travel, travel apart, or an UNKNOWN direction all fall through to
     * false and leave the -1 defaults.
     */
    private boolean isCollisionPossible(Entry inLow, Entry inHigh) {
        if (inLow.isCollisionPossible() && inHigh.isCollisionPossible()) {
            if (inLow._move == inHigh._move) {
                return false;
            } else if (inLow._move.getUnit() == inHigh._move.getUnit()) {
                return false;
            } else if (inHigh._direction == TravelDirection.NO_MOTION && inLow._direction == TravelDirection.NO_MOTION) {
                return false;
            } else if (inHigh._direction == TravelDirection.DECREASING_BAY_METERS && inLow._direction == TravelDirection.NO_MOTION && inHigh.crosses(inLow._maxCoord)) {
                double distanceToCollide = inHigh._maxCoord - inLow._minCoord;
                double effectiveVelocity = inHigh.getEffectiveVelocity();
                double timeOfCollision = distanceToCollide / effectiveVelocity;
                _intercepts[inLow._index][inHigh._index] = timeOfCollision;
                _workerSlopes[inLow._workerIndex][inLow._index][inHigh._index] = 0.0;
                _workerSlopes[inHigh._workerIndex][inLow._index][inHigh._index] = 1.0;
                return true;
            } else if (inLow._direction == TravelDirection.INCREASING_BAY_METERS && inHigh._direction == TravelDirection.NO_MOTION && inLow.crosses(inHigh._minCoord)) {
                double distanceToCollide = inHigh._maxCoord - inLow._minCoord;
                double effectiveVelocity = inLow.getEffectiveVelocity();
                double timeOfCollision = distanceToCollide / effectiveVelocity;
                _intercepts[inLow._index][inHigh._index] = timeOfCollision;
                _workerSlopes[inLow._workerIndex][inLow._index][inHigh._index] = 1.0;
                _workerSlopes[inHigh._workerIndex][inLow._index][inHigh._index] = 0.0;
                return true;
            } else if (inLow._direction == TravelDirection.INCREASING_BAY_METERS && inHigh._direction == TravelDirection.DECREASING_BAY_METERS && inLow._maxCoord >= inHigh._minCoord && inLow._minCoord <= inHigh._maxCoord) {
                double distanceToCollide = inHigh._maxCoord - inLow._minCoord;
                double combinedEffectiveVelocity = inLow.getEffectiveVelocity() + inHigh.getEffectiveVelocity();
                double timeOfCollision = distanceToCollide / combinedEffectiveVelocity;
                _intercepts[inLow._index][inHigh._index] = timeOfCollision;
                _workerSlopes[inLow._workerIndex][inLow._index][inHigh._index] = inLow.getEffectiveVelocity() / combinedEffectiveVelocity;
                _workerSlopes[inHigh._workerIndex][inLow._index][inHigh._index] = inHigh.getEffectiveVelocity() / combinedEffectiveVelocity;
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * One (move, operation) pair as seen by one worker: its travel direction, origin, destination
     * and the bay range it sweeps. As an inner class it reads the outer calculator's operation
     * types.
     */
    final class Entry implements Serializable {
        final IAscMove _move;
        final IAscOperationType _operationType;
        final int _index;
        final int _workerIndex;
        @NotNull
        final IAscWorker _worker;
        @NotNull
        TravelDirection _direction = TravelDirection.UNKNOWN;
        IAscWaypoint _origin = null;
        IAscWaypoint _destination = null;
        boolean _collisionPossible = true;
        double _minCoord;
        double _maxCoord;

        Entry(IAscMove inMove, IAscOperationType inOperationType, int inIndex, IAscWorker inWorker) {
            _index = inIndex;
            _move = inMove;
            _operationType = inOperationType;
            _worker = inWorker;
            _workerIndex = _worker.getZeroBasedIndex();
            initOtherFields();
        }

        @Override
        public String toString() {
            return "Entry{_arrIndex=" + _index + ", _direction=" + _direction + ", _operationType=" + _operationType + ", _move=" + _move.getIndex() + ", _collisionPossible=" + _collisionPossible + '}';
        }

        private void initOtherFields() {
            // An operation touching a waypoint the worker cannot reach is excluded from every
            // collision.
            if (_worker.isAccessible(_move.getStartWaypoint()) && _worker.isAccessible(_move.getEndWaypoint())) {
                if (_operationType == _laden) {
                    _origin = _move.getStartWaypoint();
                    _destination = _move.getEndWaypoint();
                    _direction = findTravelDirection(_origin, _destination);
                } else if (_operationType != _tzwait && _operationType != _idle) {
                    if (_operationType == _unladen) {
                        // Unladen travel ends at this move's pickup point and starts where the
                        // worker's previous assigned move ended; for the first assigned move it
                        // starts from the last known waypoint if the move is under way, otherwise
                        // from the worker's start waypoint.
                        _destination = _move.getStartWaypoint();
                        List<IAscMove> assignedMoves = _worker.getAssignedMoves();
                        int moveIndex = assignedMoves.indexOf(_move);
                        // indexOf returns -1 when the move is not assigned to this worker, which
                        // matches neither branch and leaves origin null and direction UNKNOWN.
                        if (moveIndex >= 1) {
                            IAscMove previousMove = assignedMoves.get(moveIndex - 1);
                            _origin = previousMove.getEndWaypoint();
                            _direction = findTravelDirection(_origin, _destination);
                        } else if (moveIndex == 0) {
                            if (_move.isMoveInProgress()) {
                                _origin = _worker.getLastKnownWaypoint();
                            } else {
                                _origin = _worker.getStartWaypoint();
                            }
                            _direction = findTravelDirection(_origin, _destination);
                        }
                    }
                } else {
                    _direction = TravelDirection.NO_MOTION;
                    // Waiting or idle steps sit at the start waypoint when they come before the
                    // laden step in the workflow, otherwise at the end. If the workflow has no
                    // laden step, ladenIndex is -1 and the end waypoint is chosen.
                    int ladenIndex = _move.getMoveWorkflow().getOperations().indexOf(_laden);
                    int waitingIndex = _move.getMoveWorkflow().getOperations().indexOf(_operationType);
                    if (waitingIndex < ladenIndex) {
                        _origin = _move.getStartWaypoint();
                    } else {
                        _origin = _move.getEndWaypoint();
                    }
                    _destination = _origin;
                }
                // A null origin leaves the range collapsed to the destination bay coordinate. With
                // a null destination, the range stays 0.
                if (_destination != null) {
                    _maxCoord = _destination.getCoordinates().getBayCoord();
                    if (_origin != null && _origin.getCoordinates().getBayCoord() > _maxCoord) {
                        _maxCoord = _origin.getCoordinates().getBayCoord();
                    }
                    _minCoord = _destination.getCoordinates().getBayCoord();
                    if (_origin != null && _origin.getCoordinates().getBayCoord() < _minCoord) {
                        _minCoord = _origin.getCoordinates().getBayCoord();
                    }
                }
            } else {
                _collisionPossible = false;
            }
        }

        private TravelDirection findTravelDirection(@NotNull IAscWaypoint inOrigin,
                                                    @NotNull IAscWaypoint inDestination) {
            // Bay differences within 100 either way count as no motion: a difference of 150 is
            // INCREASING, -80 is NO_MOTION.
            double diff = inDestination.getCoordinates().getBayCoord() - inOrigin.getCoordinates().getBayCoord();
            if (diff > 100.0) {
                return TravelDirection.INCREASING_BAY_METERS;
            }
            if (diff < -100.0) {
                return TravelDirection.DECREASING_BAY_METERS;
            }
            return TravelDirection.NO_MOTION;
        }

        private boolean crosses(double inBayCoord) {
            // Inclusive on both ends, so a bay exactly at the range edge counts as crossed.
            return _minCoord <= inBayCoord && _maxCoord >= inBayCoord;
        }

        boolean isLaden() {
            return _operationType == _laden;
        }

        boolean isUnladen() {
            return _operationType == _unladen;
        }


        /**
         * isCollisionPossible only asks moving entries, and only the laden and unladen branches
         * ever set a moving direction.
         */
        private double getDistanceTraveledCm() {
            if (_direction == TravelDirection.UNKNOWN) {
                throw new IllegalStateException("cannot compute travel distance for " + this);
            } else if (_direction == TravelDirection.NO_MOTION) {
                return 0.0;
            } else {
                return Math.abs(_origin.getCoordinates().getBayCoord() - _destination.getCoordinates().getBayCoord());
            }
        }

        /**
         * Laden time is the hoist from the origin tier up to the maximum spreader height plus the
         * gantry travel, with velocities multiplied by 100 before dividing. Example: height 1500,
         * tier 300, lift velocity 0.5 gives 1200 / 50 = 24; travel 3000 at gantry velocity 2 gives
         * 3000 / 200 = 15; total 39.
         */
        private double getTotalTime() {
            double distanceTraveled = getDistanceTraveledCm();
            if (_operationType == _laden) {
                double ladenVelocityCmPerSecond = _worker.getKinematicConstants().getAverageLadenGantryVelocity() * 100.0;
                double liftVelocityCmPerSecond = _worker.getKinematicConstants().getAverageLadenLiftVelocity() * 100.0;
                double maxSpreaderHeight = _worker.getKinematicConstants().getMaximumGantrySpreaderHeight();
                double liftDistanceCm = Math.abs(maxSpreaderHeight - _origin.getCoordinates().getTierCoord());
                return (liftDistanceCm / liftVelocityCmPerSecond) + (distanceTraveled / ladenVelocityCmPerSecond);
            }
            // Unladen time takes the vertical part from the destination tier at the set velocity,
            // plus travel at the unladen gantry velocity.
            if (_operationType == _unladen) {
                double unladenVelocityCmPerSecond = _worker.getKinematicConstants().getAverageUnladenGantryVelocity() * 100.0;
                double setVelocityCmPerSecond = _worker.getKinematicConstants().getAverageLadenSetVelocity() * 100.0;
                double maxSpreadHeight = _worker.getKinematicConstants().getMaximumGantrySpreaderHeight();
                double setDistanceCm = Math.abs(maxSpreadHeight - _destination.getCoordinates().getTierCoord());
                return (setDistanceCm / setVelocityCmPerSecond) + (distanceTraveled / unladenVelocityCmPerSecond);
            }
            // Waiting and idle entries would throw here; they are never asked because they do not
            // move.
            throw new IllegalStateException("cannot calculate totalTime for operationType: " + _operationType);
        }

        /**
         * Average speed over the whole operation, hoisting included, so it is lower than the
         * gantry speed: with the laden example above, 3000 / 39 ≈ 76.9.
         */
        private double getEffectiveVelocity() {
            return getDistanceTraveledCm() / getTotalTime();
        }

        private boolean isCollisionPossible() {
            return _collisionPossible;
        }

    }

    enum TravelDirection {
        NO_MOTION,
        UNKNOWN,
        INCREASING_BAY_METERS,
        DECREASING_BAY_METERS
    }

    @Override
    public int getCollisionCount() {
        return _collisionCount;
    }

    @Override
    @NotNull
    public int[][] getMoveOffsetMatrix() {
        // Returns the field itself rather than a copy, so callers share the calculator's arrays.
        return _moveOffsets;
    }

    @Override
    @NotNull
    public double[][] getInterceptMatrix() {
        return _intercepts;
    }

    @Override
    @NotNull
    public double[][] getSlopeMatrixForWorker(IAscWorker inWorker) {
        // With one worker every request maps to slot 0; otherwise the worker's zero-based index
        // selects its matrix.
        return _workerSlopes[_numWorkers == 1 ? 0 : inWorker.getZeroBasedIndex()];
    }

    @Override
    @NotNull
    public int[][] getCollisionOffsetMatrix() {
        return _collisionOffset;
    }



}
