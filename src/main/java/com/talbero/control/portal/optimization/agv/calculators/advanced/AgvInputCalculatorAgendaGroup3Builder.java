/*
 * Converts the model held in an AGV problem snapshot into the named integer, double and string
 * arrays that the solver's input calculators carry. build calls twelve getter methods in a fixed
 * order. Each getter takes a name, data type and dimension list from its matching setting method,
 * creates an empty calculator, fills it with its set…Data method, validates it against the setting
 * into the shared AssertionCollector, and logs completion. Three of the matrices are derived from
 * configuration calculators the snapshot already holds. The twin precedence step also links pairs
 * of AhtControlAction objects to each other as a side effect.
 */
package com.talbero.control.portal.optimization.agv.calculators.advanced;

import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.AhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.model.IZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.IAgvControlActionBuilder;
import com.talbero.control.portal.optimization.agv.snapshot.IAhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.optimization.portal.api.ilog.IIlogInputCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicDoubleMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicIntVectorCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicStringMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicStringVectorCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 *
 * Builds input calculators for agv job scheduler agenda group 3.
 *
 */
public class AgvInputCalculatorAgendaGroup3Builder implements IAgvInputCalculatorBuilder {
	/**
	 * Returns the twelve calculators in the order they are added. The twin precedence entry is
	 * null when the snapshot is not an AhtProblemSnapshot, so callers must accept a null element.
	 * Every getter reports validation problems into the same inAssertionCollector, which therefore
	 * gathers the findings of all twelve.
	 */
	@Override
	public List<IIlogInputCalculator> build(@NotNull final IAhtJobStepPlanner inJobStepPlanner,
	                                        @NotNull final IAhtProblemSnapshot inSnapshot,
	                                        @NotNull final IAgvControlActionBuilder inControlActionBuilder,
	                                        @NotNull final AssertionCollector inAssertionCollector) {
		// The list is created fresh on each call, so a builder instance keeps no state between
		// builds.
		final List<IIlogInputCalculator> calculators = new ArrayList<>();

		// The name, kind and CHE assignment calculators read only this model, while the others
		// receive the whole snapshot, because some of them look up configuration calculators or
		// control actions on it.
		final IAhtModel model = inSnapshot.getModel();

		//generate the individual calculators and add them to the list.
		calculators.add(getCheNamesInputCalculator(model, inAssertionCollector));
		calculators.add(getJobNamesInputCalculator(model, inAssertionCollector));
		calculators.add(getJobKindsInputCalculator(model, inAssertionCollector));
		// From here on, each getter takes the snapshot rather than the model, since several of
		// them call findCalculator on it.
		calculators.add(getActionStageZoningInputCalculator(inSnapshot, inAssertionCollector));
		calculators.add(getActionPmContributionInputCalculator(inSnapshot, inAssertionCollector));
		calculators.add(getJobStageZoneInputCalculator(inSnapshot, inAssertionCollector));
		// This call must stay before any later step that reads the related-action links on control
		// actions, because those links are set as a side effect of this calculator.
		calculators.add(getTwinJobPrecedenceInputCalculator(inSnapshot, inAssertionCollector));
		calculators.add(getActionTransitionTimeFactorInputCalculator(inSnapshot, inAssertionCollector));
		calculators.add(getActionCheAssignmentWeightInputCalculator(inSnapshot, inAssertionCollector));
		calculators.add(getActionCheAssignmentBudgetInputCalculator(inSnapshot, inAssertionCollector));
		calculators.add(getActionJobAssignmentWeightInputCalculator(inSnapshot, inAssertionCollector));
		calculators.add(getActionJobAssignmentBudgetInputCalculator(inSnapshot, inAssertionCollector));

		return calculators;
	}


	/**
	 * Builds the string vector of worker name keys under the name "cheNames". The data is filled
	 * before validateData, so the validation sees the finished vector.
	 */
	protected IIlogInputCalculator getCheNamesInputCalculator(final IAhtModel inModel,
	                                                          final AssertionCollector inAssertionCollector) {
		final BasicInputCalculatorSetting setting = getCheNamesInputCalculatorSetting();
		final BasicStringVectorCalculator cheNamesCalculator =
				new BasicStringVectorCalculator(setting.getCalculatorName());
		setCheNamesInputCalculatorData(inModel, cheNamesCalculator);
		cheNamesCalculator.validateData(inAssertionCollector, setting);
		LOGGER.debug("Calculator generation completed: " + setting.getCalculatorName());
		return cheNamesCalculator;
	}

	/**
	 * Fills the vector by position in the iteration order of getWorkers(). It does not use each
	 * worker's zero-based index, unlike the matrix methods below. With no workers, it stores an
	 * empty array.
	 */
	protected void setCheNamesInputCalculatorData(final IAhtModel inModel,
	                                              final BasicStringVectorCalculator inCheNamesCalculator) {
		// The array is sized from the same collection it then iterates, so every slot is written.
		final String[] cheNames = new String[inModel.getWorkers().size()];
		int i = 0;
		for (final IAhtWorker worker : inModel.getWorkers()) {
			cheNames[i++] = worker.getNameKey();
		}
		inCheNamesCalculator.setDataAsStringVector(cheNames);
	}

	/**
	 * The name returned here is used both to create the calculator and to log it, so renaming it
	 * changes the key that the solver input is known by. The list names the single dimension the
	 * vector runs along, matching the workers loop.
	 */
	@NotNull
	protected BasicInputCalculatorSetting getCheNamesInputCalculatorSetting() {
		return new BasicInputCalculatorSetting(
				"cheNames",
				SnapshotCalculatorDataTypeEnum.STRING_VECTOR,
				Arrays.asList("workers"),
				3,
				0);
	}


