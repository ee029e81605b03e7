/*
 * Builds the "jobMinPmDemand" matrix, with one row per drive stage and one column per move. Only
 * Dispatch moves get values: each stage cell is the period factor times the stage factor, both
 * taken from the min-factor tables. The row of each table comes from the move kind's priority
 * profile, and the period comes from jobStagePeriod. All other moves keep 0. Inputs are read from
 * other calculators by name, so those must already be computed. A failing cell is logged and set
 * to NaN before the matrix is stored and validated.
 */
package com.talbero.control.portal.optimization.autoshuttle.calculators;

import com.talbero.control.portal.optimization.agv.calculators.IAhtSimpleInputCalculator;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtSchedulerParameterProfile;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.control.portal.optimization.agv.snapshot.move.IPeriod;
import com.talbero.optimization.portal.solver.ilog.BasicDoubleMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicIntScalarCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicStringVectorCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.Arrays;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * An Advanced AutoShuttle calculator which calculates the minimum PM demand associated with completing all DISPATCH moves.
 *
 *
 */
public class JobMinPmDemandAdvInputCalculator extends BasicDoubleMatrixCalculator implements IAhtSimpleInputCalculator {

    /*************************************************************************************************************************************************************************************************************************************************************************************
     ************************************************************************************************************************************ STATIC INITIALIZERS **********************************************************************************************************************************************************************
     ************************************************************************************************************************************************************************************************************************************************************************************/

    // The format of this calculator is small m x n, where:
    // m = # of drivingStages
    // n = # of moves (parking moves indexed 0 through lJobs-1)

    /*************************************************************************************************************************************************************************************************************************************************************************************
     ************************************************************************************************************************************** CONSTRUCTORS ***************************************************************************************************************************************************************
     ************************************************************************************************************************************************************************************************************************************************************************************/

