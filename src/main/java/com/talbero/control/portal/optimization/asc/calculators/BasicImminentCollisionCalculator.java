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

/**
 * Determines the possible imminent collisions between two cranes.  Each crane operation is assumed to move at a
 * constant effective velocity (gantry and lift/set motion combined) in its ascendant (increasing BayCoord) or
 * descendant (decreasing BayCoord) direction.
 */
public class BasicImminentCollisionCalculator
        extends AbstractAscCalculator
        implements IImminentCollisionCalculator {

    /**
     * Requires a model with exactly two workers. Each move's workflow operations become one row
     * entry for the lower crane and one column entry for the upper crane, and the matrices are
     * filled from every row/column pair.
     */
    @Override
    public void setAscModel( IAscModel inModel ) {
        super.setAscModel(inModel);
        IndexSet<IAscWorker> workers = inModel.getWorkers();
        if (workers.size() != 2) throw new IllegalStateException(getClass() + ": this calculator can only be used with two cranes");
        _laden = inModel.getOperationTypes().getByKey("Laden");
        _unladen = inModel.getOperationTypes().getByKey("Unladen");
        _tzwait = inModel.getOperationTypes().getByKey("TZWait");
        _idle = inModel.getOperationTypes().getByKey("Idle");
        // The workers are taken at the base index and the next one, so the base index need not be
        // zero.
        IAscWorker worker1 = workers.getByIndex(workers.getBaseIndex());
        IAscWorker worker2 = workers.getByIndex(workers.getBaseIndex() + 1);
        IAscWorker lowWorker, highWorker;
        // The lower crane is the one with the smaller home bay coordinate; on a tie, worker2 is
        // treated as the lower one.
        if (worker1.getHomeWaypoint().getCoordinates().getBayCoord() < worker2.getHomeWaypoint().getCoordinates().getBayCoord()) {
            lowWorker = worker1;
            highWorker = worker2;
        } else {
            lowWorker = worker2;
            highWorker = worker1;
        }

        // create the "row" and "column" entries for the LP collision-matrix
        _rowEntries = new ArrayList<Entry>();
        // Row and column entries are built in the same move/workflow order, so index i on both
        // sides names the same move and operation, only for a different crane.
        int indexCounter = 0;
        for (IAscMove m : inModel.getMoves()) {
            for (IAscOperationType operation : m.getMoveWorkflow()) {
                _rowEntries.add(new Entry(m, operation, indexCounter++, lowWorker));
            }
        }

        _colEntries = new ArrayList<Entry>();
        int indexCounter1 = 0;
        for (IAscMove m : inModel.getMoves()) {
            for ( IAscOperationType operation : m.getMoveWorkflow()) {
                _colEntries.add(new Entry(m, operation, indexCounter1++, highWorker));
            }
        }

        // assign a unique, 1-based index to each combination of move and operation (for use by collision handler)
        int counter = 1;
        // Values are 1-based in workflow order; 0 marks an operation type that is not in that
        // move's workflow. Move and operation zero-based indexes must be below the model's move
        // and operation-type counts.
        _moveOffsets = new int[inModel.getMoves().size()][inModel.getOperationTypes().size()];
        for (IAscMove m : inModel.getMoves()) {
            for (IAscOperationType operation : m.getMoveWorkflow()) {
                _moveOffsets[m.getZeroBasedIndex()][operation.getZeroBasedIndex()] = counter++;
            }
        }

        // populate the "sparse" collision matrix
        _nEntries = _rowEntries.size();
        // Square because both entry lists have the same length. Intercepts and slopes stay -1
        // wherever no collision is possible.
        _collisionOffset = new int[_nEntries][_nEntries];
        _intercepts = createDoubleMatrix(_nEntries, -1.0);
        // Indexed by worker zero-based index, so the two workers must have indexes 0 and 1.
        _workerSlopes = new double[2][][];
        for (int i = 0; i < 2; i++) {
            _workerSlopes[i] = createDoubleMatrix(_nEntries, -1.0);
        }

        // Must run after the matrices are allocated, because isCollisionPossible writes intercepts
        // and slopes into them.
        initMatrices();
    }

    private static double[][] createDoubleMatrix( int inDimension, double inDefaultValue ) {
        double[][] matrix = new double[inDimension][inDimension];
        for ( double[] row : matrix ) {
            Arrays.fill(row, inDefaultValue);
        }
        return matrix;
    }

    /**
     * Possible collisions are numbered from 1 in row-major order, and 0 means none. If only (0,2)
     * and (1,0) can collide, they get 1 and 2, and the count is 2.
     */
    private void initMatrices() {
        int counter = 0;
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
     * Determines if a collision is possible between a particular "row" and "column" consideration.
     * If any of the criteria is met, then the subjects will not collide.  Note that the rows and
     * columns have been predetermined to only contain the lower/upper crane (this call should not
     * check for this condition).
     *
     * @param inLow  lower row
     * @param inHigh upper column
     * @return true if a collision is possible, false if not.
     */
    private boolean isCollisionPossible( Entry inLow, Entry inHigh ) {

        // entries whose waypoints are not accessible to their worker cannot collide
        if ( !inLow.isCollisionPossible() || !inHigh.isCollisionPossible() ) return false;
        // both entry are in the same move or use the same unit
        if (inLow._move == inHigh._move)  return false;

        // Same unit instance; different moves of one unit never collide with each other.
        if (inLow._move.getUnit() == inHigh._move.getUnit()) return false;
        // both entries are stationary
        if (inHigh._direction == TravelDirection.NO_MOTION && inLow._direction == TravelDirection.NO_MOTION) {
            return false;
        }

        // check increasing/decreasing bounds of movement
        if (inHigh._direction == TravelDirection.DECREASING_BAY_METERS && inLow._direction == TravelDirection.NO_MOTION && inHigh.crosses(inLow._maxCoord)) {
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
        } else if ((inLow._direction == TravelDirection.INCREASING_BAY_METERS && inHigh._direction == TravelDirection.DECREASING_BAY_METERS) && (inLow._maxCoord >= inHigh._minCoord) && (inLow._minCoord <= inHigh._maxCoord)) {
            double distanceToCollide = inHigh._maxCoord - inLow._minCoord;
            double combinedEffectiveVelocity = inLow.getEffectiveVelocity() + inHigh.getEffectiveVelocity();
            double timeOfCollision = distanceToCollide / combinedEffectiveVelocity;
            _intercepts[inLow._index][inHigh._index] = timeOfCollision;
            // now find out portion of area according to velocity ratios
            _workerSlopes[inLow._workerIndex][inLow._index][inHigh._index] = inLow.getEffectiveVelocity() / combinedEffectiveVelocity;
            _workerSlopes[inHigh._workerIndex][inLow._index][inHigh._index] = inHigh.getEffectiveVelocity() / combinedEffectiveVelocity;
            return true;
        }

        // otherwise the workers cannot collide
        return false;
    }


    /**
     * UNKNOWN remains for an unladen entry whose move is not assigned to the entry's worker. It
     * also remains for any operation type other than the four looked up, and it never matches a
     * collision case.
     */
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

    /**
     * Gets the zero-based "move offset matrix".  This matrix provides, for each combination of
     * move and crane operation type, the associated variable index.
     *
     * @return the move offset matrix (see above)
     */
    @Override
    @NotNull
    public int[][] getMoveOffsetMatrix() {
        return _moveOffsets;
    }

    /**
     * Gets the zero-based "intercept matrix".  This matrix provides, for each combination of
     * a move and crane operation, the time that a collision would occur between the operations
     * if they were both being performed simultaneously.
     *
     * @return the intercept matrix (see above)
     */
    @Override
    @NotNull
    public double[][] getInterceptMatrix() {
        return _intercepts;
    }

    /**
     * Gets the zero-based "slope matrix" for a given worker.  This matrix provides, for a given worker,
     * the proportion of time that the worker moves along the X-axis before the two operations collide.
     *
     * @param inWorker Worker to get slope matrix
     * @return the slope matrix (see above)
     */
    @Override
    @NotNull
    public double[][] getSlopeMatrixForWorker(IAscWorker inWorker) {
        return _workerSlopes[inWorker.getZeroBasedIndex()];
    }

    /**
     * Gets the two-dimensional collision matrix offset.  When the offset is 0, there can be no conflict.  When the offset
     * is non-zero, the value of the point is the one-based index of the decision variable.
     *
     * @return the collision matrix offset
     */
    @Override
    @NotNull
    public int[][] getCollisionOffsetMatrix() {
        return _collisionOffset;
    }


    /**
     * One move/operation pair seen from one crane, with its travel direction and its inclusive bay
     * span. It reads the outer calculator's operation types, so it can only be built after those
     * are set.
     */
    final class Entry
            implements Serializable {

        final IAscMove _move;
        final IAscOperationType _operationType;
        final int _index;
        final int _workerIndex;
        @NotNull
        TravelDirection _direction = TravelDirection.UNKNOWN;
        IAscWaypoint _origin = null;
        IAscWaypoint _destination = null;
        final @NotNull
        IAscWorker _worker;

        boolean _collisionPossible = true;

        double _minCoord;
        double _maxCoord;

        /**
         * initOtherFields reads _worker, _move and _operationType, so it must stay last.
         */
        Entry( IAscMove inMove, IAscOperationType inOperationType, int inIndex, IAscWorker inWorker ) {
            _index = inIndex;
            _move = inMove;
            _operationType = inOperationType;
            _worker = inWorker;
            _workerIndex = _worker.getZeroBasedIndex();
            initOtherFields();
        }

        @Override
        public String toString() {
            return "Entry{" +
                    "_arrIndex=" + _index +
                    ", _direction=" + _direction +
                    ", _operationType=" + _operationType +
                    ", _move=" + _move.getIndex() +
                    ", _collisionPossible=" + _collisionPossible +
                    '}';
        }

        private void initOtherFields() {
            // If either waypoint is inaccessible to this worker, the entry is excluded from
            // collisions and its coordinates stay 0.
            if (_worker.isAccessible(_move.getStartWaypoint()) && _worker.isAccessible(_move.getEndWaypoint())) {
                if (_operationType == _laden) {
                    _origin = _move.getStartWaypoint();
                    _destination = _move.getEndWaypoint();

                    _direction = findTravelDirection(_origin, _destination);
                } else if (_operationType == _tzwait || _operationType == _idle) {
                    _direction = TravelDirection.NO_MOTION;
                    // Waiting that comes before the laden step happens at the start waypoint, and
                    // otherwise at the end. If the workflow has no laden step, ladenIndex is -1
                    // and the end waypoint is used.
                    int ladenIndex = _move.getMoveWorkflow().getOperations().indexOf(_laden);
                    int waitingIndex = _move.getMoveWorkflow().getOperations().indexOf(_operationType);
                    if (waitingIndex < ladenIndex) {
                        _origin = _move.getStartWaypoint();
                    } else {
                        _origin = _move.getEndWaypoint();
                    }
                    _destination = _origin;
                } else if (_operationType == _unladen) {
                    _destination = _move.getStartWaypoint();

                    // The empty trip runs from the previous assigned move's end to this move's
                    // start. If the move is not assigned to this worker, the index is -1, the
                    // origin stays null and the direction stays UNKNOWN.
                    List<IAscMove> assignedMoves = _worker.getAssignedMoves();
                    int moveIndex = assignedMoves.indexOf(_move);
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

                // With a null origin, the span collapses to the destination bay. With a null
                // destination, the span stays 0.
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

        private TravelDirection findTravelDirection( @NotNull IAscWaypoint inOrigin, @NotNull IAscWaypoint inDestination ) {
            double diff = inDestination.getCoordinates().getBayCoord() - inOrigin.getCoordinates().getBayCoord();
            // Differences of 100 or less either way count as NO_MOTION. This also guarantees a
            // non-zero distance, and so a non-zero velocity, for moving entries.
            if ( diff > 100.0 ) {
                return TravelDirection.INCREASING_BAY_METERS;
            } else if ( diff < -100.0 ) {
                return TravelDirection.DECREASING_BAY_METERS;
            } else {
                return TravelDirection.NO_MOTION;
            }
        }

        /**
         * Both ends are inclusive.
         */
        private boolean crosses( double inBayCoord ) {
            return _minCoord <= inBayCoord && _maxCoord >= inBayCoord;
        }

        boolean isLaden() {
            return _operationType == _laden;
        }

        boolean isUnladen() {
            return _operationType == _unladen;
        }

        /**
         * Reached only for moving entries through getEffectiveVelocity; UNKNOWN throws.
         */
        private double getDistanceTraveledCm() {
            if (_direction == TravelDirection.UNKNOWN) {
                throw new IllegalStateException("cannot compute travel distance for " + this);
            } else if ( _direction == TravelDirection.NO_MOTION ) {
                return 0.0;
            } else {
                return Math.abs(_origin.getCoordinates().getBayCoord() - _destination.getCoordinates().getBayCoord());
            }
        }

        /**
         * Valid only for laden and unladen entries; NO_MOTION entries never get here. Example:
         * 3000 cm at 2 m/s (200 cm/s) = 15 s, plus a 1000 cm lift at 0.5 m/s = 20 s, for 35 s in
         * total.
         */
        private double getTotalTime() {
            double distanceTraveled = getDistanceTraveledCm();
            if ( _operationType == _laden ) {
                // laden move: lift up to the maximum spreader height and travel the distance along the X-axis
                double ladenVelocityCmPerSecond = _worker.getKinematicConstants().getAverageLadenGantryVelocity() * 100.0;
                double liftVelocityCmPerSecond = _worker.getKinematicConstants().getAverageLadenLiftVelocity() * 100.0;
                double maxSpreaderHeight = _worker.getKinematicConstants().getMaximumGantrySpreaderHeight();
                double liftDistanceCm = Math.abs( maxSpreaderHeight - _origin.getCoordinates().getTierCoord() );
                return (liftDistanceCm/liftVelocityCmPerSecond  + distanceTraveled /ladenVelocityCmPerSecond);
            } else if (_operationType == _unladen) {
                // unladen move: travel the distance along the X-axis and set down from the maximum spreader height
                double unladenVelocityCmPerSecond = _worker.getKinematicConstants().getAverageUnladenGantryVelocity() * 100.0;
                double setVelocityCmPerSecond = _worker.getKinematicConstants().getAverageLadenSetVelocity() * 100.0;
                double maxSpreadHeight = _worker.getKinematicConstants().getMaximumGantrySpreaderHeight();
                double setDistanceCm = Math.abs( maxSpreadHeight - _destination.getCoordinates().getTierCoord() );
                return (setDistanceCm/setVelocityCmPerSecond + distanceTraveled /unladenVelocityCmPerSecond);
            }

            throw new IllegalStateException( "cannot calculate totalTime for operationType: " + _operationType );
        }

        /**
         * This incorporates the crane gantry and lift-motion by computing the effective gantry-only speed of the
         * total operation (gantry motion and lift motion) given the distance traveled as well an average
         * lift motion.
         *
         * @return effective velocity in centimeters per second
         */
        private double getEffectiveVelocity() {
            // From the example above: 3000 / 35 ≈ 85.7 cm/s, which is slower than the pure gantry
            // speed.
            return (getDistanceTraveledCm() / getTotalTime());
        }

        private boolean isCollisionPossible() {
            return _collisionPossible;
        }

    }


    private IAscOperationType _laden;
    private IAscOperationType _unladen;
    private IAscOperationType _tzwait;
    private IAscOperationType _idle;
    List<Entry> _rowEntries;
    List<Entry> _colEntries;
    private int _nEntries;
    private int _collisionCount;
    private int[][] _moveOffsets;
    private double[][] _intercepts;
    private double[][][] _workerSlopes;
    private int[][] _collisionOffset;
}
