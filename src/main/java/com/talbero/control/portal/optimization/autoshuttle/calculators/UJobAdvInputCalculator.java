package com.talbero.control.portal.optimization.autoshuttle.calculators;

import com.talbero.control.portal.optimization.agv.calculators.IAhtSimpleInputCalculator;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntScalarCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import org.jetbrains.annotations.NotNull;

public class UJobAdvInputCalculator extends BasicIntScalarCalculator implements IAhtSimpleInputCalculator {

    public UJobAdvInputCalculator() {
        super(SETTING.getCalculatorName());
    }

    @Override
    public void run(@NotNull IAhtModel inModel, @NotNull IAhtJobStepPlanner inJobStepPlanner, @NotNull AssertionCollector inAssertionCollector) {
        // The scalar is the move count minus one, so 10 moves give 9 and no moves give -1;
        // validateData then checks that value against SETTING.
        setDataAsIntScalar(inModel.getMoves().size() - 1);
        validateData(inAssertionCollector, SETTING);
    }

    @Override
    public BasicInputCalculatorSetting getCalculatorSetting() {
        return SETTING;
    }

    /**
     * Registered as an integer scalar named "uJobs", and both the constructor and
     * getCalculatorSetting use this one static instance.
     */
    private static final BasicInputCalculatorSetting SETTING = new BasicInputCalculatorSetting(
        "uJobs", SnapshotCalculatorDataTypeEnum.INT_SCALAR, 1, 1);

}
