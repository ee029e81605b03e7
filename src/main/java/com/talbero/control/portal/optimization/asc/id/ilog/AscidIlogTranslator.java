/*
 * Translates an ASC problem snapshot into the named parameters an ILOG solver model reads, and
 * registers itself as its own single input calculator so the solver hands it the data-source
 * writer. acceptDataSource is the entry point: it optionally wraps the writer in a DEBUG logging
 * decorator and then customRead writes scalars, arrays, matrices, string vectors and a tuple set
 * in a fixed order. Each getter reads moves, workers, categories, operation and transfer types and
 * workflows from the model, plus named calculators from the snapshot's registry, and places
 * per-move values at each move's zero-based index. Times become seconds relative to the snapshot
 * time captured at construction. Crane data uses two-row matrices, with the second row zero-filled
 * when only one worker exists.
 */
package com.talbero.control.portal.optimization.asc.id.ilog;

import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.control.business.asc.AscSchedulerUtils;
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

public class AscidIlogTranslator implements IIlogInputCalculator, IIlogSnapshot {

	/**
	 * Written to only through the LoggedDataSourceWriter wrapper, and only when log output has
	 * been enabled.
	 */
	protected static final Logger LOGGER = Logger.getLogger(AscidIlogTranslator.class);
	
    /**
     * The snapshot supplies both the model and the calculator registry; the constructor derives
     * _model and _calculators from it once.
     */
    protected final IAscProblemSnapshot _snapshot;
	protected final IAscModel           _model;
	protected final IAscCalculators     _calculators;
	/**
	 * Reference instant for every relative time below: ready, due, end, start, interchange and
	 * deadline times are all converted to seconds measured from it.
	 */
	protected final Date                _snapshotTime;
	protected final IAscidIlogModelConfiguration _ilogModelConfiguration;
	/**
	 * Read only inside acceptDataSource, so it must be set before the solver calls that method to
	 * have any effect.
	 */
	protected       boolean             _logOutputEnabled = false;
	/**
	 * Looked up once in the constructor and shared by the collision count, offset, intercept and
	 * slope getters.
	 */
	protected final IImminentCollisionCalculator _collisionCalculator;
	protected final IAscConfigurationProvider _configProvider;
	
    
	/**
	 * All lookups happen eagerly here, so the snapshot's model and calculator registry, including
	 * the imminent collision calculator, must already be populated when the translator is built.
	 */
	public AscidIlogTranslator(IAscProblemSnapshot inSnapshot, IAscidIlogModelConfiguration inILogModelConfiguration, IAscConfigurationProvider inConfigProvider) {
				
		_snapshot = inSnapshot;
		_model = _snapshot.getModel();
		_calculators = _snapshot.getCalculators();
		_snapshotTime = _model.getSnapshotTime();
		_ilogModelConfiguration = inILogModelConfiguration;
		_collisionCalculator = _calculators.getByName(IImminentCollisionCalculator.NAME_KEY);
		_configProvider = inConfigProvider;
		
	}
	
	
	public void setLogOutputEnabled(boolean inEnabled) {
		_logOutputEnabled = inEnabled;
	}
		
	@Override
	public List<ISnapshotCalculator> getConfigurationCalculators() {
		return Collections.emptyList();
	}
	
	@Override
	public List<IIlogInputCalculator> getInputCalculators() {
		// Returning this instance as the only input calculator is what makes the solver call
		// acceptDataSource on it and so trigger customRead.
		return Collections.<IIlogInputCalculator>singletonList(this);
	}

	@Override
	public List<IIlogSolutionCalculator> getSolutionCalculators() {
		return Collections.emptyList();
	}

	@Override
	public void acceptCellRangeFeeder(@NotNull CellRangeIterator inCellRangeFeeder) {
		// NOOP
	}
	
	@Override
	public void acceptDataSource(@NotNull IIlogDataSourceWriter inDataSource) {
		IIlogDataSourceWriter dataSource = inDataSource;
		if (_logOutputEnabled) {
			dataSource = new LoggedDataSourceWriter(inDataSource, LOGGER, Level.DEBUG);
		}
		customRead(dataSource);
	}

	@Override
	public void acceptElementParser(@NotNull IIlogElementParser inElementParser) {
		// NOOP - we do not parse elements
	}
	
	@Override
	public SnapshotCalculatorDataTypeEnum getCalculatorDataType() {
		return null;
	}
	
	@Override
	public String getCalculatorName() {
		return AscidIlogTranslator.class.getName();
	}
	
	@Override
	public boolean isValid() {
		return true;
	}
	