	/**
	 * Same flow as the worker names, but over the model's moves, producing "jobNames".
	 */
	protected IIlogInputCalculator getJobNamesInputCalculator(final IAhtModel inModel,
	                                                          final AssertionCollector inAssertionCollector) {
		final BasicInputCalculatorSetting setting = getJobNamesInputCalculatorSetting();
		final BasicStringVectorCalculator jobNamesCalculator =
				new BasicStringVectorCalculator(setting.getCalculatorName());
		setJobNamesInputCalculatorData(inModel, jobNamesCalculator);
		jobNamesCalculator.validateData(inAssertionCollector, setting);
		LOGGER.debug("Calculator generation completed: " + setting.getCalculatorName());
		return jobNamesCalculator;
	}

	/**
	 * Position i follows the iteration order of getMoves(). An empty move set gives an empty
	 * vector.
	 */
	protected void setJobNamesInputCalculatorData(final IAhtModel inModel,
	                                              final BasicStringVectorCalculator inJobNamesCalculator) {
		final String[] jobNames = new String[inModel.getMoves().size()];
		int i = 0;
		for (final IAhtMove move : inModel.getMoves()) {
			jobNames[i++] = move.getNameKey();
		}
		inJobNamesCalculator.setDataAsStringVector(jobNames);
	}

	/**
	 * The dimension "moves" matches the length of the vector built from getMoves().
	 */
	@NotNull
	protected BasicInputCalculatorSetting getJobNamesInputCalculatorSetting() {
		return new BasicInputCalculatorSetting(
				"jobNames",
				SnapshotCalculatorDataTypeEnum.STRING_VECTOR,
				Arrays.asList("moves"),
				3,
				0);
	}


	/**
	 * Builds, for each move, the index of its move kind within the model's move-kind set.
	 */
	protected IIlogInputCalculator getJobKindsInputCalculator(final IAhtModel inModel,
	                                                          final AssertionCollector inAssertionCollector) {
		final BasicInputCalculatorSetting setting = getJobKindsInputCalculatorSetting();
		// The calculator is created here with a literal name, while validation and the log line
		// use the setting's name. The two strings must stay equal.
		final BasicIntVectorCalculator jobKindsCalculator =
				new BasicIntVectorCalculator("jobKinds");
		setJobKindsInputCalculatorData(inModel, jobKindsCalculator);
		jobKindsCalculator.validateData(inAssertionCollector, setting);
		LOGGER.debug("Calculator generation completed: " + setting.getCalculatorName());
		return jobKindsCalculator;
	}

	/**
	 * Each slot is written at the move's zero-based index, so the array length is taken from the
	 * same move set. Any slot whose move is not visited in the loop keeps Java's default 0.
	 */
	protected void setJobKindsInputCalculatorData(final IAhtModel inModel,
	                                              final BasicIntVectorCalculator inJobKindsCalculator) {
		final IndexSet<IAhtMove> moves = inModel.getMoves();
		final int arraySize = moves.size();

		final int[] data = new int[arraySize];

		//iterate through the moves
		for (final IAhtMove move : moves) {
			try {
				// The move's kind is matched by gkey to the model's own move-kind entry, and that
				// entry's getIndex() is stored, not a zero-based position.
				data[move.getZeroBasedIndex()] = inModel.getMoveKinds()
				                                        .getByKey(move.getMoveKind().getGkey())
				                                        .getIndex();
			} catch (final Exception exc) {
				// A failure on one move is logged and marked with the NaN sentinel, so the
				// remaining moves are still filled and validation can flag the bad slot.
				LOGGER.error("Issue running calculator ["
						+ inJobKindsCalculator.getCalculatorName()
						+ "] because of [" + exc + "]");
				data[move.getZeroBasedIndex()] = BasicIntVectorCalculator.getNaN();
			}
		}
		inJobKindsCalculator.setDataAsIntVector(data);
	}

	/**
	 * The dimension list is the same as for jobNames, so jobKinds lines up slot for slot with the
	 * job name vector.
	 */
	@NotNull
	protected BasicInputCalculatorSetting getJobKindsInputCalculatorSetting() {
		return new BasicInputCalculatorSetting(
				"jobKinds",
				SnapshotCalculatorDataTypeEnum.INT_VECTOR,
				Arrays.asList("moves"),
				3,
				2);
	}


	/**
	 * Resolves the configured drive-stage name for each action type and drive stage into a
	 * drive-stage index. The configuration comes from the snapshot's "action_stage_zoning" string
	 * matrix.
	 */
	protected IIlogInputCalculator getActionStageZoningInputCalculator(final IAhtProblemSnapshot inSnapshot,
	                                                                   final AssertionCollector inAssertionCollector) {
		// The model supplies the sizes and the drive-stage lookup, while the snapshot supplies the
		// configuration matrix.
		final IAhtModel model = inSnapshot.getModel();

		//get the basic action type configuration calculator first.
		final BasicStringMatrixCalculator configData =
				(BasicStringMatrixCalculator) inSnapshot.findCalculator("action_stage_zoning");

		// This setting has no dimension list. The matrix shape is fixed by the model's counts in
		// the data method.
		final BasicInputCalculatorSetting setting = getActionStageZoningInputCalculatorSetting();
		// The data type in the setting creates the calculator, and the cast relies on INT_MATRIX
		// producing a BasicIntMatrixCalculator.
		final BasicIntMatrixCalculator calculator =
				(BasicIntMatrixCalculator) setting.getCalculatorDataType().createInputCalculator(setting.getCalculatorName());
		// The configuration matrix must have at least as many rows as action types and columns as
		// drive stages. Otherwise the lookup raises an index error, which is not caught here.
		setActionStageZoneInputCalculatorData(model, configData, calculator);
		calculator.validateData(inAssertionCollector, setting);
		LOGGER.debug("Calculator generation completed: " + setting.getCalculatorName());
		return calculator;
	}


