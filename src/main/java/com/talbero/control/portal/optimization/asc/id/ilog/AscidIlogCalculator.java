/*
 * Turns one ASC problem snapshot into the named scalars, vectors and matrices an ilog optimisation
 * model reads, and plugs itself into the ilog snapshot framework as its own single input
 * calculator. The framework hands it a data source writer, and customRead then fills the writer
 * from the snapshot's model, its named calculators and the configuration provider. Every per-move
 * array is addressed by each move's zero-based index, and every per-crane structure has exactly
 * two rows. When only one worker exists, the second row or matrix is zero-filled to stand for a
 * missing second crane. All times are whole seconds relative to the snapshot time taken once at
 * construction.
 */
package com.talbero.control.portal.optimization.asc.id.ilog;

import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.calculators.IAscCalculators;
import com.talbero.control.portal.optimization.asc.calculators.IImminentCollisionCalculator;
import com.talbero.control.portal.optimization.asc.calculators.IImminentHorizonCalculator;
import com.talbero.control.portal.optimization.asc.calculators.IMovePrecedenceTree;
import com.talbero.control.portal.optimization.asc.calculators.IMoveTimeCalculator;
import com.talbero.control.portal.optimization.asc.calculators.ISocketCalculator;
import com.talbero.control.portal.optimization.asc.calculators.ITimeWindowCalculator;
import com.talbero.control.portal.optimization.asc.id.IAscidConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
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
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Builds a list of parameters from an asc snapshot using the custom read method,
 * which bridges the ASC snapshot to the ilog open script.
 */
@SuppressWarnings("UseOfSystemOutOrSystemErr")
public class AscidIlogCalculator implements IIlogInputCalculator, IIlogSnapshot {

	/**
	 * Used by acceptDataSource to echo every written parameter at DEBUG level.
	 */
	protected static final Logger LOGGER = Logger.getLogger(AscidIlogCalculator.class);

	/**
	 * Every other model-derived field is read from this snapshot once, in the constructor.
	 */
	protected final IAscProblemSnapshot _snapshot; //given
	protected final IAscModel _model; //calced
	protected final IAscCalculators _calculators; //custom calcs

	protected final Date _snapshotTime; //computed
	protected final IAscidConfigurationProvider _configProvider; //all the magic numbers

	/**
	 * Defaults to on; it only affects acceptDataSource calls made after it is changed.
	 */
	protected boolean _logOutputEnabled = true;

	/**
	 * Looked up and cast once here and shared by the collision count, offset, intercept and slope
	 * getters. The other calculators are looked up again on each call.
	 */
	protected final IImminentCollisionCalculator _collisionCalculator;

	/**
	 * Takes the model, calculators and snapshot time from the given snapshot.
	 *
	 * @param inSnapshot       snapshot wrapper
	 * @param inConfigProvider configuration provider
	 */
	public AscidIlogCalculator(IAscProblemSnapshot inSnapshot, IAscidConfigurationProvider inConfigProvider) {
		// The model, the calculators and the snapshot time all come from this snapshot, so they
		// describe the same moment.
		_snapshot = inSnapshot;
		_model = _snapshot.getModel();
		_calculators = _snapshot.getCalculators();
		_snapshotTime = _model.getSnapshotTime();
		_configProvider = inConfigProvider;
		// The cast fails at construction if the entry under this key has another type.
		_collisionCalculator = (IImminentCollisionCalculator) _calculators.getByName(IImminentCollisionCalculator.NAME_KEY);
	}

	public void setLogOutputEnabled(boolean inEnabled) {
		_logOutputEnabled = inEnabled;
	}

	/**
	 * No configuration calculators, so only the input calculator below takes part.
	 */
	public List<ISnapshotCalculator> getConfigurationCalculators() {
		return Collections.emptyList();
	}

	public List<IIlogInputCalculator> getInputCalculators() {
		// The object is its own and only input calculator. The framework therefore reaches
		// customRead through acceptDataSource.
		return Collections.singletonList((IIlogInputCalculator) this);
	}

	public List<IIlogSolutionCalculator> getSolutionCalculators() {
		return Collections.emptyList();
	}

	/**
	 * Left empty because all input is pushed through acceptDataSource.
	 */
	public void acceptCellRangeFeeder(@NotNull CellRangeIterator inCellRangeFeeder) {
	}