	@Override
	public void validateData(AssertionCollector inCollector, ISnapshotCalculatorSetting inSetting) {
	}
		
	@Override
	public boolean isDataNotNull() {
		return true;
	}
    	    
	/**
	 * Scalar sizes are written first, and the arrays and matrices that follow are sized to agree
	 * with them, for example every per-move array has length uJobs. The string keys are the
	 * parameter names the solver model binds to. Several matrices, such as the move chains and
	 * safety buffers, are taken from the model configuration unchanged.
	 */
	protected void customRead(IIlogDataSourceWriter inWriter) {
		inWriter.addIntParameter("uCranes",	_ilogModelConfiguration.getCraneCount());
		inWriter.addIntParameter("ongoing_uncertainty_buffer", _ilogModelConfiguration.getOngoingUncertaintyBuffer());
		inWriter.addIntParameter("collision_uncertainty_buffer", _ilogModelConfiguration.getCollisionUncertaintyBuffer());
		inWriter.addIntParameter("interfSafetyThreshold", _ilogModelConfiguration.getInterferenceSafetyBuffer());
		inWriter.addIntParameter("uJobs", getMoveCount());		
		inWriter.addIntParameter("uHorizon", getImminentHorizonLength());		
		inWriter.addIntParameter("uKinds", getMoveCategoryCount()); 
		// uMoves is the total number of workflow operations over all moves, not the number of
		// moves; uJobs carries the move count.
		inWriter.addIntParameter("uMoves", getMoveOperationTypeCount()); 
		inWriter.addIntParameter("uTypes", getOperationTypeCount()); 
		inWriter.addIntParameter("uCollisions", getPossibleCollisionCount());
		inWriter.addIntParameter("uInteractions", getTruckTransferTypeCount());
		inWriter.addIntParameter("uWorkflows", getWorkflowCount());
		
		inWriter.addIntArrayParameter("job_kinds", getMoveCategoryPerMove());
		inWriter.addIntMatrixParameter("dur", getMoveDurationsPerCrane());
		inWriter.addIntMatrixParameter("tt1", getUnladenTravelDurationsForCrane1());
		inWriter.addIntMatrixParameter("tt2", getUnladenTravelDurationsForCrane2());
		inWriter.addIntMatrixParameter("prec", getMovePrecedence());
		inWriter.addIntArrayParameter("job_workflow", getMoveWorkflows());
		inWriter.addIntMatrixParameter("prec_move_matrix", _ilogModelConfiguration.getPrecedingMoveCategoryOperationTypes());
		inWriter.addIntMatrixParameter("succ_move_matrix", _ilogModelConfiguration.getSucceedingMoveCategoryOperationTypes());
		inWriter.addIntMatrixParameter("precedence_safety_buffer", _ilogModelConfiguration.getPrecedenceSafetyBuffers());
		// This and the other crane-indexed matrices have two rows, one per crane, selected by the
		// worker's zero-based index.
		inWriter.addIntMatrixParameter("crane_feasible_job_array", getCraneFeasibility());
		inWriter.addIntMatrixParameter("ijob_ranked", getMoveSequences());
		inWriter.addIntArrayParameter("lJob_due", getReadyTimeWindowLowerBounds());
		inWriter.addIntArrayParameter("uJob_due", getReadyTimeWindowUpperBounds());	
		inWriter.addStringVectorParameter("operTypes", getOperationTypes());
		inWriter.addStringVectorParameter("transferTypes", getTruckTransferTypes());
		inWriter.addIntMatrixParameter("wfArray", _ilogModelConfiguration.getOperationalMoveChains());
		inWriter.addIntMatrixParameter("operPenalties", getOperationalPenalties());
		inWriter.addIntArrayParameter("transfer_kind_assignments", getMoveTruckTransferTypes());
		inWriter.addIntMatrixParameter("truckPenalties", getMoveDelayPenalties());
		inWriter.addIntArrayParameter("ongoing_job", getOngoingMoves());
		inWriter.addIntArrayParameter("ongoing_move_estimate", getOngoingMoveCompletionTimeEstimates());
		inWriter.addIntArrayParameter("contTTimes",	getMoveTransferTimes());
		inWriter.addIntMatrixParameter("moveOffset", getMoveOffsets());
		inWriter.addIntMatrixParameter("collisionOffset", getCraneCollisionOffsets());
		// Collision intercepts and slopes are fractional, so they go through the number-matrix
		// writer rather than the int one.
		inWriter.addNumberMatrixParameter("collInter", getCraneCollisionIntercepts());
		inWriter.addNumberMatrixParameter("collSlopeWS", getCraneCollisionSlopeForCrane1());
		inWriter.addNumberMatrixParameter("collSlopeLS", getCraneCollisionSlopeForCrane2());
		inWriter.addIntMatrixParameter("idle_length_cut_off", getCraneIdleCutOff());
		inWriter.addIntParameter("uSockets", getSocketCount());
		inWriter.addIntArrayParameter("bay_orig", getOriginSockets());
		inWriter.addIntArrayParameter("bay_dest", getDestinationSockets());
		inWriter.addIntArrayParameter("task_IDs", getTaskIds());
		inWriter.addIntArrayParameter("adjustedTargetTime", getAdjustedTargetTimes());
		inWriter.addNumberArrayParameter("excessLatePenalty", getExcessLatePenalties());
		// One tuple per intrastack move that has a deadline, so the tuple set may be empty.
		inWriter.addNamedTupleParameter("deadlines", getMoveDeadlines());
	}
	
