/*
 * Builds a penalty matrix with one row per control action type and one column per move kind. The
 * move_kind_priority vector maps each move kind to a profile name. That profile's index then
 * selects the column of the transition_penalty matrix, and the action type's index selects the
 * row. Both config calculators must hold data already, and this method catches no exceptions, so
 * any failure reaches the caller.
 */
package com.talbero.control.portal.optimization.autoshuttle.calculators;

import com.talbero.control.portal.optimization.agv.calculators.IAhtSimpleInputCalculator;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtSchedulerParameterProfile;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.optimization.portal.solver.ilog.BasicDoubleMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicStringVectorCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import org.jetbrains.annotations.NotNull;

public class TransitionPenaltyAdvInputCalculator extends BasicDoubleMatrixCalculator implements IAhtSimpleInputCalculator {

	public TransitionPenaltyAdvInputCalculator() {
		super(SETTING.getCalculatorName());
	}

	@Override
	public void run(@NotNull IAhtModel inModel, @NotNull IAhtJobStepPlanner inJobStepPlanner, @NotNull AssertionCollector inAssertionCollector) {
		// The output's row and column counts come from the sizes of the action type and move kind
		// sets.
		int matrixHeight = inModel.getAgvControlActionTypes().size();
		int matrixWidth = inModel.getMoveKinds().size();

		double[][] data = new double[matrixHeight][matrixWidth];

		BasicDoubleMatrixCalculator transitionPenaltyConfig = (BasicDoubleMatrixCalculator) ((AhtProblemSnapshot) inModel).findCalculator("transition_penalty");
		BasicStringVectorCalculator moveKindPriorityConfig = (BasicStringVectorCalculator) ((AhtProblemSnapshot) inModel).findCalculator("move_kind_priority");
		double[][] penaltyData = transitionPenaltyConfig.getDataAsDoubleMatrix();
		String[] priorityData = moveKindPriorityConfig.getDataAsStringVector();

		// Output cells are placed by iteration counters, while config lookups use zero-based
		// indexes. The output order therefore follows iteration order of the index sets.
		int i = 0;
		for (IAhtControlActionType actionType : inModel.getAgvControlActionTypes()) {
			int j = 0;

			for (IMoveKind moveKind : inModel.getMoveKinds()) {
				// Translate move kind to priority using profile look up
				IAhtSchedulerParameterProfile parameterProfile = inModel.getProfileNames().findByNameKey(
						priorityData[moveKind.getZeroBasedIndex()]
				);

				// If priority not declared default to the first profile
				if (parameterProfile == null) {
					// If no profile is found, the first profile in iteration order is used. If
					// there are no profiles at all, next() throws NoSuchElementException.
					parameterProfile = inModel.getProfileNames().iterator().next();
				}

				// Example: an action type at index 1 and a move kind whose priority resolves to
				// the profile at index 2 read penaltyData[1][2].
				double penalty = penaltyData[actionType.getZeroBasedIndex()][parameterProfile.getZeroBasedIndex()];

				data[i][j] = penalty;

				j++;
			}

			i++;
		}

		setDataAsDoubleMatrix(data);
		// The matrix is stored before validation, so failed assertions are only recorded, not
		// reverted.
		validateData(inAssertionCollector, SETTING);
	}

	@Override
	public BasicInputCalculatorSetting getCalculatorSetting() {
		return SETTING;
	}

	/**
	 * The setting names the output "transitionPenalties" as a double matrix.
	 */
	private static final BasicInputCalculatorSetting SETTING = new BasicInputCalculatorSetting(
			"transitionPenalties",
			SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX,
			5, 1
	);

}
