/*
 * Re-keys the early fetch penalty table from control action type by scheduler parameter profile
 * into control action type by move kind. For each move kind it takes the profile name at that
 * kind's index in move_kind_priority, resolves that profile, and copies each action type's penalty
 * for it. It then stores the matrix and validates it under the earlyFetchPenalties setting.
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

/**
 * Early Fetch Penalty into Indexed format for the advanced model.
 */
public class EarlyFetchPenaltyAdvInputCalculator extends BasicDoubleMatrixCalculator implements IAhtSimpleInputCalculator {

    /**
     * Registers under the name held by SETTING; that static field is set when the class loads,
     * before any instance exists.
     */
    public EarlyFetchPenaltyAdvInputCalculator() {
        super(SETTING.getCalculatorName());
    }

    @Override
    public void run(@NotNull IAhtModel inModel, @NotNull IAhtJobStepPlanner inJobStepPlanner, @NotNull AssertionCollector inAssertionCollector) {
        // Rows follow the iteration order of control action types and columns that of move kinds,
        // through the counters i and j.
        int matrixHeight = inModel.getAgvControlActionTypes().size();
        int matrixWidth = inModel.getMoveKinds().size();
        double data2[][] = new double[matrixHeight][matrixWidth];

        // Both source tables must already be in the snapshot, and the model must be an
        // AhtProblemSnapshot for these casts to succeed.
        BasicDoubleMatrixCalculator earlyFetchPenaltyConfig= (BasicDoubleMatrixCalculator)((AhtProblemSnapshot) inModel).findCalculator("early_fetch_penalty");
        BasicStringVectorCalculator moveKindPriorityConfig= (BasicStringVectorCalculator)((AhtProblemSnapshot) inModel).findCalculator("move_kind_priority");

        double penaltyData[][] = earlyFetchPenaltyConfig.getDataAsDoubleMatrix();
        String priorityData[] = moveKindPriorityConfig.getDataAsStringVector();

        int i = 0;
        for (IAhtControlActionType actionType : inModel.getAgvControlActionTypes()) {
            int j = 0;
            for (IMoveKind moveKind : inModel.getMoveKinds()) {
                // move_kind_priority needs an entry for each move kind index; for example, kind
                // index 2 reads priorityData[2] as a profile name.
                IAhtSchedulerParameterProfile parameterProfile = inModel.getProfileNames().findByNameKey(priorityData[moveKind.getZeroBasedIndex()]);
                // An unknown profile name falls back to the first profile the collection yields,
                // so at least one profile must exist.
                if(parameterProfile == null){
                    parameterProfile = inModel.getProfileNames().iterator().next();
                }
                // Source columns are profiles: action type index 1 with a resolved profile of
                // index 3 copies penaltyData[1][3].
                double penalty =penaltyData[actionType.getZeroBasedIndex()][parameterProfile.getZeroBasedIndex()];
                data2[i][j] = penalty;
                j++;
            }
            i++;
        }

        // Validation runs on the stored matrix, so it must follow the set call.
        setDataAsDoubleMatrix(data2);
        validateData(inAssertionCollector, SETTING);


    }


    @Override
    public BasicInputCalculatorSetting getCalculatorSetting()
    {
        return SETTING;
    }

    //~ Static fields/initializers =====================================================================================

    private static final BasicInputCalculatorSetting SETTING = new BasicInputCalculatorSetting("earlyFetchPenalties", SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX, 5, 1);


}
