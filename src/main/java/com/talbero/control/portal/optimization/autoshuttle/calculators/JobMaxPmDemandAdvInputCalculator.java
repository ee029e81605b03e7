/*
 * Builds the "jobMaxPmDemand" matrix, with one row per drive stage and one column per move. It
 * reads several inputs from other calculators in the same snapshot by name, so those calculators
 * must already hold data when run is called. A first pass gives each LiftAGV worker one parking
 * move and counts workers per parking move in the Put row of the first lJobs columns. The parking
 * move is either one that ends in the zone where the worker's last move ends, or else the closest
 * one by repositioning drive time whose zone is still under its admittance cap. A second pass
 * writes period factor times stage factor into every stage cell of Dispatch and Park moves. It
 * then forces the Put cell to 1 for moves tied to a job. A failing cell is logged and set to NaN,
 * and the finished matrix is stored and then validated.
 */
package com.talbero.control.portal.optimization.autoshuttle.calculators;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.dtm.models.IDriveModel;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.calculators.IAhtSimpleInputCalculator;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtSchedulerParameterProfile;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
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
import java.util.Collection;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * An Advanced AutoShuttle calculator which calculates the incremental increase in PM demand associated with completing all DISPATCH/REPOSITION moves.
 *
 *
 */
public class JobMaxPmDemandAdvInputCalculator extends BasicDoubleMatrixCalculator implements IAhtSimpleInputCalculator {

    /*************************************************************************************************************************************************************************************************************************************************************************************
     ************************************************************************************************************************************ STATIC INITIALIZERS **********************************************************************************************************************************************************************
     ************************************************************************************************************************************************************************************************************************************************************************************/

    // The format of this calculator is small m x n, where:
    // m = # of drivingStages
    // n = # of moves (parking moves indexed 0 through lJobs-1)

    private static final double MAX_ASC_ZONE_PARKING_ADMITTANCE_PER_TZ = 2.5d;
    /**
     * Multiplied by the number of eligible waypoints in a parking zone to get that zone's cap;
     * this constant is used for "Quay" zones and the 2.5 one for every other zone type.
     */
    private static final double MAX_QC_ZONE_PARKING_ADMITTANCE_PER_PB  = 0.9d;

    /*************************************************************************************************************************************************************************************************************************************************************************************
     ************************************************************************************************************************************** CONSTRUCTORS ***************************************************************************************************************************************************************
     ************************************************************************************************************************************************************************************************************************************************************************************/

    public JobMaxPmDemandAdvInputCalculator() {
        // Registers under the name held in SETTING; the static field is initialised when the class
        // loads, so it is set before any constructor runs even though it is declared at the
        // bottom.
        super(SETTING.getCalculatorName());
    }

    /*************************************************************************************************************************************************************************************************************************************************************************************
     ************************************************************************************************************************************ PUBLIC INTERFACE *************************************************************************************************************************************************************
     ************************************************************************************************************************************************************************************************************************************************************************************/

