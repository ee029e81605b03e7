/*
 * Publishes the highest zero-based index over parkings followed by moves, which is the last row of
 * the parking-plus-move matrices built by the twin calculators. With 2 parkings and 5 moves the
 * value is 6, matching a 7 by 7 matrix; an empty model gives -1.
 */
package com.talbero.control.portal.optimization.agv.calculators;

import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntScalarCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import org.jetbrains.annotations.NotNull;

public class UJobSimpleInputCalculator extends BasicIntScalarCalculator implements IAhtSimpleInputCalculator {

	/*** Constructor
	 calls an empty constructor with the calculator id
	 */
	public UJobSimpleInputCalculator()
	{
		// SETTING is static, so its name can be used here before its declaration line.
		super(SETTING.getCalculatorName());
	}
	
	@Override
	public void run(@NotNull IAhtModel inModel, @NotNull IAhtJobStepPlanner inJobStepPlanner, @NotNull AssertionCollector inAssertionCollector) {
		
		IndexSet jobMoves = inModel.getMoves();
		// upper index over parkings followed by moves
		this.setDataAsIntScalar(inModel.getParkingTypes().size() + jobMoves.size() - 1);
		validateData(inAssertionCollector, SETTING);
	}
	
	@Override
	public BasicInputCalculatorSetting getCalculatorSetting() {
		return SETTING;
	}
	
	/** specifies meta-data about this calculator */
	private static final BasicInputCalculatorSetting SETTING = new BasicInputCalculatorSetting("uJobs", SnapshotCalculatorDataTypeEnum.INT_SCALAR, 1, 1);
}
