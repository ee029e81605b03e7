/*
 * Builds a double matrix of late-fetch penalties with one row per control action type and one
 * column per move kind. For each action type, its penalty entry is fetched by gkey. Each move kind
 * is then mapped through its priority profile to a key, and that key looks up the penalty in the
 * entry's priority map. The filled matrix is stored and then validated under SETTING.
 */
package com.talbero.control.portal.optimization.agv.calculators;

import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMoveKindPriorityProfile;
import com.talbero.control.portal.optimization.agv.model.IAhtSchedulerParameterProfile;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAgvPenalty;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.optimization.portal.solver.ilog.BasicDoubleMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Does the same lookup as the transition-penalty calculator, but reads the model's late-fetch
 * penalties.
 */
public class LateFetchPenaltySimpleInputCalculator extends BasicDoubleMatrixCalculator implements IAhtSimpleInputCalculator
{
	public LateFetchPenaltySimpleInputCalculator()
	{
		super(SETTING.getCalculatorName());
	}

	@Override
	public void run(
			@NotNull IAhtModel inModel,
			@NotNull IAhtJobStepPlanner inJobStepPlanner,
			@NotNull AssertionCollector inAssertionCollector)
	{
		// The matrix is sized from the same two collections the loops walk, so every row and
		// column is filled.
		int matrixHeight = inModel.getAgvControlActionTypes().size();
		int matrixWidth = inModel.getMoveKinds().size();

		double[][] data = new double[matrixHeight][matrixWidth];

		// Rows and columns follow the iteration order of the collections, not any index on the
		// items, because these counters advance once per item.
		int i = 0;
		for(IAhtControlActionType actionType: inModel.getAgvControlActionTypes())
		{
			int j = 0;

			// Every action type needs a late-fetch penalty under its gkey, stored as an IAgvPenalty.
			IAgvPenalty agvPenalty = inModel.getLateFetchPenalties().getByKey(actionType.getGkey());

			// The map is keyed by scheduler parameter profile, so several move kinds sharing a
			// profile get the same penalty.
			Map<IAhtSchedulerParameterProfile, Double> priorityPenaltyMap = agvPenalty.getPriorityPenalty();

			for(IMoveKind moveKind: inModel.getMoveKinds())
			{

				// Each move kind needs a priority profile stored under its gkey; the profile's
				// priority is the key into the penalty map.
				IAhtMoveKindPriorityProfile moveKindPriorityProfile = inModel.getMoveKindPriorityProfiles().getByKey(moveKind.getGkey());
				IAhtSchedulerParameterProfile parameterProfile = moveKindPriorityProfile.getPriority();

				// Every profile used by a move kind needs an entry here, because a null Double
				// cannot be unboxed into the double cell.
				Double penalty = priorityPenaltyMap.get(parameterProfile);

				data[i][j] = penalty;

				j++;
			}

			i++;
		}

		setDataAsDoubleMatrix(data);

		// Validation runs against the matrix just stored, so it must come after
		// setDataAsDoubleMatrix.
		validateData(inAssertionCollector, SETTING);
	}

// ------------------------------------------------------------------------
	// INTERFACE : IAhtSimpleInputCalculator
	// ------------------------------------------------------------------------

	@Override
	public BasicInputCalculatorSetting getCalculatorSetting()
	{
		return SETTING;
	}

	// ------------------------------------------------------------------------
	// DATA
	// ------------------------------------------------------------------------

	private static final BasicInputCalculatorSetting SETTING = new BasicInputCalculatorSetting(
		"lateFetchPenalties", SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX, 5, 1);
 
}