    public JobMinPmDemandAdvInputCalculator() {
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
        int matrixHeight                                           = inModel.getAgvDriveStages().size();
        int matrixWidth                                            = inModel.getMoves().size();
        // These lookups and casts run outside any try, so a missing or wrongly typed input ends
        // run before anything is stored.
        BasicDoubleMatrixCalculator jobPriorityPeriodMinPmFactorConfig = (BasicDoubleMatrixCalculator) ((AhtProblemSnapshot) inModel).findCalculator("job_priority_period_min_pm_factor");
        BasicDoubleMatrixCalculator jobPriorityStageMinPmFactorConfig  = (BasicDoubleMatrixCalculator) ((AhtProblemSnapshot) inModel).findCalculator("job_priority_stage_min_pm_factor");
        BasicStringVectorCalculator moveKindPriorityConfig             = (BasicStringVectorCalculator)((AhtProblemSnapshot) inModel).findCalculator("move_kind_priority");
        BasicIntMatrixCalculator    jobStagePeriodCalc                 = (BasicIntMatrixCalculator)   ((AhtProblemSnapshot) inModel).findCalculator("jobStagePeriod");
        BasicIntScalarCalculator    lJobsCalc                          = (BasicIntScalarCalculator)   ((AhtProblemSnapshot) inModel).findCalculator("lJobs");
        BasicIntScalarCalculator    lChesCalc                          = (BasicIntScalarCalculator)   ((AhtProblemSnapshot) inModel).findCalculator("lChes");
        // Java zero-fills the new matrix, so every move other than a Dispatch move keeps 0 in all
        // stages.
        double[][] data                                            = new double[matrixHeight][matrixWidth];
        double[][] periodFactorData                                = jobPriorityPeriodMinPmFactorConfig.getDataAsDoubleMatrix();
        double[][] stageFactorData                                 = jobPriorityStageMinPmFactorConfig.getDataAsDoubleMatrix();
        int[][]    jobStagePeriodData                              = jobStagePeriodCalc.getDataAsIntMatrix();
        // lJobs marks the first lJobs moves as parking moves, and it must not exceed the number of
        // moves, or the priming loop below goes out of bounds.
        int        parkingPoolSize                                 = lJobsCalc.getDataAsIntScalar();
        int        deferralPoolSize                                = lChesCalc.getDataAsIntScalar();
        int        uChes                                           = inModel.getWorkers().size()-1;
        int        uJobs                                           = inModel.getMoves().size()-1;
        String[]   priorityData                                    = moveKindPriorityConfig.getDataAsStringVector();
        // Only the Fetch and Put rows are primed below, and the Put row receives NaN on an outer
        // failure; a null lookup here makes those uses throw.
        IAhtDriveStage receive                                     = inModel.getAgvDriveStages().findByNameKey("Fetch");
        IAhtDriveStage deliver                                     = inModel.getAgvDriveStages().findByNameKey("Put");
        int        deferredWorkersCap                              = Math.max(0, uChes - deferralPoolSize - uJobs + parkingPoolSize);
        // Also prime fetch stage data
        for (int i = 0; i < parkingPoolSize; i++) {
           // Sets the parking-move columns of the Fetch and Put rows to zero; no other code in
           // this method writes them unless a parking move is also a Dispatch move.
           data[receive.getZeroBasedIndex()][i] = 0.0d;
           data[deliver.getZeroBasedIndex()][i] = 0.0d;
        }

        for (IAhtMove move : inModel.getMoves()) {
            try {
                // Unlike the max-demand matrix, Park moves are not filled here, and no Put cell is
                // forced to 1.
                if ("Dispatch".equals(move.getInstructionType().getNameKey())) {
                    IMoveKind jobKind = inModel.getMoveKinds().getByKey(move.getMoveKind().getGkey());
                    // The move kind's index picks a profile name from move_kind_priority, and that
                    // profile's index is the row used in both min-factor matrices.
                    IAhtSchedulerParameterProfile parameterProfile = inModel.getProfileNames().findByNameKey(priorityData[jobKind.getZeroBasedIndex()]);
                    for (IAhtDriveStage stage : inModel.getAgvDriveStages()) {
                        try {
                            // The jobStagePeriod cell is an index passed to the periods
                            // collection's getByIndex, and the returned period's zero-based index
                            // picks the factor column.
                            IPeriod period = inModel.getPeriods().getByIndex(jobStagePeriodData[stage.getZeroBasedIndex()][move.getZeroBasedIndex()]);
                            double periodFactor = periodFactorData[parameterProfile.getZeroBasedIndex()][period.getZeroBasedIndex()];
                            double stageFactor = stageFactorData[parameterProfile.getZeroBasedIndex()][stage.getZeroBasedIndex()];
                            // For example, a period factor of 2.0 and a stage factor of 0.5 give a
                            // minimum demand of 1.0 for that stage and move.
                            data[stage.getZeroBasedIndex()][move.getZeroBasedIndex()] = periodFactor * stageFactor;
                        } catch (Exception exc) {
                            LOGGER.error("Issue running calculator [" + SETTING.getCalculatorName() + "] because of [" + exc + "]");
                            // Only this stage's cell becomes NaN; the other stages of the same
                            // move are still computed.
                            data[stage.getZeroBasedIndex()][move.getZeroBasedIndex()] = getNaN();
                        }
                    }
                }
            } catch (Exception exc) {
                LOGGER.error("Issue running calculator [" + SETTING.getCalculatorName() + "] because of [" + exc + "]");
                // A failure outside the stage loop, such as an unknown move kind or profile name,
                // marks only the Put cell as NaN.
                data[deliver.getZeroBasedIndex()][move.getZeroBasedIndex()] = getNaN();
            }
        }

        // And finalize
        setDataAsDoubleMatrix(data);
        // Validation checks the stored matrix against SETTING and reports problems into the
        // collector.
        validateData(inAssertionCollector, SETTING);
    }

    /*************************************************************************************************************************************************************************************************************************************************************************************
     ************************************************************************************************************************************ CALCULATOR SETTTINGS *********************************************************************************************************************************************************
     ************************************************************************************************************************************************************************************************************************************************************************************/

    @Override
    public BasicInputCalculatorSetting getCalculatorSetting() {
        // Returns the single static setting that every instance shares.
        return SETTING;
    }

    /**
     * Declares a double matrix named "jobMinPmDemand" over the "drive_stages" and "moves"
     * dimensions, matching the height and width built in run.
     */
    private static final BasicInputCalculatorSetting SETTING =
            new BasicInputCalculatorSetting ("jobMinPmDemand", SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX, Arrays.asList("drive_stages", "moves"), 5, 1);
    /**
     * Errors are logged with the calculator name and the exception text only, without a stack
     * trace.
     */
    private static final Logger                      LOGGER  = LogManager.getLogger(JobMinPmDemandAdvInputCalculator.class);
}