	/**
	 * The only entry point that writes data. With logging enabled, the writer is wrapped so each
	 * parameter is logged and then passed on to the original writer.
	 */
	public void acceptDataSource(@NotNull IIlogDataSourceWriter inDataSource) {
		if (_logOutputEnabled) {
			inDataSource = new LoggedDataSourceWriter(inDataSource, LOGGER, Level.DEBUG);
		}
		customRead(inDataSource);
	}

	public void acceptElementParser(@NotNull IIlogElementParser inElementParser) {
	}

	/**
	 * No data type is reported; the other framework queries below answer with fixed values.
	 */
	public SnapshotCalculatorDataTypeEnum getCalculatorDataType() {
		return null;
	}

	public String getCalculatorName() {
		return AscidIlogCalculator.class.getName();
	}

	public boolean isValid() {
		return true;
	}

	public void validateData(AssertionCollector inCollector, ISnapshotCalculatorSetting inSetting) {
	}

	/**
	 * Always reports data as present, since all input comes from the snapshot held in the fields.
	 */
	public boolean isDataNotNull() {
		return true;
	}

	/**
	 * Writes all parameters the ilog model needs from the snapshot.
	 * Many constants that rely on configuration come from the configuration provider, rather than from the snapshot or calculators.
	 *
	 * @param inWriter the ilog writer
	 */
	@SuppressWarnings({"AnonymousInnerClass", "OverlyLongMethod"})
	protected void customRead(IIlogDataSourceWriter inWriter) {
		//configuration.mod:
		inWriter.addIntParameter("uCranes", _configProvider.getCraneCount());
		// Buffers, the crane count and the other configuration parameters come straight from the
		// provider, not from the snapshot.
		inWriter.addIntParameter("ongoing_uncertainty_buffer", _configProvider.getOngoingUncertaintyBuffer());
		inWriter.addIntParameter("collision_uncertainty_buffer", _configProvider.getCollisionUncertaintyBuffer());
		inWriter.addIntParameter("interfSafetyThreshold", _configProvider.getInterferenceSafetyBuffer());

		//dataLoad_TS.mod
		inWriter.addIntParameter("uJobs", getMoveCount());
		inWriter.addIntParameter("uHorizon", getImminentHorizonLength());
		inWriter.addIntParameter("uKinds", getMoveCategoryCount());
		inWriter.addIntParameter("uMoves", getMoveOperationTypeCount());
		inWriter.addIntParameter("uTypes", getOperationTypeCount());
		inWriter.addIntParameter("uCollisions", getPossibleCollisionCount());
		inWriter.addIntParameter("uInteractions", getTruckTransferTypeCount());
		// Per-move arrays below share one column order: column k belongs to the move whose
		// zero-based index is k.
		inWriter.addIntArrayParameter("job_kinds", getMoveCategoryPerMove());
		inWriter.addIntMatrixParameter("dur", getMoveDurationsPerCrane());
		inWriter.addIntMatrixParameter("tt1", getUnladenTravelDurationsForCrane1());
		inWriter.addIntMatrixParameter("tt2", getUnladenTravelDurationsForCrane2());
		inWriter.addIntMatrixParameter("prec", getMovePrecedence());
		inWriter.addIntMatrixParameter("prec_move_matrix", _configProvider.getPrecedingMoveCategoryOperationTypes());
		inWriter.addIntMatrixParameter("succ_move_matrix", _configProvider.getSucceedingMoveCategoryOperationTypes());
		inWriter.addIntMatrixParameter("precedence_safety_buffer", _configProvider.getPrecedenceSafetyBuffers());
		inWriter.addIntMatrixParameter("crane_feasible_job_array", getCraneFeasibility());
		inWriter.addIntMatrixParameter("ijob_ranked", getMoveSequences());
		inWriter.addIntArrayParameter("lJob_due", getReadyTimeWindowLowerBounds());
		inWriter.addIntArrayParameter("uJob_due", getReadyTimeWindowUpperBounds());
		inWriter.addStringVectorParameter("operTypes", getOperationTypes());
		inWriter.addStringVectorParameter("transferTypes", getTruckTransferTypes());
		inWriter.addIntMatrixParameter("wfArray", _configProvider.getOperationalMoveChains());
		inWriter.addIntMatrixParameter("operPenalties", _configProvider.getOperationalPenalties());
		inWriter.addIntArrayParameter("transfer_kind_assignments", getMoveTruckTransferTypes());
		// The penalty matrix is built by the provider from the model's transfer types, so its
		// shape follows those types.
		inWriter.addIntMatrixParameter("truckPenalties", _configProvider.getMoveDelayPenalties(_model.getTransferTypes()));
		inWriter.addIntArrayParameter("ongoing_job", getOngoingMoves());
		inWriter.addIntArrayParameter("ongoing_move_estimate", getOngoingMoveCompletionTimeEstimates());
		inWriter.addIntArrayParameter("contTTimes", getMoveTransferTimes());
		inWriter.addIntMatrixParameter("moveOffset", getMoveOffsets());
		inWriter.addIntMatrixParameter("collisionOffset", getCraneCollisionOffsets());
		inWriter.addNumberMatrixParameter("collInter", getCraneCollisionIntercepts());
		inWriter.addNumberMatrixParameter("collSlopeWS", getCraneCollisionSlopeForCrane1());
		inWriter.addNumberMatrixParameter("collSlopeLS", getCraneCollisionSlopeForCrane2());
		inWriter.addIntMatrixParameter("idle_length_cut_off", getCraneIdleCutOff());
		// The socket count is written just before the origin and destination arrays that hold
		// socket numbers.
		inWriter.addIntParameter("uSockets", getSocketCount());
		inWriter.addIntArrayParameter("bay_orig", getOriginSockets());
		inWriter.addIntArrayParameter("bay_dest", getDestinationSockets());
		inWriter.addIntArrayParameter("task_IDs", getTaskIds());
	}

