/*
 * Builds a square matrix of transition times in seconds between pairs of moves and publishes it as
 * the "twinTransitionTimes" solver input. Cells are filled in three passes. The first covers
 * second-twin dispatches paired with their related action. The second fills drive times from a
 * cancelled move to moves whose index falls below the "lJobs" scalar. The third fills unladen job
 * step estimates for "SecondCycle" dispatches chained after that cancel. The job step planner must
 * refresh or create estimates before each pass reads them. The "lJobs" calculator must already
 * hold its data. Any cell that fails becomes NaN, and the other cells still get filled.
 */
package com.talbero.control.portal.optimization.autoshuttle.calculators;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.calculators.IAhtSimpleInputCalculator;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepTypeAdapter;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStep;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlCommandType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;
import com.talbero.optimization.portal.solver.ilog.BasicDoubleMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntScalarCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class TwinTransitionTimeAdvInputCalculator extends BasicDoubleMatrixCalculator implements IAhtSimpleInputCalculator {

    /**
     * SETTING is a static field declared further down, but static initialisation finishes before
     * any constructor runs, so its name is available here.
     */
    public TwinTransitionTimeAdvInputCalculator() {
        super(SETTING.getCalculatorName());
    }

    @Override
    public void run(@NotNull IAhtModel inModel, @NotNull IAhtJobStepPlanner inJobStepPlanner, @NotNull AssertionCollector inAssertionCollector) {
        try {
            Collection<IAhtControlAction> secondTwins = new ArrayList<IAhtControlAction>();
            IndexSet<IAhtJobStepModelContext> models = inModel.getJobStepModels();
            // Unladen step types from every job step model, kept free of duplicates so the planner
            // is asked once per type in the cancel pass.
            Collection<IAhtJobStepType> unladenSteps = new ArrayList<IAhtJobStepType>();

            for (IAhtJobStepModelContext jobStepModel : models) {
                IAhtJobStepType unladenStep = jobStepModel.resolveJobStep(AhtJobStepTypeAdapter.EmptyToOrig);
                // Models that resolve no unladen step are skipped, and the contains check stops a
                // type shared by several models from being added twice.
                if (unladenStep != null && !unladenSteps.contains(unladenStep)) {
                    unladenSteps.add(unladenStep);
                }
            }
            for (IAhtControlAction controlAction : inModel.getControlActions()) {
                // A related action is required because its move supplies the row index when the
                // second twin's time is stored.
                if ( controlAction.getControlCommandType().equals(ControlCommandType.DISPATCH) &&
                     controlAction.getMoveExecutionOrder().equals(JobExecutionOrderEnum.TWIN_SECOND) &&
                     controlAction.getRelatedControlAction() != null ) {
                    secondTwins.add(controlAction);
                }
            }

            // Estimates must be refreshed here before getJobStepEstimate reads them in the loop
            // below; otherwise stale or missing estimates would end up in the matrix.
            inJobStepPlanner.updateAllEstimates(secondTwins);
            LOGGER.debug("Job Step Manager estimations computed for calculator : " + "twinTransitionTimes");

            // Reads the output of another calculator, so "lJobs" must have run first; a missing
            // calculator or a model that is not an AhtProblemSnapshot throws, and the outer catch
            // then skips storing the matrix.
            BasicIntScalarCalculator lJobsCalc = (BasicIntScalarCalculator)
                    ((AhtProblemSnapshot)inModel).findCalculator("lJobs");

            double[][] data = new double[inModel.getMoves().size()][inModel.getMoves().size()];
            // Columns with a zero-based index below this value get drive times in the cancel pass;
            // all higher columns get second-cycle dispatch estimates.
            int parkingPoolSize = lJobsCalc.getDataAsIntScalar();
            // Every cell starts at 0, so any pair that no later pass writes stays 0 in the
            // published matrix.
            for (IAhtMove move1 : inModel.getMoves()) {
                for (IAhtMove move2 : inModel.getMoves()) {
                    data[move1.getZeroBasedIndex()][move2.getZeroBasedIndex()] = 0;
                 }
            }

            for (IAhtControlAction secondTwinAction : secondTwins) {
                try {
                    IAhtJobStep jsp = secondTwinAction.getJobStepEstimate(
                                      secondTwinAction.getJobStepModelContext().
                                      resolveJobStep(AhtJobStepTypeAdapter.EmptyToOrig));

                    // Milliseconds between estimated start and end, divided as longs, so a step
                    // from 12:00:00.000 to 12:01:30.900 gives 90900 / 1000 = 90 seconds and drops
                    // the fraction.
                    data[secondTwinAction.getRelatedControlAction().getMove().getZeroBasedIndex()][secondTwinAction.getMove().getZeroBasedIndex()] =
                        (jsp.getEstimatedJobStepEnd().getTime() - jsp.getEstimatedJobStepStart().getTime())/1000l;
                } catch (Exception exc) {
                    // A failed estimate marks only this cell as NaN, and the remaining second
                    // twins are still processed.
                    LOGGER.error("Issue running calculator [" + SETTING.getCalculatorName() + "] because of [" + exc + "]");
                    data[secondTwinAction.getRelatedControlAction().getMove().getZeroBasedIndex()][secondTwinAction.getMove().getZeroBasedIndex()] = getNaN();

                }
            }

            // Only moves that have a "Cancel" action get a row here, and those writes overwrite
            // anything the second-twin pass stored in the same cells.
            for (IAhtMove move1 : inModel.getMoves()) {
                Collection<String> cancelFilter = Arrays.asList("Cancel");
                IAhtControlAction cancelAction = inModel.findActionWithInclusiveFilter(null, move1, cancelFilter);
                if (cancelAction != null) {
                    Collection<IAhtControlAction> dispatches = new ArrayList<IAhtControlAction>();

                    for (IAhtMove move2 : inModel.getMoves()) {
                        if ( move2.getZeroBasedIndex() < parkingPoolSize ) {
                            try {
                                IAhtWorker worker = cancelAction.getWorker();
                                IAhtWaypoint dest = move2.getEndWaypoint();
                                // The drive starts at the cancel action's estimated start position
                                // and ends at the target move's end waypoint.
                                IAhtWaypoint orig = cancelAction.getEstimatedStartPosition();
                                IAhtZone parkingZone = move2.getAssociatedZone(AhtDriveStage.DELIVER_STAGE);

                                Double driveTime = ((AhtProblemSnapshot)inModel).getDriveTimeManager().getDriveTime(worker, orig, dest, CheJobStepStateEnum.REPOSITIONING);

                                // For a PARALLEL location the time adds a fixed 10 plus the leg
                                // from the end waypoint to the first eligible waterside parking
                                // waypoint, so a drive of 40 with a leg of 25 gives 75.
                                if (IAhtInstructionType.PARALLEL.equals(move2.getInstructionType().getStructuredRepresentation().
                                        get(ControlActionTypeCategory.LOCATION))) {
                                    // The parking type is looked up by the key "Park", then
                                    // WATERSIDE, then the zone type's name key; if no type
                                    // matches, the plain drive time is kept.
                                    IAhtInstructionType watersideParkingType = inModel.getParkingTypes().findByNameKey("Park" +
                                                                                    IAhtInstructionType.WATERSIDE +
                                                                                    parkingZone.getZoneType().getNameKey());

                                    if (watersideParkingType != null) {
                                        Collection<IAhtWaypoint> tzWaypoints = parkingZone.getEligibleWaypoints(watersideParkingType);

                                        if (!tzWaypoints.isEmpty()) {
                                            driveTime = driveTime + 10 +
                                                        ((AhtProblemSnapshot)inModel).getDriveTimeManager().getDriveTime(worker, dest, tzWaypoints.iterator().next(), CheJobStepStateEnum.REPOSITIONING);
                                        }
                                    }
                                }
                                // A null drive time leaves the cell at its previous value instead
                                // of writing NaN.
                                if (driveTime != null) {
                                    data[move1.getZeroBasedIndex()][move2.getZeroBasedIndex()] = driveTime;
                                }
                            } catch (Exception exc) {
                                LOGGER.error("Issue running calculator [" + SETTING.getCalculatorName() + "] because of [" + exc + "]");
                                data[move1.getZeroBasedIndex()][move2.getZeroBasedIndex()] = getNaN();
                            }
                        } else {
                            Collection<String> dispatchCycleFilter = Arrays.asList("SecondCycle");

                            IAhtControlAction dispatchAction = inModel.findActionWithInclusiveFilter(
                                       inModel.getWorkers().getByKey(cancelAction.getWorker().getGkey()), move2, dispatchCycleFilter);

                        if (dispatchAction != null) {
                                // Each dispatch is linked to the cancel action before its
                                // estimates are created below.
                                dispatchAction.setRelatedAction(cancelAction);
                                dispatches.add(dispatchAction);
                           }
                        }
                    }

                    try {
                        // One planner call per unladen step type; an exception stops the remaining
                        // types and is ignored, and dispatches left without an estimate become NaN
                        // in the next loop.
                        for (IAhtJobStepType stepType : unladenSteps) {
                            inJobStepPlanner.createEstimatesUpTo(dispatches, stepType);
                        }
                    } catch ( Exception e ) {
                        // missing estimates are handled per dispatch below
                    }

                    for (IAhtControlAction action : dispatches) {
                        try {
                            // The seconds are computed the same way as for second twins, with the
                            // row set by the cancelled move and the column by the dispatch's move.
                            IAhtJobStepType unladen = action.getJobStepModelContext().resolveJobStep(AhtJobStepTypeAdapter.EmptyToOrig);
                            IAhtJobStep estimate = action.getJobStepEstimate(unladen);
                            data[move1.getZeroBasedIndex()][action.getMove().getZeroBasedIndex()] =
                                 (estimate.getEstimatedJobStepEnd().getTime() - estimate.getEstimatedJobStepStart().getTime()) /1000l;
                        } catch (Exception exc) {
                            LOGGER.error("Issue running calculator [" + SETTING.getCalculatorName() + "] because of [" + exc + "]");
                            data[move1.getZeroBasedIndex()][action.getMove().getZeroBasedIndex()] = getNaN();
                        }
                    }
                }
            }
            // Only reached when no exception escapes the passes above; otherwise nothing is stored
            // and no validation runs.
            setDataAsDoubleMatrix(data);
            validateData(inAssertionCollector, SETTING);

        } catch (Exception exc) {
            // Only logs the failure, so the calculator keeps whatever data it held before this
            // run.
            LOGGER.error("Issue running calculator [" + SETTING.getCalculatorName() + "] because of [" + exc + "]");
        }
    }

    @Override
    public BasicInputCalculatorSetting getCalculatorSetting() {
        return SETTING;
    }

    /**
     * Indexed by moves on both axes; getCalculatorSetting and the constructor share this single
     * instance.
     */
    private static final BasicInputCalculatorSetting SETTING = new BasicInputCalculatorSetting(
        "twinTransitionTimes", SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX,
        Arrays.asList("moves", "moves"), 5, 1);

    private static final Logger LOGGER = LogManager.getLogger(TwinTransitionTimeAdvInputCalculator.class);

}
