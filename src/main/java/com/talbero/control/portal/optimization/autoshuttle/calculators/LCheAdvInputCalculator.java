/*
 * Produces the "lChes" int scalar: the zero-based index of the first worker of type "LiftAGV" in
 * the order the model's workers are iterated. If there are no such workers, the value is the
 * number of deferral types. The demand calculators look this value up by the name "lChes" on the
 * snapshot.
 */
package com.talbero.control.portal.optimization.autoshuttle.calculators;

import com.talbero.control.portal.optimization.agv.calculators.IAhtSimpleInputCalculator;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntScalarCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import org.jetbrains.annotations.NotNull;

/**
 * A single integer is stored instead of a matrix, so it has no dimension sets.
 */
public class LCheAdvInputCalculator extends BasicIntScalarCalculator implements IAhtSimpleInputCalculator {

    /*************************************************************************************************************************************************************************************************************************************************************************************
     ************************************************************************************************************************************* CONSTRUCTORS ****************************************************************************************************************************************************************
     ************************************************************************************************************************************************************************************************************************************************************************************/

    public LCheAdvInputCalculator() {
        // Registers under the name held in the static SETTING, which is set when the class loads.
        super(SETTING.getCalculatorName());
    }

    /*************************************************************************************************************************************************************************************************************************************************************************************
     ************************************************************************************************************************************ PUBLIC INTERFACE *************************************************************************************************************************************************************
     ************************************************************************************************************************************************************************************************************************************************************************************/

    @Override
    public void run(@NotNull IAhtModel inModel,
                    @NotNull IAhtJobStepPlanner inJobStepPlanner,
                    @NotNull AssertionCollector inAssertionCollector) {
        // Defaults to the number of deferral types when there is no LiftAGV
        setDataAsIntScalar(inModel.getDeferralTypes().size());
        // What is the worker index associated with LiftAgvs?
        for (IAhtWorker worker : inModel.getWorkers()) {
            // The default was already stored above, so this only replaces it when a LiftAGV
            // exists; for example, a first LiftAGV with zero-based index 3 gives 3, whatever the
            // number of deferral types.
            if ("LiftAGV".equals(worker.getWorkerType().getNameKey())) {
                setDataAsIntScalar(worker.getZeroBasedIndex());
                // Stopping at the first match means later LiftAGV workers never change the value.
                break;
            }
        }
        // Validation checks whichever value was stored last against SETTING.
        validateData(inAssertionCollector, SETTING);
    }

    /*************************************************************************************************************************************************************************************************************************************************************************************
     ************************************************************************************************************************************* CALCULATOR SETTINGS **********************************************************************************************************************************************************
     ************************************************************************************************************************************************************************************************************************************************************************************/

    @Override
    public BasicInputCalculatorSetting getCalculatorSetting() {
        // Returns the single static setting that every instance shares.
        return SETTING;
    }

    /**
     * Declares an int scalar named "lChes"; unlike the matrix settings it lists no dimension
     * names.
     */
    private static final BasicInputCalculatorSetting SETTING =
            new BasicInputCalculatorSetting("lChes", SnapshotCalculatorDataTypeEnum.INT_SCALAR, 1, 1);
}