	/**
	 * Rows are action types and columns are drive stages, both taken in iteration order. The loop
	 * variables actionType and stage serve only as counters.
	 */
	protected void setActionStageZoneInputCalculatorData(final IAhtModel inModel,
	                                                     final BasicStringMatrixCalculator inConfigData,
	                                                     final BasicIntMatrixCalculator inCalculator) {
		// Rows come from the control action types and columns from the drive stages. Only this
		// top-left block of the configuration is read, so any extra rows or columns in it are
		// ignored.
		final int matrixHeight = inModel.getAgvControlActionTypes().size();
		final int matrixWidth = inModel.getAgvDriveStages().size();

		final int[][] data = new int[matrixHeight][matrixWidth];

		//also grab the ref data from the config calculator so we can do lookups.
		final String[][] refData = inConfigData.getDataAsStringMatrix();

		// i and j advance in step with the two loops, so cell (i, j) of the result always matches
		// cell (i, j) of the configuration.
		int i = 0;
		for (final IAhtControlActionType actionType : inModel.getAgvControlActionTypes()) {
			int j = 0;
			for (final IAhtDriveStage stage : inModel.getAgvDriveStages()) {
				// Each configuration cell holds a drive-stage name key. For example, a cell
				// holding the key of the stage whose getIndex() is 5 becomes 5 in data.
				final String refStage = refData[i][j];

				//get the corresponding drive stage object
				final IAhtDriveStage driveStage = inModel.getAgvDriveStages().findByNameKey(refStage);
				// findByNameKey returns null for a name it cannot match, which leads to the
				// fallback below.
				if (driveStage != null) {
					data[i][j] = driveStage.getIndex();
				} else {
					LOGGER.error("Could not resolve the data string: " + refStage);
					// An unresolved name falls back to the drive-stage set's base index rather
					// than NaN, so validation does not reject it. The log line is the only trace
					// of the problem.
					data[i][j] = inModel.getAgvDriveStages().getBaseIndex();
				}
				j++;
			}
			i++;
		}
		inCalculator.setDataAsIntMatrix(data);
	}


	/**
	 * No dimension list is given, unlike most other settings in this builder.
	 */
	@NotNull
	protected BasicInputCalculatorSetting getActionStageZoningInputCalculatorSetting() {
		return new BasicInputCalculatorSetting(
				"actionStageZoning",
				SnapshotCalculatorDataTypeEnum.INT_MATRIX,
				3,
				2);
	}


	/**
	 * Copies the "action_pm_contribution" double matrix from the snapshot into a new calculator
	 * named "actionPmContribution", trimmed to the model's dimensions.
	 */
	protected IIlogInputCalculator getActionPmContributionInputCalculator(final IAhtProblemSnapshot inSnapshot,
	                                                                      final AssertionCollector inAssertionCollector) {
		final IAhtModel model = inSnapshot.getModel();

		//get the basic action type configuration calculator first.
		final BasicDoubleMatrixCalculator configData =
				(BasicDoubleMatrixCalculator) inSnapshot.findCalculator("action_pm_contribution");

		// This setting uses the three-argument constructor, without a dimension list or the final
		// integer the other settings pass.
		final BasicInputCalculatorSetting setting = getActionPmContributionInputCalculatorSetting();
		final BasicDoubleMatrixCalculator calculator =
				(BasicDoubleMatrixCalculator) setting.getCalculatorDataType().createInputCalculator(setting.getCalculatorName());
		setActionPmContributionInputCalculatorData(model, configData, calculator);
		calculator.validateData(inAssertionCollector, setting);
		LOGGER.debug("Calculator generation completed: " + setting.getCalculatorName());
		return calculator;
	}


	/**
	 * A plain cell-by-cell copy with no lookups and no exception handling. If the configuration
	 * matrix is smaller than types by stages, the copy throws.
	 */
	protected void setActionPmContributionInputCalculatorData(final IAhtModel inModel,
	                                                          final BasicDoubleMatrixCalculator inConfigRefData,
	                                                          final BasicDoubleMatrixCalculator inCalculator) {
		final int matrixHeight = inModel.getAgvControlActionTypes().size();
		final int matrixWidth = inModel.getAgvDriveStages().size();

		// Copying into a new array means the output does not share rows with the configuration
		// calculator's matrix.
		final double[][] data = new double[matrixHeight][matrixWidth];

		//copy the ref data from the config calculator.
		final double[][] refData = inConfigRefData.getDataAsDoubleMatrix();

		int i = 0;
		for (final IAhtControlActionType actionType : inModel.getAgvControlActionTypes()) {
			int j = 0;
			for (final IAhtDriveStage stage : inModel.getAgvDriveStages()) {
				// Cell (i, j) is copied unchanged. For example, a configured 0.5 at row 2, column
				// 1 stays 0.5.
				data[i][j] = refData[i][j];
				j++;
			}
			i++;
		}
		inCalculator.setDataAsDoubleMatrix(data);
	}


	/**
	 * The data type here is DOUBLE_MATRIX, which matches the cast to BasicDoubleMatrixCalculator
	 * in the getter.
	 */
	@NotNull
	protected BasicInputCalculatorSetting getActionPmContributionInputCalculatorSetting() {
		return new BasicInputCalculatorSetting(
				"actionPmContribution",
				SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX,
				3);
	}