	protected int getMoveCount() {
		// Every move in the model is counted, matching the size of the per-move arrays.
		return _model.getMoves().size();
	}

	/**
	 * The cast fails at call time if the calculator stored under this key has another type.
	 */
	protected int getImminentHorizonLength() {
		IImminentHorizonCalculator c = (IImminentHorizonCalculator) _calculators.getByName(IImminentHorizonCalculator.NAME_KEY);
		return c.getImminentHorizonDuration();
	}

	/**
	 * Each workflow counts as one move category, and getMoveCategoryPerMove refers to workflows by
	 * their index.
	 */
	protected int getMoveCategoryCount() {
		return _model.getMoveWorkflows().size();
	}

	/**
	 * Adds up the operations in each move's own workflow, so two moves sharing one workflow are
	 * both counted. For example, three moves whose workflows have 2 operations each give 6. This
	 * is also the size of the square slope matrix built when there is no second crane.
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
	 * Stores each move's workflow index, not its zero-based index, so the values follow the
	 * workflows' own numbering.
	 */
	protected int[] getMoveCategoryPerMove() {
		IndexSet<IAscMove> moves = _model.getMoves();
		int[] moveCategories = new int[moves.size()];

		for (IAscMove move : moves) {
			moveCategories[move.getZeroBasedIndex()] = move.getMoveWorkflow().getIndex();
		}

		return moveCategories;
	}

	/**
	 * Builds a two-row matrix, one row per crane, of laden duration per move. A move already in
	 * progress gets that crane's remaining seconds; any other move gets lift time plus laden carry
	 * time.
	 */
	protected int[][] getMoveDurationsPerCrane() {
		IndexSet<IAscWorker> workers = _model.getWorkers();
		IndexSet<IAscMove> moves = _model.getMoves();
		int[][] ladenDurations = new int[2][moves.size()];

		IMoveTimeCalculator<IAscWorker, IAscMove> calculator = (IMoveTimeCalculator) _calculators.getByName(IMoveTimeCalculator.NAME_KEY);

		for (IAscWorker worker : workers) {
			for (IAscMove move : moves) {

				if (move.isMoveInProgress()) {

					// The time value is estimated time to completion for the current move
					int remainingSeconds = AscSchedulerUtils.getRelativeTimeSecondsNotNegative(worker.getStartTime(), _snapshotTime);

					// ensure at least 1s
					remainingSeconds = Math.max(1, remainingSeconds);

					ladenDurations[worker.getZeroBasedIndex()][move.getZeroBasedIndex()] = remainingSeconds;

				} else {
					double liftTime = calculator.getLiftTime(worker, move);
					double ladenTime = calculator.getLadenCarryTime(worker, move);

					// The sum is truncated once, not each part separately. For example, 12.6 +
					// 20.7 = 33.3 gives 33, and 0.4 + 0.3 = 0.7 gives 0, which the next step lifts
					// to 1.
					int duration = (int) (liftTime + ladenTime);

					// ensure at least 1s
					duration = Math.max(1, duration);

					ladenDurations[worker.getZeroBasedIndex()][move.getZeroBasedIndex()] = duration;
				}
			}
		}

		// The row is replaced only after the loop; for a single worker, the loop writes only row
		// 0.
		if (workers.size() == 1) {
			// second row (crane 2) needs to be ALL zeros to represent no crane 2
			ladenDurations[1] = new int[moves.size()];
		}

		return ladenDurations;
	}

