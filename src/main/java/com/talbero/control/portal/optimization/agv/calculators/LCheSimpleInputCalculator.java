/*
 * Publishes the number of deferral types in the model as a single integer input named by SETTING.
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
public class LCheSimpleInputCalculator extends BasicIntScalarCalculator implements IAhtSimpleInputCalculator {

	/**
	 * Takes its calculator name from SETTING, so the constructor and getCalculatorSetting always
	 * agree.
	 */
	public LCheSimpleInputCalculator()
	{
		super(SETTING.getCalculatorName());
	}

	@Override
	public void run(
			@NotNull IAhtModel inModel,
			@NotNull IAhtJobStepPlanner inJobStepPlanner,
			@NotNull AssertionCollector inAssertionCollector)
	{
		// An empty deferral-type collection gives the value 0 rather than an error.
		setDataAsIntScalar(inModel.getDeferralTypes().size());

		// Checks the value just stored against the limits in SETTING and reports problems to the
		// collector.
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
		"lChes", SnapshotCalculatorDataTypeEnum.INT_SCALAR, 1, 1);
}
