/*
 * Builds an action-type-by-move penalty matrix. The model must be an AhtProblemSnapshot that holds
 * the action_count_penalty and move_kind_priority calculators. For each move, the move kind's
 * priority string selects a parameter profile, and the base penalty is read at the cell for action
 * type and profile. That penalty is raised by 0.5 for moves not in status Planned, then multiplied
 * by a cycle time in seconds. The cycle time is the deferral worker's remaining time, or a default
 * derived from the deferral type's performance rate.
 */
package com.talbero.control.portal.optimization.autoshuttle.calculators;

import com.talbero.control.portal.optimization.agv.calculators.IAhtSimpleInputCalculator;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtSchedulerParameterProfile;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtWorkerType;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.optimization.portal.solver.ilog.BasicDoubleMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicStringVectorCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.Arrays;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Input calculator that models action type situational penalties.
 */
@SuppressWarnings({"ReuseOfLocalVariable", "FeatureEnvy", "MagicNumber"})
public class ActionCountPenaltiesAdvInputCalculator extends BasicDoubleMatrixCalculator implements IAhtSimpleInputCalculator {

	public ActionCountPenaltiesAdvInputCalculator() {
		super(SETTING.getCalculatorName());
	}


	public void run(
			@NotNull IAhtModel inModel,
			@NotNull IAhtJobStepPlanner inJobStepPlanner,
			@NotNull AssertionCollector inAssertionCollector
	) {
		//noinspection CastToConcreteClass
		final BasicDoubleMatrixCalculator actionCountPenaltyConfig = (BasicDoubleMatrixCalculator) ((AhtProblemSnapshot) inModel).findCalculator("action_count_penalty");
		//noinspection CastToConcreteClass
		final BasicStringVectorCalculator moveKindPriorityConfig = (BasicStringVectorCalculator) ((AhtProblemSnapshot) inModel).findCalculator("move_kind_priority");

		// Rows are action types and columns are moves, matching the dimension names declared in
		// SETTING.
		final int matrixHeight = inModel.getAgvControlActionTypes().size();
		final int matrixWidth = inModel.getMoves().size();

		/*
		 * PENALTY = profile score where profile holds deferral count penalty score,
		 * multiplied by the cycle time of the deferral worker.
		 */
		final double[][] data = new double[matrixHeight][matrixWidth];

		// These reads are outside the per-cell try block, so a failure here ends the whole run
		// instead of marking cells as NaN.
		final double[][] penaltyData = actionCountPenaltyConfig.getDataAsDoubleMatrix();
		final String[] priorityData = moveKindPriorityConfig.getDataAsStringVector();
		// The deferral type is looked up once, outside the loop
		IAhtWorkerType deferralType = inModel.getDeferralTypes().getByIndex(inModel.getDeferralTypes().getBaseIndex());
		for (IAhtControlActionType type : inModel.getAgvControlActionTypes()) {
			for (IAhtMove move : inModel.getMoves()) {
				try {

					// The move kind is looked up by gkey so that its zero-based index can select
					// an entry in the priority vector.
					final IMoveKind jobKind = inModel.getMoveKinds().getByKey(move.getMoveKind().getGkey());
					/*
					 * PENALTY = profile score where profile holds deferral count penalty score.
					 */
					final IAhtSchedulerParameterProfile parameterProfile = inModel.getProfileNames().findByNameKey(priorityData[jobKind.getZeroBasedIndex()]);
					// Rows of the penalty configuration are action types and columns are profiles,
					// so the profile index picks the column.
					double penalty = penaltyData[type.getZeroBasedIndex()][parameterProfile.getZeroBasedIndex()];

					// moves that are no longer Planned get a higher penalty
					if (!"Planned".equals(move.getStatus().getNameKey())) {
						// For example, a base penalty of 2.0 on a move that is no longer Planned
						// becomes 2.5.
						penalty += ONGOING_MOVE_CANCEL_PENALTY_PROMOTION_FACTOR;
					}

					final IAhtWorker deferralWorker = inModel.findDeferralWorker(move, deferralType);
					// This default is used when no deferral worker is found; for example, a
					// performance rate of 30 gives 120 seconds.
					double defaultCycleTime = (3600L / deferralType.getDefaultPerformanceRate());
					if (deferralWorker != null) {
						// This is the remaining time from the snapshot until the worker's
						// estimated completion, in whole seconds because the long difference is
						// divided by 1000L. A completion already in the past is clamped to 0, for
						// example −5 s becomes 0, which makes the penalty 0.
						defaultCycleTime = Math.max(0.0,
								(deferralWorker.getEstimatedCompletionTime().getTime() - inModel.getSnapshotTime().getTime()) / 1000L);
					}

					// For example, a penalty of 2.5 times a cycle time of 120 gives 300.
					double finalPenalty = penalty * defaultCycleTime;
					data[type.getZeroBasedIndex()][move.getZeroBasedIndex()] = finalPenalty;

				} catch (Exception exc) {
					LOGGER.error("Issue running calculator [" + SETTING.getCalculatorName() + "] because of [" + exc + "]");
					data[type.getZeroBasedIndex()][move.getZeroBasedIndex()] = getNaN();
				}
			}
		}

		setDataAsDoubleMatrix(data);
		validateData(inAssertionCollector, SETTING);
	}


	public BasicInputCalculatorSetting getCalculatorSetting() {
		return SETTING;
	}

	//-------------------------------------------------------------------------
	private static final double ONGOING_MOVE_CANCEL_PENALTY_PROMOTION_FACTOR = 0.5;

	// SETTING names the matrix dimensions control_action_types and moves, in that order, matching
	// how the data array is indexed.
	private static final BasicInputCalculatorSetting SETTING;

	static {
		SETTING = new BasicInputCalculatorSetting(
				"actionCountPenalties",
				SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX,
				Arrays.asList("control_action_types", "moves"),
				5,
				8
		);
	}
	private static final Logger LOGGER = LogManager.getLogger(ActionCountPenaltiesAdvInputCalculator.class);

}
