package com.talbero.control.portal.optimization.carmg;

import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.IPrecedenceTree;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.calculators.AscMovePrecedenceTree;
import com.talbero.control.portal.optimization.asc.calculators.IAscCalculators;
import com.talbero.control.portal.optimization.asc.calculators.IAscImminentPenaltyCalculator;
import com.talbero.control.portal.optimization.asc.calculators.IImminentCollisionCalculator;
import com.talbero.control.portal.optimization.asc.calculators.IImminentHorizonCalculator;
import com.talbero.control.portal.optimization.asc.calculators.IMoveTimeCalculator;
import com.talbero.control.portal.optimization.asc.calculators.ISocketCalculator;
import com.talbero.control.portal.optimization.asc.calculators.ITimeWindowCalculator;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.id.IAscidIlogModelConfiguration;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveCategory;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscOperationType;
import com.talbero.control.portal.optimization.asc.snapshot.move.IMoveWorkflow;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.portal.optimization.asc.util.LoggedDataSourceWriter;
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

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class for handling CARMG specific translation duties from the abstract expression of the problem to the ILOG
 * specific form.  Where there is a conflict between CARMG specific constraints and the ASC implementation, an explicit
 * decision is made to prefer the CARMG or else use selections added specificly for the CARMG ILOG implementation.
 *
 */
public class CarmgIlogTranslator implements IIlogInputCalculator, IIlogSnapshot {
    protected static final Logger LOGGER = Logger.getLogger( CarmgIlogTranslator.class );

    protected final IAscProblemSnapshot _snapshot;
    protected final IAscModel _model;
    protected final IAscCalculators _calculators;
    protected final Date _snapshotTime;
    protected final IAscidIlogModelConfiguration _ilogModelConfiguration;
    protected boolean _logOutputEnabled = false;
    protected final IImminentCollisionCalculator _collisionCalculator;
    protected final IAscConfigurationProvider _configProvider;

    /**
     * Create a new instance of the ILOG translator for the specific problem snapshot and solver configuration.
     *
     * @param inSnapshot The specific problem snapshot being assessed
     * @param inILogModelConfiguration The specific configuration of the ILOG solver for handling the problem.
     * @param inConfigProvider The ASC configuration provider
     */
    public CarmgIlogTranslator( IAscProblemSnapshot inSnapshot,
                                IAscidIlogModelConfiguration inILogModelConfiguration,
                                IAscConfigurationProvider inConfigProvider ) {
        _snapshot = inSnapshot;
        _model = _snapshot.getModel();
        _calculators = _snapshot.getCalculators();
        _snapshotTime = _model.getSnapshotTime();
        _ilogModelConfiguration = inILogModelConfiguration;
        // The collision calculator is looked up once here. The other calculators are fetched by
        // name on each call. Each lookup is cast to the expected interface, so a different type
        // registered under a key fails with a ClassCastException.
        _collisionCalculator = (IImminentCollisionCalculator)_calculators.getByName( IImminentCollisionCalculator.NAME_KEY );
        _configProvider = inConfigProvider;
    }

    public void setLogOutputEnabled( boolean inEnabled ) {
        _logOutputEnabled = inEnabled;
    }

    //*****************************************************************************************************************
    // Snapshot Ilog Handling
    //*****************************************************************************************************************

    @Override
    public List<ISnapshotCalculator> getConfigurationCalculators() {
        return Collections.emptyList();
    }

    @Override
    public List<IIlogInputCalculator> getInputCalculators() {
        // This object is the only input calculator, so the solver's data source arrives through
        // acceptDataSource and customRead. The configuration and solution lists are empty, so
        // nothing is configured or read back here.
        return Collections.<IIlogInputCalculator>singletonList( this );
    }

    @Override
    public List<IIlogSolutionCalculator> getSolutionCalculators() {
        return Collections.emptyList();
    }

    @Override
    public void acceptCellRangeFeeder( @NotNull CellRangeIterator inCellRangeFeeder ) {

    }

    @Override
    public void acceptDataSource( @NotNull IIlogDataSourceWriter inDataSource ) {
        // When logging is on, the writer is wrapped so every parameter sent to the solver is also
        // logged at DEBUG. setLogOutputEnabled must therefore be called before the data source is
        // accepted.
        IIlogDataSourceWriter destination = inDataSource;

        if(_logOutputEnabled) {
            destination = new LoggedDataSourceWriter( destination, LOGGER, Level.DEBUG );
        }

        customRead( destination );
    }