	/**
	 * The first crane is the worker at the set's base index, whatever that base index is.
	 */
	protected int[][] getUnladenTravelDurationsForCrane1() {
		IndexSet<IAscWorker> workers = _model.getWorkers();
		int baseIndex = workers.getBaseIndex();
		IAscWorker crane1 = workers.getByIndex(baseIndex);
		return getUnladenTravelDuration(crane1);
	}

	/**
	 * The second crane is the worker one past the base index. Without one, an all-zero matrix of
	 * the same moves-by-moves size is written.
	 */
	protected int[][] getUnladenTravelDurationsForCrane2() {
		IndexSet<IAscWorker> workers = _model.getWorkers();

		if (workers.size() > 1) {
			int baseIndex = workers.getBaseIndex() + 1;
			IAscWorker crane2 = workers.getByIndex(baseIndex);
			return getUnladenTravelDuration(crane2);
		} else {
			return getEmptyUnladenTravelDuration();
		}
	}

	/**
	 * Returns a square matrix indexed [from][to]. An off-diagonal cell is the from-move's set time
	 * plus unladen travel to the to-move. For example, set 8.5 and travel 30.9 give (int) 39.4 =
	 * 39.
	 */
	protected int[][] getUnladenTravelDuration(IAscWorker inWorker) {
		IndexSet<IAscMove> moves = _model.getMoves();
		int[][] unladenDurations = new int[moves.size()][moves.size()];
		IMoveTimeCalculator<IAscWorker, IAscMove> calculator = (IMoveTimeCalculator) _calculators.getByName(IMoveTimeCalculator.NAME_KEY);

		for (IAscMove moveFrom : moves) {
			for (IAscMove moveTo : moves) {
				if (moveFrom != moveTo) {
					double moveFromSetTime = calculator.getSetTime(inWorker, moveFrom);
					double moveToUnladenTime = calculator.getUnladenTravelTime(inWorker, moveFrom, moveTo);
					unladenDurations[moveFrom.getZeroBasedIndex()][moveTo.getZeroBasedIndex()] = (int) (moveFromSetTime + moveToUnladenTime);
				} else {
					// A diagonal cell is the crane's trip from its last known waypoint to the
					// move's start. This is the cost of making the move the crane's first job.
					double moveUnladenTime = calculator.getUnladenTravelTime(inWorker, inWorker.getLastKnownWaypoint(), moveTo.getStartWaypoint());
					//noinspection NumericCastThatLosesPrecision
					unladenDurations[moveFrom.getZeroBasedIndex()][moveTo.getZeroBasedIndex()] = (int) moveUnladenTime;
				}
			}
		}

		return unladenDurations;
	}

	protected int[][] getEmptyUnladenTravelDuration() {
		IndexSet<IAscMove> moves = _model.getMoves();
		return new int[moves.size()][moves.size()];
	}

	/**
	 * Rows are dependent moves and columns are preceding moves. If move 0 must come before move 2,
	 * then cell [2][0] is 1. The diagonal is also queried, so the tree's answer for a move paired
	 * with itself decides that cell.
	 */
	protected int[][] getMovePrecedence() {
		IMovePrecedenceTree tree = (IMovePrecedenceTree) _calculators.getByName(IMovePrecedenceTree.NAME_KEY);
		IndexSet<IAscMove> moves = _model.getMoves();
		int[][] precedenceMatrix = new int[moves.size()][moves.size()];

		for (IAscMove dependentMove : moves) {
			for (IAscMove precedingMove : moves) {
				boolean hasPrecedence = tree.hasPrecedenceRelation(precedingMove, dependentMove);

				precedenceMatrix[dependentMove.getZeroBasedIndex()][precedingMove.getZeroBasedIndex()] = hasPrecedence ? 1 : 0;
			}
		}
		return precedenceMatrix;
	}

