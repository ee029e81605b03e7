/*
 * Builds the single transition times input for the solver: a matrix of doubles with one row per
 * worker and one column per move. build hands off to getSingleTransitionTimesInputCalculator,
 * which creates an empty matrix calculator from the setting, fills it through
 * setSingleTransitionTimesInputCalculatorData and then validates it. The fill step reads three
 * calculators that must already be registered in the snapshot, asks the job step planner for
 * estimates, and then writes three regions of the matrix in turn: parking columns, deferral worker
 * rows, and dispatch and park cells for LiftAGV workers. A later pass writes over any cell it
 * shares with an earlier one, and cells that no pass touches keep Java's default of 0.0.
 */
package com.talbero.control.portal.optimization.agv.calculators.advanced;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.models.IDriveModel;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepTypeAdapter;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStep;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtWorkerType;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.IAgvControlActionBuilder;
import com.talbero.control.portal.optimization.agv.snapshot.IAhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.portal.api.ilog.IIlogInputCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicDoubleMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntScalarCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Builds the input calculators that are used by agenda group 6 in the main ILOG model: the single transition times matrix.
 */
public class AgvInputCalculatorAgendaGroup6Builder
        implements IAgvInputCalculatorBuilder {

    /**
     * Returns a list with exactly one element, added without a check, so that element is null when
     * the snapshot has the wrong type or when estimation fails.
     */
    @Override
    public List<IIlogInputCalculator> build(@NotNull IAhtJobStepPlanner inJobStepPlanner, @NotNull IAhtProblemSnapshot inSnapshot,
                                            @NotNull IAgvControlActionBuilder inControlActionBuilder, @NotNull AssertionCollector inAssertionCollector) {

        List<IIlogInputCalculator> calculators = new ArrayList<IIlogInputCalculator>();
        calculators.add(getSingleTransitionTimesInputCalculator(inJobStepPlanner, inSnapshot, inAssertionCollector));

        return calculators;
    }


    // ----------------------------- SINGLE TRANSITION TIMES CALCULATOR --------------------------

    protected IIlogInputCalculator getSingleTransitionTimesInputCalculator(IAhtJobStepPlanner inJobStepPlanner, IAhtProblemSnapshot inSnapshot, AssertionCollector inAssertionCollector) {
        // The fill step casts to AhtProblemSnapshot to reach its drive time manager and
        // findCalculator, so any other snapshot type is rejected here, before any work starts.
        if (!(inSnapshot instanceof AhtProblemSnapshot)) {
            LOGGER.error("Problem snapshot has to be an instance of AhtProblemSnapshot for feas_action_jobs calculation.");
            return null;
        }
        BasicInputCalculatorSetting setting = getSingleTransitionTimesInputCalculatorSetting();
        // The cast to BasicDoubleMatrixCalculator depends on the setting declaring DOUBLE_MATRIX
        // as its data type.
        BasicDoubleMatrixCalculator dtmCalculator = (BasicDoubleMatrixCalculator)setting.getCalculatorDataType().createInputCalculator(setting.getCalculatorName());
        // A false result means estimation failed, so no validation runs and null is returned
        // instead of a half-filled calculator.
        if (!setSingleTransitionTimesInputCalculatorData(inJobStepPlanner, inSnapshot, dtmCalculator)) {
            return null;
        }
        // Validation findings go into the collector supplied by the caller.
        dtmCalculator.validateData(inAssertionCollector, setting);

        LOGGER.debug("Calculator generation completed: " + setting.getCalculatorName());

        return dtmCalculator;
    }

    /**
     * Returns false only when the planner throws BizViolation; cell failures only log and store
     * NaN, and the method still returns true.
     */
    protected boolean setSingleTransitionTimesInputCalculatorData(IAhtJobStepPlanner inJobStepPlanner, IAhtProblemSnapshot inSnapshot, BasicDoubleMatrixCalculator inDtmCalculator) {
        AhtProblemSnapshot snapshot = (AhtProblemSnapshot)inSnapshot;
        IAhtModel model = inSnapshot.getModel();
        IDriveTimeManager dtm = snapshot.getDriveTimeManager();
        // These three calculators are looked up by name and must already exist: lJobs sets the
        // number of parking columns, lChes sets the number of deferral rows, and
        // deferral_type_latency supplies the latencies, indexed by [move kind][deferral worker
        // type].
        BasicDoubleMatrixCalculator deferralTypesLatencyCalc = (BasicDoubleMatrixCalculator)((AhtProblemSnapshot)inSnapshot).findCalculator("deferral_type_latency");
        BasicIntScalarCalculator lChes = (BasicIntScalarCalculator)((AhtProblemSnapshot)inSnapshot).findCalculator("lChes");
        BasicIntScalarCalculator lJobs = (BasicIntScalarCalculator)((AhtProblemSnapshot)inSnapshot).findCalculator("lJobs");
        // Marks a cell as infeasible and also serves as the starting value of every minimum search
        // below.
        double invalidDT = IDriveModel.INFEASIBLE_DRIVE_TIME;
        // Added for dispatch moves whose job is no longer in Planned status.
        double cancelLatencySeconds = 100d;
        // Assume a minimum 10 second parking latency for parallel parking moves
        double minPbParkingLatencySeconds = 10;


        // Compute all end times for existing jobs
        IndexSet<IAhtJobStepModelContext> models = ((AhtProblemSnapshot)inSnapshot).getModel().getJobStepModels();

        // Gathers every EmptyToOrig step type from every job step model's sequence; the same type
        // can appear more than once.
        Collection<IAhtJobStepType> unladenSteps = new ArrayList<IAhtJobStepType>();

        // Collect the unladen (empty to origin) job step types
        for (IAhtJobStepModelContext jobStepModel : models) {
            for (IAhtJobStepType jobStepType : jobStepModel.getJobStepSequence()) {
                if (AhtJobStepTypeAdapter.getAdapter(jobStepType).equals(AhtJobStepTypeAdapter.EmptyToOrig)) {
                    unladenSteps.add(jobStepType);
                }
            }
        }

        IndexSet<IAhtControlAction> controlActions = ((AhtProblemSnapshot)inSnapshot).getModel().getControlActions();
        try {
            for (IAhtJobStepType stepType : unladenSteps) {
                // The third pass reads each control action's EmptyToOrig estimate, so these
                // estimates have to be created before the matrix is filled.
                inJobStepPlanner.createEstimatesUpTo((List<IAhtControlAction>)controlActions.getCollection(), stepType);
            }
            LOGGER.debug("Job Step Manager estimations computed for calculator : " + "singleTransitionTimes");
        } catch (BizViolation vio) {
            LOGGER.error(vio);
            return false;
        }

        // Worker by move matrix of single transition times
        double[][] data = new double[model.getWorkers().size()][model.getMoves().size()];

        // For example, with lJobs = 3 columns 0 to 2 are parking moves, and with lChes = 2 rows 0
        // and 1 are deferral workers.
        int parkingPoolSize = lJobs.getDataAsIntScalar();
        int deferralPoolSize = lChes.getDataAsIntScalar();
        double[][] deferralTypesLatencyData = deferralTypesLatencyCalc.getDataAsDoubleMatrix();

        // The first lJobs moves are parking moves: for each LiftAGV take the shortest drive time
        // to any eligible parking waypoint.
        for (int j = 0; j < parkingPoolSize; j++) {
            for (IAhtWorker worker : model.getWorkers()) {
                // Starts as infeasible for every worker, so non-LiftAGV rows, and parking moves
                // without a deliver-stage zone, keep invalidDT.
                data[worker.getZeroBasedIndex()][j] = invalidDT;
                try {
                    if ("LiftAGV".equals(worker.getWorkerType().getNameKey())) {
                        IAhtWaypoint orig = null;
                        // A busy AGV is measured from the end waypoint of its last assigned move,
                        // and an idle one from its start waypoint.
                        if (worker.isBusy()) {
                            orig = worker.getAssignedMoves().get((worker.getAssignedMoves().size() - 1)).getEndWaypoint();
                        } else {
                            orig = worker.getStartWaypoint();
                        }
                        // Column j is the move at base index plus j, which assumes the move index
                        // set lines up with the zero-based columns.
                        IAhtMove parkingMove = model.getMoves().getByIndex(model.getMoves().getBaseIndex() + j);
                        IAhtZone parkingZone = parkingMove.getAssociatedZone(AhtDriveStage.DELIVER_STAGE);
                        if (parkingZone != null) {
                            // Takes the smallest feasible drive time over the zone's eligible
                            // waypoints; with no waypoints, or none that gives a drive time, the
                            // cell stays invalidDT.
                            Collection<IAhtWaypoint> destinations = parkingZone.getEligibleWaypoints(parkingMove.getInstructionType());
                            double minDT = invalidDT;
                            for (IAhtWaypoint dest : destinations) {
                                Double driveTime = dtm.getDriveTime(worker, orig, dest, CheJobStepStateEnum.REPOSITIONING);
                                // For parallel parking the candidate time is the drive to dest
                                // plus the 10 second latency plus the drive from dest to the first
                                // waterside waypoint, for example 40 + 10 + 25 = 75 seconds; if
                                // either leg is null the candidate is null and is skipped.
                                if(IAhtInstructionType.PARALLEL.equals(parkingMove.getInstructionType().getStructuredRepresentation()
                                        .get(ControlActionTypeCategory.LOCATION))) {
                                    // The waterside parking type is found by a name built as
                                    // "Park" + WATERSIDE + the zone type's name key; if none
                                    // exists, the plain drive time is used.
                                    IAhtInstructionType watersideParkingType = model.getParkingTypes().findByNameKey("Park" + IAhtInstructionType.WATERSIDE + parkingZone.getZoneType().getNameKey());
                                    if(watersideParkingType != null) {
                                        Collection<IAhtWaypoint> tzWaypoints = parkingZone.getEligibleWaypoints(watersideParkingType);
                                        if (!tzWaypoints.isEmpty()) {
                                            // Assume the PB active latency (waterside parking time) is some minimum positive value
                                            Double watersideDriveTime = dtm.getDriveTime(worker, dest, tzWaypoints.iterator().next(), CheJobStepStateEnum.REPOSITIONING);
                                            driveTime = (driveTime == null || watersideDriveTime == null) ? null : driveTime + minPbParkingLatencySeconds + watersideDriveTime;
                                        }
                                    }
                                }
                                if (driveTime != null && driveTime < minDT) {
                                    minDT = driveTime;
                                }
                            }
                            data[worker.getZeroBasedIndex()][j] = minDT;
                        }
                    }
                } catch (Exception exc) {
                    LOGGER.error("Issue running calculator [" + inDtmCalculator.getCalculatorName() + "] because of [" + exc + "]");
                    // Only the failing cell becomes NaN; the loops go on with the remaining cells.
                    data[worker.getZeroBasedIndex()][j] = BasicDoubleMatrixCalculator.getNaN();
                }
            }
         }

        // The first lChes workers are deferral workers: 0 by default, the deferral latency for dispatch moves
        for (int i = 0; i < deferralPoolSize; i++) {
            for (IAhtMove move : model.getMoves()) {
                data[i][move.getZeroBasedIndex()] = 0d;
                try {
                    if ("Dispatch".equals(move.getInstructionType().getNameKey())) {
                        // The move kind is resolved through the model's move kinds so that its
                        // zero-based index selects the correct row of the latency matrix.
                        IMoveKind moveKind = model.getMoveKinds().findByNameKey(move.getMoveKind().getNameKey());
                        IAhtWorker deferralWorker = model.getWorkers().getByIndex(model.getWorkers().getBaseIndex() + i);
                        if (deferralWorker != null && moveKind != null) {
                            IAhtWorkerType type = model.getDeferralTypes().findByNameKey((deferralWorker.getWorkerType().getNameKey()));
                            if (type != null) {
                                double deferralLatency = deferralTypesLatencyData[moveKind.getZeroBasedIndex()][type.getZeroBasedIndex()];
                                // The twin multiplier is applied before the cancel latency is
                                // added, for example 30 × 1.5 = 45, then 45 + 100 = 145 when the
                                // job is no longer planned.
                                if(!move.getRelatedMoveKeys().isEmpty()) {
                                    // For twin deferral moves, multiply the deferral latency by twin factor.
                                    deferralLatency = deferralLatency * snapshot.getAgvConfigProvider().getTwinDeferralLatencyMultiplier();
                                }
                                // Moves with no job key never pay the cancel latency, whatever
                                // their status.
                                if (move.getJobGKey() != null && !"Planned".equals(move.getStatus().getNameKey())) {
                                    // Moves with a job that is no longer planned pay the cancel latency
                                    deferralLatency += cancelLatencySeconds;
                                }
                                data[i][move.getZeroBasedIndex()] = deferralLatency;
                            }
                        }
                    }
                } catch (Exception exc) {
                    LOGGER.error("Issue running calculator [" + inDtmCalculator.getCalculatorName() + "] because of [" + exc + "]");
                    data[i][move.getZeroBasedIndex()] = BasicDoubleMatrixCalculator.getNaN();
                }
            }
        }

        // Dispatch and park moves for LiftAGV workers: shortest estimated empty to origin duration
        for (IAhtWorker worker : model.getWorkers()) {
            // This pass runs over every worker, deferral rows included, and overwrites any
            // Dispatch or Park cell of a LiftAGV worker set by the earlier passes.
            for (IAhtMove move : model.getMoves()) {
                try {
                    if ("Dispatch".equals(move.getInstructionType().getNameKey()) || "Park".equals(move.getInstructionType().getNameKey())) {
                        if ("LiftAGV".equals(worker.getWorkerType().getNameKey())) {
                            // The cell takes the minimum over the matching control actions; if
                            // none match it stays invalidDT.
                            data[worker.getZeroBasedIndex()][move.getZeroBasedIndex()] = invalidDT;
                            // The filter list is rebuilt for each matching worker and move pair
                            // before it is handed to the model's action lookup.
                            Collection<String> filter = new ArrayList<String>();
                            filter.add("SecondTwin");
                            filter.add("Cancel");
                            List<IAhtControlAction> items = model.findActionsWithExclusiveFilter(worker, move, filter);
                            for (IAhtControlAction item : items) {
                                IAhtJobStep step = item.getJobStepEstimate(item.getJobStepModelContext().resolveJobStep(AhtJobStepTypeAdapter.EmptyToOrig));
                                // If the estimate ends after the snapshot time, the full estimated
                                // duration is used, not just the remaining part: a step running
                                // from 100 s to 190 s with the snapshot at 130 s gives 90. If the
                                // estimate has already ended, start and end both become the
                                // snapshot time, which gives 0.
                                Date startTime = (model.getSnapshotTime().before(step.getEstimatedJobStepEnd()) ? step.getEstimatedJobStepStart() : model.getSnapshotTime());
                                Date endTime = (model.getSnapshotTime().before(step.getEstimatedJobStepEnd()) ? step.getEstimatedJobStepEnd() : model.getSnapshotTime());
                                // The milliseconds are divided as a long, so the result is cut
                                // down to whole seconds, for example 90 999 ms becomes 90.
                                data[worker.getZeroBasedIndex()][move.getZeroBasedIndex()] = Math.min(data[worker.getZeroBasedIndex()][move.getZeroBasedIndex()], (endTime.getTime() - startTime.getTime()) / 1000);
                                // The check runs inside the loop, so once a cell is set to -200
                                // any later action cannot raise it, because Math.min keeps the
                                // smaller value.
                                if ("Dispatch".equals(move.getInstructionType().getNameKey()) && "LOAD".equals(move.getMoveKind().getNameKey())) {
                                    // Any value below 0.000001 counts as zero, so even a tiny
                                    // rounding remainder is relabelled.
                                    if (worker.isLiftAgv() && data[worker.getZeroBasedIndex()][move.getZeroBasedIndex()] < 0.000001) {
                                        // Label the item with a negative single transition time
                                        LOGGER.debug("Setting single transition time for " + worker.getNameKey() + "-" + move.getNameKey() + " from effectively 0 to -200");
                                        data[worker.getZeroBasedIndex()][move.getZeroBasedIndex()] = -200.0d;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception exc) {
                    LOGGER.error("Issue running calculator [" + inDtmCalculator.getCalculatorName() + "] because of [" + exc + "]");
                    data[worker.getZeroBasedIndex()][move.getZeroBasedIndex()] = BasicDoubleMatrixCalculator.getNaN();
                }
            }
        }
        // The matrix is handed over only after all three passes have finished, so the calculator
        // never holds a partly filled matrix.
        inDtmCalculator.setDataAsDoubleMatrix(data);

        return true;
    }

    /**
     * Declares the calculator name and the DOUBLE_MATRIX type, with dimensions workers then moves,
     * which matches how data is indexed as [worker][move].
     */
    @NotNull
    protected BasicInputCalculatorSetting getSingleTransitionTimesInputCalculatorSetting() {
        return new BasicInputCalculatorSetting("singleTransitionTimes", SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX,
                Arrays.asList("workers", "moves"), 6, 0);
    }

    private static final Logger LOGGER = LogManager.getLogger(AgvInputCalculatorAgendaGroup6Builder.class);
}