	protected int getMoveCount() {
		// Every move in the model is counted, matching the size of the per-move arrays.
		return _model.getMoves().size();
	}
	
	/**
	 * The horizon duration is passed through exactly as the imminent horizon calculator reports
	 * it.
	 */
	protected int getImminentHorizonLength() {
		IImminentHorizonCalculator c = _calculators.getByName(IImminentHorizonCalculator.NAME_KEY);
		return c.getImminentHorizonDuration();
	}
	
	protected int getMoveCategoryCount() {
		return _model.getMoveCategories().size();
	}
	
	/**
	 * Sums the operation counts of each move's workflow; three moves whose workflows have 2, 3 and
	 * 2 operations give 7. The single-crane slope fallback reuses this total as its matrix size.
	 */
	protected int getMoveOperationTypeCount() { 
		int count = 0;
		for (IAscMove move : _model.getMoves()) {
			IMoveWorkflow workflow = move.getMoveWorkflow();
			count += workflow.getOperations().size();
		}
		return count;
	}
	
	protected int getOperationTypeCount() {
		return _model.getOperationTypes().size();
	}
	
	protected int getPossibleCollisionCount() {
		return _collisionCalculator.getCollisionCount();
	}
		
	protected int getTruckTransferTypeCount() {
		return _model.getTransferTypes().size();
	}

	/**
	 * Stores the category's getIndex value, not its zero-based index, at the move's zero-based
	 * position.
	 */
	protected int[] getMoveCategoryPerMove() {
		// Get the move categories per move.
		IndexSet<IAscMove> moves = _model.getMoves();
		int[] moveCategories = new int[moves.size()];
		for (IAscMove move : moves) {
			moveCategories[move.getZeroBasedIndex()] = move.getMoveCategory().getIndex();
		}
		return moveCategories;
	}
	
	
	/**
	 * Row is the worker's zero-based index and column the move's. Moves not in progress get lift
	 * time plus laden carry time, truncated to whole seconds and raised to at least 1; lift 12.7
	 * plus carry 30.6 gives 43, and a total of 0.4 gives 0 and then 1.
	 */
	protected int[][] getMoveDurationsPerCrane() {		
		
		// Get the move duration per crane.
		IndexSet<IAscWorker> workers = _model.getWorkers();
		IndexSet<IAscMove> moves = _model.getMoves();
		int[][] ladenDurations = new int[2][moves.size()];

		IMoveTimeCalculator<IAscWorker, IAscMove> calculator = _calculators.getByName(IMoveTimeCalculator.NAME_KEY);
		
		for (IAscWorker worker : workers) {			
			for (IAscMove move : moves) {
				
				/* For "in progress" moves the duration is the length of time that the move is still going to
				 * consume (its calculated completion time, or "endTime", minus the snapshot time). If that is
				 * less than 1 then we simply set it to 1.
				 */ 
				if (move.isMoveInProgress()) {
					// The not-negative conversion turns an end time already past into 0, and the
					// max then lifts it to 1; an end 5 s before the snapshot yields 1, an end 40 s
					// after yields 40.
					int remainingSeconds = AscSchedulerUtils.getRelativeTimeSecondsNotNegative(move.getEndTime(), _snapshotTime);
					remainingSeconds = Math.max(1, remainingSeconds);
					ladenDurations[worker.getZeroBasedIndex()][move.getZeroBasedIndex()] = remainingSeconds;
					// In-progress moves skip the calculator entirely, so their duration is
					// identical for both cranes.
					continue;
				}
				
				double liftTime = calculator.getLiftTime(worker, move);
				double ladenTime = calculator.getLadenCarryTime(worker, move);
				double durationInSeconds = liftTime + ladenTime;
				int duration = (int)durationInSeconds;
				duration = Math.max(1, duration);
				ladenDurations[worker.getZeroBasedIndex()][move.getZeroBasedIndex()] = duration;
			}
		}
		// With a single worker, row 1 is set to all zeros so the solver still sees a second crane
		// row.
		if (workers.size() == 1) {
			ladenDurations[1] = new int[moves.size()];
		}
		return ladenDurations;		
	}
	
	
	/*
	 * Returns the unladen travel duration from a dependent move to a preceding
	 * move for crane worker 1
	 */
	protected int[][] getUnladenTravelDurationsForCrane1() {
		// get the first worker.
		IndexSet<IAscWorker> workers = _model.getWorkers();
		// Crane 1 is the worker at the set's base index, whatever that base is.
		int baseIndex = workers.getBaseIndex();
		IAscWorker crane1 = workers.getByIndex(baseIndex);
		return getUnladenTravelDuration(crane1);		
	}

