/*
 * Builds the solver input calculators for AGV scheduling from a problem snapshot. It produces a
 * worker-by-action-type completion-time matrix, then late fetch, early fetch and lift latency
 * matrices per move and action type, and a drive-stage-by-move period matrix. Each calculator is
 * created from its setting's data type and filled from a plain array; every one that is returned
 * has first been validated against the same setting into the shared assertion collector.
 * Completion times come from two forward-chaining passes on the job step planner, read back from
 * the workers after each pass. Fetch windows come from crane move time estimates and backward
 * chaining, through one of two fill routines chosen by a constructor flag. All times are seconds
 * relative to the snapshot time, and a failing cell becomes NaN instead of aborting the whole
 * matrix.
 */
package com.talbero.control.portal.optimization.agv.calculators.advanced;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.agv.IAhtSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepTypeAdapter;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJsmBackwardChainRequest;
import com.talbero.control.portal.optimization.agv.model.AhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.model.IZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.IAgvControlActionBuilder;
import com.talbero.control.portal.optimization.agv.snapshot.IAhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlCommandType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.IPeriod;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicTransferType;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;
import com.talbero.framework.util.BizViolation;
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
import org.jetbrains.annotations.Nullable;

/**
 * Agenda group builder implementation used for an advanced AGV scheduling.
 *
 */
public class AgvInputCalculatorAgendaGroup4Builder implements IAgvInputCalculatorBuilder {

    /**
     * When true, getFetchTimesInputCalculators fills the fetch matrices with
     * setEMTBasedFetchTimesInputCalculatorsData; when false, it uses
     * setFetchTimesInputCalculatorsData. The flag is read on every call, so changing it affects
     * the next build.
     */
    boolean _useNewFetchTimeCalculation = false;