	/**
	 * Builds a drive-stage by move matrix of zone indexes, taken from each move's associated zone
	 * or from its eligible transfer waypoints.
	 */
	protected IIlogInputCalculator getJobStageZoneInputCalculator(final IAhtProblemSnapshot inSnapshot,
	                                                              final AssertionCollector inAssertionCollector) {
		final IAhtModel model = inSnapshot.getModel();

		final BasicInputCalculatorSetting setting = getJobStageZoneInputCalculatorSetting();
		final BasicIntMatrixCalculator jobStageZoneCalculator =
				(BasicIntMatrixCalculator) setting.getCalculatorDataType().createInputCalculator(setting.getCalculatorName());
		setJobStageZoneInputCalculatorData(model, jobStageZoneCalculator);
		jobStageZoneCalculator.validateData(inAssertionCollector, setting);
		LOGGER.debug("Calculator generation completed: " + setting.getCalculatorName());
		return jobStageZoneCalculator;
	}

	/**
	 * Unlike the matrices above, this one is indexed by getZeroBasedIndex() on both stage and move
	 * rather than by loop counters. Each cell is computed on its own, and an exception affects
	 * only its own cell.
	 */
	protected void setJobStageZoneInputCalculatorData(final IAhtModel inModel,
	                                                  final BasicIntMatrixCalculator inJobStageZoneCalculator) {
		final int arraySize = inModel.getMoves().size();
		// The row count is the number of drive stages and the column count is the number of moves,
		// matching the setting's list ("drive_stages", "moves").
		final int[][] data = new int[inModel.getAgvDriveStages().size()][arraySize];

		// Every stage is paired with every move, so all cells are written, either with a zone
		// index, the base index or NaN.
		for (final IAhtDriveStage stage : inModel.getAgvDriveStages()) {
			//now iterate through the moves to fill in the zones
			for (final IAhtMove move : inModel.getMoves()) {
				try {
					// When the move has a zone tied to this stage, that zone is matched by gkey in
					// the model's zone set, and its getIndex() is stored.
					final IAhtZone zone = move.getAssociatedZone(stage);
					if (zone != null) { //get the associated zone, if possible
						data[stage.getZeroBasedIndex()][move.getZeroBasedIndex()] =
								inModel.getZones().getByKey(zone.getGkey()).getIndex();
					} else { //otherwise, stradle the zone types to see if any of them are spread over somewhere on site
						// Only the stage whose name key is exactly "Fetch" uses the origin
						// transfer zones. Every other stage name, including any misspelling, uses
						// the destination ones.
						final Collection<IAhtWaypoint> waypoints;
						if (stage.getNameKey().equals("Fetch")) {
							waypoints = move.getEligibleTransferZonesAtOrigin().values();
						} else {
							waypoints = move.getEligibleTransferZonesAtDestination().values();
						}
						//set the value to the base index (no zone) to start
						data[stage.getZeroBasedIndex()][move.getZeroBasedIndex()] = inModel.getZones().getBaseIndex();
						// The loops keep overwriting the cell, so the value left is the first zone
						// of the last zone type, in iteration order, that has both a matching
						// waypoint and a non-empty zone list. For example, if types A and B both
						// match and both have zones, B's first zone wins.
						for (final IZoneType type : inModel.getZoneTypes()) {
							for (final IAhtWaypoint waypoint : waypoints) {
								if (waypoint.getAgvWaypointType().isMatching(type)) {
									//if there is a zone we can find at the destination, then use it
									final Collection<IAhtZone> matchingZones = inModel.findMatchingZones(type);
									// A matching type with no zones leaves the cell unchanged, so
									// a move with no usable match keeps the base index.
									if (!matchingZones.isEmpty())
										data[stage.getZeroBasedIndex()][move.getZeroBasedIndex()] =
												matchingZones.iterator().next().getIndex();
								}
							}
						}

					}

				} catch (final Exception exc) {
					// Any exception in this cell, including a failed gkey lookup, turns the cell
					// into NaN instead of the base index.
					LOGGER.error("Issue running calculator ["
							+ inJobStageZoneCalculator.getCalculatorName()
							+ "] because of [" + exc + "]");
					data[stage.getZeroBasedIndex()][move.getZeroBasedIndex()] = BasicIntMatrixCalculator.getNaN();
				}
			}
		}
		inJobStageZoneCalculator.setDataAsIntMatrix(data);
	}


	/**
	 * The two-name list matches the stage-row, move-column shape of the matrix.
	 */
	@NotNull
	protected BasicInputCalculatorSetting getJobStageZoneInputCalculatorSetting() {
		return new BasicInputCalculatorSetting(
				"jobStageZone",
				SnapshotCalculatorDataTypeEnum.INT_MATRIX,
				Arrays.asList("drive_stages",
				              "moves"),
				3,
				2);
	}

	/**
	 * Produces a move by move matrix marking twin pairs and cancel pairings, and as a side effect
	 * links related control actions on the snapshot.
	 */
	protected IIlogInputCalculator getTwinJobPrecedenceInputCalculator(final IAhtProblemSnapshot inSnapshot,
	                                                                   final AssertionCollector inAssertionCollector) {
		final IAhtModel model = inSnapshot.getModel();
		// The precedence matrix is looked up before the type check. It may be null, which the data
		// method treats as disabling twin handling.
		final BasicIntMatrixCalculator twinPrecCalculator =
				(BasicIntMatrixCalculator) inSnapshot.findCalculator("twinActionPrecedence");
		final BasicInputCalculatorSetting setting = getTwinJobPrecedenceInputCalculatorSetting();
		// Without an AhtProblemSnapshot, the method returns null straight away, so no calculator
		// is created or validated and build adds a null element.
		if (!(inSnapshot instanceof AhtProblemSnapshot)) {
			LOGGER.error("Problem snapshot has to be an instance of AhtProblemSnapshot for twinJobPrecedence calculation.");
			return null;
		}
		// The calculator is constructed directly rather than through the data type, but it uses
		// the setting's name.
		final BasicIntMatrixCalculator calculator = new BasicIntMatrixCalculator(setting.getCalculatorName());
		setTwinJobPrecedenceInputCalculatorData(twinPrecCalculator, inSnapshot, calculator);
		calculator.validateData(inAssertionCollector, setting);
		LOGGER.debug("Calculator generation completed: " + setting.getCalculatorName());
		return calculator;
	}

