/*
 * Builds a matrix of late-fetch penalties for the solver input, with one row per control action
 * type and one column per move kind. It reads two configuration calculators from the snapshot: a
 * penalty matrix keyed by action type and parameter profile, and a string vector giving each move
 * kind's priority name. Each move kind's priority name selects a profile, and the cell takes the
 * configured penalty for that action type and profile. The result is stored and then validated
 * against the static setting.
 */
package com.talbero.control.portal.optimization.autoshuttle.calculators;

import com.talbero.control.portal.optimization.agv.calculators.IAhtSimpleInputCalculator;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtSchedulerParameterProfile;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.optimization.portal.solver.ilog.BasicDoubleMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicStringVectorCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import org.jetbrains.annotations.NotNull;

public class LateFetchPenaltyAdvInputCalculator extends BasicDoubleMatrixCalculator implements IAhtSimpleInputCalculator {
    public LateFetchPenaltyAdvInputCalculator() {
        super(SETTING.getCalculatorName());
    }

    @Override
    public void run(@NotNull IAhtModel inModel, @NotNull IAhtJobStepPlanner inJobStepPlanner, @NotNull AssertionCollector inAssertionCollector) {
        int matrixHeight = inModel.getAgvControlActionTypes().size();
        int matrixWidth = inModel.getMoveKinds().size();
        double[][] data = new double[matrixHeight][matrixWidth];
        // Both lookups cast the model to AhtProblemSnapshot, so run fails with a
        // ClassCastException for any other model implementation.
        BasicDoubleMatrixCalculator earlyFetchPenaltyConfig = (BasicDoubleMatrixCalculator) ((AhtProblemSnapshot) inModel).findCalculator("late_fetch_penalty");
        BasicStringVectorCalculator moveKindPriorityConfig = (BasicStringVectorCalculator) ((AhtProblemSnapshot) inModel).findCalculator("move_kind_priority");
        double[][] penaltyData = earlyFetchPenaltyConfig.getDataAsDoubleMatrix();
        String[] priorityData = moveKindPriorityConfig.getDataAsStringVector();

        int i = 0;
        for (IAhtControlActionType actionType : inModel.getAgvControlActionTypes()) {
            int j = 0;
            for (IMoveKind moveKind : inModel.getMoveKinds()) {
                // Unknown priority names fall back to the first profile.
                IAhtSchedulerParameterProfile parameterProfile = inModel.getProfileNames().findByNameKey(priorityData[moveKind.getZeroBasedIndex()]);
                if (parameterProfile == null) {
                    parameterProfile = inModel.getProfileNames().iterator().next();
                }
                // Cells are read by zero-based indices but written at the loop counters i and j,
                // so the two agree only when the collections iterate in index order. For example,
                // action type 1 with a move kind whose priority maps to profile 2 takes
                // penaltyData[1][2].
                double penalty = penaltyData[actionType.getZeroBasedIndex()][parameterProfile.getZeroBasedIndex()];
                data[i][j] = penalty;
                j++;
            }
            i++;
        }

        setDataAsDoubleMatrix(data);
        validateData(inAssertionCollector, SETTING);
    }

    @Override
    public BasicInputCalculatorSetting getCalculatorSetting() {
        return SETTING;
    }

    private static final BasicInputCalculatorSetting SETTING = new BasicInputCalculatorSetting(
            "lateFetchPenalties",
            SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX,
            5, 1);
}
