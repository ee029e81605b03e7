/*
 * Turns each Dispatch or Park move of the model into four solver inputs. Three are per move and
 * control action type: late fetch time, early fetch time and lift latency, the times in seconds
 * relative to the snapshot. The fourth is a period index per drive stage and move. For each such
 * pair it reads the origin latency from the zone and transfer type tables, builds put and fetch
 * arrival estimates from crane move times and backward chaining through the job step planner, and
 * then narrows them into an early-late window. A failure on one pair marks it with NaN, while a
 * failure outside the loops is logged and yields an empty list.
 */
package com.talbero.control.portal.optimization.autoshuttle.calculators;

import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.agv.calculators.BaseAhtCompositeInputCalculator;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepTypeAdapter;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJsmBackwardChainRequest;
import com.talbero.control.portal.optimization.agv.model.AhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.model.IZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.IPeriod;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicTransferType;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;
import com.talbero.optimization.portal.api.ilog.IIlogInputCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicDoubleMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicIntScalarCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Intakes IAhtModel and generates the following input calculators
 * <ol>
 *     <li>early fetch time of a move for a given control action type</li>
 *     <li>late fetch time of a move for a given control action type</li>
 *     <li>lift latency of a move for a given control action type</li>
 *     <li>period of each drive stage of a move</li>
 * </ol>
 */
public class FetchTimesAdvInputCalculator extends BaseAhtCompositeInputCalculator {