	/*
	 * Returns the unladen travel duration from a dependent move to a preceding
	 * move for crane worker 2
	 */
	protected int[][] getUnladenTravelDurationsForCrane2() {
		IndexSet<IAscWorker> workers = _model.getWorkers();
		if (workers.size() > 1) {
			// Crane 2 is the worker one past the base index, which exists only when the set holds
			// more than one worker.
			int baseIndex = workers.getBaseIndex() + 1;
			IAscWorker crane2 = workers.getByIndex(baseIndex);
			return getUnladenTravelDuration(crane2);
		} else {
			// A single crane still yields a square move-by-move matrix, so tt2 has the same shape
			// as tt1.
			return getEmptyUnladenTravelDuration();
		}
	}

	
	/*
	 * Returns the unladen travel durations in seconds.
	 * If there are less than 1 seconds for that unladen travel time, it is set to 1.
	 * Between different moves the set time of the source move is added to the unladen travel time.
	 * For a move to itself the travel time from the worker's last known waypoint to the move's start is used.
	*/
	protected int[][] getUnladenTravelDuration(IAscWorker inWorker) {

		IndexSet<IAscMove> moves = _model.getMoves();
		int[][] unladenDurations = new int[moves.size()][moves.size()];
		
		IMoveTimeCalculator<IAscWorker, IAscMove> calculator = _calculators.getByName(IMoveTimeCalculator.NAME_KEY);

		for (IAscMove moveFrom : moves) {
			for (IAscMove moveTo : moves) {
				double totalUnladenTime = 0.0;
				// Reference comparison; each move in the index set is a distinct object, so only
				// the diagonal takes the else branch.
				if (moveFrom != moveTo) {
					double moveFromSetTime = calculator.getSetTime(inWorker, moveFrom);
					double moveToUnladenTime = calculator.getUnladenTravelTime(inWorker, moveFrom, moveTo);
					totalUnladenTime = moveFromSetTime + moveToUnladenTime; 
				} else {
					// The diagonal carries no set time, only travel from where the worker was last
					// known to be to the move's start waypoint.
					totalUnladenTime = calculator.getUnladenTravelTime(inWorker, inWorker.getLastKnownWaypoint(), moveTo.getStartWaypoint());
				}
				totalUnladenTime = Math.max(1, totalUnladenTime);
				unladenDurations[moveFrom.getZeroBasedIndex()][moveTo.getZeroBasedIndex()] = (int)totalUnladenTime;
			}
		}
		return unladenDurations;
	}
	
	/*
	 * Returns an empty unladen tt for when there is only 1 crane
	 */
	protected int[][] getEmptyUnladenTravelDuration() {
		IndexSet<IAscMove> moves = _model.getMoves();
		return new int[moves.size()][moves.size()];
	}
	
	
	/**
	 * @return A matrix such that matrix[a][b] == 1 if move[a] depends directly on move[b], = 0 otherwise.
	 */
	protected int[][] getMovePrecedence() {
		
		// Need the tree to get the dependencies.
		AscMovePrecedenceTree tree = _calculators.getByName(IPrecedenceTree.NAME_KEY);
		
		IndexSet<IAscMove> moves = _model.getMoves();
		int[][] precedenceMatrix = new int[moves.size()][moves.size()];
		for (IAscMove dependentMove : moves) {
			for (IAscMove precedingMove : moves) {
				boolean hasPrecedence = tree.hasDirectPrecedenceRelation(precedingMove, dependentMove);
				precedenceMatrix[dependentMove.getZeroBasedIndex()][precedingMove.getZeroBasedIndex()] = hasPrecedence ? 1 : 0;
			}
		}
		return precedenceMatrix;
	}
	
