/*
 * Publishes the number of periods in the model as the integer scalar uPeriods. It is a plain
 * count, not a last index, so an empty set gives 0.
 */
package com.talbero.control.portal.optimization.agv.calculators;

import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntScalarCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import org.jetbrains.annotations.NotNull;

public class UPeriodsSimpleInputCalculator extends BasicIntScalarCalculator implements IAhtSimpleInputCalculator {

	/*** Constructor
	 calls an empty constructor with the calculator id
	 */
	public UPeriodsSimpleInputCalculator()
	{
		// SETTING is static and is initialised before any instance is built.
		super(SETTING.getCalculatorName());
	}
	
	@Override
	public void run(@NotNull IAhtModel inModel, @NotNull IAhtJobStepPlanner inJobStepPlanner, @NotNull AssertionCollector inAssertionCollector) {
		// The value is the set size, with no offset applied.
		this.setDataAsIntScalar(inModel.getPeriods().size());
		validateData(inAssertionCollector, SETTING);
	}
	
	@Override
	public BasicInputCalculatorSetting getCalculatorSetting() {
		return SETTING;
	}
	
	/** specifies meta-data about this calculator */
	private static final BasicInputCalculatorSetting SETTING = new BasicInputCalculatorSetting("uPeriods", SnapshotCalculatorDataTypeEnum.INT_SCALAR, 1, 2);
}
