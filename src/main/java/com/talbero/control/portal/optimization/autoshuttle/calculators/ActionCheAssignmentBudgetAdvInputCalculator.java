/*
 * Computes one integer assignment budget per worker, equal to 2 × (number of moves already
 * assigned + 1). For example, a worker with 3 assigned moves gets 8, and a worker with none gets
 * 2. If a worker fails, only its cell is set to the NaN marker and the loop continues. The
 * finished vector is stored and then validated against the shared SETTING.
 */
package com.talbero.control.portal.optimization.autoshuttle.calculators;

import com.talbero.control.portal.optimization.agv.calculators.IAhtSimpleInputCalculator;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntVectorCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Input calculator that models the notion of CHE assignment budget.
 */
@SuppressWarnings("ReuseOfLocalVariable")
public class ActionCheAssignmentBudgetAdvInputCalculator extends BasicIntVectorCalculator implements IAhtSimpleInputCalculator {

	public ActionCheAssignmentBudgetAdvInputCalculator() {
		// The calculator name comes from SETTING, so the same name is used for lookup and for
		// validation.
		super(SETTING.getCalculatorName());
	}


	public void run(
			@NotNull IAhtModel inModel,
			@NotNull IAhtJobStepPlanner inJobStepPlanner,
			@NotNull AssertionCollector inAssertionCollector
	) {
		// The assignment budget of each worker.
		final int[] data = new int[inModel.getWorkers().size()];
		for (IAhtWorker worker : inModel.getWorkers()) {
			try {
				final int DEFAULT_BUFFER_VALUE = 1;

				/*
				 * Budget = 2 x (D + 1), where D = the number of already assigned moves
				 */
				final int budget = 2 * (worker.getAssignedMoves().size() + DEFAULT_BUFFER_VALUE);
				// Indexing by the worker's zero-based index assumes the indices run from 0 to size
				// − 1, matching the array length.
				data[worker.getZeroBasedIndex()] = budget;

			} catch (Exception exc) {
				LOGGER.error("Issue running calculator [" + SETTING.getCalculatorName() + "] because of [" + exc + "]");
				// Catching here keeps one failing worker from aborting the run; only that worker's
				// cell becomes NaN.
				data[worker.getZeroBasedIndex()] = getNaN();
			}
		}

		// The data is stored before validation because validateData checks what has been stored.
		setDataAsIntVector(data);
		validateData(inAssertionCollector, SETTING);
	}


	public BasicInputCalculatorSetting getCalculatorSetting() {
		return SETTING;
	}


	//------------------
	private static final BasicInputCalculatorSetting SETTING;
	static {
		SETTING = new BasicInputCalculatorSetting(
				"actionCheAssignmentBudget",
				SnapshotCalculatorDataTypeEnum.INT_VECTOR,
				3,
				2
		);
	}


	//------------------
	private static final Logger LOGGER = Logger.getLogger(ActionCheAssignmentBudgetAdvInputCalculator.class);
}