    /**
     * The flag is the only state this builder holds; everything else is derived per build call
     * from the snapshot and planner passed in.
     */
    public AgvInputCalculatorAgendaGroup4Builder(boolean inUseNewFetchTimeCalculation){
      _useNewFetchTimeCalculation = inUseNewFetchTimeCalculation;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public List<IIlogInputCalculator> build(@NotNull IAhtJobStepPlanner inJobStepPlanner, @NotNull IAhtProblemSnapshot inSnapshot, @NotNull IAgvControlActionBuilder inControlActionBuilder, @NotNull AssertionCollector inAssertionCollector) {
        // Order of the returned list is completionTimes first, then lateFetchTimes,
        // earlyFetchTimes, liftLatencyMatrix and jobStagePeriod, as added by
        // getFetchTimesInputCalculators.
        List<IIlogInputCalculator> calculators = new ArrayList<IIlogInputCalculator>();

        IAhtModel model = inSnapshot.getModel();
        //generate a completionTimes calculator
        calculators.add(getCompletionTimesInputCalculator(inJobStepPlanner, model, inAssertionCollector));

        // Create calculators for fetch times
        calculators.addAll(getFetchTimesInputCalculators(inJobStepPlanner, inSnapshot, inAssertionCollector));

        // When the completion-time forward chaining raised a BizViolation, the first element of
        // this list is null, because the result of getCompletionTimesInputCalculator is added
        // without a check.
        return calculators;
    }

    /**
     * Creates the completionTimes double-matrix calculator from its setting, fills it, then
     * validates it. The cast holds because the setting declares DOUBLE_MATRIX. Returns null,
     * skipping validation and the completion log line, when the fill step reports failure.
     */
    @SuppressWarnings("unchecked")
    protected IIlogInputCalculator getCompletionTimesInputCalculator(IAhtJobStepPlanner inJobStepPlanner, IAhtModel inModel, AssertionCollector inAssertionCollector) {
        //complete setting
        BasicInputCalculatorSetting setting = getCompletionTimesCalculatorSetting();

        //use ECT calculator
        BasicDoubleMatrixCalculator ectCalculator = (BasicDoubleMatrixCalculator) setting.getCalculatorDataType().createInputCalculator(setting.getCalculatorName());

        //set data in required form
        if (!setCompletionTimesInputCalculatorData(inJobStepPlanner, inModel, ectCalculator)) {
            // Reached only when a forward-chaining pass threw BizViolation; per-worker failures do
            // not come here, they become NaN cells instead.
            return null;
        }

        //validate
        ectCalculator.validateData(inAssertionCollector, setting);
        // Logged only after validation, so this line marks a calculator that was both filled and
        // checked.
        LOGGER.debug("Calculator generation completed: " + setting.getCalculatorName());

        return ectCalculator;
    }

    /**
     * Fills a workers-by-action-types matrix of completion times in seconds after the snapshot. It
     * runs CANCEL forward chaining, copies each worker's estimated completion time, runs KEEP
     * forward chaining, copies again, and then builds the matrix from both copies. Returns false
     * only when a forward-chaining call throws BizViolation; otherwise it always sets the data and
     * returns true.
     */
    @SuppressWarnings("unchecked")
    protected boolean setCompletionTimesInputCalculatorData(IAhtJobStepPlanner inJobStepPlanner, IAhtModel inModel, BasicDoubleMatrixCalculator inEctCalculator) {
        // Row index is the worker's zero-based index and column index the action type's zero-based
        // index, so both must stay below the collection sizes used here.
        final double[][] data = new double[inModel.getWorkers().size()][inModel.getAgvControlActionTypes().size()];
        // Per-worker scratch values, one for each forward-chaining pass; capturing the CANCEL
        // value here keeps it available after the KEEP pass has run on the same workers.
        double[] keepData = new double[inModel.getWorkers().size()];
        double[] cancelData = new double[inModel.getWorkers().size()];
        // Bounds are the calculator's very-large-number threshold in both directions; values
        // reaching them are pulled inward by 1.0 further down.
        double maxValue = BasicDoubleMatrixCalculator.getVeryLargeNumberThreshold();
        double minValue = -BasicDoubleMatrixCalculator.getVeryLargeNumberThreshold();

        // Messages are built once with the replacement values, and the worker name is appended at
        // each use.
        String completionExceedingMin = "The completion time exceeds the min allowable threshold.  Updating the value to " + (minValue + 1.0) + " for worker ";
        String completionExceedingMax = "The completion time exceeds the max allowable threshold.  Updating the value to " + (maxValue - 1.0) + " for worker ";
        //before running estimators on jobs, computing completion times for workers for existing jobs
        try {

            //First do forward chaining for CANCEL actions and calculate completion times based on the said estimates
            inJobStepPlanner.getForwardChainCompletionTimeEstimateForChe((List) inModel.getWorkers().getCollection(), ControlCommandType.CANCEL);
        } catch (BizViolation vio) {
            // A BizViolation here means no CANCEL estimates exist for any worker, so the whole
            // matrix is abandoned rather than filled partly.
            LOGGER.error(vio);
            return false;
        }

        LOGGER.debug("Job Step Manager forward estimates computed for calculator [completionTimes] and action type[CANCEL]");

        // CANCEL pass values: a worker with no assigned moves gets 0.0; otherwise the estimate
        // minus the snapshot time. This value is not floored here, so it can be negative; the
        // Cancel column floors it at 0 later.
        for (IAhtWorker worker : inModel.getWorkers()) {
            try {

                double value = 0.0d;
                if (!worker.getAssignedMoves().isEmpty()) {
                    // The long millisecond difference is divided by 1000 before it becomes a
                    // double, so fractions are truncated toward zero: 90,500 ms gives 90.0 and
                    // -1,500 ms gives -1.0.
                    value = ((worker.getEstimatedCompletionTime().getTime() - inModel.getSnapshotTime().getTime()) / 1000);
                }
                cancelData[worker.getZeroBasedIndex()] = value;
            } catch (Exception exc) {
                LOGGER.error("Issue running calculator [" + inEctCalculator.getCalculatorName() + "] because of [" + exc + "]");
                // A NaN in either scratch array makes every column of this worker's row NaN in the
                // matrix fill below.
                cancelData[worker.getZeroBasedIndex()] = BasicDoubleMatrixCalculator.getNaN();
            }
        }

        // Runs only after the CANCEL values have been copied out, since both passes report through
        // the same worker estimate.
        try {

            //Then do forward chaining for KEEP actions and calculate completion times based on the said estimates
            inJobStepPlanner.getForwardChainCompletionTimeEstimateForChe((List) inModel.getWorkers().getCollection(), ControlCommandType.KEEP);
        } catch (BizViolation vio) {
            LOGGER.error(vio);
            return false;
        }

        LOGGER.debug("Job Step Manager forward estimates computed for calculator [completionTimes] and action type[KEEP]");

        // KEEP pass values: unlike CANCEL, these are floored at 0, so a completion estimate before
        // the snapshot gives 0.0 rather than a negative number.
        for (IAhtWorker worker : inModel.getWorkers()) {
            try {

                double value;
                if (!worker.getAssignedMoves().isEmpty()) {
                    // Example: an estimate 45,900 ms after the snapshot gives 45.0; one 3,000 ms
                    // before it gives max(0, -3) = 0.0.
                    value = Math.max(0.0d, ((worker.getEstimatedCompletionTime().getTime() - inModel.getSnapshotTime().getTime()) / 1000));
                } else {
                    value = 0.0d;

                }
                keepData[worker.getZeroBasedIndex()] = value;
            } catch (Exception exc) {
                LOGGER.error("Issue running calculator [" + inEctCalculator.getCalculatorName() + "] because of [" + exc + "]");
                keepData[worker.getZeroBasedIndex()] = BasicDoubleMatrixCalculator.getNaN();
            }
        }

        //Then load data into the matrix based on worker type and action type
        for (IAhtControlActionType type : inModel.getAgvControlActionTypes()) {
            for (IAhtWorker worker : inModel.getWorkers()) {
                try {
                    double value;
                    // Both pass values must be present; if either pass failed for this worker,
                    // every column becomes NaN.
                    if (!Double.isNaN(cancelData[worker.getZeroBasedIndex()]) && !Double.isNaN(keepData[worker.getZeroBasedIndex()])) {
                        // For LiftAGV workers the column is chosen by the ACTION category. Cancel
                        // takes the CANCEL value floored at 0, and Keep or any other action takes
                        // the KEEP value.
                        if ("LiftAGV".equals(worker.getWorkerType().getNameKey())) {
                            // The ACTION entry of the structured representation decides the
                            // column; an action other than Keep or Cancel falls through to the
                            // KEEP value too.
                            if ("Keep".equals(type.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION))) {
                                value = keepData[worker.getZeroBasedIndex()];
                            }else if ("Cancel".equals(type.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION))) {
                                value = Math.max(0.0d, cancelData[worker.getZeroBasedIndex()]);
                            } else {
                                value = keepData[worker.getZeroBasedIndex()];
                            }
                        } else {
                            // Workers that are not LiftAGV get the same value in every column: the
                            // estimate currently on the worker, which is the one left by the KEEP
                            // pass, floored at 0 and truncated to whole seconds.
                            value = Math.max(0.0d, ((worker.getEstimatedCompletionTime().getTime() - inModel.getSnapshotTime().getTime()) / 1000));
                        }

                    }
                    else {
                    	// NaN passes both range checks below unchanged, because every comparison
                    	// with NaN is false.
                    	value = BasicDoubleMatrixCalculator.getNaN();
                    }
                    // Inclusive bounds: a value exactly equal to the threshold T is replaced by T
                    // - 1.0, and one equal to -T by -T + 1.0.
                    if(value <= minValue){
                        LOGGER.debug(completionExceedingMin + worker.getNameKey());
                        value = minValue + 1.0;
                    }
                    else if(value >= maxValue){
                        LOGGER.debug(completionExceedingMax + worker.getNameKey());
                        value = maxValue - 1.0;
                    }

                    // A cell whose computation throws gets NaN in the catch below instead of
                    // keeping an earlier value.
                    data[worker.getZeroBasedIndex()][type.getZeroBasedIndex()] = value;
                } catch (Exception exc) {
                    LOGGER.error("Issue running calculator [" + inEctCalculator.getCalculatorName() + "] because of [" + exc + "]");
                    data[worker.getZeroBasedIndex()][type.getZeroBasedIndex()] = BasicDoubleMatrixCalculator.getNaN();
                }
            }
        }
        // The matrix is handed over only after every cell was visited, so the calculator never
        // sees a partly built array.
        inEctCalculator.setDataAsDoubleMatrix(data);
        return true;
    }


    /**
     * Setting for the completionTimes calculator: a double matrix whose index-set names, workers
     * then control_action_types, must match the row and column order used when filling it.
     */
    @NotNull
    protected BasicInputCalculatorSetting getCompletionTimesCalculatorSetting() {
        return new BasicInputCalculatorSetting(
                "completionTimes",
                SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX,
                Arrays.asList(
                        "workers",
                        "control_action_types"),
                4,
                24);
    }


    /**
     * Generates list of {@link BasicDoubleMatrixCalculator} and {@link BasicIntMatrixCalculator}, representing earliest fetch times, latest fetch times, lift latencies and periods.
     *
     * @param inJobStepPlanner
     * @param inSnapshot
     * @param inAssertionCollector
     * @return
     */
    protected List<IIlogInputCalculator> getFetchTimesInputCalculators(IAhtJobStepPlanner inJobStepPlanner, IAhtProblemSnapshot inSnapshot, AssertionCollector inAssertionCollector) {
        // The four calculators are created, filled by one routine, validated and returned
        // together; the fill routine reads other calculators already present in the snapshot.
        List<IIlogInputCalculator> calculators = new ArrayList<IIlogInputCalculator>();
        IAhtModel model = inSnapshot.getModel();
        //complete setting
        BasicInputCalculatorSetting settingEarly = getEarlyFetchTimesInputCalculatorSetting();
        BasicInputCalculatorSetting settingLate = getLateFetchTimesInputCalculatorSetting();
        BasicInputCalculatorSetting settingLift = getLiftLatencyMatrixInputCalculatorSetting();
        BasicInputCalculatorSetting settingPeriod = getJobStagePeriodCalculatorSetting();

        // Casts hold because the late, early and lift settings declare DOUBLE_MATRIX and the
        // period setting INT_MATRIX.
        BasicDoubleMatrixCalculator lftCalculator = (BasicDoubleMatrixCalculator) settingLate.getCalculatorDataType().createInputCalculator(settingLate.getCalculatorName());
        BasicDoubleMatrixCalculator eftCalculator = (BasicDoubleMatrixCalculator) settingEarly.getCalculatorDataType().createInputCalculator(settingEarly.getCalculatorName());
        BasicDoubleMatrixCalculator liftLatencyCalculator = (BasicDoubleMatrixCalculator) settingLift.getCalculatorDataType().createInputCalculator(settingLift.getCalculatorName());
        BasicIntMatrixCalculator periodCalculator = (BasicIntMatrixCalculator) settingPeriod.getCalculatorDataType().createInputCalculator(settingPeriod.getCalculatorName());

        //set data in required form
      if(_useNewFetchTimeCalculation){
        // Both fill routines write the same four matrices with the same shapes, so validation and
        // list order below do not depend on the flag.
        setEMTBasedFetchTimesInputCalculatorsData(inJobStepPlanner,inSnapshot, model, lftCalculator, eftCalculator, liftLatencyCalculator, periodCalculator);
      }
      else {
        setFetchTimesInputCalculatorsData(inJobStepPlanner, inSnapshot, model, lftCalculator, eftCalculator, liftLatencyCalculator, periodCalculator);
      }

        //validate
        lftCalculator.validateData(inAssertionCollector, settingLate);
        // Each calculator is validated before it is added, giving the list order late, early, lift
        // latency, period.
        calculators.add(lftCalculator);
        eftCalculator.validateData(inAssertionCollector, settingEarly);
        calculators.add(eftCalculator);
        liftLatencyCalculator.validateData(inAssertionCollector, settingLift);
        calculators.add(liftLatencyCalculator);
        periodCalculator.validateData(inAssertionCollector, settingPeriod);
        calculators.add(periodCalculator);
        // Validation problems go to the assertion collector, not to an exception, so this line is
        // logged even when data was flagged.
        LOGGER.debug("Calculator generation completed: " + "fetchTimes");

        return calculators;
    }

    /**
     * Gets fetch time window expressed in milliseconds.
     *
     * @param inMove
     * @param inActionType
     * @return
     */
    protected long getFetchTimeWindowInMilliseconds(IAhtMove inMove, IAhtControlActionType inActionType) {

        // Fixed window of 1,200,000 ms. Only the EMT-based fill uses it: eft = lft - 1200 seconds.
        // The arguments are not read here; overriding methods receive them.
        return 1000 * 60 * 20; // Default fetch time window: 20 minutes.
    }

    /**
     * Gets applicable Dispatch action type.
     *
     * @param inTypes
     * @param inMove
     */
    @Nullable
    protected IAhtControlActionType getDispatchActionType(Iterable<IAhtControlActionType> inTypes, IAhtMove inMove){
        // Returns the first type, in iteration order, that the move allows and whose ACTION
        // category is Dispatch; types the move disallows are skipped even if they are Dispatch.
        for(IAhtControlActionType type : inTypes) {
            if (!inMove.isControlActionTypeAllowable(type)) {
                continue;
            }
            if ("Dispatch".equals(type.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION))) {
                return type;
            }
        }
        // No allowable Dispatch type exists for this move; callers must treat this as 'no backward
        // chaining request'.
        return null;
    }

    /**
     * Generates fetch time calculator data based on EMT values.
     *
     * @param inJobStepPlanner
     * @param inSnapshot
     * @param inModel
     * @param inLftCalculator
     * @param inEftCalculator
     * @param inLiftLatencyCalculator
     * @param inPeriodCalculator
     */

    protected void setEMTBasedFetchTimesInputCalculatorsData(IAhtJobStepPlanner inJobStepPlanner, IAhtProblemSnapshot inSnapshot, IAhtModel inModel, BasicDoubleMatrixCalculator inLftCalculator, BasicDoubleMatrixCalculator inEftCalculator, BasicDoubleMatrixCalculator inLiftLatencyCalculator, BasicIntMatrixCalculator inPeriodCalculator) {
        // Fills the four fetch matrices using crane move time estimates (EMT) and a fixed window.
        // It reads three calculators that must already be in the snapshot: jobStageZone, lJobs and
        // transfer_type_latency; the casts assume their data types. Cells of moves outside the
        // filter or with disallowed action types keep the array default of 0.
        BasicIntMatrixCalculator jobStageZoneCalc = (BasicIntMatrixCalculator) inSnapshot.findCalculator("jobStageZone");
        BasicIntScalarCalculator lJobsCalc = (BasicIntScalarCalculator) inSnapshot.findCalculator("lJobs");
        BasicDoubleMatrixCalculator transferTypeLatencyCalc = (BasicDoubleMatrixCalculator) inSnapshot.findCalculator("transfer_type_latency");
        double latencyOrigin = 0.0;
        // The first lJobs move rows are treated as parking rows and given fixed defaults before
        // the per-move pass.
        int parkingPoolSize = lJobsCalc.getDataAsIntScalar();
        // Periods and drive stages are looked up by name key; receive is the Fetch stage and
        // deliver the Put stage.
        IPeriod imminent = inModel.getPeriods().findByNameKey("Imminent");
        IPeriod planned = inModel.getPeriods().findByNameKey("Planned");
        IAhtDriveStage receive = inModel.getAgvDriveStages().findByNameKey("Fetch");
        IAhtDriveStage deliver = inModel.getAgvDriveStages().findByNameKey("Put");
        // latencyData is indexed by transfer type then zone type; zoningData by drive stage then
        // move, holding zone indices.
        double[][] latencyData = transferTypeLatencyCalc.getDataAsDoubleMatrix();
        int[][] zoningData = jobStageZoneCalc.getDataAsIntMatrix();
        // The period matrix is stages by moves, the transpose of the other three, matching the
        // jobStagePeriod setting.
        int[][] dataPeriod = new int[inModel.getAgvDriveStages().size()][inModel.getMoves().size()];

        // Rows are moves and columns control action types, each by zero-based index.
        double[][] dataLft = new double[inModel.getMoves().size()][inModel.getAgvControlActionTypes().size()];
        double[][] dataEft = new double[inModel.getMoves().size()][inModel.getAgvControlActionTypes().size()];
        double[][] dataLiftLatency = new double[inModel.getMoves().size()][inModel.getAgvControlActionTypes().size()];

        //for parking moves, set periods to imminent
        for (int i = 0; i < parkingPoolSize; i++) {
            for (int j = 0; j < inModel.getAgvControlActionTypes().size(); j++) {
                // Parking rows get an LFT of 100 s for every action type; in this routine their
                // EFT and lift latency stay at the array default 0.0.
                dataLft[i][j] = 100.0;
            }
            // Parking moves are Fetch-Imminent and Put-Planned.
            dataPeriod[receive.getZeroBasedIndex()][i] = imminent.getIndex();
            dataPeriod[deliver.getZeroBasedIndex()][i] = planned.getIndex();
        }

        // Action types whose ACTION category is Dispatch or Keep; only these update the period
        // matrix.
        List<IAhtControlActionType> allowedActionTypes = FluentIterable.from(inModel.getAgvControlActionTypes()).filter(getApplicableControlActionTypePredicateForFetchTimeCalculator()).toList();  // Applicable Control Action Types
        // Moves whose instruction type is Dispatch or Park. A kept move whose row was filled as a
        // parking row above has its allowed cells overwritten here.
        List<IAhtMove> filteredMoves = FluentIterable.from(inModel.getMoves()).filter(getApplicableMoveInstructionTypePredicateForFetchTimeCalculator()).toList();                         // Applicable Move Types
        //for all other kinds of moves, calculate time based on the crane estimated completion times and projected assignment times

        for (IAhtMove move : filteredMoves) {
            // Looked up once per move; used in place of Defer and Keep action types when a
            // backward chaining request is built.
            IAhtControlActionType dispatchActionType = getDispatchActionType(inModel.getAgvControlActionTypes(), move);

            for (IAhtControlActionType actionType : inModel.getAgvControlActionTypes()) {
                // Disallowed cells are left at the default 0 in all three move matrices.
                if (!move.isControlActionTypeAllowable(actionType)) {
                    continue;
                }
                try {
                    //calculate faster over EMT and latencies
                    ITransferType transferOrigin = new BasicTransferType(AhtControlAction.getTransferTypeAtOrigin(move, actionType).getName());
                    // The move's zone at the Fetch stage, taken from the jobStageZone matrix,
                    // selects the zone type for the latency lookup.
                    IAhtZone zoneOrigin = inModel.getZones().getByIndex(zoningData[inModel.getAgvDriveStages().findByNameKey("Fetch").getZeroBasedIndex()][move.getZeroBasedIndex()]);
                    // Lookup example: the origin transfer type's row and the origin zone type's
                    // column pick one latency in seconds from transfer_type_latency.
                    latencyOrigin = latencyData[inModel.getTransferTypes().findByNameKey(transferOrigin.getNameKey()).getZeroBasedIndex()][inModel.getZoneTypes().getByKey(zoneOrigin.getZoneType().getGkey()).getZeroBasedIndex()];
                    // Negative latencies are stored as 0. Only the origin latency is used in this
                    // routine.
                    dataLiftLatency[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()] = Math.max(0.0,latencyOrigin);

                    // EMT for the Put stage is a good proxy to Put ready time.
                    Date putCraneEmt = move.getEstimatedCraneMoveTime(AhtJobStepTypeAdapter.LadenAtDest.getDriveStage());
                    Date fetchCraneEmt = move.getEstimatedCraneMoveTime(AhtJobStepTypeAdapter.EmptyAtOrig.getDriveStage());
                    Date fetchTime = null;
                    String fetchTimeSource = "";

                    // Now perform backward chaining to obtain the more precise earliest start time.
                    if ("DSCH".equals(move.getMoveKind().getNameKey()) ||  "RDSC".equals(move.getMoveKind().getNameKey())) {
                        fetchTime = fetchCraneEmt;
                        fetchTimeSource = "fetch crane EMT";
                    } else {
                        // Not a discharge move: base the fetch time on the put crane EMT
                        fetchTime = putCraneEmt;
                        // The source text is used only by the debug log below.
                        fetchTimeSource = String.format("put crane EMT %s", putCraneEmt == null ? "" : putCraneEmt);

                        if (putCraneEmt != null) {
                            // Exists in EMT
                            IAhtControlActionType requestActionType = actionType;
                            // Defer and Keep are matched by the type's name key here, whereas the
                            // predicates in this class match the ACTION category.
                            if ("Defer".equals(actionType.getNameKey()) || "Keep".equals(actionType.getNameKey())) {
                                // For Defer & Keep, force Dispatch-like operation instead.
                                // This is achieved by using Dispatch control action type with assumption that operation will succeed.
                                requestActionType = dispatchActionType;
                            }

                            // With no allowable Dispatch type, a Defer or Keep cell keeps the put
                            // crane EMT as its fetch time.
                            if(requestActionType != null) {
                                // The request chains back from the put crane EMT to the
                                // EmptyAtOrig step, assuming the chosen action succeeds.
                                AhtJsmBackwardChainRequest request = new AhtJsmBackwardChainRequest(move, putCraneEmt, AhtJobStepTypeAdapter.EmptyAtOrig, requestActionType, null);
                                try {
                                    inJobStepPlanner.getBackwardChainReadyTimeEstimateForJob(Arrays.asList(request));
                                    // The planner's result is read back from the move's planned
                                    // arrival at the Fetch stage; if that is null, the far-future
                                    // default below applies.
                                    fetchTime = move.getPlannedArrivalTime(AhtJobStepTypeAdapter.EmptyAtOrig.getDriveStage());
                                } catch (Exception exc) {
                                    // A failed backward chain leaves fetchTime at the put crane
                                    // EMT and is logged only at trace level.
                                    if (LOGGER.isTraceEnabled()) {
                                        LOGGER.trace("Backward chaining is not available for a combination of move[" + move.getNameKey() + "and control action type[" + requestActionType+ "] :" + exc);
                                    }
                                }
                            }
                        } else {
                            // With no put crane EMT, the fetch crane EMT is used; if both are
                            // null, the far-future default applies.
                            fetchTime = fetchCraneEmt;
                            fetchTimeSource = "fetch crane EMT without put crane EMT";
                        }
                    }
                    // Example: with no estimate, fetchTime is the snapshot time plus 2 hours,
                    // giving lft = 7,200 s and eft = 7,200 - 1,200 = 6,000 s.
                    if (fetchTime == null) {
                        // No fetch time available. Prevent assignment of the move by setting far away start time.
                        fetchTime = DateUtils.addHours(inModel.getSnapshotTime(), 2);
                        fetchTimeSource = "far future";
                    }
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Projected crane fetch time for the move[%s] and the action type [%s] is %s based on %s",
                                move.getNameKey(), actionType, fetchTime, fetchTimeSource));
                    }

                    // Example: a fetch time 300,000 ms after the snapshot gives lft = 300 and eft
                    // = 300 - 1,200 = -900 seconds.
                    long lft = (fetchTime.getTime() - inModel.getSnapshotTime().getTime()) / 1000;
                    long eft = lft - getFetchTimeWindowInMilliseconds(move, actionType) / 1000;

                    dataLft[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()] = lft;
                    dataEft[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()] = eft;

                    // Clamps both cells to plus or minus (threshold - 1.0) before they are used
                    // for the period decision.
                    fixIfValueOutsideRange(dataEft, move.getZeroBasedIndex(), actionType.getZeroBasedIndex(), "early fetch time out of range for move " + move.getNameKey());
                    fixIfValueOutsideRange(dataLft, move.getZeroBasedIndex(), actionType.getZeroBasedIndex(), "late fetch time out of range for move " + move.getNameKey());


                    // Put-stage period: Imminent when the put crane EMT is less than the imminent
                    // duration for this move kind away. Without a put EMT, relPutTime is duration
                    // + 10, which always chooses Planned. Example: duration 300 and put EMT 120 s
                    // ahead gives Imminent.
                    if (allowedActionTypes.contains(actionType)) {
                        // getAgvConfigProvider casts the snapshot; since it runs inside this try,
                        // a cast failure turns the cell into NaN.
                        double relPutTime = getAgvConfigProvider(inSnapshot).getPeriodDuration(imminent.getNameKey(), move.getMoveKind().getNameKey()) + 10.0;
                        if (putCraneEmt != null) {
                            relPutTime = Math.max(0, (putCraneEmt.getTime() - inModel.getSnapshotTime().getTime()) / 1000);
                        }
                        if (relPutTime < getAgvConfigProvider(inSnapshot).getPeriodDuration(imminent.getNameKey(), move.getMoveKind().getNameKey())) {
                            dataPeriod[deliver.getZeroBasedIndex()][move.getZeroBasedIndex()] = imminent.getIndex();
                        } else {
                            dataPeriod[deliver.getZeroBasedIndex()][move.getZeroBasedIndex()] = planned.getIndex();
                        }
                    }
                    // The clamped LFT floored at 0; a fetch time already past counts as 0 s and so
                    // as Imminent for any positive duration.
                    double midPoint = Math.max(0.0, dataLft[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()]);

                    // Fetch-stage period uses the same duration test as the Put stage, applied to
                    // the LFT.
                    if (allowedActionTypes.contains(actionType)) {
                        if (midPoint < getAgvConfigProvider(inSnapshot).getPeriodDuration(imminent.getNameKey(), move.getMoveKind().getNameKey())) {
                            dataPeriod[receive.getZeroBasedIndex()][move.getZeroBasedIndex()] = imminent.getIndex();
                        } else {
                            dataPeriod[receive.getZeroBasedIndex()][move.getZeroBasedIndex()] = planned.getIndex();
                        }
                    }
                } catch (Exception exc) {
                    // On any failure the cell gets NaN in the three move matrices and the move's
                    // whole period column gets NaN, until a later action type of the same move
                    // writes the periods again.
                    LOGGER.error("Issue running calculator [fetchTimes] because of [" + exc + "]");
                    dataEft[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()] = BasicDoubleMatrixCalculator.getNaN();
                    dataLft[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()] = BasicDoubleMatrixCalculator.getNaN();
                    dataLiftLatency[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()] = BasicDoubleMatrixCalculator.getNaN();
                    for (IAhtDriveStage stage : inModel.getAgvDriveStages()) {
                        dataPeriod[stage.getZeroBasedIndex()][move.getZeroBasedIndex()] = BasicIntMatrixCalculator.getNaN();
                    }
                }
            }
        }
        // Each calculator receives its array only after all moves and action types are processed.
        inLftCalculator.setDataAsDoubleMatrix(dataLft);
        inEftCalculator.setDataAsDoubleMatrix(dataEft);
        inLiftLatencyCalculator.setDataAsDoubleMatrix(dataLiftLatency);
        inPeriodCalculator.setDataAsIntMatrix(dataPeriod);
    }

    /**
     * Clamps one cell to the closed range from -(T - 1.0) to T - 1.0, where T is the
     * very-large-number threshold. The bounds are strict: a value of exactly T - 1.0 stays. NaN is
     * left unchanged because both comparisons are false.
     */
    protected void fixIfValueOutsideRange(double[][] inDoubleMatrix, int inI, int inJ, String inMessage){

        double maxDoubleValue = BasicDoubleMatrixCalculator.getVeryLargeNumberThreshold() -1.0;
        double minDoubleValue = -BasicDoubleMatrixCalculator.getVeryLargeNumberThreshold() +1.0;
        if(inDoubleMatrix[inI][inJ] > maxDoubleValue){
          LOGGER.debug(String.format("%s, set value from %f to %f", inMessage, inDoubleMatrix[inI][inJ], maxDoubleValue));
          inDoubleMatrix[inI][inJ] = maxDoubleValue;
        }
        if(inDoubleMatrix[inI][inJ] < minDoubleValue){
          LOGGER.debug(String.format("%s, set value from %f to %f", inMessage, inDoubleMatrix[inI][inJ], minDoubleValue));
          inDoubleMatrix[inI][inJ] = minDoubleValue;
        }

  }


    /**
     * A helper method for generating fetch time calculator data
     *
     * @param inJobStepPlanner
     * @param inSnapshot
     * @param inModel
     * @param inLftCalculator
     * @param inEftCalculator
     * @param inLiftLatencyCalculator
     * @param inPeriodCalculator
     */
    protected void setFetchTimesInputCalculatorsData(IAhtJobStepPlanner inJobStepPlanner, IAhtProblemSnapshot inSnapshot, IAhtModel inModel, BasicDoubleMatrixCalculator inLftCalculator, BasicDoubleMatrixCalculator inEftCalculator, BasicDoubleMatrixCalculator inLiftLatencyCalculator, BasicIntMatrixCalculator inPeriodCalculator) {
        // Fills the four fetch matrices by reconciling a fetch-crane-based window with a
        // put-crane-based window for each allowed move and action type. It needs the same three
        // snapshot calculators as the EMT-based routine. The deviation and width limits then
        // narrow the window so that EFT never exceeds the LFT it was computed from.
        BasicIntMatrixCalculator jobStageZoneCalc = (BasicIntMatrixCalculator) inSnapshot.findCalculator("jobStageZone");
        BasicIntScalarCalculator lJobsCalc = (BasicIntScalarCalculator) inSnapshot.findCalculator("lJobs");
        BasicDoubleMatrixCalculator transferTypeLatencyCalc = (BasicDoubleMatrixCalculator) inSnapshot.findCalculator("transfer_type_latency");
        double latencyOrigin = 0.0;
        // Destination latency widens the early put estimate only; it is never stored in the lift
        // latency matrix.
        double latencyDestination = 0.0;

        double[][] dataLft = new double[inModel.getMoves().size()][inModel.getAgvControlActionTypes().size()];
        double[][] dataEft = new double[inModel.getMoves().size()][inModel.getAgvControlActionTypes().size()];
        double[][] dataLiftLatency = new double[inModel.getMoves().size()][inModel.getAgvControlActionTypes().size()];
        // Same stage-by-move layout as the EMT-based routine.
        int[][] dataPeriod = new int[inModel.getAgvDriveStages().size()][inModel.getMoves().size()];

        // Bounds for the final clamp of EFT and LFT; equality with a bound also triggers
        // replacement.
        double maxValue = BasicDoubleMatrixCalculator.getVeryLargeNumberThreshold();
        double minValue = -BasicDoubleMatrixCalculator.getVeryLargeNumberThreshold();

        // Messages are built once; the move name is appended when logged.
        String earlyFetchExceedingMin = "The early fetch time exceeds the min allowable threshold.  Updating the value to " + (minValue + 1.0) + " for move ";
        String earlyFetchExceedingMax = "The early fetch time exceeds the max allowable threshold.  Updating the value to " + (maxValue - 1.0) + " for move ";
        String lateFetchExceedingMin = "The late fetch time exceeds the min allowable threshold.  Updating the value to " + (minValue + 1.0) + " for move ";
        String lateFetchExceedingMax = "The late fetch time exceeds the max allowable threshold.  Updating the value to " + (maxValue - 1.0) + " for move ";

        // Parking rows come first, as in the EMT-based routine.
        int parkingPoolSize = lJobsCalc.getDataAsIntScalar();
        IPeriod imminent = inModel.getPeriods().findByNameKey("Imminent");
        IPeriod planned = inModel.getPeriods().findByNameKey("Planned");
        IAhtDriveStage receive = inModel.getAgvDriveStages().findByNameKey("Fetch");
        IAhtDriveStage deliver = inModel.getAgvDriveStages().findByNameKey("Put");


        //for parking moves, set periods to imminent
        for (int i = 0; i < parkingPoolSize; i++) {
            for (int j = 0; j < inModel.getAgvControlActionTypes().size(); j++) {
                // Unlike the EMT-based routine, parking rows here also get explicit EFT 0.0 and
                // lift latency 0.0 alongside the 100 s LFT.
                dataLft[i][j] = 100.0;
                dataEft[i][j] = 0.0;
                dataLiftLatency[i][j] = 0.0;
            }
            // Parking moves are Fetch-Imminent and Put-Planned.
            dataPeriod[receive.getZeroBasedIndex()][i] = imminent.getIndex();
            dataPeriod[deliver.getZeroBasedIndex()][i] = planned.getIndex();
        }

        double[][] latencyData = transferTypeLatencyCalc.getDataAsDoubleMatrix();
        int[][] zoningData = jobStageZoneCalc.getDataAsIntMatrix();
        // Only Dispatch or Keep categories update periods; all allowed types still get fetch
        // windows.
        List<IAhtControlActionType> allowedActionTypes = FluentIterable.from(inModel.getAgvControlActionTypes()).filter(getApplicableControlActionTypePredicateForFetchTimeCalculator()).toList();  // Applicable Control Action Types
        // Moves whose instruction type is Dispatch or Park get per-action-type windows.
        List<IAhtMove> filteredMoves = FluentIterable.from(inModel.getMoves()).filter(getApplicableMoveInstructionTypePredicateForFetchTimeCalculator()).toList();                    // Applicable Move Types

        //for all other kinds of moves, calculate time based on the crane estimated completion times and projected assignment times
        for (IAhtMove move : filteredMoves) {
            // Clear the planned fetch arrival time before estimating
            move.setPlannedArrivalTime(AhtJobStepTypeAdapter.EmptyAtOrig.getDriveStage(), null);



            // Action types are visited in model order; the period cells of a move end up holding
            // the value written by its last allowed type in that order.
            for (IAhtControlActionType actionType : inModel.getAgvControlActionTypes()) {

                // Disallowed cells keep their defaults in every matrix.
                if (!move.isControlActionTypeAllowable(actionType)) {
                    continue;
                }

                try {

                    //calculate faster over EMT and latencies
                    ITransferType transferOrigin = new BasicTransferType(AhtControlAction.getTransferTypeAtOrigin(move, actionType).getName());
                    // Origin zone comes from the Fetch stage row of jobStageZone, and the
                    // destination zone from the Put stage row.
                    IAhtZone zoneOrigin = inModel.getZones().getByIndex(zoningData[inModel.getAgvDriveStages().findByNameKey("Fetch").getZeroBasedIndex()][move.getZeroBasedIndex()]);
                    latencyOrigin = latencyData[inModel.getTransferTypes().findByNameKey(transferOrigin.getNameKey()).getZeroBasedIndex()][inModel.getZoneTypes().getByKey(zoneOrigin.getZoneType().getGkey()).getZeroBasedIndex()];

                    ITransferType transferDest = new BasicTransferType(AhtControlAction.getTransferTypeAtDestination(move, actionType).getName());
                    IAhtZone zoneDest = inModel.getZones().getByIndex(zoningData[inModel.getAgvDriveStages().findByNameKey("Put").getZeroBasedIndex()][move.getZeroBasedIndex()]);

                    // Destination latency is looked up from the transfer type at destination and
                    // the Put zone's type, the same way as the origin latency.
                    latencyDestination = latencyData[inModel.getTransferTypes().findByNameKey(transferDest.getNameKey()).getZeroBasedIndex()][inModel.getZoneTypes().getByKey(zoneDest.getZoneType().getGkey()).getZeroBasedIndex()];

                    // Negative origin latency is stored as 0; the raw value is still used in the
                    // early time offsets below.
                    dataLiftLatency[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()] = Math.max(0.0,latencyOrigin);

                    // Default values in case crane move estimates are unavailable: late times far in the future, early times far in the past.
                    Date farFuture = DateUtils.addHours(inModel.getSnapshotTime(), 3);
                    // Defaults lie 3 hours either side of the snapshot, so any estimate left at a
                    // default stands out in the deviation logic below.
                    Date farPast = DateUtils.addHours(inModel.getSnapshotTime(), -3);
                    Date plannedLatePutArrivalTime = farFuture;
                    Date plannedEarlyPutArrivalTime = farPast;
                    Date plannedLateFetchArrivalTime = farFuture;
                    Date plannedEarlyFetchArrivalTime = farPast;

                    // A fresh single-request list per cell, so no request from another action type
                    // is sent again.
                    Collection<AhtJsmBackwardChainRequest> list = new ArrayList<AhtJsmBackwardChainRequest>();

                    // Stays null when there is no put crane EMT; then late put keeps farFuture and
                    // early put keeps farPast.
                    Date backwardEstimate = null;

                    // Perform backward chaining from the put crane EMT to obtain the more precise earliest start time,
                    // using the current control action type with assumption that operation will succeed.
                    Date putCraneEmt = move.getEstimatedCraneMoveTime(AhtJobStepTypeAdapter.LadenAtDest.getDriveStage());
                    if (putCraneEmt != null) {
                        AhtJsmBackwardChainRequest request = new AhtJsmBackwardChainRequest(move, putCraneEmt, AhtJobStepTypeAdapter.EmptyAtOrig, actionType, null);
                        list.add(request);
                        // Clears the projected stage's planned arrival so that the value read
                        // after the call comes only from this request.
                        move.setPlannedArrivalTime(request.getProjectedJobStepTypeAdapter().getDriveStage(), null);
                        try {
                            // Failures are swallowed; the estimate is read back whether or not the
                            // call threw.
                            inJobStepPlanner.getBackwardChainReadyTimeEstimateForJob(list);
                        } catch (Exception exc) {
                            if (LOGGER.isTraceEnabled()) {
                                LOGGER.trace("Backward chaining is not available for a combination of move[" + move.getNameKey() + "and control action type[" + actionType + "] :" + exc);
                            }
                        }

                        // Falls back to the put crane EMT itself when the planner wrote no arrival
                        // time.
                        backwardEstimate = move.getPlannedArrivalTime(request.getProjectedJobStepTypeAdapter().getDriveStage());
                        if (backwardEstimate == null) {
                            backwardEstimate = putCraneEmt;
                        }
                    }


                    // Put-stage period follows the same rule as the EMT-based routine: Imminent
                    // when the put crane EMT is closer than the imminent duration for this move
                    // kind.
                    if (allowedActionTypes.contains(actionType)) {
                        double relPutTime = getAgvConfigProvider(inSnapshot).getPeriodDuration(imminent.getNameKey(), move.getMoveKind().getNameKey()) + 10.0;
                        if (putCraneEmt != null) {
                            relPutTime = Math.max(0, (putCraneEmt.getTime() - inModel.getSnapshotTime().getTime()) / 1000);
                        }
                        if (relPutTime < getAgvConfigProvider(inSnapshot).getPeriodDuration(imminent.getNameKey(), move.getMoveKind().getNameKey())) {
                            dataPeriod[deliver.getZeroBasedIndex()][move.getZeroBasedIndex()] = imminent.getIndex();
                        } else {
                            dataPeriod[deliver.getZeroBasedIndex()][move.getZeroBasedIndex()] = planned.getIndex();
                        }
                    }

                    // Example: with origin latency 15 s and destination latency 20 s, the early
                    // put time is the backward estimate minus 35 s; the int cast drops fractions.
                    // For ASYNC_PUT_HARD the early put stays at farPast.
                    if (backwardEstimate != null) {
                        plannedLatePutArrivalTime = backwardEstimate;
                        //Set early arrival time only if it is not hard transfer type
                        if (!ControlHorizTransferTypeEnum.ASYNC_PUT_HARD.equals(AhtControlAction.getTransferTypeAtDestination(move, actionType))) {
                            plannedEarlyPutArrivalTime = DateUtils.addSeconds(backwardEstimate, (int) (-1.0 * (latencyDestination + latencyOrigin)));
                        }
                    }

                    // Build the fetch window from the fetch crane EMT.
                    Date fetchCraneEmt = move.getEstimatedCraneMoveTime(AhtJobStepTypeAdapter.EmptyAtOrig.getDriveStage());
                    // Early fetch is the fetch crane EMT minus the origin latency. Late fetch
                    // stays farFuture when the origin transfer type is ASYNC_FETCH_SOFT or the
                    // fetch crane EMT is null.
                    if (fetchCraneEmt != null) {
                        plannedEarlyFetchArrivalTime = DateUtils.addSeconds(fetchCraneEmt, (int) (-1.0 * latencyOrigin));
                        //If the transfer type is hard, set late fetch time to crane EMT
                        if (!ControlHorizTransferTypeEnum.ASYNC_FETCH_SOFT.equals(AhtControlAction.getTransferTypeAtOrigin(move, actionType))) {
                            //If the expected crane transfer type is hard, set late fetch time to crane EMT
                            if (!ControlHorizTransferTypeEnum.ASYNC_FETCH_SOFT.equals(move.getPreferedCraneTransferType(AhtJobStepTypeAdapter.EmptyAtOrig.getDriveStage()))) {
                                plannedLateFetchArrivalTime = fetchCraneEmt;
                            }
                            //If crane transfer type of fetch is soft, set late fetch time to later of these: estimate from backward chaining, fetch crane EMT
                            else {
                                // The late put time counts only when it lies before snapshot + 2
                                // hours, which excludes the farFuture default, and after the fetch
                                // crane EMT; otherwise the late fetch is the fetch crane EMT.
                                if (plannedLatePutArrivalTime.before(DateUtils.addHours(farFuture, -1)) && plannedLatePutArrivalTime.after(fetchCraneEmt)) {
                                    plannedLateFetchArrivalTime = plannedLatePutArrivalTime;
                                } else {
                                    plannedLateFetchArrivalTime = fetchCraneEmt;
                                }

                            }

                        }
                    }

                    // Logs the four candidate times before reconciliation, so defaults at plus or
                    // minus 3 hours show which estimates were missing.
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Projected [Put] crane estimates for the move[" + move.getNameKey() + "] and the action type[" + actionType + "]:\n late = " + plannedLatePutArrivalTime + "; early = " + plannedEarlyPutArrivalTime);
                        LOGGER.debug("Projected [Fetch] crane estimates for the move[" + move.getNameKey() + "] and the action type[" + actionType + "]:\n late = " + plannedLateFetchArrivalTime + "; early = " + plannedEarlyFetchArrivalTime);
                    }
                    // Limit the deviation between the fetch and put based estimates, and the width of the resulting interval.
                    int maxCranesLftDeviationSeconds = 120;
                    // EFT deviation cap is 180 s. The fetch width of 250 s and put width of 300 s
                    // are applied only in the final width limit.
                    int maxCranesEftDeviationSeconds = 180;
                    int maxFetchIntervalWidthSeconds = 250;
                    int maxPutIntervalWidthSeconds = 300;

                    // Both bounds are milliseconds relative to the snapshot; only minLFT becomes
                    // the LFT cell.
                    long minLFT = Math.min(plannedLateFetchArrivalTime.getTime(), plannedLatePutArrivalTime.getTime()) - inModel.getSnapshotTime().getTime();
                    long maxLFT = Math.max(plannedLateFetchArrivalTime.getTime(), plannedLatePutArrivalTime.getTime()) - inModel.getSnapshotTime().getTime();
                    // Example: late fetch +600 s and late put +900 s differ by 300 s, more than
                    // 120; maxLFT is under 1 hour, so minLFT becomes 900 - 120 = 780 s. With late
                    // put at the +10,800 s default, maxLFT becomes 600 + 120 and minLFT stays 600
                    // s.
                    if(maxLFT - minLFT > maxCranesLftDeviationSeconds * 1000L){
                        // When difference exceeds a maximum we shall pick up the later forecast.
                        if(maxLFT < 3600 * 1000L) {
                            // Default offset between the min and max from latest to the min..
                            long minLFTOffset = 0;
                            if(minLFT < 3600 * 1000L){
                                // Both values fall within the one hour horizon: keep the maximum deviation.
                                minLFTOffset = maxCranesLftDeviationSeconds * 1000L;
                            }
                            minLFT = maxLFT - minLFTOffset;
                        }
                        else{
                            // The later value is beyond the one hour horizon: limit it to the maximum deviation from the earlier one.
                            maxLFT = minLFT + maxCranesLftDeviationSeconds * 1000L;
                        }
                    }
                    // Same reconciliation for early times, measured against a horizon 1 hour
                    // before the snapshot.
                    long minEFT = Math.min(plannedEarlyFetchArrivalTime.getTime(), plannedEarlyPutArrivalTime.getTime()) - inModel.getSnapshotTime().getTime();
                    long maxEFT = Math.max(plannedEarlyFetchArrivalTime.getTime(), plannedEarlyPutArrivalTime.getTime()) - inModel.getSnapshotTime().getTime();

                    // Example: early fetch +400 s and early put at the farPast default of -10,800
                    // s differ by more than 180 s; maxEFT is above -3,600 s but minEFT is not, so
                    // the offset is 0 and minEFT becomes 400 s.
                    if(maxEFT - minEFT > maxCranesEftDeviationSeconds * 1000L){
                        // When difference exceeds a maximum we shall move the earlier forecast towards the later one.
                        if(maxEFT > -3600 * 1000L){
                            // Default offset between the min and max from latest to the min.
                            long minEFTOffset = 0;
                            // Both values fall within the one hour horizon: keep the maximum deviation.
                            if(minEFT > -3600 * 1000L){
                                minEFTOffset = maxCranesEftDeviationSeconds * 1000L;
                            }
                            minEFT = maxEFT - minEFTOffset;
                        }
                        else{
                            // The later value is beyond the one hour horizon in the past: limit it to the maximum deviation from the earlier one.
                            maxEFT = minEFT + maxCranesEftDeviationSeconds * 1000L;
                        }
                    }

                    // Integer division truncates toward zero: minLFT = 780,900 ms gives 780 s.
                    dataLft[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()] = minLFT/1000L;

                    // Taking the smaller of minEFT and minLFT keeps EFT no later than LFT.
                    dataEft[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()] = Math.min(minEFT, minLFT)/1000L;

                    // Width limit: if LFT is under 1 hour and the window exceeds 300 s, EFT is
                    // raised to LFT - 300; otherwise, if EFT is above -1 hour and the window
                    // exceeds 250 s, LFT is lowered to EFT + 250. Example: LFT 10,800 and EFT 400
                    // fail the first test and pass the second, so LFT becomes 650.
                    if((dataLft[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()] < 3600.0) &&
                            dataLft[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()] - dataEft[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()] > maxPutIntervalWidthSeconds){
                        dataEft[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()] =
                                dataLft[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()] - maxPutIntervalWidthSeconds;
                    }
                    else if((dataEft[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()] > -3600.0) &&
                            dataLft[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()] - dataEft[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()] > maxFetchIntervalWidthSeconds){
                        dataLft[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()] =
                                dataEft[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()] + maxFetchIntervalWidthSeconds;
                    }


                    // The Fetch-stage period uses the LFT after the width limit but before the
                    // range clamp below, floored at 0.
                    double midPoint = Math.max(0.0, dataLft[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()]);
                    if (allowedActionTypes.contains(actionType)) {
                        if (midPoint < getAgvConfigProvider(inSnapshot).getPeriodDuration(imminent.getNameKey(), move.getMoveKind().getNameKey())) {
                            dataPeriod[receive.getZeroBasedIndex()][move.getZeroBasedIndex()] = imminent.getIndex();
                        } else {
                            dataPeriod[receive.getZeroBasedIndex()][move.getZeroBasedIndex()] = planned.getIndex();
                        }
                    }

                    // Check for early fetch time bounds
					double originalEft = dataEft[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()];
                    // NaN skips both branches. A value at or beyond the threshold T becomes T -
                    // 1.0, or -T + 1.0 at the low end.
                    if(originalEft <= minValue){
						LOGGER.debug(earlyFetchExceedingMin + move.getNameKey());
						dataEft[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()] = minValue + 1.0;
					}
					else if(originalEft >= maxValue){
						LOGGER.debug(earlyFetchExceedingMax + move.getNameKey());
						dataEft[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()] = maxValue - 1.0;
					}

                    // Check for late fetch time bounds
					double originalLft = dataLft[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()];
                    // Same inclusive clamp for LFT; it runs after EFT is clamped, so the two may
                    // no longer satisfy EFT <= LFT when only one of them reached a bound.
                    if(originalLft <= minValue){
						LOGGER.debug(lateFetchExceedingMin + move.getNameKey());
						dataLft[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()] = minValue + 1.0;
					}
					else if(originalLft >= maxValue){
						LOGGER.debug(lateFetchExceedingMax + move.getNameKey());
						dataLft[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()] = maxValue - 1.0;
					}
                } catch (Exception exc) {
                    // Same failure handling as the EMT-based routine: NaN in this cell of the
                    // three move matrices and in the move's whole period column.
                    LOGGER.error("Issue running calculator [fetchTimes] because of [" + exc + "]");
                    dataEft[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()] = BasicDoubleMatrixCalculator.getNaN();
                    dataLft[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()] = BasicDoubleMatrixCalculator.getNaN();
                    dataLiftLatency[move.getZeroBasedIndex()][actionType.getZeroBasedIndex()] = BasicDoubleMatrixCalculator.getNaN();
                    for (IAhtDriveStage stage : inModel.getAgvDriveStages()) {
                        dataPeriod[stage.getZeroBasedIndex()][move.getZeroBasedIndex()] = BasicIntMatrixCalculator.getNaN();
                    }
                }
            }
        }
        // Arrays are handed over only after every filtered move and allowed action type was
        // processed.
        inLftCalculator.setDataAsDoubleMatrix(dataLft);
        inEftCalculator.setDataAsDoubleMatrix(dataEft);
        inLiftLatencyCalculator.setDataAsDoubleMatrix(dataLiftLatency);
        inPeriodCalculator.setDataAsIntMatrix(dataPeriod);
    }

    /**
     * Gets the {@link IAhtSchedulerConfigurationProvider} from the snapshot.
     *
     * @param inSnapshot
     * @return IAhtSchedulerConfigurationProvider
     */
    protected IAhtSchedulerConfigurationProvider getAgvConfigProvider(IAhtProblemSnapshot inSnapshot){
      // Assumes the snapshot is an AhtProblemSnapshot; any other implementation makes this cast
      // throw ClassCastException.
      return ((AhtProblemSnapshot)inSnapshot).getAgvConfigProvider();
    }

    @NotNull
    protected BasicInputCalculatorSetting getJobStagePeriodCalculatorSetting() {
        // Setting for jobStagePeriod: an int matrix indexed by drive_stages then moves, matching
        // the dataPeriod layout.
        return new BasicInputCalculatorSetting(
                "jobStagePeriod",
                SnapshotCalculatorDataTypeEnum.INT_MATRIX,
                Arrays.asList(
                        "drive_stages",
                        "moves"),
                4,
                1);
    }


    @NotNull
    protected BasicInputCalculatorSetting getLiftLatencyMatrixInputCalculatorSetting() {
        // Setting for liftLatencyMatrix: a double matrix indexed by moves then
        // control_action_types.
        return new BasicInputCalculatorSetting(
                "liftLatencyMatrix",
                SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX,
                Arrays.asList(
                        "moves",
                        "control_action_types"),
                4,
                1);
    }

    @NotNull
    protected BasicInputCalculatorSetting getLateFetchTimesInputCalculatorSetting() {
        // Setting for lateFetchTimes, with the same move-by-action-type layout as dataLft.
        return new BasicInputCalculatorSetting(
                "lateFetchTimes",
                SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX,
                Arrays.asList(
                        "moves",
                        "control_action_types"),
                4,
                24);
    }


    @NotNull
    protected BasicInputCalculatorSetting getEarlyFetchTimesInputCalculatorSetting() {
        // Setting for earlyFetchTimes, with the same move-by-action-type layout as dataEft.
        return new BasicInputCalculatorSetting(
                "earlyFetchTimes",
                SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX,
                Arrays.asList(
                        "moves",
                        "control_action_types"),
                4,
                24);
    }

    /**
     * Returns predicate which recognizes dispatch and keep action types.
     *
     * @return predicate
     */
    private static com.google.common.base.Predicate<IAhtControlActionType> getApplicableControlActionTypePredicateForFetchTimeCalculator() {

        // A new predicate on each call; it tests the ACTION category of the structured
        // representation, not the type's name key.
        return new com.google.common.base.Predicate<IAhtControlActionType>() {
            @Override
            public boolean apply(IAhtControlActionType inAhtControlActionType) {
                return "Dispatch".equals(inAhtControlActionType.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION)) ||
                        "Keep".equals(inAhtControlActionType.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION));
            }
        };
    }

    /**
     * Move instruction types of interest are dispatch and parking moves.
     *
     * @return predicate
     */
    private static com.google.common.base.Predicate<IAhtMove> getApplicableMoveInstructionTypePredicateForFetchTimeCalculator() {

        // A new predicate on each call; it tests the move's instruction type name key against
        // Dispatch and Park.
        return new com.google.common.base.Predicate<IAhtMove>() {
            @Override
            public boolean apply(IAhtMove inAhtMove) {
                return "Dispatch".equals(inAhtMove.getInstructionType().getNameKey()) ||
                        "Park".equals(inAhtMove.getInstructionType().getNameKey());
            }
        };
    }

    /**
     * Shared by all instances; debug and trace output is guarded or built only where the code
     * checks the level first.
     */
    private static final Logger LOGGER = LogManager.getLogger(AgvInputCalculatorAgendaGroup4Builder.class);
}