    @Override
    public void acceptElementParser( @NotNull IIlogElementParser inElementParser ) {

    }

    @Override
    public SnapshotCalculatorDataTypeEnum getCalculatorDataType() {
        // A null return here means no data type is declared for this calculator.
        return null;
    }

    @Override
    public String getCalculatorName() {
        return CarmgIlogTranslator.class.getName();
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void validateData( AssertionCollector inCollector, ISnapshotCalculatorSetting inSetting ) {

    }

    @Override
    public boolean isDataNotNull() {
        return true;
    }

    /**
     * Implementation specific read-write operations to populate the ILOG problem instance
     *
     * @param inWriter Handler used to populate the data properties for the ILOG problem
     */
    protected void customRead( IIlogDataSourceWriter inWriter ) {
        // The string keys must match the data names the ILOG model declares. The count parameters
        // must agree with the sizes of the arrays written after them. uJobs counts all moves in the
        // model, as every per-move array below is sized by all moves in the model.
        inWriter.addIntParameter( "uCranes", _model.getWorkers().size() );
        inWriter.addIntParameter( "ongoing_uncertainty_buffer", _ilogModelConfiguration.getOngoingUncertaintyBuffer() );
        inWriter.addIntParameter( "uJobs", _model.getMoves().size() );
        inWriter.addIntParameter( "uHorizon", getImminentHorizonLength() );
        inWriter.addIntParameter( "uKinds", getMoveCategoryCount() );
        // This is a total over all moves, not the number of distinct operations. For example,
        // three moves whose workflows have 2, 2 and 3 operations give 7.
        inWriter.addIntParameter( "uMoves", getMoveOperationTypeCount() );
        inWriter.addIntParameter( "uTypes", getOperationTypeCount() );
        inWriter.addIntParameter( "uInteractions", getTruckTransferTypeCount() );
        inWriter.addIntParameter( "uWorkflows", getWorkflowCount() );
        // Per-move arrays are filled at each move's zero-based index. Most stored values are
        // getIndex() of the related object, not its zero-based index.
        inWriter.addIntArrayParameter( "job_kinds", getMoveCategoryPerMove() );
        inWriter.addIntMatrixParameter( "dur", getMoveDurationsPerCrane() );
        inWriter.addIntMatrix3dParameter( "unladenTravelTimes", getUnladenTravelTimes() );
        inWriter.addIntMatrixParameter( "prec", getMovePrecedence() );
        inWriter.addIntArrayParameter( "job_workflow", getMoveWorkflows() );
        inWriter.addIntMatrixParameter( "prec_move_matrix", _ilogModelConfiguration.getPrecedingMoveCategoryOperationTypes() );
        inWriter.addIntMatrixParameter( "succ_move_matrix", _ilogModelConfiguration.getSucceedingMoveCategoryOperationTypes() );
        inWriter.addIntMatrixParameter( "precedence_safety_buffer", _ilogModelConfiguration.getPrecedenceSafetyBuffers() );
        inWriter.addIntMatrixParameter( "crane_feasible_job_array", getCraneFeasibility() );
        inWriter.addIntMatrixParameter( "ijob_ranked", getMoveSequences() );
        inWriter.addIntArrayParameter( "lJob_due", getReadyTimeWindowLowerBounds() );
        inWriter.addIntArrayParameter( "uJob_due", getReadyTimeWindowUpperBounds() );
        inWriter.addStringVectorParameter( "operTypes", getOperationTypes() );
        inWriter.addStringVectorParameter( "transferTypes", getTruckTransferTypes() );
        inWriter.addIntMatrixParameter( "wfArray", _ilogModelConfiguration.getOperationalMoveChains() );
        inWriter.addIntMatrixParameter( "operPenalties", getOperationalPenalties() );
        inWriter.addIntArrayParameter( "transfer_kind_assignments", getMoveTruckTransferTypes() );
        inWriter.addIntMatrixParameter( "truckPenalties", getMoveDelayPenalties() );
        inWriter.addIntArrayParameter( "ongoing_job", getOngoingMoves() );
        inWriter.addIntArrayParameter( "ongoing_move_estimate", getOngoingMoveCompletionTimeEstimates() );
        inWriter.addIntArrayParameter("contTTimes", getMoveTransferTimes() );
        inWriter.addIntMatrixParameter("moveOffset", getMoveOffsets() );
        inWriter.addIntParameter("uSockets", getSocketCount() );
        inWriter.addIntArrayParameter("bay_orig", getOriginSockets() );
        inWriter.addIntArrayParameter("bay_dest", getDestinationSockets() );
        inWriter.addIntArrayParameter("adjustedTargetTime", getAdjustedTargetTimes() );
        inWriter.addNumberArrayParameter("excessLatePenalty", getExcessLatePenalties() );
        inWriter.addNamedTupleParameter("deadlines", getMoveDeadlines() );
    }

    /**
     * Get the count of moves in the imminent horizon of the current problem
     *
     * @return the count of interest
     */
    protected int getMoveCount() {
        int count = 0;

        for( IAscMove move : _model.getMoves() ) {
            if (move.getTimeHorizon() == ControlAscTimeHorizonEnum.IMMINENT) {
                count++;
            }
        }

        return count;
    }

    /**
     * Get the length of the immenent horizon being considered in the current snapshot
     *
     * @return the horizon duration in seconds
     */
    protected int getImminentHorizonLength() {
        IImminentHorizonCalculator c = (IImminentHorizonCalculator) _calculators.getByName(IImminentHorizonCalculator.NAME_KEY);
        return c.getImminentHorizonDuration();
    }

    /**
     * Get the current count of move categories
     *
     * @return the count of move categories
     */
    protected int getMoveCategoryCount() {
        return _model.getMoveCategories().size();
    }

    /**
     * Get the count of the different move operations in the snapshot
     *
     * @return the move operation count
     */
    protected int getMoveOperationTypeCount() {
        // Sum the operations of each move's workflow
        int count = 0;

        for( IAscMove move : _model.getMoves() ) {
            IMoveWorkflow workflow = move.getMoveWorkflow();
            count += workflow.getOperations().size();
        }

        return count;
    }

    /**
     * Get the count of operation types handled by the solver
     *
     * @return the count of operation types
     */
    protected int getOperationTypeCount() {
        return _model.getOperationTypes().size();
    }

    /**
     * Get the count of the different truck transfer types
     *
     * @return the count of transfer types
     */
    protected int getTruckTransferTypeCount() {
        return _model.getTransferTypes().size();
    }

    /**
     * Get one move category per move for the move instances in the current problem
     *
     * @return the move categories for each move instance
     */
    protected int[] getMoveCategoryPerMove() {
        IndexSet<IAscMove> moves = _model.getMoves();

        int[] moveCategories = new int[moves.size()];

        for( IAscMove move : moves ) {
            // The move's slot holds getIndex() of its category, not the category's zero-based
            // index.
            moveCategories[move.getZeroBasedIndex()] = move.getMoveCategory().getIndex();
        }

        return moveCategories;
    }

    /**
     * Get the duration (in seconds) of every move instance as performed by every crane instance
     *
     * @return the duration matrix
     */
    protected int[][] getMoveDurationsPerCrane() {
        IndexSet<IAscWorker> workers = _model.getWorkers();
        IndexSet<IAscMove> moves = _model.getMoves();

        int[][] ladenDurations = new int[workers.size()][moves.size()];

        IMoveTimeCalculator<IAscWorker, IAscMove> calculator = (IMoveTimeCalculator)_calculators.getByName( IMoveTimeCalculator.NAME_KEY );

        for( IAscWorker worker : workers ) {
            for( IAscMove move : moves ) {
                // If the move is already in progress, then the difference between the current time and the end time
                // for the move should be used.  If this value comes out as negative, then some hefty drift has occurred.
                if (move.isMoveInProgress()) {
                    int remainingSeconds = AscSchedulerUtils.getRelativeTimeSecondsNotNegative( move.getEndTime(), _snapshotTime );

                    // Limit to avoid the handling of 0 values.
                    remainingSeconds = Math.max(1, remainingSeconds);

                    ladenDurations[worker.getZeroBasedIndex()][move.getZeroBasedIndex()] = remainingSeconds;
                    continue;
                }

                double liftTime =  calculator.getLiftTime( worker, move );
                double ladenTime = calculator.getLadenCarryTime( worker, move );
                double setTime =   calculator.getSetTime( worker, move );

                // The sum is truncated, not rounded. For example, 12.4 + 30.9 + 8.8 = 52.1 gives
                // 52.
                int duration = (int) ( liftTime + ladenTime + setTime );

                // Limit to avoid any 0 values.
                duration = Math.max( 1, duration );

                ladenDurations[worker.getZeroBasedIndex()][move.getZeroBasedIndex()] = duration;
            }
        }

        return ladenDurations;
    }

    /**
     * Get the unladen travel times for each crane to perform each move
     *
     * @return matrix of unladen travel times
     */
    protected int[][][] getUnladenTravelTimes() {
        // The result is indexed as [crane][from move][to move], with one square matrix per crane.
        int[][][] times = new int[_model.getWorkers().size()][][];

        for( IAscWorker worker : _model.getWorkers() ) {
            times[worker.getZeroBasedIndex()] = getUnladenTravelTimesForWorker( worker );
        }

        return times;
    }

    /**
     * Calculate the unladen travel times for the specific worker to perform each move
     *
     * @param inWorker the worker the unladen travel is to be calculated
     * @return the unladen travel time matrix
     */
    protected int[][] getUnladenTravelTimesForWorker( IAscWorker inWorker ) {
        IndexSet<IAscMove> moves = _model.getMoves();

        int[][] unladenDurations = new int[moves.size()][moves.size()];

        IMoveTimeCalculator<IAscWorker, IAscMove> calculator = (IMoveTimeCalculator)_calculators.getByName( IMoveTimeCalculator.NAME_KEY );

        for( IAscMove moveFrom : moves ) {
            for( IAscMove moveTo : moves ) {
                double totalUnladenTime;

                // Off-diagonal cells hold travel from the end of one move to the start of the
                // next. Each diagonal cell instead holds travel from the crane's last known
                // waypoint to that move's start, which is the cost if the move comes first.
                if (moveFrom != moveTo) {
                    totalUnladenTime = calculator.getUnladenTravelTime(inWorker, moveFrom, moveTo);
                } else {
                    totalUnladenTime = calculator.getUnladenTravelTime( inWorker, inWorker.getLastKnownWaypoint(), moveTo.getStartWaypoint() );
                }

                // Limit to avoid any 0 values.
                totalUnladenTime = Math.max( 1, totalUnladenTime );

                // The first index of the result is the origin move and the second is the
                // destination move.
                unladenDurations[moveFrom.getZeroBasedIndex()][moveTo.getZeroBasedIndex()] = (int)totalUnladenTime;
            }
        }

        return unladenDurations;
    }

    protected int[][] getEmptyUnladenTravelDuration() {
        IndexSet<IAscMove> moves = _model.getMoves();

        return new int[moves.size()][moves.size()];
    }

    /**
     * Get the matrix of moves with precedence relations
     *
     * @return the move precedence matrix
     */
    protected int[][] getMovePrecedence() {
        AscMovePrecedenceTree tree = (AscMovePrecedenceTree)_calculators.getByName( IPrecedenceTree.NAME_KEY );

        IndexSet<IAscMove> moves = _model.getMoves();
        int[][] precedenceMatrix = new int[moves.size()][moves.size()];

        for( IAscMove dependentMove : moves ) {
            for( IAscMove precedingMove : moves ) {
                // Only direct precedence relations are recorded, not transitive ones. Rows are
                // dependent moves and columns are the moves that must precede them, so prec[d][p]
                // = 1 means p precedes d.
                boolean hasPrecedence = tree.hasDirectPrecedenceRelation( precedingMove, dependentMove );
                precedenceMatrix[dependentMove.getZeroBasedIndex()][precedingMove.getZeroBasedIndex()] = hasPrecedence ? 1 : 0;
            }
        }

        return precedenceMatrix;
    }

    /**
     * Get the matrix identifying if a specific crane can execute a specific move
     *
     * @return the feasibility matrix
     */
    protected int[][] getCraneFeasibility() {
        IndexSet<IAscWorker> workers = _model.getWorkers();
        IndexSet<IAscMove> moves = _model.getMoves();

        IMoveTimeCalculator<IAscWorker, IAscMove> calculator = (IMoveTimeCalculator)_calculators.getByName( IMoveTimeCalculator.NAME_KEY );

        int[][] craneFeasibility = new int[workers.size()][moves.size()];

        for( IAscWorker worker : workers ) {
            for( IAscMove move : moves ) {
                craneFeasibility[worker.getZeroBasedIndex()][move.getZeroBasedIndex()] = calculator.isAssignable( worker, move ) ? 1 : 0;
            }
        }

        return craneFeasibility;
    }

    /**
     * Get the matrex identifying the ordering for worker moves
     *
     * @return the move ordering matrix
     */
    protected int[][] getMoveSequences() {
        IndexSet<IAscWorker> workers = _model.getWorkers();
        IndexSet<IAscMove> moves = _model.getMoves();

        int[][] moveSequences = new int[workers.size()][moves.size()];

        for( IAscWorker worker : workers ) {
            // Each crane's row lists getIndex() of its assigned moves in assignment order,
            // starting at column 0. Columns past the last assigned move stay 0. A crane with more
            // assigned moves than there are moves in the model would overrun its row.
            List<IAscMove> assignedMoves = worker.getAssignedMoves();
            for( int i = 0; i < assignedMoves.size(); i++ ) {
                moveSequences[worker.getZeroBasedIndex()][i] = assignedMoves.get( i ).getIndex();
            }
        }

        return moveSequences;
    }

    /**
     * Get the time window lower bound for each move in the current problem
     *
     * @return the time window lower bounds
     */
    protected int[] getReadyTimeWindowLowerBounds() {
        ITimeWindowCalculator<IAscMove> calculator = (ITimeWindowCalculator)_calculators.getByName( ITimeWindowCalculator.NAME_KEY );
        IndexSet<IAscMove> moves = _model.getMoves();

        int[] lowerBounds = new int[moves.size()];

        for( IAscMove move : moves ) {
            Date readyDate = calculator.getReadyTime( move );

            // Unlike the durations, no floor is applied to these relative times.
            int readyTimeSeconds = AscSchedulerUtils.getRelativeTimeSeconds( readyDate, _snapshotTime );
            lowerBounds[move.getZeroBasedIndex()] = readyTimeSeconds;
        }

        return lowerBounds;
    }

    /**
     * Get the time window upper bound for each move in the current problem
     *
     * @return the time window upper bounds
     */
    protected int[] getReadyTimeWindowUpperBounds() {
        ITimeWindowCalculator<IAscMove> calculator = (ITimeWindowCalculator)_calculators.getByName( ITimeWindowCalculator.NAME_KEY );
        IndexSet<IAscMove> moves = _model.getMoves();

        int[] upperBounds = new int[moves.size()];

        for( IAscMove move : moves ) {
            Date dueDate = calculator.getDueTime( move );
            // No floor is applied here either; the value is taken as the helper returns it.
            int dueTimeSeconds = AscSchedulerUtils.getRelativeTimeSeconds( dueDate, _snapshotTime );
            upperBounds[move.getZeroBasedIndex()] = dueTimeSeconds;
        }

        return upperBounds;
    }

    /**
     * Get mapping from Ilog operation indexing to external reference names
     *
     * @return the operation type mapping
     */
    protected String[] getOperationTypes() {
        IndexSet<IAscOperationType> types = _model.getOperationTypes();

        String[] operationTypes = new String[types.size()];

        for( IAscOperationType operation : types ) {
            // Each name is placed at its type's zero-based index. The solver's position for an
            // operation type can then be mapped back to its name key.
            operationTypes[operation.getZeroBasedIndex()] = operation.getNameKey();
        }

        return operationTypes;
    }

    /**
     * Get mapping from Ilog truck transfer type indexing to external reference names
     *
     * @return the truck transfer type mapping
     */
    protected String[] getTruckTransferTypes() {
        IndexSet<ITransferType> types = _model.getTransferTypes();

        String[] transferTypes = new String[types.size()];

        for( ITransferType type : types ) {
            // Each name is placed at its type's zero-based index, so solver positions map back to
            // transfer type name keys.
            transferTypes[type.getZeroBasedIndex()] = type.getNameKey();
        }

        return transferTypes;
    }


    /**
     * Get the transfer type assignments for each move
     *
     * @return the the transfer type assignment for each move
     */
    protected int[] getMoveTruckTransferTypes() {
        IndexSet<IAscMove> moves = _model.getMoves();
        int[] transferAssignments = new int[moves.size()];

        for( IAscMove move : moves ) {
            transferAssignments[move.getZeroBasedIndex()] = move.getTransferType().getIndex();
        }

        return transferAssignments;
    }

    /**
     * Get the ongoing move for each worker currently executing a move
     *
     * @return ongoing move instance for the worker, if there is one
     */
    protected int[] getOngoingMoves() {
        IndexSet<IAscWorker> workers = _model.getWorkers();
        int[] ongoingMoves = new int[workers.size()];

        for( IAscWorker worker : workers ) {
            IAscMove move = worker.getCurrentMove();

            // 0 is written for a crane with no current move. Real entries hold getIndex() of the
            // move, not its zero-based index.
            ongoingMoves[worker.getZeroBasedIndex()] = (move == null) ? 0 : move.getIndex();
        }

        return ongoingMoves;
    }

    /**
     * Get the seconds until the current ongoing move will be completed for each worker
     *
     * @return the completion time estimates for each worker
     */
    protected int[] getOngoingMoveCompletionTimeEstimates() {
        IndexSet<IAscWorker> workers = _model.getWorkers();
        int[] moveCompletionTimes = new int[workers.size()];

        for( IAscWorker worker : workers ) {
            // This value is measured from the worker's start time to the snapshot time.
            int remainingSeconds = AscSchedulerUtils.getRelativeTimeSecondsNotNegative( worker.getStartTime(), _snapshotTime );

            moveCompletionTimes[worker.getZeroBasedIndex()] = remainingSeconds;
        }

        return moveCompletionTimes;
    }

    /**
     * Get the time (in seconds) at which a container handled by the move becomes available for assignment to an
     * outside service (e.g. a truck)
     *
     * @return the inter-change times for the moves
     */
    protected int[] getMoveTransferTimes() {
        IndexSet<IAscMove> moves = _model.getMoves();
        int[] moveTransferTimes = new int[moves.size()];

        for( IAscMove move : moves ) {
            int transferTimeInSeconds = 0;

            Date transportInterchangeTime = move.getTransportInterchangeTime();

            // The result stays 0 when the move has no interchange time or its transfer type is
            // NO_TRANSFER. The NotZero helper is used for the other moves, so that a real transfer
            // time is kept apart from that 0.
            if( transportInterchangeTime != null &&
                !ControlHorizTransferTypeEnum.NO_TRANSFER.equals( move.getTransferType().getEnum() ) ) {
                transferTimeInSeconds = AscSchedulerUtils.getRelativeTimeSecondsNotZero( transportInterchangeTime, _snapshotTime );
            }

            moveTransferTimes[move.getZeroBasedIndex()] = transferTimeInSeconds;
        }

        return moveTransferTimes;
    }

    /**
     * Get the matrix of offsets calculated for moves which would come within X of each other
     */
    protected int[][] getMoveOffsets() {
        return _collisionCalculator.getMoveOffsetMatrix();
    }

    /**
     * Get the count of sockets targeted by moves in the snapshot
     *
     * @return the count of interest
     */
    protected int getSocketCount() {
        ISocketCalculator calculator = (ISocketCalculator)_calculators.getByName( ISocketCalculator.NAME_KEY );
        return calculator.getSocketCount();
    }

    protected int[] getOriginSockets(){
        ISocketCalculator calculator = (ISocketCalculator)_calculators.getByName( ISocketCalculator.NAME_KEY);
        IndexSet<IAscMove> moves = _model.getMoves();
        int[] originSockets = new int[moves.size()];

        for(IAscMove move : moves){
            // The origin socket comes from the move's start waypoint. The destination socket comes
            // from its end waypoint.
            originSockets[move.getZeroBasedIndex()] = calculator.getSocketFor(move.getStartWaypoint());
        }
        return originSockets;
    }

    protected int[] getDestinationSockets(){
        ISocketCalculator calculator = (ISocketCalculator)_calculators.getByName( ISocketCalculator.NAME_KEY);
        IndexSet<IAscMove> moves = _model.getMoves();
        int[] destinationSockets = new int[moves.size()];

        for(IAscMove move : moves){
            destinationSockets[move.getZeroBasedIndex()] = calculator.getSocketFor(move.getEndWaypoint());
        }
        return destinationSockets;
    }

    /**
     * Get the count of move workflow types
     *
     * @return the count of move workflow types
     */
    protected int getWorkflowCount() {
        return _model.getMoveWorkflows().size();
    }

    /**
     * Get the workflow type assignments for each move
     *
     * @return the workflow type assignments for each move
     */
    protected int[] getMoveWorkflows() {
        IndexSet<IAscMove> moves = _model.getMoves();
        int moveCount = moves.size();

        int[] moveWorkflows = new int[moveCount];

        for( IAscMove move : moves ) {
            moveWorkflows[move.getZeroBasedIndex()] = move.getMoveWorkflow().getIndex();
        }

        return moveWorkflows;
    }

    /**
     * Get the intra-stack move instances which have a deadline, each paired with that deadline
     *
     * @return the move deadlines in seconds relative to the snapshot time
     */
    protected Number[][] getMoveDeadlines() {
        List<Number[]> tuples = new LinkedList<>();

        for( IAscMove move : _model.getMoves() ) {
            // Only intra-stack moves that carry a deadline produce a tuple. If there are none, the
            // result is an empty array.
            if( move.isIntraStackMove() && move.getIntrastackDeadline() != null ) {

                Number[] duplex = new Number[2];

                // Each tuple is (getIndex() of the move, seconds from the snapshot time to its
                // deadline). Tuples follow the iteration order of the model's moves.
                duplex[0] = move.getIndex();
                duplex[1] = AscSchedulerUtils.getRelativeTimeSecondsNotZero( move.getIntrastackDeadline(), _snapshotTime );

                tuples.add( duplex );
            }
        }

        return tuples.toArray(new Number[tuples.size()][]);
    }

    int[] getAdjustedTargetTimes() {
        int numOfMoves = _model.getMoves().size();
        int[] arr = new int[numOfMoves];
        IAscImminentPenaltyCalculator calculator = (IAscImminentPenaltyCalculator)_calculators.getByName( IAscImminentPenaltyCalculator.NAME_KEY );
        for(IAscMove move : _model.getMoves()){
            int moveIndex = move.getZeroBasedIndex();
            // Values are taken from the penalty calculator without conversion and stored by the
            // move's zero-based index.
            arr[moveIndex] =  calculator.getAdjustedTargetTime(move);
        }
        return arr;
    }

    double[] getExcessLatePenalties() {
        int numOfMoves = _model.getMoves().size();
        double[] arr = new double[numOfMoves];
        IAscImminentPenaltyCalculator calculator = (IAscImminentPenaltyCalculator)_calculators.getByName( IAscImminentPenaltyCalculator.NAME_KEY );
        for(IAscMove move : _model.getMoves()){
            int moveIndex = move.getZeroBasedIndex();
            // The calculator returns a Number, which is widened to a double here. This array is
            // written with the number writer rather than the int writer.
            arr[moveIndex] =  calculator.getExcessLatenessPenalty(move).doubleValue();
        }
        return arr;
    }

    int[][] getOperationalPenalties(){
        IAscImminentPenaltyCalculator calculator = (IAscImminentPenaltyCalculator)_calculators.getByName( IAscImminentPenaltyCalculator.NAME_KEY );
        IndexSet<IAscMoveCategory> moveCategories = _model.getMoveCategories();
        int numCategories = moveCategories.size();
        IndexSet<IAscOperationType> operations = _model.getOperationTypes();
        int operationTypeCount = operations.size();
        int[][] penalties = new int[numCategories][operationTypeCount];

        for(IAscMoveCategory category : moveCategories){
            int categoryIndex = category.getZeroBasedIndex();

            IMoveWorkflow workflow = getWorkflow(category);
            // Categories with no matching workflow keep an all-zero row.
            if (workflow == null) {
                // IGNORING categories that do not match a workflow
                continue;
            }
            List<IAscOperationType> categoryOperTypes = workflow.getOperations();

            // The column is the operation's position within the category's workflow, not its index
            // among all operation types. A workflow with 3 operations fills columns 0 to 2 of its
            // row, and the rest of the row stays 0.
            for(int operationIndex = 0; operationIndex < categoryOperTypes.size(); operationIndex++){
                IAscOperationType operationType = categoryOperTypes.get(operationIndex);
                Number penalty = calculator.getOperationalPenalty(category, operationType);
                // A null penalty becomes 0. Non-null values are truncated by intValue().
                penalties[categoryIndex][operationIndex] = penalty == null? 0 : penalty.intValue();
            }
        }

        // The Ongoing row is zeroed last, which overrides any penalties set for it in the loop
        // above.
        IAscMoveCategory ongoingMoveCategory = moveCategories.findByNameKey("Ongoing");
        if (ongoingMoveCategory != null) {
            int ongoingCategoryIndex = ongoingMoveCategory.getZeroBasedIndex();
            penalties[ongoingCategoryIndex] = new int[operationTypeCount];
        }

        return penalties;
    }

    int[][] getMoveDelayPenalties(){
        IAscImminentPenaltyCalculator calculator = (IAscImminentPenaltyCalculator)_calculators.getByName( IAscImminentPenaltyCalculator.NAME_KEY );
        IndexSet<IAscMoveCategory> moveCategories = _model.getMoveCategories();
        int numCategories = moveCategories.size();
        int transferTypeCount = _model.getTransferTypes().size();

        int[][] penalties = new int[numCategories][transferTypeCount];
        for(IAscMoveCategory category : moveCategories){
            int categoryIndex = category.getZeroBasedIndex();

            // Transfer types are walked by their index-set index, from the base index up to and
            // including size(). Each result is stored by the type's zero-based index, so columns
            // follow getZeroBasedIndex() and not the loop counter.
            for(int transferTypeIndex = _model.getTransferTypes().getBaseIndex(); transferTypeIndex <= _model.getTransferTypes().size(); transferTypeIndex++){
                ITransferType transferType = _model.getTransferTypes().getByIndex(transferTypeIndex);
                Number penalty = calculator.getMoveDelayPenalty(category, transferType);
                int arrayIndex = transferType.getZeroBasedIndex();
                penalties[categoryIndex][arrayIndex] = penalty == null? 0 : penalty.intValue();
            }
        }

        // The Ongoing row is replaced with zeros after the loop. Whatever penalties were computed
        // for that category are discarded.
        IAscMoveCategory ongoingMoveCategory = moveCategories.findByNameKey("Ongoing");
        if (ongoingMoveCategory != null) {
            int ongoingCategoryIndex = ongoingMoveCategory.getZeroBasedIndex();
            penalties[ongoingCategoryIndex] = new int[transferTypeCount];
        }

        return penalties;
    }

    /**
     * Gets the workflow associated with the input category, or <tt>null</tt> if not found.
     *
     * @param inCategory <tt>IAscMoveCategory</tt> to search for.
     * @return Associated <tt>IMoveWorkflow</tt>, or <tt>null</tt> if not found.
     */
    @Nullable
    IMoveWorkflow getWorkflow( IAscMoveCategory inCategory ) {
        // The Ongoing category is paired by name key with the Ongoing workflow. The result may be
        // null if no such workflow exists.
        IAscMoveCategory ongoingMoveCategory = _model.getMoveCategories().findByNameKey("Ongoing");
        if (ongoingMoveCategory != null && ongoingMoveCategory.equals(inCategory)) {
            return _model.getMoveWorkflows().findByNameKey("Ongoing");
        }

        // Other categories are matched by the name of their CHE instruction type against workflow
        // name keys. The first matching workflow wins. The method returns null if the property is
        // absent or no workflow matches.
        CheInstructionTypeEnum instructionType = (CheInstructionTypeEnum)
                inCategory.getOptionalProperty( "CHE_INSTRUCTION_TYPE_ENUM" );

        if (instructionType == null) {
            return null;
        }

        for (IMoveWorkflow workflow : _model.getMoveWorkflows()) {
            if (instructionType.getName().equals(workflow.getNameKey())) {
                return workflow;
            }
        }

        return null;
    }

}