	/**
	 * A cell is 1 when the calculator allows that crane to take that move, and 0 otherwise. The
	 * rows are sized for two cranes.
	 */
	protected int[][] getCraneFeasibility() {
		IndexSet<IAscWorker> workers = _model.getWorkers();
		IndexSet<IAscMove> moves = _model.getMoves();
		IMoveTimeCalculator<IAscWorker, IAscMove> calculator = (IMoveTimeCalculator) _calculators.getByName(IMoveTimeCalculator.NAME_KEY);

		int[][] craneFeasibility = new int[2][moves.size()];

		for (IAscWorker worker : workers) {
			for (IAscMove move : moves) {
				craneFeasibility[worker.getZeroBasedIndex()][move.getZeroBasedIndex()] = calculator.isAssignable(worker, move) ? 1 : 0;
			}
		}

		if (workers.size() == 1) {
			// second row (crane 2) needs to be ALL zeros to represent no crane 2
			craneFeasibility[1] = new int[moves.size()];
		}
		return craneFeasibility;
	}

	/**
	 * Row r lists crane r's assigned moves in assignment order as move indices. Slots past the end
	 * of the list stay 0, so a crane with 2 of 5 moves gives, for example, [m1, m2, 0, 0, 0].
	 */
	protected int[][] getMoveSequences() {
		IndexSet<IAscWorker> workers = _model.getWorkers();
		IndexSet<IAscMove> moves = _model.getMoves();
		int[][] moveSequences = new int[2][moves.size()];

		for (IAscWorker worker : workers) {
			List<IAscMove> assignedMoves = worker.getAssignedMoves();
			// The row length equals the move count, so a crane's list longer than the number of
			// moves would overflow the row.
			for (int i = 0; i < assignedMoves.size(); i++) {
				moveSequences[worker.getZeroBasedIndex()][i] = assignedMoves.get(i).getIndex();
			}
		}

		if (workers.size() == 1) {
			// second row (crane 2) needs to be ALL zeros to represent no crane 2
			moveSequences[1] = new int[moves.size()];
		}
		return moveSequences;
	}

