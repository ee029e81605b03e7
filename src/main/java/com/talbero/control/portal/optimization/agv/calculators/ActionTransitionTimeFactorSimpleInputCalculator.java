/*
 * Builds the integer vector actionTransitionTimeFactor, with one entry per AGV control action
 * type, indexed by each type's zero-based index. Types whose ACTION category is Cancel get 0 and
 * all others get 1. The vector is then stored and validated.
 */
package com.talbero.control.portal.optimization.agv.calculators;

import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntVectorCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import org.jetbrains.annotations.NotNull;

/**
 * Calculates a weight for each control action type.
 */
public class ActionTransitionTimeFactorSimpleInputCalculator extends BasicIntVectorCalculator implements IAhtSimpleInputCalculator {

    public ActionTransitionTimeFactorSimpleInputCalculator() {
        super(SETTING.getCalculatorName());
    }

    @Override
    public void run(@NotNull final IAhtModel inModel, @NotNull final IAhtJobStepPlanner inJobStepPlanner, @NotNull final AssertionCollector inAssertionCollector) {

        // one entry per control action type
        final int[] data = new int [ inModel.getAgvControlActionTypes().size() ];

        // Writing by zero-based index expects those indices to run from 0 to the type count minus
        // 1, since the array is sized by that count.
        for (final IAhtControlActionType type : inModel.getAgvControlActionTypes()) {
            //don't penalize cancel moves
            if ("Cancel".equals(type.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION))) {
                data[type.getZeroBasedIndex()] = 0;
            } else {
                data[type.getZeroBasedIndex()] = 1;
            }
        }

        setDataAsIntVector(data);
        validateData(inAssertionCollector, SETTING);
    }

    private static final BasicInputCalculatorSetting SETTING = //
        new BasicInputCalculatorSetting("actionTransitionTimeFactor", //
            SnapshotCalculatorDataTypeEnum.INT_VECTOR, 3, 4);

    @Override
    public BasicInputCalculatorSetting getCalculatorSetting() {
        return SETTING;
    }
}
