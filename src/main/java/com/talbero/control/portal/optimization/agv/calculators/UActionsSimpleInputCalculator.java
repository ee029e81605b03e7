/*
 * Publishes the number of AGV control action types as the integer scalar uActions. This is the
 * same count that sizes each side of the twinActionPrecedence matrix.
 */
package com.talbero.control.portal.optimization.agv.calculators;

import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntScalarCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import org.jetbrains.annotations.NotNull;

public class UActionsSimpleInputCalculator extends BasicIntScalarCalculator implements IAhtSimpleInputCalculator {

	/*** Constructor
	 calls an empty constructor with the calculator id
	 */
	public UActionsSimpleInputCalculator()
	{
		// SETTING is static and already initialised here, though it is declared below.
		super(SETTING.getCalculatorName());
	}
	@Override
	public void run(@NotNull IAhtModel inModel, @NotNull IAhtJobStepPlanner inJobStepPlanner, @NotNull AssertionCollector inAssertionCollector) {
		// The size of the set of actions.
		this.setDataAsIntScalar(inModel.getAgvControlActionTypes().size());
		// Validation is run against SETTING, after the value is stored.
		validateData(inAssertionCollector, SETTING);
	}
	
	@Override
	public BasicInputCalculatorSetting getCalculatorSetting() {
		return SETTING;
	}
	
	/** specifies meta-data about this calculator */
	private static final BasicInputCalculatorSetting SETTING = new BasicInputCalculatorSetting("uActions", SnapshotCalculatorDataTypeEnum.INT_SCALAR, 1, 2);
}
