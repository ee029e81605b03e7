/*
 * Builds a 0/1 integer matrix with one row per move and one column per AGV control action type,
 * where 1 means the action may be applied to that move. The public create method reads the
 * setting, has the setting's data type build an empty calculator under the setting's name, fills
 * it through setDispatchJobActionCalculatorData and only then validates it against the same
 * setting. Cells that are never written stay 0, so any action name not handled in the loop is
 * disallowed for every move.
 */
package com.talbero.control.portal.optimization.aht.calculators;

import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.IAhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.optimization.portal.api.ilog.IIlogInputCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.Arrays;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class DispatchJobActionInputCalculator implements IDispatchJobActionInputCalculator {

    /**
     * This calculator marks which control actions may be applied to each move.
     *
     * @param inSnapshot AHT problem snapshot object.
     * @param inAssertionCollector Data validation collector.
     * @return Move to control action calculator object, or null if the snapshot is not an AhtProblemSnapshot.
     *
     */
    @Override
    public IIlogInputCalculator createDispatchJobActionCalculator(final IAhtProblemSnapshot inSnapshot,
                                                                  final AssertionCollector inAssertionCollector) {
        // Other snapshot implementations are turned away before any calculator is built; the error
        // is only logged.
        if (!(inSnapshot instanceof AhtProblemSnapshot)) {
            LOGGER.error("Problem snapshot has to be an instance of AhtProblemSnapshot.");
            return null;
        }

        final BasicInputCalculatorSetting dispatchJobActionInputCalculatorSetting = getDispatchJobActionInputCalculatorSetting();
        // The cast holds only while the setting declares INT_MATRIX, because that data type
        // decides which calculator class createInputCalculator returns.
        final BasicIntMatrixCalculator dispatchJobActionCalculator = (BasicIntMatrixCalculator) dispatchJobActionInputCalculatorSetting
                .getCalculatorDataType().createInputCalculator(dispatchJobActionInputCalculatorSetting.getCalculatorName());
        setDispatchJobActionCalculatorData(inSnapshot, dispatchJobActionCalculator);
        // Validation runs after the data is set and reports into the supplied collector, checked
        // against the setting that also named and typed the calculator.
        dispatchJobActionCalculator.validateData(inAssertionCollector, dispatchJobActionInputCalculatorSetting);
        LOGGER.debug("Calculator generation completed: " + dispatchJobActionInputCalculatorSetting.getCalculatorName());
        return dispatchJobActionCalculator;
    }

    protected void setDispatchJobActionCalculatorData(final IAhtProblemSnapshot inSnapshot,
                                                      final BasicIntMatrixCalculator inCalculator) {
        final IAhtModel model = inSnapshot.getModel();
        final int actions = model.getAgvControlActionTypes().size();
        final int moves = model.getMoves().size();
        // Java zero-fills the array, so every column for Park, Defer or Cancel, and every Keep
        // cell of a non-dispatchable move, stays 0. Each zero-based index must be below the
        // matching list size.
        final int[][] data = new int[moves][actions];
        for (IAhtControlActionType at : model.getAgvControlActionTypes()) {
            @SuppressWarnings("unchecked")
            final String actionType = at.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION);
            if ("Park".equals(actionType) || "Defer".equals(actionType) || "Cancel".equals(actionType)) {
                continue;
            }
            for (IAhtMove move : model.getMoves()) {
                try {
                    // Example: with two moves where only the second is dispatchable, a Dispatch
                    // column gets 1 in both rows, while a Keep column gets 1 only in the second
                    // row.
                    if ("Dispatch".equals(actionType)) {
                        data[move.getZeroBasedIndex()][at.getZeroBasedIndex()] = 1;
                    } else if ("Keep".equals(actionType) && move.isDispatchable()) {
                        data[move.getZeroBasedIndex()][at.getZeroBasedIndex()] = 1;
                    }
                } catch (Exception exc) {
                    LOGGER.error("Issue running calculator [" + inCalculator.getCalculatorName() + "] because of [" + exc + "]");
                    // A failure affects only the current cell, which receives the calculator's NaN
                    // marker; the loops then carry on with the next move.
                    data[move.getZeroBasedIndex()][at.getZeroBasedIndex()] = BasicIntMatrixCalculator.getNaN();
                }
            }
        }
        inCalculator.setDataAsIntMatrix(data);
    }

    @Override
    @NotNull
    public BasicInputCalculatorSetting getDispatchJobActionInputCalculatorSetting() {
        // The dimension order, moves then control actions, must match the data[move][action]
        // layout built above.
        return new BasicInputCalculatorSetting("dispatchJobAction", SnapshotCalculatorDataTypeEnum.INT_MATRIX,
                Arrays.asList("moves", "control_actions"),  5, 1);
    }

    private static final Logger LOGGER = LogManager.getLogger(DispatchJobActionInputCalculator.class);
}