    @Override
    public void run(@NotNull IAhtModel inModel,
                    @NotNull IAhtJobStepPlanner inJobStepPlanner,
                    @NotNull AssertionCollector inAssertionCollector) {
        // Each input is found by name on the snapshot and cast to a fixed calculator type; these
        // lookups sit outside any try, so a wrong type throws ClassCastException and ends run
        // before any data is stored.
        BasicDoubleMatrixCalculator jobPriorityPeriodMaxPmFactorConfig = (BasicDoubleMatrixCalculator) ((AhtProblemSnapshot) inModel).findCalculator("job_priority_period_max_pm_factor");
        BasicDoubleMatrixCalculator jobPriorityStageMaxPmFactorConfig  = (BasicDoubleMatrixCalculator) ((AhtProblemSnapshot) inModel).findCalculator("job_priority_stage_max_pm_factor");
        BasicStringVectorCalculator moveKindPriorityConfig             = (BasicStringVectorCalculator)((AhtProblemSnapshot) inModel).findCalculator("move_kind_priority");
        BasicIntMatrixCalculator    jobStagePeriodCalc                 = (BasicIntMatrixCalculator)   ((AhtProblemSnapshot) inModel).findCalculator("jobStagePeriod");
        BasicIntScalarCalculator    lJobsCalc                          = (BasicIntScalarCalculator)   ((AhtProblemSnapshot) inModel).findCalculator("lJobs");
        BasicIntScalarCalculator    lChesCalc                          = (BasicIntScalarCalculator)   ((AhtProblemSnapshot) inModel).findCalculator("lChes");

        // The result is sized stages by moves, and Java zero-fills it, so any cell that no pass
        // below writes stays 0.
        int     matrixHeight                        = inModel.getAgvDriveStages().size();
        int     matrixWidth                         = inModel.getMoves().size();
        double[][] data                             = new double[matrixHeight][matrixWidth];
        double[][] periodFactorData                 = jobPriorityPeriodMaxPmFactorConfig.getDataAsDoubleMatrix();
        double[][] stageFactorData                  = jobPriorityStageMaxPmFactorConfig.getDataAsDoubleMatrix();
        int[][]    jobStagePeriodData               = jobStagePeriodCalc.getDataAsIntMatrix();
        // lJobs gives the size of the parking pool: the first lJobs moves, from the moves
        // collection's base index on, are treated as parking moves, and it must not exceed the
        // number of moves.
        int        parkingPoolSize                  = lJobsCalc.getDataAsIntScalar();
        String[]   priorityData                     = moveKindPriorityConfig.getDataAsStringVector();
        // Rows are addressed through these two stages; if either lookup yields null, the
        // getZeroBasedIndex calls below throw outside any try.
        IAhtDriveStage receive                      = inModel.getAgvDriveStages().findByNameKey("Fetch");
        IAhtDriveStage deliver                      = inModel.getAgvDriveStages().findByNameKey("Put");

        // Also prime fetch stage data
        for (int i = 0; i < parkingPoolSize; i++) {
           // These writes reset only the parking-move columns of the Fetch and Put rows; the Put
           // cells then act as per-parking-move worker counters in the loop below.
           data[receive.getZeroBasedIndex()][i] = 0.0d;
           data[deliver.getZeroBasedIndex()][i] = 0.0d;
        }

        // Assign each LiftAGV to a parking move and count the workers per parking move
        for (IAhtWorker worker : inModel.getWorkers()) {
            // Declared outside the try so that the catch below can mark the column of a move that
            // was already chosen as NaN.
            IAhtMove parkingMoveChosen = null;
            try {
                // Only LiftAGV workers are counted; workers of any other type leave the matrix
                // unchanged.
                if ("LiftAGV".equals(worker.getWorkerType().getNameKey())) {
                    IAhtWaypoint orig = worker.getLastKnownWaypoint();
                    // What is the currently active move for this worker?
                    IAhtMove lastAssignedMove = worker.isBusy() ? worker.getAssignedMoves().get(worker.getAssignedMoves().size()-1) : null;
                    // A worker that is not busy keeps its last known waypoint as the starting
                    // point and goes straight to the nearest-parking search.
                    if (lastAssignedMove != null) {
                        orig = lastAssignedMove.getEndWaypoint();
                        // If this move ends at a job zone, let's see if there's a parking move that ends at that zone
                        IAhtZone zone = lastAssignedMove.getAssociatedZone(deliver);
                        if (zone != null) {
                            // At zone. Let's see if we can park at this zone
                            boolean isParkingMoveFound = false;
                            // Looks for the first parking move whose Put zone equals the zone
                            // where the worker already ends up, so the worker can stay there
                            // without driving.
                            for (int i = 0; i < parkingPoolSize; i++) {
                                try {
                                    IAhtMove parkingMove = inModel.getMoves().getByIndex(inModel.getMoves().getBaseIndex()+i);
                                    if (zone.equals(parkingMove.getAssociatedZone(deliver))) {
                                        // Only one parking move is counted per worker, because the
                                        // loop breaks after the first match.
                                        data[deliver.getZeroBasedIndex()][i] = data[deliver.getZeroBasedIndex()][i] + 1;
                                        isParkingMoveFound = true;
                                        break;
                                    }
                                } catch (Exception exc) {
                                    LOGGER.error("Issue running calculator [" + SETTING.getCalculatorName() + "] because of [" + exc + "]");
                                    // A failure while checking one parking move marks only that
                                    // column as NaN, and the scan goes on to the next parking
                                    // move.
                                    data[deliver.getZeroBasedIndex()][i] = getNaN();
                                }
                            }
                            if (isParkingMoveFound) {
                                // A worker already parked at a matching zone skips the drive-time
                                // search, so no worker is counted twice.
                                continue;
                            }
                        }
                    }
                    // We are not done, we need to find something for this guy
                    // Scan all parking destinations
                    double minDT = IDriveModel.INFEASIBLE_DRIVE_TIME;
                    for (int i = 0; i < parkingPoolSize; i++) {
                        // What move are we talking about?
                        IAhtMove parkingMove = inModel.getMoves().getByIndex(inModel.getMoves().getBaseIndex()+i);
                        // Parking moves with no zone in the deliver stage are skipped entirely.
                        IAhtZone parkingZone = parkingMove.getAssociatedZone(AhtDriveStage.DELIVER_STAGE);
                        if (parkingZone != null) {
                            // Can we go the distance from orig to the destinations of this parking move?
                            Collection<IAhtWaypoint> destinations = parkingZone.getEligibleWaypoints(parkingMove.getInstructionType());
                            // For example, a Quay zone with 3 eligible waypoints gets a cap of 0.9
                            // × 3 = 2.7, so counts 0, 1 and 2 still pass and at most 3 workers go
                            // there; any other zone with 4 waypoints gets 2.5 × 4 = 10.
                            double zoneAdmittance = "Quay".equals(parkingZone.getZoneType().getNameKey()) ? MAX_QC_ZONE_PARKING_ADMITTANCE_PER_PB * destinations.size() : MAX_ASC_ZONE_PARKING_ADMITTANCE_PER_TZ * destinations.size();
                            for (IAhtWaypoint dest : destinations) {
                                // Drive time is asked for in the REPOSITIONING job-step state,
                                // from the worker's starting point to each candidate waypoint; a
                                // null result means the move is not a candidate.
                                Double driveTime = ((AhtProblemSnapshot) inModel).getDriveTimeManager().getDriveTime(worker, orig, dest, CheJobStepStateEnum.REPOSITIONING);
                                // The cap is checked against the count before this worker is
                                // added, and a zone that is full is passed over even when it is
                                // the nearest.
                                if (driveTime != null && minDT > driveTime && data[deliver.getZeroBasedIndex()][parkingMove.getZeroBasedIndex()] < zoneAdmittance) {
                                    parkingMoveChosen = parkingMove;
                                    minDT = driveTime;
                                }
                            }
                        }
                    }
                    // If no parking move is reachable under its cap, the worker is not counted
                    // anywhere.
                    if (parkingMoveChosen != null) {
                        data[deliver.getZeroBasedIndex()][parkingMoveChosen.getZeroBasedIndex()] = data[deliver.getZeroBasedIndex()][parkingMoveChosen.getZeroBasedIndex()] + 1;
                    }
                }
            } catch (Exception exc) {
                LOGGER.error("Issue running calculator [" + SETTING.getCalculatorName() + "] because of [" + exc + "]");
                // If the failure happens after a parking move was chosen, that move's Put cell
                // becomes NaN; otherwise the failure only leaves a log entry.
                if (parkingMoveChosen != null) {
                    data[deliver.getZeroBasedIndex()][parkingMoveChosen.getZeroBasedIndex()] = getNaN();
                }
            }
        }

        // Apply the priority period and stage factors to DISPATCH and PARK moves
        for (IAhtMove move : inModel.getMoves()) {
            try {
                // All other instruction types keep their zeros or worker counts; a Park column
                // reached here has its earlier counts replaced by the factors below.
                if (!"Dispatch".equals(move.getInstructionType().getNameKey()) && !"Park".equals(move.getInstructionType().getNameKey())) {
                    continue;
                }
                // The move kind's zero-based index selects a profile name in move_kind_priority,
                // and that profile's index is the row used in both factor matrices.
                IMoveKind jobKind = inModel.getMoveKinds().getByKey(move.getMoveKind().getGkey());
                IAhtSchedulerParameterProfile parameterProfile = inModel.getProfileNames().findByNameKey(priorityData[jobKind.getZeroBasedIndex()]);
                for (IAhtDriveStage stage : inModel.getAgvDriveStages()) {
                    try {
                        // jobStagePeriod holds, for each stage and move, an index in the periods
                        // collection's own numbering, since it is passed to getByIndex; the
                        // period's zero-based index is the column used in the period-factor
                        // matrix.
                        IPeriod period = inModel.getPeriods().getByIndex(jobStagePeriodData[stage.getZeroBasedIndex()][move.getZeroBasedIndex()]);
                        double periodFactor = periodFactorData[parameterProfile.getZeroBasedIndex()][period.getZeroBasedIndex()];
                        double stageFactor  = stageFactorData[parameterProfile.getZeroBasedIndex()][stage.getZeroBasedIndex()];
                        // For example, a period factor of 1.5 and a stage factor of 0.8 give 1.2
                        // for that stage and move.
                        data[stage.getZeroBasedIndex()][move.getZeroBasedIndex()] = periodFactor * stageFactor;
                    } catch (Exception exc) {
                        LOGGER.error("Issue running calculator [" + SETTING.getCalculatorName() + "] because of [" + exc + "]");
                        data[stage.getZeroBasedIndex()][move.getZeroBasedIndex()] = getNaN();
                    }
                }
                // This runs after the stage loop, so for a move tied to a job it replaces the Put
                // product with exactly 1.
                if (move.getJobGKey() != null) {
                    data[deliver.getZeroBasedIndex()][move.getZeroBasedIndex()] = 1;
                }
            } catch (Exception exc) {
                LOGGER.error("Issue running calculator [" + SETTING.getCalculatorName() + "] because of [" + exc + "]");
                // A failure before or after the stage loop marks only the Put cell as NaN; stage
                // cells already written keep their values.
                data[deliver.getZeroBasedIndex()][move.getZeroBasedIndex()] = getNaN();
            }
        }

        // And finalize
        setDataAsDoubleMatrix(data);
        // Validation runs on the stored matrix against SETTING, and any problems go into the
        // assertion collector instead of being thrown.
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
     * Declares a double matrix named "jobMaxPmDemand" whose dimensions are keyed by the
     * "drive_stages" and "moves" sets, which match the height and width built in run.
     */
    private static final BasicInputCalculatorSetting SETTING =
            new BasicInputCalculatorSetting("jobMaxPmDemand", SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX, Arrays.asList("drive_stages", "moves"), 5, 1);
    /**
     * The calculator name is included in every error this logger writes, so messages from the
     * several calculators can be told apart.
     */
    private static final Logger                      LOGGER  = LogManager.getLogger(JobMaxPmDemandAdvInputCalculator.class);
}