	/**
	 * The cast is safe only because the getter checked the type before calling. Callers that
	 * invoke this method directly must keep that precondition.
	 */
	protected void setTwinJobPrecedenceInputCalculatorData(final BasicIntMatrixCalculator inTwinPrecCalculator,
	                                                       final IAhtProblemSnapshot inSnapshot,
	                                                       final BasicIntMatrixCalculator inCalculator) {
		final AhtProblemSnapshot snapshot = (AhtProblemSnapshot) inSnapshot;
		final IndexSet<IAhtMove> moves = snapshot.getMoves();
		final IndexSet<IAhtWorker> workers = snapshot.getWorkers();
		final IndexSet<IAhtControlActionType> actions = snapshot.getAgvControlActionTypes();
		final IndexSet<IAhtControlAction> controlActions = snapshot.getControlActions();
		// The matrix is square over moves. Row and column both use getZeroBasedIndex(), so a
		// move's position is the same on both axes.
		final int[][] data = new int[moves.size()][moves.size()];
		for (int i = 0; i < moves.size(); i++) {
			for (int j = 0; j < moves.size(); j++) {
				data[i][j] = 0;
			}
		}

		// Associated dropoff-fetch actions for a twin moves. Also set initial associated dropoff-fetch actions for nontwin moves.
		if (inTwinPrecCalculator != null) {
			// The precedence matrix is indexed by the zero-based index of the control action type
			// on both axes, and a value of 1 means the pair is allowed.
			final int[][] actionPrecedence = inTwinPrecCalculator.getDataAsIntMatrix();

			// First pass: mark twin moves and link their control actions.
			for (final IAhtMove move : moves) {
				for (final Serializable key : move.getRelatedMoveKeys()) {
					// A related key that is not in this move set is skipped, which leaves its row
					// and column untouched.
					IAhtMove relatedMove = moves.getByKey(key);
					try {
						if (relatedMove == null)
							continue;
						// The pair is marked in both directions. A relation listed on only one of
						// the two moves still gives a symmetric mark.
						data[move.getZeroBasedIndex()][relatedMove.getZeroBasedIndex()] = 1;
						data[relatedMove.getZeroBasedIndex()][move.getZeroBasedIndex()] = 1;
						// Links are searched separately for each worker, because control action
						// keys combine the worker, the move and the action type.
						for (final IAhtWorker worker : workers) {
							for (final IAhtControlActionType action1 : actions) {
								if (!move.isControlActionTypeAllowable(action1))
									continue;
								// The minimum is reset for each worker and each action1. Pairs
								// scoring 10000 or more are never linked.
								int minFitnessScore = 10000;
								for (final IAhtControlActionType action2 : actions) {
									if (!relatedMove.isControlActionTypeAllowable(action2))
										continue;
									// Only action type pairs marked 1 in the precedence matrix are
									// considered.
									if (actionPrecedence[action1.getZeroBasedIndex()][action2.getZeroBasedIndex()] == 1) {
										final int score = action1.getFitnessScore(action2);
										// The keys are built the same way the control action set
										// is keyed, so getByKey finds the action for this exact
										// worker, move and type, or returns null.
										Serializable key1 = AhtControlAction.synthesizeKey(worker, move, action1);
										Serializable key2 = AhtControlAction.synthesizeKey(worker, relatedMove, action2);
										AhtControlAction controlAction1 = (AhtControlAction) controlActions.getByKey(key1);
										AhtControlAction controlAction2 = (AhtControlAction) controlActions.getByKey(key2);

										// A pair is linked only when both control actions exist
										// for this worker.
										if (controlAction1 != null && controlAction2 != null) {
											// The comparison is strict, so of equal scores only
											// the first is linked. For example, scores 7, 3, 3
											// lead to link calls for 7 and for the first 3 only.
											if (score < minFitnessScore) {
												// Set related control actions.
												controlAction1.setRelatedAction(controlAction2);
												controlAction2.setRelatedAction(controlAction1);

												// The crossed pair, with the move taking action2 and
												// the related move taking action1, is linked too
												// when both of its actions exist.
												Serializable key3 = AhtControlAction.synthesizeKey(worker, move, action2);
												Serializable key4 = AhtControlAction.synthesizeKey(worker, relatedMove, action1);
												AhtControlAction controlAction3 = (AhtControlAction) controlActions.getByKey(key3);
												AhtControlAction controlAction4 = (AhtControlAction) controlActions.getByKey(key4);
												if (controlAction3 != null && controlAction4 != null) {
													controlAction3.setRelatedAction(controlAction4);
													controlAction4.setRelatedAction(controlAction3);
												}
												// The best score is updated only after a pair has
												// been linked, so pairs with missing control actions
												// never lower it.
												minFitnessScore = score;
											}
										}
									}
								}
							}
						}
					} catch (final Exception exc) {
						// Only the cell from move to related move becomes NaN. The reverse cell
						// set to 1 above stays as it is.
						LOGGER.error("Issue running calculator ["
								+ inCalculator.getCalculatorName()
								+ "] because of [" + exc + "]");
						// relatedMove is non-null here, because a null one was skipped with
						// continue before any code that could throw.
						data[move.getZeroBasedIndex()][relatedMove.getZeroBasedIndex()] = BasicIntMatrixCalculator.getNaN();
					}
				}
			}
			// Second pass: pair each move that has a "Cancel" action with moves that can follow it
			// as a second cycle. It only adds 1s, so the twin marks from the first pass are kept.
			for (final IAhtMove move1 : moves) {
				//initial assignment for the cancellations
				Collection<String> cancelFilter = Arrays.asList("Cancel");
				// The cancel action is looked up with a null worker, and its own worker is used
				// below to find the follow-up action.
				final IAhtControlAction cancelAction = snapshot.findActionWithInclusiveFilter(null, move1, cancelFilter);
				if (cancelAction != null) {
					// move2 ranges over every move, including move1 itself. Only row move1 is
					// written, so these pairings are not mirrored.
					for (final IAhtMove move2 : moves) {
						try {
							//if this is a dispatch or parking action
							if ("Dispatch".equals(move2.getInstructionType().getNameKey())
									|| "Park".equals(move2.getInstructionType().getNameKey())) {
								Collection<String> cycleFilter = Arrays.asList("SecondCycle");
								// The cancel action's worker is matched by gkey in the snapshot's
								// worker set, so the follow-up action is searched for that same
								// worker.
								final IAhtControlAction relatedAction = snapshot.findActionWithInclusiveFilter(workers.getByKey(cancelAction.getWorker().getGkey()), move2, cycleFilter);
								//check if we can find a corresponding park or dispatch action for this move
								if (relatedAction != null) {
									//we'll pair it with the cancel here
									data[move1.getZeroBasedIndex()][move2.getZeroBasedIndex()] = 1;
								}
							} else { //if it is a fetch or drop (not a park)
								//now loop through all the possible action types to see if we can find any parkings
								for (final IAhtControlActionType type : snapshot.getAgvControlActionTypes()) {
									//only second cycle parking actions are considered here
									if ("Park".equals(type.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION))
											&& "SecondCycle".equals(type.getStructuredRepresentation().get(ControlActionTypeCategory.ORDER))) {
										//now see if there are any precedencies
										if (actionPrecedence[cancelAction.getControlActionType().getZeroBasedIndex()][type.getZeroBasedIndex()] == 1) {
											//if there are, we can associate the regular move with the cancel
											data[move1.getZeroBasedIndex()][move2.getZeroBasedIndex()] = 1;
											//regardless, we just need one of these to be a precedence
											break;
										}
									}
								}
							}
						} catch (final Exception exc) {
							// A failure marks only the pairing for this move1 and move2 as NaN,
							// and the loop goes on with the next move2.
							LOGGER.error("Issue running calculator ["
									+ inCalculator.getCalculatorName()
									+ "] because of [" + exc + "]");
							// This can overwrite a 1 set by the first pass for the same pair.
							data[move1.getZeroBasedIndex()][move2.getZeroBasedIndex()] = BasicIntMatrixCalculator.getNaN();
						}
					}
				}
			}
		} else {
			// With no precedence matrix the result stays all zeros and no control actions are
			// linked.
			LOGGER.error("No action type precedence matrix found for twins -> disabling the twin scheduling");
		}
		// The matrix is stored in every case that reaches this line, including the all-zero case.
		inCalculator.setDataAsIntMatrix(data);
	}


	/**
	 * The ("moves", "moves") list reflects the square move by move shape.
	 */
	@NotNull
	protected BasicInputCalculatorSetting getTwinJobPrecedenceInputCalculatorSetting() {
		return new BasicInputCalculatorSetting(
				"twinJobPrecedence",
				SnapshotCalculatorDataTypeEnum.INT_MATRIX,
				Arrays.asList("moves",
				              "moves"),
				3,
				4);
	}

	/**
	 * Builds one factor per control action type, 0 for cancel types and 1 for all others.
	 */
	protected IIlogInputCalculator getActionTransitionTimeFactorInputCalculator(final IAhtProblemSnapshot inSnapshot,
	                                                                            final AssertionCollector inAssertionCollector) {
		final IAhtModel model = inSnapshot.getModel();
		final BasicInputCalculatorSetting setting = getActionTransitionTimeFactorInputCalculatorSetting();
		final BasicIntVectorCalculator calculator =
				(BasicIntVectorCalculator) setting.getCalculatorDataType().createInputCalculator(setting.getCalculatorName());
		setActionTransitionTimeFactorInputCalculatorData(model, calculator);
		calculator.validateData(inAssertionCollector, setting);
		LOGGER.debug("Calculator generation completed: " + setting.getCalculatorName());
		return calculator;
	}


	/**
	 * Slots are written at each type's zero-based index.
	 */
	protected void setActionTransitionTimeFactorInputCalculatorData(final IAhtModel inModel,
	                                                                final BasicIntVectorCalculator inCalculator) {
		// The "Cancel".equals test is null-safe, so a type with no ACTION category gets 1.
		final int[] data = new int[inModel.getAgvControlActionTypes().size()];
		for (final IAhtControlActionType type : inModel.getAgvControlActionTypes()) {
			//if this is the cancel action
			if ("Cancel".equals(type.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION))) {
				//it does not go through the transitions
				data[type.getZeroBasedIndex()] = 0;
			} else {
				//this can transition through the transitions once
				data[type.getZeroBasedIndex()] = 1;
			}
		}
		inCalculator.setDataAsIntVector(data);
	}

	/**
	 * This setting has no dimension list. The vector length comes from the count of control action
	 * types.
	 */
	@NotNull
	protected BasicInputCalculatorSetting getActionTransitionTimeFactorInputCalculatorSetting() {
		return new BasicInputCalculatorSetting(
				"actionTransitionTimeFactor",
				SnapshotCalculatorDataTypeEnum.INT_VECTOR,
				3,
				4);
	}


	/**
	 * Builds a worker by action-type weight matrix. Its rows are identical for every worker,
	 * because the weight depends only on the type.
	 */
	protected IIlogInputCalculator getActionCheAssignmentWeightInputCalculator(final IAhtProblemSnapshot inSnapshot,
	                                                                           final AssertionCollector inAssertionCollector) {
		final IAhtModel model = inSnapshot.getModel();
		final BasicInputCalculatorSetting setting = getActionCheAssignmentWeightInputCalculatorSetting();
		final BasicIntMatrixCalculator calculator =
				(BasicIntMatrixCalculator) setting.getCalculatorDataType().createInputCalculator(setting.getCalculatorName());
		setActionCheAssignmentWeightInputCalculatorData(model, calculator);
		calculator.validateData(inAssertionCollector, setting);
		LOGGER.debug("Calculator generation completed: " + setting.getCalculatorName());
		return calculator;
	}


	/**
	 * The result is 1 for types with an ORDER category whose execution order is not SINGLE, and 2
	 * otherwise. A type with no ORDER category also gets 2.
	 */
	protected void setActionCheAssignmentWeightInputCalculatorData(final IAhtModel inModel,
	                                                               final BasicIntMatrixCalculator inCalculator) {
		// Rows are workers and columns are action types, matching the list ("workers",
		// "control_action_types").
		final int[][] data = new int[inModel.getWorkers().size()][inModel.getAgvControlActionTypes().size()];
		for (final IAhtWorker worker : inModel.getWorkers()) {
			for (final IAhtControlActionType type : inModel.getAgvControlActionTypes()) {
				try {
					//if this is not a single move
					if (type.getStructuredRepresentation().get(ControlActionTypeCategory.ORDER) != null
							&& !JobExecutionOrderEnum.SINGLE.equals(AhtControlAction.getMoveExecutionOrder(type))) {
						// Because of short-circuit evaluation, getMoveExecutionOrder runs only for
						// types that have an ORDER category.
						data[worker.getZeroBasedIndex()][type.getZeroBasedIndex()] = 1;
					} else { //if it is a single move
						//rank it at two so the scheduler gives it preference
						data[worker.getZeroBasedIndex()][type.getZeroBasedIndex()] = 2;
					}
				} catch (final Exception exc) {
					// An exception from the order lookup marks only this cell as NaN.
					LOGGER.error("Issue running calculator ["
							+ inCalculator.getCalculatorName()
							+ "] because of [" + exc + "]");
					data[worker.getZeroBasedIndex()][type.getZeroBasedIndex()] = BasicIntMatrixCalculator.getNaN();
				}
			}
		}
		inCalculator.setDataAsIntMatrix(data);
	}

	/**
	 * The dimension order here must match the row and column order of the data array above.
	 */
	@NotNull
	protected BasicInputCalculatorSetting getActionCheAssignmentWeightInputCalculatorSetting() {
		return new BasicInputCalculatorSetting(
				"actionCheAssignmentWeight",
				SnapshotCalculatorDataTypeEnum.INT_MATRIX,
				Arrays.asList("workers",
				              "control_action_types"),
				3,
				2);
	}


	/**
	 * Builds a per-worker cap on the number of control actions, derived from how many moves are
	 * assigned to the worker.
	 */
	protected IIlogInputCalculator getActionCheAssignmentBudgetInputCalculator(final IAhtProblemSnapshot inSnapshot,
	                                                                           final AssertionCollector inAssertionCollector) {
		final IAhtModel model = inSnapshot.getModel();
		final BasicInputCalculatorSetting setting = getActionCheAssignmentBudgetInputCalculatorSetting();
		final BasicIntVectorCalculator calculator =
				(BasicIntVectorCalculator) setting.getCalculatorDataType().createInputCalculator(setting.getCalculatorName());
		setActionCheAssignmentBudgetInputCalculatorData(model, calculator);
		calculator.validateData(inAssertionCollector, setting);
		LOGGER.debug("Calculator generation completed: " + setting.getCalculatorName());
		return calculator;
	}


	/**
	 * The budget is 2 * (assigned moves + 1). For example, 3 assigned moves give 8, and a worker
	 * with none still gets 2.
	 */
	protected void setActionCheAssignmentBudgetInputCalculatorData(final IAhtModel inModel,
	                                                               final BasicIntVectorCalculator inCalculator) {
		// Slots follow each worker's zero-based index, so the length is the worker count.
		final int[] data = new int[inModel.getWorkers().size()];
		for (final IAhtWorker worker : inModel.getWorkers()) {
			try {
				//we need a multiple actions to cover both first and second cycles, plus some dispatching operations
				data[worker.getZeroBasedIndex()] = 2 * (worker.getAssignedMoves().size() + 1);
			} catch (final Exception exc) {
				// A failure in getAssignedMoves leaves this worker's budget as NaN.
				LOGGER.error("Issue running calculator ["
						+ inCalculator.getCalculatorName()
						+ "] because of [" + exc + "]");
				data[worker.getZeroBasedIndex()] = BasicIntVectorCalculator.getNaN();
			}
		}
		inCalculator.setDataAsIntVector(data);
	}

	/**
	 * The single "workers" dimension matches the vector's length.
	 */
	@NotNull
	protected BasicInputCalculatorSetting getActionCheAssignmentBudgetInputCalculatorSetting() {
		return new BasicInputCalculatorSetting(
				"actionCheAssignmentBudget",
				SnapshotCalculatorDataTypeEnum.INT_VECTOR,
				Arrays.asList("workers"),
				3,
				2);
	}


	/**
	 * Builds a move by action-type weight matrix, with Keep types rated 3, Cancel types 1, and
	 * other types 2 or 1 depending on whether the move belongs to a job.
	 */
	protected IIlogInputCalculator getActionJobAssignmentWeightInputCalculator(final IAhtProblemSnapshot inSnapshot,
	                                                                           final AssertionCollector inAssertionCollector) {
		final IAhtModel model = inSnapshot.getModel();
		final BasicInputCalculatorSetting setting = getActionJobAssignmentWeightInputCalculatorSetting();
		final BasicIntMatrixCalculator calculator =
				(BasicIntMatrixCalculator) setting.getCalculatorDataType().createInputCalculator(setting.getCalculatorName());
		setActionJobAssignmentWeightInputCalculatorData(model, calculator);
		calculator.validateData(inAssertionCollector, setting);
		LOGGER.debug("Calculator generation completed: " + setting.getCalculatorName());
		return calculator;
	}


	/**
	 * The type checks come first, so a Keep type scores 3 even for a move with no job gkey, and a
	 * Cancel type scores 1 even for a job move.
	 */
	protected void setActionJobAssignmentWeightInputCalculatorData(final IAhtModel inModel,
	                                                               final BasicIntMatrixCalculator inCalculator) {
		// Rows are moves and columns are action types, matching the list ("moves",
		// "control_action_types").
		final int[][] data = new int[inModel.getMoves().size()][inModel.getAgvControlActionTypes().size()];
		for (final IAhtMove move : inModel.getMoves()) {
			for (final IAhtControlActionType type : inModel.getAgvControlActionTypes()) {
				// For example, a move with a job gkey gets 3 for a Keep type, 1 for a Cancel type
				// and 2 for any other type. A move without one gets 3, 1 and 1.
				try {
					//this is a keep action
					if (type.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION) != null
							&& type.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION).equals("Keep")) {
						//rank it very high for preference
						data[move.getZeroBasedIndex()][type.getZeroBasedIndex()] = 3;
					} else if (type.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION) != null
							&& type.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION).equals("Cancel")) {
						//it is a cancel
						data[move.getZeroBasedIndex()][type.getZeroBasedIndex()] = 1;
					} else if (move.getJobGKey() != null) { //this is a actually an assignment to a job
						// A null job gkey sends the move to the else branch, so its ordinary types
						// share the lowest weight with Cancel.
						data[move.getZeroBasedIndex()][type.getZeroBasedIndex()] = 2;
					} else {
						//it is a move, but not an assignment to an actual job
						data[move.getZeroBasedIndex()][type.getZeroBasedIndex()] = 1;
					}
				} catch (final Exception exc) {
					// Any exception in this cell sets it to NaN, and the other cells stay
					// unaffected.
					LOGGER.error("Issue running calculator ["
							+ inCalculator.getCalculatorName()
							+ "] because of [" + exc + "]");
					data[move.getZeroBasedIndex()][type.getZeroBasedIndex()] = BasicIntMatrixCalculator.getNaN();
				}
			}
		}
		inCalculator.setDataAsIntMatrix(data);
	}

	/**
	 * The dimension list uses the same order as the job name vector for rows and the action types
	 * for columns.
	 */
	@NotNull
	protected BasicInputCalculatorSetting getActionJobAssignmentWeightInputCalculatorSetting() {
		return new BasicInputCalculatorSetting(
				"actionJobAssignmentWeight",
				SnapshotCalculatorDataTypeEnum.INT_MATRIX,
				Arrays.asList("moves",
				              "control_action_types"),
				3,
				2);
	}


	/**
	 * Builds a per-move cap on control actions: 3 for moves tied to a job and 1 for the rest.
	 */
	protected IIlogInputCalculator getActionJobAssignmentBudgetInputCalculator(final IAhtProblemSnapshot inSnapshot,
	                                                                           final AssertionCollector inAssertionCollector) {
		final IAhtModel model = inSnapshot.getModel();
		final BasicInputCalculatorSetting setting = getActionJobAssignmentBudgetInputCalculatorSetting();
		final BasicIntVectorCalculator calculator =
				(BasicIntVectorCalculator) setting.getCalculatorDataType().createInputCalculator(setting.getCalculatorName());
		setActionJobAssignmentBudgetInputCalculatorData(model, calculator);
		calculator.validateData(inAssertionCollector, setting);
		LOGGER.debug("Calculator generation completed: " + setting.getCalculatorName());
		return calculator;
	}


	/**
	 * Slots follow each move's zero-based index. For example, two job moves and one free move give
	 * the values 3, 3 and 1 at their indexes.
	 */
	protected void setActionJobAssignmentBudgetInputCalculatorData(final IAhtModel inModel,
	                                                               final BasicIntVectorCalculator inCalculator) {
		final int[] data = new int[inModel.getMoves().size()];
		for (final IAhtMove move : inModel.getMoves()) {
			try {
				//if this is an assignment to an actual job, we need 3 actions
				if (move.getJobGKey() != null) {
					// A non-null job gkey is the only test, and the move's kind is not consulted.
					data[move.getZeroBasedIndex()] = 3;
				} else { //this is a move, but not an assignment to a job, we only need one action for this
					data[move.getZeroBasedIndex()] = 1;
				}
			} catch (final Exception exc) {
				// An exception here, such as one raised by getJobGKey, leaves this move's budget
				// as NaN.
				LOGGER.error("Issue running calculator ["
						+ inCalculator.getCalculatorName()
						+ "] because of [" + exc + "]");
				data[move.getZeroBasedIndex()] = BasicIntVectorCalculator.getNaN();
			}
		}
		inCalculator.setDataAsIntVector(data);
	}

	/**
	 * The "moves" dimension keeps this vector aligned with jobNames and jobKinds.
	 */
	@NotNull
	protected BasicInputCalculatorSetting getActionJobAssignmentBudgetInputCalculatorSetting() {
		return new BasicInputCalculatorSetting(
				"actionJobAssignmentBudget",
				SnapshotCalculatorDataTypeEnum.INT_VECTOR,
				Arrays.asList("moves"),
				3,
				2);
	}

	/**
	 * The one logger used by every method, for both the completion debug lines and the error
	 * lines.
	 */
	private static final Logger LOGGER = LogManager.getLogger(AgvInputCalculatorAgendaGroup3Builder.class);
}