	/**
	 * The lower bound is each move's ready time in seconds relative to the snapshot. It uses the
	 * plain relative-time helper, unlike the NotNegative and NotZero variants used elsewhere.
	 */
	protected int[] getReadyTimeWindowLowerBounds() {
		ITimeWindowCalculator<IAscMove> calculator = (ITimeWindowCalculator) _calculators.getByName(ITimeWindowCalculator.NAME_KEY);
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
	 * The upper bound is each move's due time relative to the snapshot, converted the same way as
	 * the lower bounds so the two arrays line up.
	 */
	protected int[] getReadyTimeWindowUpperBounds() {
		ITimeWindowCalculator<IAscMove> calculator = (ITimeWindowCalculator) _calculators.getByName(ITimeWindowCalculator.NAME_KEY);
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
	 * Name keys are placed by zero-based index, so position k names the operation type that
	 * integer matrices refer to at column k.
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
	 * Same layout as the operation types: position k holds the name key of the transfer type with
	 * zero-based index k.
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
	 * Stores the transfer type's index, not its zero-based index, for each move.
	 */
	protected int[] getMoveTruckTransferTypes() {
		IndexSet<IAscMove> moves = _model.getMoves();
		int[] transferAssignments = new int[moves.size()];

		for (IAscMove move : moves) {
			transferAssignments[move.getZeroBasedIndex()] = move.getTransferType().getIndex();
		}

		return transferAssignments;
	}

	/**
	 * A two-slot array, one per crane, holding the index of the move it is doing. 0 marks a crane
	 * with no current move, and a missing second crane also stays 0.
	 */
	protected int[] getOngoingMoves() {
		IndexSet<IAscWorker> workers = _model.getWorkers();
		int[] ongoingMoves = new int[2];

		for (IAscWorker worker : workers) {
			IAscMove move = worker.getCurrentMove();
			ongoingMoves[worker.getZeroBasedIndex()] = (move == null) ? 0 : move.getIndex();
		}

		return ongoingMoves;
	}

	/**
	 * Each worker's value comes from its start time, whether or not it has a current move. This is
	 * the same calculation the in-progress branch of getMoveDurationsPerCrane uses.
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
	 * A move gets a transfer time only when it has an interchange time and its transfer type is
	 * not NO_TRANSFER. Otherwise its slot keeps 0.
	 */
	protected int[] getMoveTransferTimes() {
		IndexSet<IAscMove> moves = _model.getMoves();
		int[] moveTransferTimes = new int[moves.size()];

		for (IAscMove move : moves) {
			int transferTimeInSeconds = 0;

			Date transportInterchangeTime = move.getTransportInterchangeTime();
			if ((transportInterchangeTime != null) && !ControlHorizTransferTypeEnum.NO_TRANSFER.equals(move.getTransferType().getEnum())) {
				// This uses the NotZero relative-time helper, unlike the ready and due windows.
				transferTimeInSeconds = AscSchedulerUtils.getRelativeTimeSecondsNotZero(transportInterchangeTime, _snapshotTime);
			}

			moveTransferTimes[move.getZeroBasedIndex()] = transferTimeInSeconds;
		}

		return moveTransferTimes;
	}

	/**
	 * The collision matrices below come unchanged from the calculator cached in the constructor.
	 */
	protected int[][] getMoveOffsets() {
		return _collisionCalculator.getMoveOffsetMatrix();
	}

	protected int[][] getCraneCollisionOffsets() {
		return _collisionCalculator.getCollisionOffsetMatrix();
	}

	protected double[][] getCraneCollisionIntercepts() {
		return _collisionCalculator.getInterceptMatrix();
	}

	// for workside
	protected double[][] getCraneCollisionSlopeForCrane1() {
		IndexSet<IAscWorker> workers = _model.getWorkers();
		int index = workers.getBaseIndex();
		IAscWorker crane1 = workers.getByIndex(index);
		return _collisionCalculator.getSlopeMatrixForWorker(crane1);
	}

	// for landside
	protected double[][] getCraneCollisionSlopeForCrane2() {
		// Without a second worker, this returns a zero matrix sized by the summed operation count.
		// It does not return null, so the parameter is always written.
		IndexSet<IAscWorker> workers = _model.getWorkers();

		if (workers.size() > 1) {
			int index = workers.getBaseIndex() + 1;
			IAscWorker crane2 = workers.getByIndex(index);
			return _collisionCalculator.getSlopeMatrixForWorker(crane2);
		} else {
			// we have no crane 2
			int count = getMoveOperationTypeCount();
			return new double[count][count];
		}
	}

	/**
	 * The raw calculator type returns a double for each crane and move, and the cast truncates it
	 * to whole seconds. Rows are sized for two cranes, matching the other per-crane matrices.
	 */
	protected int[][] getCraneIdleCutOff() {
		IMoveTimeCalculator calculator = (IMoveTimeCalculator) _calculators.getByName(IMoveTimeCalculator.NAME_KEY);
		IndexSet<IAscWorker> workers = _model.getWorkers();
		IndexSet<IAscMove> moves = _model.getMoves();
		int[][] craneIdleCutoffMatrix = new int[2][moves.size()];

		for (IAscWorker worker : workers) {
			for (IAscMove move : moves) {
				int idleCutoffValue = (int) calculator.getCraneIdleCutoffTime(worker, move);
				craneIdleCutoffMatrix[worker.getZeroBasedIndex()][move.getZeroBasedIndex()] = idleCutoffValue;
			}
		}

		if (workers.size() == 1) {
			// second row (crane 2) needs to be ALL zeros to represent no crane 2
			craneIdleCutoffMatrix[1] = new int[moves.size()];
		}

		return craneIdleCutoffMatrix;
	}

	protected int getSocketCount() {
		// The socket calculator is looked up on each call here and in the two socket getters
		// below.
		ISocketCalculator calculator = (ISocketCalculator) _calculators.getByName(ISocketCalculator.NAME_KEY);
		return calculator.getSocketCount();
	}

	/**
	 * Maps each move's start waypoint to its socket number, giving the origin socket for that
	 * move's column.
	 */
	protected int[] getOriginSockets() {
		ISocketCalculator calculator = (ISocketCalculator) _calculators.getByName(ISocketCalculator.NAME_KEY);
		IndexSet<IAscMove> moves = _model.getMoves();
		int[] originSockets = new int[moves.size()];

		for (IAscMove move : moves) {
			originSockets[move.getZeroBasedIndex()] = calculator.getSocketFor(move.getStartWaypoint());
		}

		return originSockets;
	}

	/**
	 * The end-waypoint counterpart of getOriginSockets, giving the destination socket per move.
	 */
	protected int[] getDestinationSockets() {
		ISocketCalculator calculator = (ISocketCalculator) _calculators.getByName(ISocketCalculator.NAME_KEY);
		IndexSet<IAscMove> moves = _model.getMoves();
		int[] destinationSockets = new int[moves.size()];

		for (IAscMove move : moves) {
			destinationSockets[move.getZeroBasedIndex()] = calculator.getSocketFor(move.getEndWaypoint());
		}

		return destinationSockets;
	}

	/**
	 * One entry per move, each left at 0 as allocated.
	 */
	protected int[] getTaskIds() {
		IndexSet<IAscMove> moves = _model.getMoves();
		return new int[moves.size()];
	}
}
