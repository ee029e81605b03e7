/*
 * Builds a worker-by-action-type matrix of assignment weights. A type gets weight 1 when its
 * structured representation has an ORDER entry and its move execution order is not SINGLE; every
 * other type gets 2. The value depends only on the action type, so every worker's row is
 * identical. Any exception marks only that one cell as NaN, and the matrix is stored and then
 * validated against SETTING.
 */
package com.talbero.control.portal.optimization.autoshuttle.calculators;

import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.control.portal.optimization.agv.calculators.IAhtSimpleInputCalculator;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.AhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Input calculator that models action CHE assignment weights.
 */
@SuppressWarnings("ReuseOfLocalVariable")
public class ActionCheAssignmentWeightAdvInputCalculator extends BasicIntMatrixCalculator implements IAhtSimpleInputCalculator {


	public ActionCheAssignmentWeightAdvInputCalculator() {
		super(SETTING.getCalculatorName());
	}


	public void run(
			@NotNull IAhtModel inModel,
			@NotNull IAhtJobStepPlanner inJobStepPlanner,
			@NotNull AssertionCollector inAssertionCollector
	) {


		/*
		 * WEIGHT = 1 if the action type is part of a double cycle
		 *        = 2 otherwise
		 */
		final int[][] data = new int[inModel.getWorkers().size()][inModel.getAgvControlActionTypes().size()];
		for (IAhtWorker worker : inModel.getWorkers()) {
			for (IAhtControlActionType type : inModel.getAgvControlActionTypes()) {
				try {

					final int assignmentWeight;
					/*
					 * If we are considering a Double Cycle Job.
					 */
					if (
									type.getStructuredRepresentation().get(ControlActionTypeCategory.ORDER) != null &&
											!JobExecutionOrderEnum.SINGLE.equals(AhtControlAction.getMoveExecutionOrder(type))
							) {
						// For example, a type with an ORDER entry and a non-SINGLE execution order
						// gets weight 1.
						assignmentWeight = 1;
					} else {
						// A type with no ORDER entry, or with execution order SINGLE, gets weight
						// 2.
						assignmentWeight = 2;
					}

					data[worker.getZeroBasedIndex()][type.getZeroBasedIndex()] = assignmentWeight;
				} catch (Exception exc) {
					LOGGER.error("Issue running calculator [" + SETTING.getCalculatorName() + "] because of [" + exc + "]");
					// Only the failing worker–type cell is marked as NaN; the remaining cells are
					// still computed.
					data[worker.getZeroBasedIndex()][type.getZeroBasedIndex()] = getNaN();
				}
			}
		}

		// The matrix must be stored before validateData runs, because validation checks the stored
		// data.
		setDataAsIntMatrix(data);
		validateData(inAssertionCollector, SETTING);
	}


	public BasicInputCalculatorSetting getCalculatorSetting() {
		return SETTING;
	}


	//------------------
	private static final BasicInputCalculatorSetting SETTING;
	static {
		SETTING = new BasicInputCalculatorSetting(
				"actionCheAssignmentWeight",
				SnapshotCalculatorDataTypeEnum.INT_MATRIX,
				3,
				2
		);
	}


	//------------------
	private static final Logger LOGGER = Logger.getLogger(ActionCheAssignmentWeightAdvInputCalculator.class);

}
