/*
 * Publishes the number of parking types in the model as a single integer input named by SETTING.
 */
package com.talbero.control.portal.optimization.agv.calculators;

import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntScalarCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import org.jetbrains.annotations.NotNull;

/**
 * Holds no state of its own; each run sets the scalar again from the current model.
 */
public class LJobSimpleInputCalculator extends BasicIntScalarCalculator implements IAhtSimpleInputCalculator {

	/**
	 * Takes its calculator name from SETTING, so the constructor and getCalculatorSetting always
	 * agree.
	 */
	public LJobSimpleInputCalculator()
	{
		super(SETTING.getCalculatorName());
	}

	@Override
	public void run(
			@NotNull IAhtModel inModel,
			@NotNull IAhtJobStepPlanner inJobStepPlanner,
			@NotNull AssertionCollector inAssertionCollector)
	{
		// With no parking types the value is 0; validation that follows decides whether that is
		// accepted.
		setDataAsIntScalar(inModel.getParkingTypes().size());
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
		"lJobs", SnapshotCalculatorDataTypeEnum.INT_SCALAR, 1, 1);
}