	/**
	 * Each cell is 1 when the move time calculator reports the move assignable to that crane, else
	 * 0; the second-crane row is all zeros when only one worker exists.
	 */
	protected int[][] getCraneFeasibility() { 
	
		IndexSet<IAscWorker> workers = _model.getWorkers();
		IndexSet<IAscMove> moves = _model.getMoves();

		IMoveTimeCalculator<IAscWorker, IAscMove> calculator = _calculators.getByName(IMoveTimeCalculator.NAME_KEY);

		int[][] craneFeasibility = new int[2][moves.size()];
		for (IAscWorker worker : workers) {
			for (IAscMove move : moves) {
				craneFeasibility[worker.getZeroBasedIndex()][move.getZeroBasedIndex()] = calculator.isAssignable(worker, move) ? 1 : 0;
			}
		}
		if (workers.size() == 1) {
			craneFeasibility[1] = new int[moves.size()];
		}
		return craneFeasibility;		
	}
	
	/**
	 * Each crane row lists the getIndex values of its assigned moves in assignment order, starting
	 * at column 0; columns beyond the assigned count stay 0. A crane with moves 5 and 2 assigned
	 * gets 5, 2, 0, 0, and so on.
	 */
	protected int[][] getMoveSequences() {
		IndexSet<IAscWorker> workers = _model.getWorkers();
		IndexSet<IAscMove> moves = _model.getMoves();
		int[][] moveSequences = new int[2][moves.size()];
		for (IAscWorker worker : workers) {
			List<IAscMove> assignedMoves = worker.getAssignedMoves();
			for (int i = 0; i < assignedMoves.size(); i++) {
				moveSequences[worker.getZeroBasedIndex()][i] = assignedMoves.get(i).getIndex();
			}
		}
		if (workers.size() == 1) {
			moveSequences[1] = new int[moves.size()];
		}
		return moveSequences;
	}
	
	/**
	 * Uses the plain relative conversion, not the not-negative or not-zero variants used elsewhere
	 * in this class.
	 */
	protected int[] getReadyTimeWindowLowerBounds() {
		ITimeWindowCalculator<IAscMove> calculator = _calculators.getByName(ITimeWindowCalculator.NAME_KEY);
		IndexSet<IAscMove> moves = _model.getMoves();
		int[] lowerBounds = new int[moves.size()];
		
		for (IAscMove move : moves) {
			Date readyDate = calculator.getReadyTime(move);			
			int readyTimeSeconds = AscSchedulerUtils.getRelativeTimeSeconds(readyDate, _snapshotTime);						
			lowerBounds[move.getZeroBasedIndex()] = readyTimeSeconds;
		}
		return lowerBounds;
	}
	
	/**
	 * Due times use the same plain relative conversion as the lower bounds, so both bounds share
	 * one reference point.
	 */
	protected int[] getReadyTimeWindowUpperBounds() {
		ITimeWindowCalculator<IAscMove> calculator = _calculators.getByName(ITimeWindowCalculator.NAME_KEY);
		IndexSet<IAscMove> moves = _model.getMoves();
		int[] upperBounds = new int[moves.size()];
		
		for (IAscMove move : moves) {
			Date dueDate = calculator.getDueTime(move);
			int dueTimeSeconds = AscSchedulerUtils.getRelativeTimeSeconds(dueDate, _snapshotTime);			
			upperBounds[move.getZeroBasedIndex()] = dueTimeSeconds;
		}
		return upperBounds;
	}
	
	/**
	 * Names land at each operation type's zero-based position, so position i in operTypes lines up
	 * with operation type index i in other inputs.
	 */
	protected String[] getOperationTypes() {
		IndexSet<IAscOperationType> types = _model.getOperationTypes();
		String[] operationTypes = new String[types.size()];
		
		for (IAscOperationType operation : types) {
			operationTypes[operation.getZeroBasedIndex()] = operation.getNameKey();
		}
		return operationTypes;
	}
	
	/**
	 * Same positional layout as operation types, keyed by each transfer type's zero-based index.
	 */
	protected String[] getTruckTransferTypes() {
		IndexSet<ITransferType> types = _model.getTransferTypes();
		String[] transferTypes = new String[types.size()];
		
		for (ITransferType type : types) {
			transferTypes[type.getZeroBasedIndex()] = type.getNameKey();
		}
		return transferTypes;
	}
	
	/**
	 * Stores each move's transfer type getIndex value at the move's zero-based position.
	 */
	protected int[] getMoveTruckTransferTypes() {
		
		IndexSet<IAscMove> moves = _model.getMoves();
		int[] transferAssignments = new int[moves.size()];
		for(IAscMove move : moves) {
			transferAssignments[move.getZeroBasedIndex()] = move.getTransferType().getIndex();
		}
		return transferAssignments;
	}
	
