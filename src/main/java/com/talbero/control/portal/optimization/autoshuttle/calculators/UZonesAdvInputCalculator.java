package com.talbero.control.portal.optimization.autoshuttle.calculators;

import com.talbero.control.portal.optimization.agv.calculators.IAhtSimpleInputCalculator;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntScalarCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import org.jetbrains.annotations.NotNull;

public class UZonesAdvInputCalculator extends BasicIntScalarCalculator implements IAhtSimpleInputCalculator {

    public UZonesAdvInputCalculator() {
        super(SETTING.getCalculatorName());
    }

    @Override
    public void run(@NotNull IAhtModel inModel, @NotNull IAhtJobStepPlanner inJobStepPlanner, @NotNull AssertionCollector inAssertionCollector) {
        // Unlike the worker and move counts, the zone count is used as is, so 3 zones give 3 and
        // no zones give 0; validateData then checks it.
        setDataAsIntScalar(inModel.getZones().size());
        validateData(inAssertionCollector, SETTING);
    }

    @Override
    public BasicInputCalculatorSetting getCalculatorSetting() {
        return SETTING;
    }

    /**
     * Registered as an integer scalar named "uZones", and both the constructor and
     * getCalculatorSetting use this one static instance.
     */
    private static final BasicInputCalculatorSetting SETTING = new BasicInputCalculatorSetting(
        "uZones", SnapshotCalculatorDataTypeEnum.INT_SCALAR, 1, 2);

}
