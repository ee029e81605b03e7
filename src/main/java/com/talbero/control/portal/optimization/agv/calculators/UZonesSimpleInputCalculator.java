/*
 * Supplies the solver's uZones input as one integer: the number of zone types in the model,
 * checked against a fixed setting that also gives the calculator its name.
 */
package com.talbero.control.portal.optimization.agv.calculators;

import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntScalarCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import org.jetbrains.annotations.NotNull;

public class UZonesSimpleInputCalculator extends BasicIntScalarCalculator implements IAhtSimpleInputCalculator
{
	public UZonesSimpleInputCalculator()
	{
		// SETTING is a static constant, so it is fully built during class initialisation, before
		// this constructor reads its name, even though it is declared last.
		super(SETTING.getCalculatorName());
	}

	@Override
	public void run(
		@NotNull final IAhtModel inModel,
		@NotNull final IAhtJobStepPlanner inJobStepPlanner,
		@NotNull final AssertionCollector inAssertionCollector
	)
	{
		// The value is stored before validateData runs so the check sees the zone-type count; an
		// empty zone-type list gives 0.
		setDataAsIntScalar(inModel.getZoneTypes().size());
		validateData(inAssertionCollector, SETTING);
	}

	@Override
	public BasicInputCalculatorSetting getCalculatorSetting()
	{
		return SETTING;
	}

	private static final BasicInputCalculatorSetting SETTING = new BasicInputCalculatorSetting("uZones", SnapshotCalculatorDataTypeEnum.INT_SCALAR, 1, 2);
}