	/**
	 * Two slots, one per crane; each holds the getIndex value of the worker's current move, or 0
	 * when the worker has none.
	 */
	protected int[] getOngoingMoves() {
		IndexSet<IAscWorker> workers = _model.getWorkers();
		int[] ongoingMoves = new int[2];
		for (IAscWorker worker : workers) {
			IAscMove move = worker.getCurrentMove();
			ongoingMoves[worker.getZeroBasedIndex()] = move == null ? 0 : move.getIndex();			
		}
		return ongoingMoves;
	}
	
	/**
	 * Based on the worker's start time, not a move end time, and clipped at 0; a start 20 s after
	 * the snapshot gives 20, one already past gives 0.
	 */
	protected int[] getOngoingMoveCompletionTimeEstimates() {
		IndexSet<IAscWorker> workers = _model.getWorkers();
		int[] moveCompletionTimes = new int[2];
		for (IAscWorker worker : workers) {			
			int remainingSeconds = AscSchedulerUtils.getRelativeTimeSecondsNotNegative(worker.getStartTime(), _snapshotTime);
			moveCompletionTimes[worker.getZeroBasedIndex()] = remainingSeconds;
		}
		return moveCompletionTimes;
	}
	
	/**
	 * A move keeps 0 unless it has an interchange time and its transfer type is not NO_TRANSFER;
	 * only then is the not-zero relative conversion applied.
	 */
	protected int[] getMoveTransferTimes() {
		IndexSet<IAscMove> moves = _model.getMoves();		
		int[] moveTransferTimes = new int[moves.size()];
		for (IAscMove move : moves) {	
			int transferTimeInSeconds = 0;
			Date transportInterchangeTime = move.getTransportInterchangeTime(); 	
			if(transportInterchangeTime != null && !ControlHorizTransferTypeEnum.NO_TRANSFER.equals(move.getTransferType().getEnum())) {
				transferTimeInSeconds = AscSchedulerUtils.getRelativeTimeSecondsNotZero(transportInterchangeTime, _snapshotTime); 
			}			
			moveTransferTimes[move.getZeroBasedIndex()] = transferTimeInSeconds;
		}
		return moveTransferTimes;
	}	
	
	/**
	 * Returned as the collision calculator built it; this translator neither copies nor resizes
	 * it.
	 */
	protected int[][] getMoveOffsets(){
		return _collisionCalculator.getMoveOffsetMatrix();
	}
	
	protected int[][] getCraneCollisionOffsets() {		
		return _collisionCalculator.getCollisionOffsetMatrix();
	}	
	
	protected double[][] getCraneCollisionIntercepts() {
		return _collisionCalculator.getInterceptMatrix();
	}
	
	/**
	 * Crane 1 is taken at the base index, matching the choice in
	 * getUnladenTravelDurationsForCrane1.
	 */
	protected double[][] getCraneCollisionSlopeForCrane1() {
		IndexSet<IAscWorker> workers = _model.getWorkers();
		int index = workers.getBaseIndex();
		IAscWorker crane1 = workers.getByIndex(index);
		return _collisionCalculator.getSlopeMatrixForWorker(crane1);
	}
	
	protected double[][] getCraneCollisionSlopeForCrane2() {
		IndexSet<IAscWorker> workers = _model.getWorkers();
		if (workers.size() > 1) {
			int index = workers.getBaseIndex() + 1;
			IAscWorker crane2 = workers.getByIndex(index);
			return _collisionCalculator.getSlopeMatrixForWorker(crane2);
		} else {
			// With one crane, the zero slope matrix is square in the total operation count from
			// getMoveOperationTypeCount.
			int count = getMoveOperationTypeCount();
			return new double[count][count];
		}
	}
	
	/**
	 * Calculator values are truncated to int with no lower clamp, unlike the duration matrices;
	 * the second-crane row is zeroed for a single worker.
	 */
	protected int[][] getCraneIdleCutOff() {
		
		IMoveTimeCalculator calculator = _calculators.getByName(IMoveTimeCalculator.NAME_KEY);
		IndexSet<IAscWorker> workers = _model.getWorkers();
		IndexSet<IAscMove> moves = _model.getMoves();
		int[][] craneIdleCutoffMatrix = new int[2][moves.size()];
		for (IAscWorker worker : workers) {
			for (IAscMove move : moves) {
				int idleCutoffValue = (int)calculator.getCraneIdleCutoffTime(worker, move);				
				craneIdleCutoffMatrix[worker.getZeroBasedIndex()][move.getZeroBasedIndex()] = idleCutoffValue;
			}
		}
		
		if (workers.size() == 1) {
			craneIdleCutoffMatrix[1] = new int[moves.size()];
		}
		
		return craneIdleCutoffMatrix;
	}
	