    @Override
    public List<IIlogInputCalculator> run(@NotNull IAhtModel inModel, @NotNull IAhtJobStepPlanner inJobStepPlanner, @NotNull AssertionCollector inAssertionCollector) {

        List<IIlogInputCalculator> calculators = new ArrayList<>();

        try {
            // Needs the snapshot tables jobStageZone, transfer_type_latency and lJobs; if the
            // model is not an AhtProblemSnapshot the cast fails and the outer catch returns an
            // empty list.
            BasicIntMatrixCalculator jobStageZoneCalc = (BasicIntMatrixCalculator) ((AhtProblemSnapshot) inModel)
                    .findCalculator("jobStageZone");
            BasicDoubleMatrixCalculator transferTypeLatencyCalc = (BasicDoubleMatrixCalculator) ((AhtProblemSnapshot) inModel)
                    .findCalculator("transfer_type_latency");
            BasicIntScalarCalculator lJobsCalc = (BasicIntScalarCalculator) ((AhtProblemSnapshot) inModel)
                    .findCalculator("lJobs");

            // Declared outside the loops, so each pair reassigns them before they feed the lift
            // latency and the early fetch time.
            double latencyOrigin = 0.0;
            double latencyDestination = 0.0;
            // Each output calculator is built from its setting's data type and named after that
            // setting, so the returned names match getCalculatorSettings.
            BasicDoubleMatrixCalculator lftCalculator = (BasicDoubleMatrixCalculator) SETTING_LATE_FETCH_TIME
                    .getCalculatorDataType().createInputCalculator(SETTING_LATE_FETCH_TIME.getCalculatorName());
            BasicDoubleMatrixCalculator eftCalculator = (BasicDoubleMatrixCalculator) SETTING_EARLY_FETCH_TIME
                    .getCalculatorDataType().createInputCalculator(SETTING_EARLY_FETCH_TIME.getCalculatorName());
            BasicDoubleMatrixCalculator liftLatencyCalculator = (BasicDoubleMatrixCalculator) SETTING_LIFT_LATENCY_MATRIX
                    .getCalculatorDataType().createInputCalculator(SETTING_LIFT_LATENCY_MATRIX.getCalculatorName());
            BasicIntMatrixCalculator periodCalculator = (BasicIntMatrixCalculator) SETTING_JOB_STAGE_PERIOD
                    .getCalculatorDataType().createInputCalculator(SETTING_JOB_STAGE_PERIOD.getCalculatorName());

            // Moves are rows and control action types are columns. Cells never written keep Java's
            // default 0.0, which covers moves that are neither Dispatch nor Park and lie beyond
            // the parking pool.
            double dataLft[][] = new double[inModel.getMoves().size()][inModel.getAgvControlActionTypes().size()];
            double dataEft[][] = new double[inModel.getMoves().size()][inModel.getAgvControlActionTypes().size()];
            double dataLiftLatency[][] = new double[inModel.getMoves().size()][inModel.getAgvControlActionTypes()
                    .size()];
            // Transposed relative to the other three arrays: drive stage rows, move columns,
            // holding IPeriod.getIndex values; unset cells stay 0.
            int dataPeriod[][] = new int[inModel.getAgvDriveStages().size()][inModel.getMoves().size()];

            // The lJobs scalar is the number of leading move indexes that receive fixed defaults
            // below. It must not exceed the number of moves, or the array write fails and the
            // outer catch returns an empty list.
            int parkingPoolSize = lJobsCalc.getDataAsIntScalar();
            // These named periods and drive stages must exist for the index calls that use them
            // later.
            IPeriod imminent = inModel.getPeriods().findByNameKey("Imminent");
            IPeriod planned = inModel.getPeriods().findByNameKey("Planned");
            IAhtDriveStage receive = inModel.getAgvDriveStages().findByNameKey("Fetch");
            IAhtDriveStage deliver = inModel.getAgvDriveStages().findByNameKey("Put");

            // Parking pool rows get a 100 s late fetch, a 0 s early fetch, no lift latency, Fetch
            // stage Imminent and Put stage Planned; a Dispatch or Park move at one of these
            // indexes is overwritten by the loop below.
            for (int i = 0; i < parkingPoolSize; i++) {
                for (int j = 0; j < inModel.getAgvControlActionTypes().size(); j++) {
                    dataLft[i][j] = 100.0;
                    dataEft[i][j] = 0.0;
                    dataLiftLatency[i][j] = 0.0;
                }

                dataPeriod[receive.getZeroBasedIndex()][i] = imminent.getIndex();
                dataPeriod[deliver.getZeroBasedIndex()][i] = planned.getIndex();
            }
            double latencyData[][] = transferTypeLatencyCalc.getDataAsDoubleMatrix();
            int zoningData[][] = jobStageZoneCalc.getDataAsIntMatrix();
            for (IAhtMove move : inModel.getMoves()) {
                // The planned arrival at the empty-at-origin stage is cleared once per move,
                // before the loop over action types.
                if ("Dispatch".equals(move.getInstructionType().getNameKey())
                        || "Park".equals(move.getInstructionType().getNameKey())) {
                    move.setPlannedArrivalTime(AhtJobStepTypeAdapter.EmptyAtOrig.getDriveStage(), null);  // To ignore imported late put values
                    for (IAhtControlActionType actionType : inModel.getAgvControlActionTypes()) {
                        // A per-pair try: any exception from here on turns only this move and
                        // action type into NaN, so one bad pair does not stop the rest.
                        try {

                            ITransferType transferOrigin = new BasicTransferType(AhtControlAction
                                    .getTransferTypeAtOrigin(move, actionType).getName());
                            // The zone index comes from jobStageZone at the Fetch stage row and
                            // the move's column, and is then resolved among the model's zones.
                            IAhtZone zoneOrigin = inModel.getZones()
                                    .getByIndex(zoningData[inModel.getAgvDriveStages().findByNameKey("Fetch")
                                            .getZeroBasedIndex()][move.getZeroBasedIndex()]);
                            // The latency table is indexed by transfer type, then zone type; for
                            // example, a transfer type of index 1 in a zone whose type has index 3
                            // reads latencyData[1][3].
                            latencyOrigin = latencyData[inModel.getTransferTypes()
                                    .findByNameKey(transferOrigin.getNameKey()).getZeroBasedIndex()][(inModel
                                    .getZoneTypes().getByKey(zoneOrigin.getZoneType().getGkey())).getZeroBasedIndex()];

                            ITransferType transferDest = new BasicTransferType(AhtControlAction
                                    .getTransferTypeAtDestination(move, actionType).getName());
                            IAhtZone zoneDest = inModel.getZones()
                                    .getByIndex(zoningData[inModel.getAgvDriveStages().findByNameKey("Put")
                                            .getZeroBasedIndex()][move.getZeroBasedIndex()]);
                            // The destination latency is looked up the same way, using the Put
                            // stage row of jobStageZone.
                            latencyDestination = latencyData[inModel.getTransferTypes()
                                    .findByNameKey(transferDest.getNameKey()).getZeroBasedIndex()][(inModel
                                    .getZoneTypes().getByKey(zoneDest.getZoneType().getGkey())).getZeroBasedIndex()];

                            // Lift latency uses only the origin value, clamped so that a negative
                            // table entry becomes 0.
                            dataLiftLatency[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()] = Math.max(0.0,
                                    latencyOrigin); // In future see if we need this to be between min and max times.

                            // sometimes no crane mapped to put jobs can cause issues with blocks on move.itemTimeEstimate. So need a big time max
                            // When crane mapped only, estimate will have a meaningful fetch time, if not it will have a default dummy time 1/1/1969

                            // for calculations we can use crane time if item est is 1 hour before
                            // or if there is no item est use crane time as a decent fallback
                            // for put jobs do backward chaining to see if we actually have a more realistic time
                            // this might help avoid 1969 fetch times from getting used in calcs/removing crane as controller

                            Date farFuture = DateUtils.addHours(inModel.getSnapshotTime(), 3); // 3 hours
                            // Missing estimates fall back to three hours either side of the
                            // snapshot: late times start at farFuture and early times at farPast.
                            // With no crane times at all, the pair ends with a late fetch of 10800
                            // s and an early fetch of -10800 s.
                            Date farPast = DateUtils.addHours(inModel.getSnapshotTime(), -3); // -3 hours


                            Date plannedLatePutArrivalTime = farFuture;
                            // The early put time is never reassigned below, so it always stays
                            // farPast and only the early fetch time can move the early window.
                            Date plannedEarlyPutArrivalTime = farPast;

                            Date plannedLateFetchArrivalTime = farFuture;
                            Date plannedEarlyFetchArrivalTime = farPast;

                            Collection<AhtJsmBackwardChainRequest> list = new ArrayList<>();

                            // use backward chaining approach to see if there is a more reliable time to use for fetch
                            Date backwardEstimate = null;
                            // The put crane move time at the laden-at-destination stage; when
                            // present, it seeds a backward chain to the empty-at-origin step for
                            // this action type.
                            Date putCraneEmt = move.getEstimatedCraneMoveTime(AhtJobStepTypeAdapter.LadenAtDest
                                    .getDriveStage());
                            if (putCraneEmt != null) {
                                AhtJsmBackwardChainRequest request = new AhtJsmBackwardChainRequest(move, putCraneEmt,
                                        AhtJobStepTypeAdapter.EmptyAtOrig, actionType, null);
                                list.add(request); // no need to loop and execute one by one, get all backward chained times
                                // Clearing the projected stage first means a time read back after
                                // the call is not left over from an earlier action type of the
                                // same move.
                                move.setPlannedArrivalTime(request.getProjectedJobStepTypeAdapter().getDriveStage(), null);
                                try {
                                    // Planner failures are logged at trace level only and do not
                                    // abort the pair; the read-back below decides which time is
                                    // used.
                                    inJobStepPlanner.getBackwardChainReadyTimeEstimateForJob(list);
                                } catch (Exception exc) {
                                    if (LOGGER.isTraceEnabled()) {
                                        LOGGER.trace("Backward chaining is not available for a combination of move[" + move.getNameKey() + "and control action type[" + actionType + "] :" + exc);
                                    }
                                }
                                backwardEstimate = move.getPlannedArrivalTime(request.getProjectedJobStepTypeAdapter().getDriveStage());
                                // When the chain yields no time, the put crane time itself becomes
                                // the late put estimate.
                                if (backwardEstimate == null) {
                                    backwardEstimate = putCraneEmt;
                                }
                            }
                            // Planned arrival time is based on backward chained time, but for EFT we still use crane EMT, in case of a high rate put queue you get good success rates
                            // while in case of a SRM pull up based put, this will be ignored by the solver.
                            // Backward chain returns null for crane mapped jobs

                            if ("Dispatch".equals(actionType.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION)) ||
                                    "Keep".equals(actionType.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION))) {
                                // Picks the Put stage period for Dispatch and Keep actions.
                                // Without a put crane time, relPutTime is the imminent duration
                                // plus 10 s, so the test below always chooses Planned.
                                double relPutTime = ((AhtProblemSnapshot) inModel).getConfigProvider().getPeriodDuration(imminent.getNameKey(), move.getMoveKind().getNameKey()) + 10.0; // We just need config value + 10 seconds
                                if(putCraneEmt!=null){
                                 // Seconds from the snapshot to the put crane time, truncated by
                                 // integer division and floored at 0. For example, 90.9 s ahead
                                 // gives 90, which against an imminent duration of 120 chooses
                                 // Imminent.
                                 relPutTime = Math.max(0,(putCraneEmt.getTime() - inModel.getSnapshotTime().getTime())/1000);
                                }
                                if (relPutTime < ((AhtProblemSnapshot) inModel).getConfigProvider().getPeriodDuration(imminent.getNameKey(), move.getMoveKind().getNameKey())) {
                                    dataPeriod[deliver.getZeroBasedIndex()][move.getZeroBasedIndex()] = imminent
                                            .getIndex();
                                } else {
                                    dataPeriod[deliver.getZeroBasedIndex()][move.getZeroBasedIndex()] = planned.getIndex();
                                }
                            }



                            //  Note:  On a re-run the planner may backward chain between a Dispatch move,
                            //         and its Fetch from a Diesel/Reach/Dedic, overwriting the Put stage's plannedArrivalDatetime (indexed by move).
                            //         Under these conditions ASC may over-prioritize a Fetch for this move.

                            if (backwardEstimate != null) {
                                // The chained time, or its put crane fallback, replaces the
                                // farFuture default for the late put.
                                plannedLatePutArrivalTime = backwardEstimate;
                            }
                            Date fetchCraneEmt = move.getEstimatedCraneMoveTime(AhtJobStepTypeAdapter.EmptyAtOrig
                                    .getDriveStage());
                            if (fetchCraneEmt != null) {
                                // The early fetch is the fetch crane time brought forward by the
                                // origin latency, truncated to whole seconds; for example, a crane
                                // time of +300 s with a latency of 30.7 s gives +270 s. Without a
                                // fetch crane time, both fetch times keep their defaults.
                                plannedEarlyFetchArrivalTime = DateUtils.addSeconds(fetchCraneEmt, (int) (-1.0 * latencyOrigin));

                                // When the transfer type at origin is ASYNC_FETCH_SOFT, the late
                                // fetch stays at farFuture. When only the crane's preferred type
                                // at the fetch stage is ASYNC_FETCH_SOFT, the late put may be
                                // used. Otherwise the fetch crane time is used.
                                if(ControlHorizTransferTypeEnum.ASYNC_FETCH_SOFT.equals(AhtControlAction
                                        .getTransferTypeAtOrigin(move, actionType))) {
                                    // ASYNC_FETCH_SOFT should have a date in distant future
                                }
                                else if(ControlHorizTransferTypeEnum.ASYNC_FETCH_SOFT.equals(move
                                        .getPreferedCraneTransferType(AhtJobStepTypeAdapter.EmptyAtOrig.getDriveStage()))) {
                                    // The late put is taken only if it lies before snapshot plus
                                    // two hours and after the fetch crane time, which rules out
                                    // its farFuture default.
                                    if((plannedLatePutArrivalTime.before(DateUtils.addHours(farFuture, -1))) &&
                                            (plannedLatePutArrivalTime.after(fetchCraneEmt))) {
                                        plannedLateFetchArrivalTime = plannedLatePutArrivalTime;
                                    }
                                    else {
                                        plannedLateFetchArrivalTime = fetchCraneEmt;
                                    }
                                }
                                else {
                                    plannedLateFetchArrivalTime = fetchCraneEmt;
                                }
                            }

                            if (LOGGER.isTraceEnabled()) {
                                LOGGER.trace("Projected [Put] crane estimates for the move[" + move.getNameKey() +
                                        "] and the action type[" + actionType + "]:\n late = " + plannedLatePutArrivalTime
                                        + "; early = " + plannedEarlyPutArrivalTime);
                                LOGGER.trace("Projected [Fetch] crane estimates for the move[" + move.getNameKey() +
                                        "] and the action type[" + actionType + "]:\n late = " + plannedLateFetchArrivalTime
                                        + "; early = " + plannedEarlyFetchArrivalTime);
                            }
                            long minLFT = Math.min(plannedLateFetchArrivalTime.getTime(), plannedLatePutArrivalTime
                                    .getTime()) - inModel.getSnapshotTime().getTime(); // We'll start by saying both fetch and put will happen either on min or max and give it a time window for the closest one to it
                            long maxLFT = Math.max(plannedLateFetchArrivalTime.getTime(), plannedLatePutArrivalTime
                                    .getTime()) - inModel.getSnapshotTime().getTime();

                            // When late fetch and late put are more than 2 minutes apart, the
                            // window is narrowed. If the later one is under an hour away, the
                            // earlier one is too, so minLFT becomes the later one minus 120000 ms;
                            // for example, fetch +600 s and put +2400 s give 2280 s. Otherwise
                            // minLFT keeps the earlier time; for example, fetch +600 s with a
                            // farFuture put gives 600 s.
                            if ((maxLFT - minLFT) > 120000) {
                                if (maxLFT < 3600000) {
                                    long minLFTOffset = (minLFT < 3600000) ? 120000 : 0;
                                    minLFT = maxLFT - minLFTOffset;
                                } else {
                                    maxLFT = minLFT + 120000;
                                }
                            }

                            long minEFT = Math.min(plannedEarlyFetchArrivalTime.getTime(), plannedEarlyPutArrivalTime
                                    .getTime()) - inModel.getSnapshotTime().getTime(); // Early arrives before warm time
                            long maxEFT = Math.max(plannedEarlyFetchArrivalTime.getTime(), plannedEarlyPutArrivalTime
                                    .getTime()) - inModel.getSnapshotTime().getTime();

                            // The same narrowing for early times, with a 3 minute spread and a one
                            // hour limit in the past. For example, an early fetch of +270 s
                            // against the -10800 s early put: maxEFT is above -3600000 but minEFT
                            // is not, so the offset is 0 and minEFT becomes 270 s.
                            if ((maxEFT - minEFT) > 180000) {
                                if (maxEFT > -3600000) {
                                    long minEFTOffset = (minEFT > -3600000) ? 180000 : 0;
                                    minEFT = maxEFT - minEFTOffset;
                                } else {
                                    maxEFT = minEFT + 180000;
                                }
                            }

                            // Milliseconds become seconds by long division, truncating toward zero
                            // before widening to double. The early value is capped at the late
                            // one, so EFT never starts above LFT.
                            dataLft[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()] = minLFT / 1000;
                            dataEft[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()] = Math.min(minEFT, minLFT) / 1000;

                            // A late time under 3600 s with more than 300 s of slack pulls EFT up
                            // to LFT minus 300. Otherwise an early time above -3600 s with more
                            // than 250 s of slack pulls LFT down to EFT plus 250. For example, LFT
                            // 2280 and EFT 270 become EFT 1980, while LFT 10800 with EFT -10800
                            // matches neither rule.
                            if ((dataLft[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()] < 3600) &&
                                    ((dataLft[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()] -
                                            dataEft[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()]) > 300)) {
                                // Provide a EFT-LFT gap of 5 minute
                                dataEft[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()] = dataLft[move
                                        .getZeroBasedIndex()][actionType.getZeroBasedIndex()] - 300;
                            } else if ((dataEft[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()] > -3600) &&
                                    ((dataLft[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()] -
                                            dataEft[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()]) > 250)) {
                                // Provide a EFT-LFT gap of 250 seconds
                                dataLft[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()] = dataEft[move
                                        .getZeroBasedIndex()][actionType.getZeroBasedIndex()] + 250;
                            }

                            // For Dispatch and Keep actions, the Fetch stage period compares the
                            // final LFT, floored at 0, with the imminent duration for the move's
                            // kind; for example, LFT 2280 against a 600 s duration chooses
                            // Planned.
                            double midPoint = Math.max(0.0, dataLft[move.getZeroBasedIndex()][actionType
                                    .getZeroBasedIndex()]);
                            if ("Dispatch".equals(actionType.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION)) ||
                                    "Keep".equals(actionType.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION))) {
                                if (midPoint < ((AhtProblemSnapshot) inModel).getConfigProvider().getPeriodDuration(imminent.getNameKey(), move.getMoveKind().getNameKey() )) {
                                    dataPeriod[receive.getZeroBasedIndex()][move.getZeroBasedIndex()] = imminent
                                            .getIndex();
                                } else {
                                    dataPeriod[receive.getZeroBasedIndex()][move.getZeroBasedIndex()] = planned.getIndex();
                                }
                            }
                        } catch (Exception exc) {
                            // A failure sets NaN in the three double matrices for this pair and in
                            // every drive stage's period for the whole move, overwriting periods
                            // already written for that move.
                            LOGGER.error("Issue running calculator " + getCalculatorName(), exc);
                            dataEft[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()] = BasicDoubleMatrixCalculator.getNaN();
                            dataLft[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()] = BasicDoubleMatrixCalculator.getNaN();
                            dataLiftLatency[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()] = BasicDoubleMatrixCalculator.getNaN();
                            for (IAhtDriveStage stage : inModel.getAgvDriveStages()) {
                                dataPeriod[stage.getZeroBasedIndex()][move.getZeroBasedIndex()] = BasicIntMatrixCalculator.getNaN();
                            }
                        }
                    }
                }
            }
            // Each matrix is stored and validated against its own setting before any calculator is
            // added, so an exception here leaves the returned list empty.
            lftCalculator.setDataAsDoubleMatrix(dataLft);
            lftCalculator.validateData(inAssertionCollector, SETTING_LATE_FETCH_TIME);

            eftCalculator.setDataAsDoubleMatrix(dataEft);
            eftCalculator.validateData(inAssertionCollector, SETTING_EARLY_FETCH_TIME);

            liftLatencyCalculator.setDataAsDoubleMatrix(dataLiftLatency);
            liftLatencyCalculator.validateData(inAssertionCollector, SETTING_LIFT_LATENCY_MATRIX);


            periodCalculator.setDataAsIntMatrix(dataPeriod);
            periodCalculator.validateData(inAssertionCollector, SETTING_JOB_STAGE_PERIOD);

            // Returned in the order late, early, lift latency, period, which differs from the
            // order in getCalculatorSettings.
            calculators.add(lftCalculator);
            calculators.add(eftCalculator);
            calculators.add(liftLatencyCalculator);
            calculators.add(periodCalculator);

        } catch (Exception e) {
            // Reached only before any calculator has been added, so the caller gets an empty list
            // rather than an exception.
            LOGGER.error("Issue running calculator  [FetchTimesAdvInputCalculator] because of [" + e + "]");
        }
        return calculators;
    }

    @Override
    public List<BasicInputCalculatorSetting> getCalculatorSettings() {
        return Arrays.asList(SETTING_EARLY_FETCH_TIME, SETTING_LATE_FETCH_TIME, SETTING_LIFT_LATENCY_MATRIX,
                SETTING_JOB_STAGE_PERIOD);
    }


    private static final Logger LOGGER = LogManager.getLogger(FetchTimesAdvInputCalculator.class);

    //~ Static fields/initializers =====================================================================================


    private static final BasicInputCalculatorSetting SETTING_EARLY_FETCH_TIME = new BasicInputCalculatorSetting
            ("earlyFetchTimes", SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX, Arrays.asList("moves",
                    "control_action_types"), 4, 8);
    /**
     * The dimension names give the row axis, then the column axis, matching the moves by control
     * action types arrays built in run.
     */
    private static final BasicInputCalculatorSetting SETTING_LATE_FETCH_TIME = new BasicInputCalculatorSetting
            ("lateFetchTimes", SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX, Arrays.asList("moves",
                    "control_action_types"), 4, 8);
    private static final BasicInputCalculatorSetting SETTING_LIFT_LATENCY_MATRIX = new BasicInputCalculatorSetting
            ("liftLatencyMatrix", SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX, Arrays.asList("moves",
                    "control_action_types"), 4, 1);
    /**
     * Drive stages by moves, matching the transposed period array filled in run.
     */
    private static final BasicInputCalculatorSetting SETTING_JOB_STAGE_PERIOD = new BasicInputCalculatorSetting
            ("jobStagePeriod", SnapshotCalculatorDataTypeEnum.INT_MATRIX, Arrays.asList("drive_stages",
                    "moves"), 4, 1);
}
