/*
 * Produces one integer for the solver input: the position of the earliest move whose instruction
 * type is dispatch or park, or the total move count when no move matches. run computes the value
 * from the model's moves, then validates it against the static setting, which also supplies the
 * calculator's name.
 */
package com.talbero.control.portal.optimization.autoshuttle.calculators;

import com.talbero.control.portal.optimization.agv.calculators.IAhtSimpleInputCalculator;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntScalarCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import org.jetbrains.annotations.NotNull;

public class LJobAdvInputCalculator extends BasicIntScalarCalculator implements IAhtSimpleInputCalculator {

    /**
     * SETTING is static, so it is initialised when the class loads and is ready before this
     * constructor reads its name.
     */
    public LJobAdvInputCalculator() {
        super(SETTING.getCalculatorName());
    }

    @Override
    public void run(@NotNull IAhtModel inModel, @NotNull IAhtJobStepPlanner inJobStepPlanner, @NotNull AssertionCollector inAssertionCollector) {
        // Index of the first dispatch or park move; the move count when there is none.
        setDataAsIntScalar(inModel.getMoves().size());
        // Moves are scanned in iteration order and the loop stops at the first match. With moves
        // Fetch, Dispatch, Park, the result is that Dispatch move's own zero-based index. Putting
        // the literal first in equals means a null name key never throws.
        for (IAhtMove move : inModel.getMoves()) {
            if ("Dispatch".equals(move.getInstructionType().getNameKey()) ||
                    "Park".equals(move.getInstructionType().getNameKey())) {
                setDataAsIntScalar(move.getZeroBasedIndex());
                break;
            }
        }
        validateData(inAssertionCollector, SETTING);
    }

    @Override
    public BasicInputCalculatorSetting getCalculatorSetting() {
        return SETTING;
    }

    private static final BasicInputCalculatorSetting SETTING = new BasicInputCalculatorSetting(
            "lJobs",
            SnapshotCalculatorDataTypeEnum.INT_SCALAR,
            1, 1);
}