	protected int getSocketCount() {
		ISocketCalculator calculator = _calculators.getByName(ISocketCalculator.NAME_KEY);
		return calculator.getSocketCount();
	}
	
	/**
	 * Each move's origin socket is the socket the socket calculator assigns to its start waypoint.
	 */
	protected int[] getOriginSockets() {
		ISocketCalculator calculator = _calculators.getByName(ISocketCalculator.NAME_KEY);
		IndexSet<IAscMove> moves = _model.getMoves();
		int[] originSockets = new int[moves.size()];
		for (IAscMove move : moves) {
			originSockets[move.getZeroBasedIndex()] = calculator.getSocketFor(move.getStartWaypoint());
		}
		return originSockets;
	}
	
	/**
	 * Destination sockets mirror getOriginSockets, using each move's end waypoint instead.
	 */
	protected int[] getDestinationSockets() {
		ISocketCalculator calculator = _calculators.getByName(ISocketCalculator.NAME_KEY);
		IndexSet<IAscMove> moves = _model.getMoves();
		int[] destinationSockets = new int[moves.size()];
		for (IAscMove move : moves) {
			destinationSockets[move.getZeroBasedIndex()] = calculator.getSocketFor(move.getEndWaypoint());
		}
		return destinationSockets;
	}
	
	/**
	 * Produces one entry per move, each 0; no per-move value is read.
	 */
	protected int[] getTaskIds() {
		IndexSet<IAscMove> moves = _model.getMoves();
		return new int[moves.size()];
	}
	
	protected int getWorkflowCount() {
		return _model.getMoveWorkflows().size();
	}
	
	/**
	 * Stores each move's workflow getIndex value at the move's zero-based position, consistent
	 * with uWorkflows.
	 */
	protected int[] getMoveWorkflows() {		
		IndexSet<IAscMove> moves = _model.getMoves();
		int moveCount = moves.size();
		int[] moveWorkflows = new int[moveCount];
		for (IAscMove move : moves) {			
			moveWorkflows[move.getZeroBasedIndex()] = move.getMoveWorkflow().getIndex();
		}
		return moveWorkflows;
	}
	
	/**
	 * Only intrastack moves with a non-null deadline produce a tuple, pairing the move's getIndex
	 * value with seconds until the deadline, never zero. A move with index 4 and a deadline 90 s
	 * after the snapshot yields {4, 90}; no qualifying moves yield a zero-length array.
	 */
	protected Number[][] getMoveDeadlines() {
		List<Number[]> tuples = new LinkedList<Number[]>();
		IndexSet<IAscMove> moves = _model.getMoves();
		for (IAscMove move : moves) {
			if (move.isIntraStackMove() && move.getIntrastackDeadline() != null) {
				Number[] duplex = new Number[2];
				// 1-based
				duplex[0] = move.getIndex();
				duplex[1] = AscSchedulerUtils.getRelativeTimeSecondsNotZero(move.getIntrastackDeadline(), _snapshotTime);
				tuples.add(duplex);
			}
		}
		return tuples.toArray(new Number[tuples.size()][]);
	}
	
	/**
	 * One adjusted target time per move, taken as an int directly from the imminent penalty
	 * calculator and stored at the move's zero-based index.
	 */
	int[] getAdjustedTargetTimes() {	
		int numOfMoves = _model.getMoves().size();
		int[] arr = new int[numOfMoves];
		IAscImminentPenaltyCalculator calculator = _calculators.getByName(IAscImminentPenaltyCalculator.NAME_KEY);
		
		for(IAscMove move : _model.getMoves()) {
			int moveIndex = move.getZeroBasedIndex();
			arr[moveIndex] = calculator.getAdjustedTargetTime(move);
		}	
		
		return arr;
	}

	/**
	 * Penalties come back as Number and are widened to double per move.
	 */
	double[] getExcessLatePenalties() {
		int numOfMoves = _model.getMoves().size();
		double[] arr = new double[numOfMoves];
		IAscImminentPenaltyCalculator calculator = _calculators.getByName(IAscImminentPenaltyCalculator.NAME_KEY);
		
		for(IAscMove move : _model.getMoves()) {
			int moveIndex = move.getZeroBasedIndex();
			arr[moveIndex] = calculator.getExcessLatenessPenalty(move).doubleValue();
		}	
		
		return arr;		
	}
	
	// Were this ever extracted to a calculator, one would need a declared dependency on the imminent penalty calculator
	int[][] getOperationalPenalties() {
		
		IAscImminentPenaltyCalculator calculator = _calculators.getByName(IAscImminentPenaltyCalculator.NAME_KEY);
		IndexSet<IAscMoveCategory> moveCategories = _model.getMoveCategories();		
		int numCategories = moveCategories.size();
		
		IndexSet<IAscOperationType> operations = _model.getOperationTypes();
		int operationTypeCount = operations.size();
		int[][] penalties = new int[numCategories][operationTypeCount];
		
		for (IAscMoveCategory category : moveCategories) {
			int categoryIndex = category.getZeroBasedIndex();
			IMoveWorkflow workflow = getWorkflow(category);
			if (workflow == null) {
				continue;
			}
			List<IAscOperationType> categoryOperTypes = workflow.getOperations();
			for (int operationIndex = 0; operationIndex < categoryOperTypes.size(); operationIndex++) {
				IAscOperationType operationType = categoryOperTypes.get(operationIndex);
				Number penalty = calculator.getOperationalPenalty(category, operationType);
				penalties[categoryIndex][operationIndex] = penalty == null? 0 : penalty.intValue();				
			}
		}

		// Insert 0 into any ongoing move category since its operations and workflows are not represented in model.
		IAscMoveCategory ongoingMoveCategory = moveCategories.findByNameKey("Ongoing");
		if (ongoingMoveCategory != null) {
			int ongoingCategoryIndex = ongoingMoveCategory.getZeroBasedIndex();
			penalties[ongoingCategoryIndex] = new int[operationTypeCount];
		}
		return penalties;
	}
	
	// Were this ever extracted to a calculator, one would need a declared dependency on the imminent penalty calculator
	int[][] getMoveDelayPenalties() {
		
		IAscImminentPenaltyCalculator calculator = _calculators.getByName(IAscImminentPenaltyCalculator.NAME_KEY);
		IndexSet<IAscMoveCategory> moveCategories = _model.getMoveCategories();		
		int numCategories = moveCategories.size();

		int transferTypeCount = _model.getTransferTypes().size();
		int[][] penalties = new int[numCategories][transferTypeCount];
		
		for (IAscMoveCategory category : moveCategories) {
			int categoryIndex = category.getZeroBasedIndex();
			for (int transferTypeIndex = _model.getTransferTypes().getBaseIndex(); transferTypeIndex <= _model.getTransferTypes().size(); transferTypeIndex++) {
				ITransferType transferType = _model.getTransferTypes().getByIndex(transferTypeIndex);
				Number penalty = calculator.getMoveDelayPenalty(category, transferType);
				int arrayIndex = transferType.getZeroBasedIndex();
				penalties[categoryIndex][arrayIndex] = penalty == null? 0 : penalty.intValue();
			}
		}

		// Insert 0 into any ongoing move category since its operations and workflows are not represented in model.
		IAscMoveCategory ongoingMoveCategory = moveCategories.findByNameKey("Ongoing");
		if (ongoingMoveCategory != null) {
			int ongoingCategoryIndex = ongoingMoveCategory.getZeroBasedIndex();
			penalties[ongoingCategoryIndex] = new int[transferTypeCount];
		}
		return penalties;
	}

	/**
	 * The category named "Ongoing" maps to the workflow named "Ongoing". Any other category is
	 * matched by comparing the name of its CHE_INSTRUCTION_TYPE_ENUM property with each workflow's
	 * name key, first match winning. Returns null when the property is absent or nothing matches,
	 * which makes getOperationalPenalties leave that category's row at zero.
	 */
	@Nullable
	IMoveWorkflow getWorkflow(IAscMoveCategory inCategory) {

		// Deal with ongoing
		IAscMoveCategory ongoingMoveCategory = _model.getMoveCategories().findByNameKey("Ongoing");
		if (ongoingMoveCategory != null && ongoingMoveCategory.equals(inCategory)) {
			return _model.getMoveWorkflows().findByNameKey("Ongoing");
		}
		
		// Look at the category property
		CheInstructionTypeEnum instructionType = (CheInstructionTypeEnum) inCategory.getOptionalProperty("CHE_INSTRUCTION_TYPE_ENUM");
		if (instructionType == null) {
			return null;
		}

		// Look for the workflow that matches CheInstructionTypeEnum
		for (IMoveWorkflow workflow : _model.getMoveWorkflows()) {
			if (instructionType.getName().equals(workflow.getNameKey())) {
				return workflow;
			}
		}
		
		// Nothing matches
		return null;
	}
	
}
