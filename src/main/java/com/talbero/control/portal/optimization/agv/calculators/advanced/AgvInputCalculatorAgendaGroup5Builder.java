/*
 * Builds, for one scheduling snapshot, the solver input calculators for penalties, PM demand, PM
 * limits and twin transition times. Each calculator is made the same way: a setting names it and
 * gives its data type, the calculator is created from that type, a set…Data method fills it, and
 * validateData checks it against the setting and the assertion collector. The set…Data methods
 * read calculators already held in the snapshot by name, such as penalty tables, move-kind
 * priorities and pool sizes. They combine these with the model's index sets (moves, zones,
 * periods, drive stages, action types) into dense arrays indexed by zero-based index. Most
 * per-cell failures are logged and turn only that cell into NaN, so one bad entry does not stop
 * the whole calculator.
 */
package com.talbero.control.portal.optimization.agv.calculators.advanced;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.models.IDriveModel;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepTypeAdapter;
import com.talbero.control.portal.optimization.agv.model.AhtDeferralWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStep;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtSchedulerParameterProfile;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtWorkerType;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.model.IZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.IAgvControlActionBuilder;
import com.talbero.control.portal.optimization.agv.snapshot.IAhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlCommandType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.control.portal.optimization.agv.snapshot.move.IPeriod;
import com.talbero.control.portal.optimization.aht.calculators.DispatchJobActionInputCalculator;
import com.talbero.control.portal.optimization.aht.calculators.IDispatchJobActionInputCalculator;
import com.talbero.control.portal.optimization.aht.calculators.IMaxPmLimitInputCalculator;
import com.talbero.control.portal.optimization.aht.calculators.MaxPmLimitInputCalculator;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.portal.api.ilog.IIlogInputCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicDoubleMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicDoubleScalarCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicIntScalarCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicStringVectorCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Builds the agenda group 5 snapshot calculators (penalties, PM demand, PM limits and twin transition times).
 *
 **/
public class AgvInputCalculatorAgendaGroup5Builder
        implements IAgvInputCalculatorBuilder {

    /**
     * Builds the snapshot calculators from their associated estimators.
     *
     * @param inJobStepPlanner      Job Step Manager associated with the snapshot
     * @param inSnapshot          AHT problem snapshot
     * @param inControlActionBuilder Builder instance used for snapshot construction
     * @param inAssertionCollector  Entity that collects on-the-fly data conversion errors
     * @return A collection of initialized input calculators relative to the assets in the snapshot.
     */
    @Override
    public List<IIlogInputCalculator> build(
            @NotNull IAhtJobStepPlanner inJobStepPlanner, @NotNull IAhtProblemSnapshot inSnapshot,
            @NotNull IAgvControlActionBuilder inControlActionBuilder,
            @NotNull AssertionCollector inAssertionCollector) {

        // The list order follows the calls below, and each entry is whatever its builder returned.
        // The max PM demand and twin transition builders can return null, and that null is added
        // as is.
        List<IIlogInputCalculator> calculators = new ArrayList<>();

        IIlogInputCalculator transitionPenaltiesInputCalculator = getTransitionPenaltiesInputCalculator(inSnapshot, inAssertionCollector);
        calculators.add(transitionPenaltiesInputCalculator);

        IIlogInputCalculator earlyFetchPenaltiesInputCalculator = getEarlyFetchPenaltiesInputCalculator(inSnapshot, inAssertionCollector);
        calculators.add(earlyFetchPenaltiesInputCalculator);

        IIlogInputCalculator lateFetchPenaltiesInputCalculator = getLateFetchPenaltiesInputCalculator(inSnapshot, inAssertionCollector);
        calculators.add(lateFetchPenaltiesInputCalculator);

        IIlogInputCalculator jobMinPmDemandInputCalculator = getJobMinPmDemandInputCalculator(inSnapshot, inAssertionCollector);
        calculators.add(jobMinPmDemandInputCalculator);

        IIlogInputCalculator jobMaxPmDemandInputCalculator = getJobMaxPmDemandInputCalculator(inSnapshot, inAssertionCollector);
        calculators.add(jobMaxPmDemandInputCalculator);

        IIlogInputCalculator minPmPenaltiesInputCalculator = getMinPmPenaltiesInputCalculator(inSnapshot, inAssertionCollector);
        calculators.add(minPmPenaltiesInputCalculator);

        IIlogInputCalculator maxPmPenaltiesInputCalculator = getMaxPmPenaltiesInputCalculator(inSnapshot, inAssertionCollector);
        calculators.add(maxPmPenaltiesInputCalculator);

        IIlogInputCalculator actionCountPenaltiesInputCalculator = getActionCountPenaltiesInputCalculator(inSnapshot, inAssertionCollector);
        calculators.add(actionCountPenaltiesInputCalculator);

        // The dispatch-job-action calculator comes from a separately built
        // DispatchJobActionInputCalculator instead of a local get… method, so no setting from this
        // class applies to it.
        IDispatchJobActionInputCalculator dispatchJobActionInputCalculator = new DispatchJobActionInputCalculator();
        IIlogInputCalculator dispatchJobActionCalculator = dispatchJobActionInputCalculator.createDispatchJobActionCalculator(inSnapshot, inAssertionCollector);
        calculators.add(dispatchJobActionCalculator);

        IIlogInputCalculator zoneDispatchOverPenaltyInputCalculator = getZoneDispatchOverPenaltyInputCalculator(inSnapshot, inAssertionCollector);
        calculators.add(zoneDispatchOverPenaltyInputCalculator);

        IIlogInputCalculator zoneDispatchUnderPenaltyInputCalculator = getZoneDispatchUnderPenaltyInputCalculator(inSnapshot, inAssertionCollector);
        calculators.add(zoneDispatchUnderPenaltyInputCalculator);

        IIlogInputCalculator activeZoneNoDispatchPenaltyInputCalculator = getActiveZoneNoDispatchPenaltyInputCalculator(inSnapshot, inAssertionCollector);
        calculators.add(activeZoneNoDispatchPenaltyInputCalculator);

        // This is the only builder that gets the job step planner. It asks the planner for fresh
        // estimates before it fills its matrix.
        IIlogInputCalculator twinTransitionTimesInputCalculator = getTwinTransitionTimesInputCalculator(inJobStepPlanner, inSnapshot, inAssertionCollector);
        calculators.add(twinTransitionTimesInputCalculator);

        // One max PM limit helper instance is shared by the seven calculators created below. Each
        // creator receives the same snapshot and assertion collector.
        IMaxPmLimitInputCalculator maxPmLimitInputCalculator = getMaxPmLimitInputCalculator();
        IIlogInputCalculator pmAccountableJobActionCalculator = maxPmLimitInputCalculator.createPmAccountableJobActionCalculator(inSnapshot, inAssertionCollector);
        calculators.add(pmAccountableJobActionCalculator);

        IIlogInputCalculator qcZoneIndicesCalculator = maxPmLimitInputCalculator.createQcZoneIndicesCalculator(inSnapshot, inAssertionCollector);
        calculators.add(qcZoneIndicesCalculator);

        IIlogInputCalculator qcZoneMaxPmLimitCalculator = maxPmLimitInputCalculator.createQcZoneMaxPmLimitCalculator(inSnapshot, inAssertionCollector);
        calculators.add(qcZoneMaxPmLimitCalculator);

        IIlogInputCalculator jobIsForQcCalculator = maxPmLimitInputCalculator.createJobIsForQcCalculator(inSnapshot, inAssertionCollector);
        calculators.add(jobIsForQcCalculator);

        IIlogInputCalculator keepActionIndexCalculator = maxPmLimitInputCalculator.createKeepActionIndexCalculator(inSnapshot, inAssertionCollector);
        calculators.add(keepActionIndexCalculator);

        IIlogInputCalculator deferActionIndexCalculator = maxPmLimitInputCalculator.createDeferActionIndexCalculator(inSnapshot, inAssertionCollector);
        calculators.add(deferActionIndexCalculator);

        IIlogInputCalculator shouldCountD2BForMaxPmCalculator = maxPmLimitInputCalculator.createShouldCountD2BForMaxPmCalculator(inSnapshot, inAssertionCollector);
        calculators.add(shouldCountD2BForMaxPmCalculator);

        // The caller receives a new mutable list. Nothing else in this class keeps a reference to
        // it.
        return calculators;
    }

    /**
     * Build the max PM limit input calculator.
     *
     * @return Instance of the max PM limit input calculator.
     */
    protected IMaxPmLimitInputCalculator getMaxPmLimitInputCalculator() {
        // This is a protected factory, so a subclass can supply its own IMaxPmLimitInputCalculator
        // while build keeps the same sequence of create… calls.
        return new MaxPmLimitInputCalculator();
    }

    /**
     * Builds the penalties input calculator for all possible combinations of a control action type (e.g. dispatch) and a
     * move kind (e.g. inter-bay transshipment).
     *
     * @param inSnapshot         Snapshot of the evaluated model
     * @param inAssertionCollector Entity that produces data rejection errors
     * @return A fully initialized transition penalty matrix calculator.
     */
    protected IIlogInputCalculator getTransitionPenaltiesInputCalculator(
            IAhtProblemSnapshot inSnapshot, AssertionCollector inAssertionCollector) {
        // The setting supplies both the calculator's name and its data type. Changing the getter's
        // name or type changes what createInputCalculator returns and what validateData checks
        // against.
        BasicInputCalculatorSetting setting = getTransitionPenaltiesInputCalculatorSetting();
        // The cast relies on the DOUBLE_MATRIX data type creating a BasicDoubleMatrixCalculator.
        // If a subclass returns a setting with another type, this line throws ClassCastException.
        BasicDoubleMatrixCalculator calculator = (BasicDoubleMatrixCalculator) setting.getCalculatorDataType().createInputCalculator(
                setting.getCalculatorName());
        setTransitionPenaltiesInputCalculatorData(inSnapshot, calculator);
        calculator.validateData(inAssertionCollector, setting);
        LOGGER.debug("Calculator generation completed: " + setting.getCalculatorName());
        return calculator;
    }

    /**
     * Provides programmatic data to be assigned to the transitionPenalties input calculator.
     *
     * @param inSnapshot     Snapshot of the evaluated model
     * @param inCalculator Instance of transitionPenalties input calculator
     */
    protected void setTransitionPenaltiesInputCalculatorData(
            IAhtProblemSnapshot inSnapshot, BasicDoubleMatrixCalculator inCalculator) {
        IAhtModel model = inSnapshot.getModel();

        // The snapshot must already hold these two calculators. The penalty table is indexed
        // [action type][parameter profile], and the priority vector is indexed by move-kind
        // zero-based index and holds profile name keys.
        BasicDoubleMatrixCalculator penaltyCalc = (BasicDoubleMatrixCalculator) inSnapshot.findCalculator("transition_penalty");
        BasicStringVectorCalculator movePriorityCalc = (BasicStringVectorCalculator) inSnapshot.findCalculator("move_kind_priority");

        // Initialize a matrix of all possible (control action type, move kind) combinations
        int matrixHeight = model.getAgvControlActionTypes().size();
        // The output is indexed [action type][move kind]. It is sized from the model and not from
        // the penalty table, so the two may differ in shape.
        int matrixWidth = model.getMoveKinds().size();
        double[][] data = new double[matrixHeight][matrixWidth];
        double[][] penaltyData = penaltyCalc.getDataAsDoubleMatrix();
        String[] priorityData = movePriorityCalc.getDataAsStringVector();

        // The row and column counters follow iteration order, while the lookups use
        // getZeroBasedIndex. The output order therefore matches the order in which the index sets
        // iterate.
        int i = 0;
        for (IAhtControlActionType actionType : model.getAgvControlActionTypes()) {
            int j = 0;
            for (IMoveKind moveKind : model.getMoveKinds()) {
                // The move kind chooses a profile by name. For example, if priorityData[2] holds
                // the name key of the profile whose zero-based index is 1, every cell in column 2
                // reads column 1 of the penalty table.
                IAhtSchedulerParameterProfile parameterProfile = model.getProfileNames().findByNameKey(priorityData[moveKind.getZeroBasedIndex()]);
                if (parameterProfile == null) {
                    // An unknown priority name does not fail the cell; it uses whichever profile
                    // the profile set iterates first. With no profiles at all, iterator().next()
                    // throws NoSuchElementException, and nothing in this method catches it.
                    parameterProfile = model.getProfileNames().iterator().next(); // fall back on the first solver profile
                }
                // There is no try/catch here, unlike the PM builders. An index outside penaltyData
                // throws ArrayIndexOutOfBoundsException and aborts the whole calculator.
                double penalty = penaltyData[actionType.getZeroBasedIndex()][parameterProfile.getZeroBasedIndex()];
                data[i][j] = penalty;
                j++;
            }
            i++;
        }

        inCalculator.setDataAsDoubleMatrix(data);
    }

    @NotNull
    protected BasicInputCalculatorSetting getTransitionPenaltiesInputCalculatorSetting() {
        // The name must match the solver input this matrix feeds. The two trailing integers are
        // passed through to BasicInputCalculatorSetting unchanged.
        return new BasicInputCalculatorSetting("transitionPenalties", SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX,
                5, 1);
    }

    /**
     * Builds an "early fetch" penalties input calculator for all possible combinations of a control action type (e.g. dispatch) and a
     * move kind (e.g. inter-bay transshipment).
     *
     * @param inSnapshot         Snapshot of the evaluated model
     * @param inAssertionCollector Entity that produces data rejection errors
     * @return A fully initialized fetch penalty matrix calculator.
     */
    protected IIlogInputCalculator getEarlyFetchPenaltiesInputCalculator(
            IAhtProblemSnapshot inSnapshot, AssertionCollector inAssertionCollector) {

        // Same create, fill, validate and log sequence as the transition penalties, but driven by
        // the early-fetch setting and data methods.
        BasicInputCalculatorSetting setting = getEarlyFetchPenaltiesInputCalculatorSetting();
        BasicDoubleMatrixCalculator calculator = (BasicDoubleMatrixCalculator) setting.getCalculatorDataType().createInputCalculator(
                setting.getCalculatorName());
        setEarlyFetchPenaltiesInputCalculatorData(inSnapshot, calculator);
        calculator.validateData(inAssertionCollector, setting);
        LOGGER.debug("Calculator generation completed: " + setting.getCalculatorName());

        return calculator;
    }

    /**
     * Provides programmatic data to be assigned to the earlyFetchPenalties input calculator.
     *
     * @param inSnapshot     Snapshot of the evaluated model
     * @param inCalculator Instance of earlyFetchPenalties input calculator
     */
    protected void setEarlyFetchPenaltiesInputCalculatorData(
            IAhtProblemSnapshot inSnapshot, BasicDoubleMatrixCalculator inCalculator) {
        IAhtModel model = inSnapshot.getModel();

        // The logic matches the transition penalties, except the source table is
        // early_fetch_penalty. Rows are action types, columns are move kinds, and an unknown
        // priority name falls back to the first profile.
        BasicDoubleMatrixCalculator penaltyCalc = (BasicDoubleMatrixCalculator) inSnapshot.findCalculator("early_fetch_penalty");
        BasicStringVectorCalculator movePriorityCalc = (BasicStringVectorCalculator) inSnapshot.findCalculator("move_kind_priority");

        // Initialize a matrix of all possible (control action type, move kind) combinations
        int matrixHeight = model.getAgvControlActionTypes().size();
        int matrixWidth = model.getMoveKinds().size();
        double[][] data = new double[matrixHeight][matrixWidth];
        double[][] penaltyData = penaltyCalc.getDataAsDoubleMatrix();
        String[] priorityData = movePriorityCalc.getDataAsStringVector();

        int i = 0;
        for (IAhtControlActionType actionType : model.getAgvControlActionTypes()) {
            int j = 0;
            for (IMoveKind moveKind : model.getMoveKinds()) {
                IAhtSchedulerParameterProfile parameterProfile = model.getProfileNames().findByNameKey(priorityData[moveKind.getZeroBasedIndex()]);
                if (parameterProfile == null) {
                    parameterProfile = model.getProfileNames().iterator().next(); // fall back on the first solver profile
                }
                double penalty = penaltyData[actionType.getZeroBasedIndex()][parameterProfile.getZeroBasedIndex()];
                data[i][j] = penalty;
                j++;
            }
            i++;
        }

        inCalculator.setDataAsDoubleMatrix(data);
    }

    @NotNull
    protected BasicInputCalculatorSetting getEarlyFetchPenaltiesInputCalculatorSetting() {
        return new BasicInputCalculatorSetting("earlyFetchPenalties", SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX,
                5, 1);
    }

    /**
     * Builds a "late fetch" penalties input calculator for all possible combinations of a control action type (e.g. dispatch) and a
     * move kind (e.g. inter-bay transshipment).
     *
     * @param inSnapshot         Snapshot of the evaluated model
     * @param inAssertionCollector Entity that produces data rejection errors
     * @return A fully initialized fetch penalty matrix calculator.
     */
    protected IIlogInputCalculator getLateFetchPenaltiesInputCalculator(
            IAhtProblemSnapshot inSnapshot, AssertionCollector inAssertionCollector) {

        // Same create, fill, validate and log sequence, using the late-fetch setting and data
        // methods.
        BasicInputCalculatorSetting setting = getLateFetchPenaltiesInputCalculatorSetting();
        BasicDoubleMatrixCalculator calculator = (BasicDoubleMatrixCalculator) setting.getCalculatorDataType().createInputCalculator(
                setting.getCalculatorName());
        setLateFetchPenaltiesInputCalculatorData(inSnapshot, calculator);
        calculator.validateData(inAssertionCollector, setting);
        LOGGER.debug("Calculator generation completed: " + setting.getCalculatorName());

        return calculator;
    }

    /**
     * Provides programmatic data to be assigned to the lateFetchPenalties input calculator.
     *
     * @param inSnapshot     Snapshot of the evaluated model
     * @param inCalculator Instance of lateFetchPenalties input calculator
     */
    protected void setLateFetchPenaltiesInputCalculatorData(
            IAhtProblemSnapshot inSnapshot, BasicDoubleMatrixCalculator inCalculator) {
        IAhtModel model = inSnapshot.getModel();

        // Only the source table, late_fetch_penalty, differs from the early-fetch fill. The same
        // [action type][move kind] layout and profile fallback apply.
        BasicDoubleMatrixCalculator penaltyCalc = (BasicDoubleMatrixCalculator) inSnapshot.findCalculator("late_fetch_penalty");
        BasicStringVectorCalculator movePriorityCalc = (BasicStringVectorCalculator) inSnapshot.findCalculator("move_kind_priority");

        // Initialize a matrix of all possible (control action type, move kind) combinations
        int matrixHeight = model.getAgvControlActionTypes().size();
        int matrixWidth = model.getMoveKinds().size();
        double[][] data = new double[matrixHeight][matrixWidth];
        double[][] penaltyData = penaltyCalc.getDataAsDoubleMatrix();
        String[] priorityData = movePriorityCalc.getDataAsStringVector();

        int i = 0;
        for (IAhtControlActionType actionType : model.getAgvControlActionTypes()) {
            int j = 0;
            for (IMoveKind moveKind : model.getMoveKinds()) {
                IAhtSchedulerParameterProfile parameterProfile = model.getProfileNames().findByNameKey(priorityData[moveKind.getZeroBasedIndex()]);
                if (parameterProfile == null) {
                    parameterProfile = model.getProfileNames().iterator().next(); // fall back on the first solver profile
                }
                double penalty = penaltyData[actionType.getZeroBasedIndex()][parameterProfile.getZeroBasedIndex()];
                data[i][j] = penalty;
                j++;
            }
            i++;
        }

        inCalculator.setDataAsDoubleMatrix(data);
    }

    @NotNull
    protected BasicInputCalculatorSetting getLateFetchPenaltiesInputCalculatorSetting() {
        return new BasicInputCalculatorSetting("lateFetchPenalties", SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX,
                5, 1);
    }

    /**
     * Builds the minimum PM demand calculator for a given drive stage.
     *
     * @param inSnapshot         Snapshot of the evaluated model
     * @param inAssertionCollector Entity that produces data rejection errors
     * @return A fully initialized min PM demand matrix calculator.
     */
    protected IIlogInputCalculator getJobMinPmDemandInputCalculator(
            IAhtProblemSnapshot inSnapshot, AssertionCollector inAssertionCollector) {
        // Builds a matrix indexed [drive stage][move]. The set method defines the cell values, and
        // validateData then checks them against this setting.
        BasicInputCalculatorSetting setting = getJobMinPmDemandInputCalculatorSetting();
        BasicDoubleMatrixCalculator calculator = (BasicDoubleMatrixCalculator) setting.getCalculatorDataType().createInputCalculator(
                setting.getCalculatorName());
        setJobMinPmDemandInputCalculatorData(inSnapshot, calculator);
        calculator.validateData(inAssertionCollector, setting);
        LOGGER.debug("Calculator generation completed: " + setting.getCalculatorName());
        return calculator;
    }

    /**
     * Provides programmatic data to be assigned to the jobMinPmDemand input calculator.
     *
     * @param inSnapshot     Snapshot of the evaluated model
     * @param inCalculator Instance of jobMinPmDemand input calculator
     */
    protected void setJobMinPmDemandInputCalculatorData(
            IAhtProblemSnapshot inSnapshot, BasicDoubleMatrixCalculator inCalculator) {
        IAhtModel model = inSnapshot.getModel();

        // The two factor tables are indexed [parameter profile][period] and [parameter
        // profile][drive stage]. jobStagePeriod gives, for each [stage][move], the index of the
        // period that stage falls in.
        BasicDoubleMatrixCalculator periodCalc = (BasicDoubleMatrixCalculator) inSnapshot.findCalculator("job_priority_period_min_pm_factor");
        BasicDoubleMatrixCalculator stageCalc = (BasicDoubleMatrixCalculator) inSnapshot.findCalculator("job_priority_stage_min_pm_factor");
        BasicIntScalarCalculator cheCalc = (BasicIntScalarCalculator) inSnapshot.findCalculator("lChes");
        BasicIntScalarCalculator jobCalc = (BasicIntScalarCalculator) inSnapshot.findCalculator("lJobs");
        BasicStringVectorCalculator movePriorityCalc = (BasicStringVectorCalculator) inSnapshot.findCalculator("move_kind_priority");
        BasicIntMatrixCalculator jobStagePeriodCalc = (BasicIntMatrixCalculator) inSnapshot.findCalculator("jobStagePeriod");

        // New Java arrays start at 0.0, so any move that the loop below skips keeps zero demand in
        // every stage.
        int matrixHeight = model.getAgvDriveStages().size();
        int matrixWidth = model.getMoves().size();
        double[][] data = new double[matrixHeight][matrixWidth];

        double[][] periodFactorData = periodCalc.getDataAsDoubleMatrix();
        double[][] stageFactorData = stageCalc.getDataAsDoubleMatrix();
        int[][] jobStagePeriodData = jobStagePeriodCalc.getDataAsIntMatrix();
        // lJobs is read as the size of the parking pool, meaning the first parkingPoolSize move
        // columns. lChes is read as the deferral pool size.
        int parkingPoolSize = jobCalc.getDataAsIntScalar();
        int deferralPoolSize = cheCalc.getDataAsIntScalar();
        int uChes = model.getWorkers().size() - 1;
        int uJobs = model.getMoves().size() - 1;
        String[] priorityData = movePriorityCalc.getDataAsStringVector();

        // The Fetch and Put stages are looked up by name key and must exist whenever
        // parkingPoolSize is above zero. Their rows are written in the loop below and in the outer
        // catch.
        IAhtDriveStage receive = model.getAgvDriveStages().findByNameKey("Fetch");
        IAhtDriveStage deliver = model.getAgvDriveStages().findByNameKey("Put");

        int nilParkingMoves = Math.max(0, uChes - deferralPoolSize - uJobs + parkingPoolSize);
        // parking pool moves carry no PM demand
        for (int i = 0; i < parkingPoolSize; i++) {
            // This explicitly zeroes the Fetch and Put rows of the parking columns. Column i is
            // treated as parking move i, counting from the first column.
            data[receive.getZeroBasedIndex()][i] = 0.0;
            data[deliver.getZeroBasedIndex()][i] = 0.0;
        }

        // Only moves whose instruction type name key is Dispatch get demand. Every other move
        // keeps the zeros from the allocation.
        for (IAhtMove move : model.getMoves()) {
            try {
                if ("Dispatch".equals(move.getInstructionType().getNameKey())) {
                    // The move's kind is resolved through the model's move-kind set by gkey, so
                    // its zero-based index can pick the priority name. A failure here reaches the
                    // outer catch.
                    IMoveKind jobKind = model.getMoveKinds().getByKey(move.getMoveKind().getGkey());
                    IAhtSchedulerParameterProfile parameterProfile = model.getProfileNames().findByNameKey(priorityData[jobKind.getZeroBasedIndex()]);
                    for (IAhtDriveStage stage : model.getAgvDriveStages()) {
                        try {
                            // The period is looked up by the index stored in jobStagePeriod. For
                            // example, a stored value of 2 for Put and this move picks the period
                            // returned by getByIndex(2).
                            IPeriod period = model.getPeriods().getByIndex(jobStagePeriodData[stage.getZeroBasedIndex()][move.getZeroBasedIndex()]);
                            double periodFactor = periodFactorData[parameterProfile.getZeroBasedIndex()][period.getZeroBasedIndex()];
                            double stageFactor = stageFactorData[parameterProfile.getZeroBasedIndex()][stage.getZeroBasedIndex()];
                            // Demand is the period factor times the stage factor. For example, 0.8
                            // × 1.5 stores 1.2 in [stage][move]. A null profile from an unknown
                            // priority name throws here and is handled by the catch below.
                            data[stage.getZeroBasedIndex()][move.getZeroBasedIndex()] = periodFactor * stageFactor;
                        } catch (Exception exc) {
                            LOGGER.error("Issue running calculator [" + inCalculator.getCalculatorName() + "] because of [" + exc + "]");
                            // Only this one [stage][move] cell becomes NaN. The other stages of
                            // the same move are still tried.
                            data[stage.getZeroBasedIndex()][move.getZeroBasedIndex()] = BasicDoubleMatrixCalculator.getNaN();
                        }
                    }
                }
            } catch (Exception exc) {
                LOGGER.error("Issue running calculator [" + inCalculator.getCalculatorName() + "] because of [" + exc + "]");
                // Failures before the stage loop, such as an unknown move-kind key or a priority
                // index out of range, mark only the Put cell of the move as NaN.
                data[deliver.getZeroBasedIndex()][move.getZeroBasedIndex()] = BasicDoubleMatrixCalculator.getNaN();
            }
        }

        inCalculator.setDataAsDoubleMatrix(data);
    }

    @NotNull
    protected BasicInputCalculatorSetting getJobMinPmDemandInputCalculatorSetting() {
        // This setting also names the axes drive_stages and moves, matching the [stage][move]
        // layout of the data.
        return new BasicInputCalculatorSetting("jobMinPmDemand", SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX,
                Arrays.asList("drive_stages", "moves"), 5, 1);
    }

    /**
     * Builds the maximum PM demand calculator for a given drive stage.
     *
     * @param inSnapshot         Snapshot of the evaluated model
     * @param inAssertionCollector Entity that produces data rejection errors
     * @return A fully initialized max PM demand matrix calculator.
     */
    protected IIlogInputCalculator getJobMaxPmDemandInputCalculator(
            IAhtProblemSnapshot inSnapshot, AssertionCollector inAssertionCollector) {
        BasicInputCalculatorSetting setting = getJobMaxPmDemandInputCalculatorSetting();
        BasicDoubleMatrixCalculator calculator = (BasicDoubleMatrixCalculator) setting.getCalculatorDataType().createInputCalculator(
                setting.getCalculatorName());
        // Returns null without building anything when the snapshot is another IAhtProblemSnapshot
        // implementation. The set method needs the concrete class for its drive time manager.
        if (!(inSnapshot instanceof AhtProblemSnapshot)) {
            LOGGER.error("Problem snapshot has to be an instance of AhtProblemSnapshot for feas_action_jobs calculation.");
            return null;
        }
        setJobMaxPmDemandInputCalculatorData((AhtProblemSnapshot) inSnapshot, calculator);
        calculator.validateData(inAssertionCollector, setting);
        LOGGER.debug("Calculator generation completed: " + setting.getCalculatorName());
        return calculator;
    }

    /**
     * Provides programmatic data to be assigned to the jobMaxPmDemand input calculator.
     *
     * @param inSnapshot     AHT problem snapshot
     * @param inCalculator Instance of jobMaxPmDemand input calculator
     */
    protected void setJobMaxPmDemandInputCalculatorData(
            AhtProblemSnapshot inSnapshot, BasicDoubleMatrixCalculator inCalculator) {
        IAhtModel model = inSnapshot.getModel();

        // Uses max-PM factor tables in place of the min-PM ones. Everything else read here matches
        // the min PM demand fill.
        BasicDoubleMatrixCalculator periodCalc = (BasicDoubleMatrixCalculator) inSnapshot.findCalculator("job_priority_period_max_pm_factor");
        BasicDoubleMatrixCalculator stageCalc = (BasicDoubleMatrixCalculator) inSnapshot.findCalculator("job_priority_stage_max_pm_factor");
        BasicIntScalarCalculator cheCalc = (BasicIntScalarCalculator) inSnapshot.findCalculator("lChes");
        BasicIntScalarCalculator jobCalc = (BasicIntScalarCalculator) inSnapshot.findCalculator("lJobs");
        BasicStringVectorCalculator movePriorityCalc = (BasicStringVectorCalculator) inSnapshot.findCalculator("move_kind_priority");
        BasicIntMatrixCalculator jobStagePeriodCalc = (BasicIntMatrixCalculator) inSnapshot.findCalculator("jobStagePeriod");

        double maxAscZoneParkingAdmittancePerTz = 2.5;  // parking admittance per eligible waypoint of a non-quay zone
        double maxQcZoneParkingAdmittancePerPb = 0.9; // parking admittance per eligible waypoint of a quay zone

        // The infeasible drive time is the starting minimum. A destination can only be chosen if
        // its drive time is strictly below this value.
        double invalidDT = IDriveModel.INFEASIBLE_DRIVE_TIME;


        int matrixHeight = model.getAgvDriveStages().size();
        int matrixWidth = model.getMoves().size();
        double[][] data = new double[matrixHeight][matrixWidth];

        double[][] periodFactorData = periodCalc.getDataAsDoubleMatrix();
        double[][] stageFactorData = stageCalc.getDataAsDoubleMatrix();
        int[][] jobStagePeriodData = jobStagePeriodCalc.getDataAsIntMatrix();
        int parkingPoolSize = jobCalc.getDataAsIntScalar();
        String[] priorityData = movePriorityCalc.getDataAsStringVector();

        // Fetch and Put are resolved by name key here. The parking search further down uses the
        // DELIVER_STAGE constant instead for the parking zone lookup.
        IAhtDriveStage receive = model.getAgvDriveStages().findByNameKey("Fetch");
        IAhtDriveStage deliver = model.getAgvDriveStages().findByNameKey("Put");

        // parking pool moves start without PM demand
        for (int i = 0; i < parkingPoolSize; i++) {
            data[receive.getZeroBasedIndex()][i] = 0.0;
            data[deliver.getZeroBasedIndex()][i] = 0.0;
        }

        // Phase one counts uncommitted demand. Each LiftAGV worker adds 1.0 to the Put row of at
        // most one parking column: either the zone its last move ends in, or the nearest parking
        // move that still has room.
        for (IAhtWorker worker : model.getWorkers()) {
            // Declared outside the try so the catch can mark the column already chosen for this
            // worker as NaN.
            IAhtMove parkingMoveChosen = null;
            try {
                // Determine Uncommitted PM demand based on location of AGVs with respect to all the currently active park move zones
                if ("LiftAGV".equals(worker.getWorkerType().getNameKey())) {
                    IAhtWaypoint orig = worker.getLastKnownWaypoint();
                    // A busy worker is placed at the end waypoint of the last entry in its
                    // assigned moves, not at its last known waypoint. An idle worker keeps its
                    // last known waypoint.
                    IAhtMove lastAssignedMove = worker.isBusy() ? worker.getAssignedMoves().get(worker.getAssignedMoves().size() - 1) : null;
                    if (lastAssignedMove != null) {
                        orig = lastAssignedMove.getEndWaypoint(); // the worker ends up where its last assigned move ends
                        IAhtZone zone = lastAssignedMove.getAssociatedZone(deliver);
                        // A last move without a Put-stage zone skips the matching search and goes
                        // straight to the nearest-parking search from its end waypoint.
                        if (zone != null) {
                            boolean isParkingMoveFound = false;
                            // The search stops at the first parking column whose Put-stage zone
                            // equals the worker's destination zone. The worker is counted there
                            // with no admittance limit.
                            for (int i = 0; i < parkingPoolSize; i++) {
                                try {
                                    IAhtMove parkingMove = model.getMoves().getByIndex(model.getMoves().getBaseIndex() + i);
                                    if (zone.equals(parkingMove.getAssociatedZone(deliver))) {
                                        data[deliver.getZeroBasedIndex()][i] = data[deliver.getZeroBasedIndex()][i] + 1.0;
                                        isParkingMoveFound = true;
                                        break;
                                    }
                                } catch (Exception exc) {
                                    LOGGER.error("Issue running calculator [" + inCalculator.getCalculatorName() + "] because of [" + exc + "]");
                                    data[deliver.getZeroBasedIndex()][i] = BasicDoubleMatrixCalculator.getNaN();
                                }
                            }
                            if (isParkingMoveFound) {
                                // A worker counted by zone match skips the drive-time search, so
                                // it is never counted twice.
                                continue;
                            }
                        }
                    }

                    double minDT = invalidDT;
                    // This scans every parking pool move and every eligible destination of its
                    // Put-stage zone, keeping the parking move with the shortest repositioning
                    // drive time from orig.
                    for (int i = 0; i < parkingPoolSize; i++) {
                        IAhtMove parkingMove = model.getMoves().getByIndex(model.getMoves().getBaseIndex() + i); // assumes zBI = 0
                        IAhtZone parkingZone = parkingMove.getAssociatedZone(AhtDriveStage.DELIVER_STAGE);
                        if (parkingZone != null) {
                            Collection<IAhtWaypoint> destinations = parkingZone.getEligibleWaypoints(parkingMove.getInstructionType());
                            // Capacity is the per-waypoint admittance times the number of eligible
                            // waypoints. A quay zone with 3 waypoints allows 0.9 × 3 = 2.7, so it
                            // accepts workers while its count is 0, 1 or 2. A non-quay zone with 2
                            // waypoints allows 2.5 × 2 = 5.0.
                            double zoneAdmittance = ("Quay".equals(parkingZone.getZoneType().getNameKey()) ? maxQcZoneParkingAdmittancePerPb : maxAscZoneParkingAdmittancePerTz) * destinations.size();
                            for (IAhtWaypoint dest : destinations) {
                                // The drive time manager may return null for a pair. Such a
                                // destination is skipped by the null check below.
                                Double driveTime = inSnapshot.getDriveTimeManager().getDriveTime(worker, orig, dest, CheJobStepStateEnum.REPOSITIONING);
                                // The comparison is strict, so on equal drive times the parking
                                // move found first is kept. A zone whose count has reached its
                                // admittance cannot be chosen even if it is closest.
                                if (driveTime != null
                                        && minDT > driveTime
                                        && data[deliver.getZeroBasedIndex()][parkingMove.getZeroBasedIndex()] < zoneAdmittance) {
                                    parkingMoveChosen = parkingMove;
                                    minDT = driveTime;
                                }
                            }
                        }
                    }
                    // When no destination qualified, nothing is counted for this worker. This
                    // happens with no drive times, no eligible waypoints or every zone full.
                    if (parkingMoveChosen != null) {
                        data[deliver.getZeroBasedIndex()][parkingMoveChosen.getZeroBasedIndex()] = data[deliver.getZeroBasedIndex()][parkingMoveChosen.getZeroBasedIndex()] + 1.0;
                    }
                }
            } catch (Exception exc) {
                LOGGER.error("Issue running calculator [" + inCalculator.getCalculatorName() + "] because of [" + exc + "]");
                // When the failure happened before any choice, no cell is changed.
                if (parkingMoveChosen != null) {
                    data[deliver.getZeroBasedIndex()][parkingMoveChosen.getZeroBasedIndex()] = BasicDoubleMatrixCalculator.getNaN();
                }
            }
        }

        // Account Committed (Dispatch/Park) PM demand
        for (IAhtMove move : model.getMoves()) {
            try {
                // Phase two counts committed demand. For each Dispatch or Park move it writes
                // factor products over every stage row. Counts added in phase one to such a move's
                // column are replaced.
                if ("Dispatch".equals(move.getInstructionType().getNameKey()) || "Park".equals(move.getInstructionType().getNameKey())) {
                    IMoveKind jobKind = model.getMoveKinds().getByKey(move.getMoveKind().getGkey());
                    // An unknown priority name gives a null profile. That throws inside the
                    // per-stage try, so each stage cell of the move becomes NaN.
                    IAhtSchedulerParameterProfile parameterProfile = model.getProfileNames().findByNameKey(priorityData[jobKind.getZeroBasedIndex()]);
                    for (IAhtDriveStage stage : model.getAgvDriveStages()) {
                        try {
                            IPeriod period = model.getPeriods().getByIndex(jobStagePeriodData[stage.getZeroBasedIndex()][move.getZeroBasedIndex()]);
                            double periodFactor = periodFactorData[parameterProfile.getZeroBasedIndex()][period.getZeroBasedIndex()];
                            double stageFactor = stageFactorData[parameterProfile.getZeroBasedIndex()][stage.getZeroBasedIndex()];
                            data[stage.getZeroBasedIndex()][move.getZeroBasedIndex()] = periodFactor * stageFactor;
                        } catch (Exception exc) {
                            LOGGER.error("Issue running calculator [" + inCalculator.getCalculatorName() + "] because of [" + exc + "]");
                            data[stage.getZeroBasedIndex()][move.getZeroBasedIndex()] = BasicDoubleMatrixCalculator.getNaN();
                        }
                    }
                    // A move tied to a job has its Put cell forced to 1.0, replacing the period ×
                    // stage product written just above.
                    if (move.getJobGKey() != null) {
                        data[deliver.getZeroBasedIndex()][move.getZeroBasedIndex()] = 1.0;
                    }
                }
            } catch (Exception exc) {
                LOGGER.error("Issue running calculator [" + inCalculator.getCalculatorName() + "] because of [" + exc + "]");
                // Failures outside the stage loop, for example in the move-kind lookup, set only
                // the move's Put cell to NaN.
                data[deliver.getZeroBasedIndex()][move.getZeroBasedIndex()] = BasicDoubleMatrixCalculator.getNaN();
            }
        }

        inCalculator.setDataAsDoubleMatrix(data);
    }

    @NotNull
    protected BasicInputCalculatorSetting getJobMaxPmDemandInputCalculatorSetting() {
        // Same axes as the min PM demand matrix, drive_stages by moves.
        return new BasicInputCalculatorSetting("jobMaxPmDemand", SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX,
                Arrays.asList("drive_stages", "moves"), 5, 1);
    }

    /**
     * Builds the min PM penalties calculator for all periods and zones.
     *
     * @param inSnapshot         Snapshot of the evaluated model
     * @param inAssertionCollector Entity that produces data rejection errors
     * @return A fully initialized min PM penalties matrix calculator.
     */
    protected IIlogInputCalculator getMinPmPenaltiesInputCalculator(
            IAhtProblemSnapshot inSnapshot, AssertionCollector inAssertionCollector) {
        // Builds a [zone][period] matrix. Each cell holds the zone type's min-PM penalty for that
        // period, scaled by a cycle time in seconds.
        BasicInputCalculatorSetting setting = getMinPmPenaltiesInputCalculatorSetting();
        BasicDoubleMatrixCalculator calculator = (BasicDoubleMatrixCalculator) setting.getCalculatorDataType().createInputCalculator(
                setting.getCalculatorName());
        setMinPmPenaltiesInputCalculatorData(inSnapshot, calculator);
        calculator.validateData(inAssertionCollector, setting);
        LOGGER.debug("Calculator generation completed: " + setting.getCalculatorName());
        return calculator;
    }

    /**
     * Provides programmatic data to be assigned to the minPmPenalties input calculator.
     *
     * @param inSnapshot     Snapshot of the evaluated model
     * @param inCalculator Instance of minPmPenalties input calculator
     */
    protected void setMinPmPenaltiesInputCalculatorData(
            IAhtProblemSnapshot inSnapshot, BasicDoubleMatrixCalculator inCalculator) {
        IAhtModel model = inSnapshot.getModel();

        // min_pm_penalty is indexed [zone type][period]. Each zone reads the row of its own type.
        BasicDoubleMatrixCalculator penaltyCalc = (BasicDoubleMatrixCalculator) inSnapshot.findCalculator("min_pm_penalty");

        // Initialize a matrix of all possible (zone, period) combinations
        int matrixHeight = model.getZones().size();
        int matrixWidth = model.getPeriods().size();
        double[][] data = new double[matrixHeight][matrixWidth];
        double[][] penaltyData = penaltyCalc.getDataAsDoubleMatrix();

        // Only the first deferral type, at the set's base index, is used. Its rate and name key
        // apply to every zone.
        IAhtWorkerType deferralType = model.getDeferralTypes().getByIndex(model.getDeferralTypes().getBaseIndex());

        for (IAhtZone zone : model.getZones()) {
            // The zone's type is resolved through the model's zone-type set by gkey, so its
            // zero-based index selects the penalty row. A failure here is outside the try and
            // aborts the calculator.
            IZoneType type = model.getZoneTypes().getByKey(zone.getZoneType().getGkey());
            for (IPeriod period : model.getPeriods()) {
                try {
                    double penalty = penaltyData[type.getZeroBasedIndex()][period.getZeroBasedIndex()];
                    // The default cycle time is 3600 divided by the deferral type's default rate.
                    // For example, a rate of 30 gives 120 seconds.
                    double cycleTime = 3600L / deferralType.getDefaultPerformanceRate(); // derive a reasonable default
                    // The deferral worker of this zone is found by a name key built from the
                    // deferral type's name key and the zone's name. When none exists, the default
                    // stays.
                    IAhtWorker deferralWorker = model.getWorkers().findByNameKey(AhtDeferralWorker.synthesizeGkey(deferralType.getNameKey(), zone.getZoneName()).toString());
                    if (deferralWorker != null) {
                        // seconds until the deferral worker's estimated completion
                        cycleTime = Math.max(0.0,
                                (deferralWorker.getEstimatedCompletionTime().getTime() - model.getSnapshotTime().getTime()) / 1000L);
                    }
                    // The cell is penalty times cycle time. For example, if the deferral worker
                    // completes 95,500 ms after the snapshot, the long division gives 95 s, and a
                    // penalty of 2.0 stores 190.0. A completion time before the snapshot gives
                    // 0.0.
                    data[zone.getZeroBasedIndex()][period.getZeroBasedIndex()] = penalty * cycleTime;
                } catch (Exception exc) {
                    LOGGER.error("Issue running calculator [" + inCalculator.getCalculatorName() + "] because of [" + exc + "]");
                    data[zone.getZeroBasedIndex()][period.getZeroBasedIndex()] = BasicDoubleMatrixCalculator.getNaN();
                }
            }
        }

        inCalculator.setDataAsDoubleMatrix(data);
    }

    @NotNull
    protected BasicInputCalculatorSetting getMinPmPenaltiesInputCalculatorSetting() {
        return new BasicInputCalculatorSetting("minPmPenalties", SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX,
                Arrays.asList("zones", "periods"), 5, 1);
    }

    /**
     * Builds the max PM penalties calculator for all periods and zones.
     *
     * @param inSnapshot         Snapshot of the evaluated model
     * @param inAssertionCollector Entity that produces data rejection errors
     * @return A fully initialized max PM penalties matrix calculator.
     */
    protected IIlogInputCalculator getMaxPmPenaltiesInputCalculator(
            IAhtProblemSnapshot inSnapshot, AssertionCollector inAssertionCollector) {
        // Same flow as the min PM penalties, with the maxPmPenalties setting and data method.
        BasicInputCalculatorSetting setting = getMaxPmPenaltiesInputCalculatorSetting();
        BasicDoubleMatrixCalculator calculator = (BasicDoubleMatrixCalculator) setting.getCalculatorDataType().createInputCalculator(
                setting.getCalculatorName());
        setMaxPmPenaltiesInputCalculatorData(inSnapshot, calculator);
        calculator.validateData(inAssertionCollector, setting);
        LOGGER.debug("Calculator generation completed: " + setting.getCalculatorName());
        return calculator;
    }

    /**
     * Provides programmatic data to be assigned to the maxPmPenalties input calculator.
     *
     * @param inSnapshot     Snapshot of the evaluated model
     * @param inCalculator Instance of maxPmPenalties input calculator
     */
    protected void setMaxPmPenaltiesInputCalculatorData(
            IAhtProblemSnapshot inSnapshot, BasicDoubleMatrixCalculator inCalculator) {
        IAhtModel model = inSnapshot.getModel();

        // The logic matches the min PM penalties, except max_pm_penalty is the source. Cells are
        // [zone][period], each penalty scaled by the deferral worker's remaining seconds or by the
        // default 3600 / rate.
        BasicDoubleMatrixCalculator penaltyCalc = (BasicDoubleMatrixCalculator) inSnapshot.findCalculator("max_pm_penalty");

        // Initialize a matrix of all possible (zone, period) combinations
        int matrixHeight = model.getZones().size();
        int matrixWidth = model.getPeriods().size();
        double[][] data = new double[matrixHeight][matrixWidth];
        double[][] penaltyData = penaltyCalc.getDataAsDoubleMatrix();

        // As in the min PM fill, the first deferral type supplies the default rate and the name
        // key for finding each zone's deferral worker.
        IAhtWorkerType deferralType = model.getDeferralTypes().getByIndex(model.getDeferralTypes().getBaseIndex());

        for (IAhtZone zone : model.getZones()) {
            IZoneType type = model.getZoneTypes().getByKey(zone.getZoneType().getGkey());
            for (IPeriod period : model.getPeriods()) {
                try {
                    double penalty = penaltyData[type.getZeroBasedIndex()][period.getZeroBasedIndex()];
                    double cycleTime = 3600L / deferralType.getDefaultPerformanceRate(); // derive a reasonable default
                    IAhtWorker deferralWorker = model.getWorkers().findByNameKey(AhtDeferralWorker.synthesizeGkey(deferralType.getNameKey(), zone.getZoneName()).toString());
                    if (deferralWorker != null) {
                        // seconds until the deferral worker's estimated completion
                        cycleTime = Math.max(0.0,
                                (deferralWorker.getEstimatedCompletionTime().getTime() - model.getSnapshotTime().getTime()) / 1000L);
                    }
                    data[zone.getZeroBasedIndex()][period.getZeroBasedIndex()] = penalty * cycleTime;
                } catch (Exception exc) {
                    LOGGER.error("Issue running calculator [" + inCalculator.getCalculatorName() + "] because of [" + exc + "]");
                    data[zone.getZeroBasedIndex()][period.getZeroBasedIndex()] = BasicDoubleMatrixCalculator.getNaN();
                }
            }
        }

        inCalculator.setDataAsDoubleMatrix(data);
    }

    @NotNull
    protected BasicInputCalculatorSetting getMaxPmPenaltiesInputCalculatorSetting() {
        return new BasicInputCalculatorSetting("maxPmPenalties", SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX,
                Arrays.asList("zones", "periods"), 5, 1);
    }

    /**
     * Builds the penalties input calculator for all possible combinations of a control action type (e.g. dispatch) and a
     * move (~ job order).
     *
     * @param inSnapshot         Snapshot of the evaluated model
     * @param inAssertionCollector Entity that produces data rejection errors
     * @return A fully initialized action count penalties matrix calculator.
     */
    protected IIlogInputCalculator getActionCountPenaltiesInputCalculator(
            IAhtProblemSnapshot inSnapshot, AssertionCollector inAssertionCollector) {
        // Builds an [action type][move] matrix of per-move penalties. Cells for disallowed
        // combinations remain zero.
        BasicInputCalculatorSetting setting = getActionCountPenaltiesInputCalculatorSetting();
        BasicDoubleMatrixCalculator calculator = (BasicDoubleMatrixCalculator) setting.getCalculatorDataType().createInputCalculator(
                setting.getCalculatorName());
        setActionCountPenaltiesInputCalculatorData(inSnapshot, calculator);
        calculator.validateData(inAssertionCollector, setting);
        LOGGER.debug("Calculator generation completed: " + setting.getCalculatorName());
        return calculator;
    }

    /**
     * Provides programmatic data to be assigned to the actionCountPenalties input calculator.
     *
     * @param inSnapshot     Snapshot of the evaluated model
     * @param inCalculator Instance of actionCountPenalties input calculator
     */
    protected void setActionCountPenaltiesInputCalculatorData(
            IAhtProblemSnapshot inSnapshot, BasicDoubleMatrixCalculator inCalculator) {
        IAhtModel model = inSnapshot.getModel();

        // action_count_penalty is indexed [action type][parameter profile]. The profile comes from
        // the move kind's priority name, as in the other penalty fills.
        BasicDoubleMatrixCalculator penaltyCalc = (BasicDoubleMatrixCalculator) inSnapshot.findCalculator("action_count_penalty");
        BasicStringVectorCalculator movePriorityCalc = (BasicStringVectorCalculator) inSnapshot.findCalculator("move_kind_priority");

        // added to the penalty of moves that are no longer planned
        double ongoingMoveCancelPenaltyPromotionFactor = 0.5;

        // Initialize a matrix of all possible (control action type, move) combinations
        int matrixHeight = model.getAgvControlActionTypes().size();
        int matrixWidth = model.getMoves().size();
        double[][] data = new double[matrixHeight][matrixWidth];
        double[][] penaltyData = penaltyCalc.getDataAsDoubleMatrix();
        String[] priorityData = movePriorityCalc.getDataAsStringVector();

        // Only the first deferral type is used. It gives the default cycle time and is passed to
        // findDeferralWorker for each move.
        IAhtWorkerType deferralType = model.getDeferralTypes().getByIndex(model.getDeferralTypes().getBaseIndex());

        for (IAhtControlActionType type : model.getAgvControlActionTypes()) {
            for (IAhtMove move : model.getMoves()) {
                // A combination that the move does not allow gets no calculation and no NaN. It
                // keeps 0.0 from the allocation.
                if (move.isControlActionTypeAllowable(type)) {
                    try {
                        IMoveKind jobKind = model.getMoveKinds().getByKey(move.getMoveKind().getGkey());
                        IAhtSchedulerParameterProfile parameterProfile = model.getProfileNames().findByNameKey(priorityData[jobKind.getZeroBasedIndex()]);
                        double penalty = penaltyData[type.getZeroBasedIndex()][parameterProfile.getZeroBasedIndex()];
                        // Any status whose name key is not Planned adds 0.5 before scaling. For
                        // example, a base penalty of 1.0 becomes 1.5.
                        if (!"Planned".equals(move.getStatus().getNameKey())) {
                            penalty = penalty + ongoingMoveCancelPenaltyPromotionFactor;
                        }
                        // The deferral worker here is found per move by the model, not by a
                        // zone-based name key as in the PM penalty fills.
                        IAhtWorker deferralWorker = model.findDeferralWorker(move, deferralType);
                        double cycleTime = 3600L / deferralType.getDefaultPerformanceRate(); // derive a reasonable default
                        if (deferralWorker != null) {
                            // seconds until the deferral worker's estimated completion
                            cycleTime = Math.max(0.0,
                                    (deferralWorker.getEstimatedCompletionTime().getTime() - model.getSnapshotTime().getTime()) / 1000L);
                        }
                        // Continuing the example, 1.5 with a deferral worker finishing 40 s after
                        // the snapshot stores 60.0. With no worker and a rate of 30, it stores 1.5
                        // × 120 = 180.0.
                        data[type.getZeroBasedIndex()][move.getZeroBasedIndex()] = penalty * cycleTime;
                    } catch (Exception exc) {
                        LOGGER.error("Issue running calculator [" + inCalculator.getCalculatorName() + "] because of [" + exc + "]");
                        data[type.getZeroBasedIndex()][move.getZeroBasedIndex()] = BasicDoubleMatrixCalculator.getNaN();
                    }
                }
            }
        }

        inCalculator.setDataAsDoubleMatrix(data);
    }

    @NotNull
    protected BasicInputCalculatorSetting getActionCountPenaltiesInputCalculatorSetting() {
        // The axes are control_action_types by moves. The trailing integers differ from the other
        // settings here and are passed through unchanged.
        return new BasicInputCalculatorSetting("actionCountPenalties", SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX,
                Arrays.asList("control_action_types", "moves"), 5, 8);
    }

    /**
     * Penalty for when we allow the zone dispatch target to be exceeded.
     *
     * @return Zone Dispatch Over Penalty Calculator, the scalar value which adds a penalty to each zone dispatch over allowed
     */
    protected IIlogInputCalculator getZoneDispatchOverPenaltyInputCalculator(
            IAhtProblemSnapshot inSnapshot, AssertionCollector inAssertionCollector) {
        BasicInputCalculatorSetting setting = getZoneDispatchOverPenaltyInputCalculatorSetting();
        // Scalar calculators are built directly rather than through the data type's factory, but
        // are still validated against the setting.
        BasicDoubleScalarCalculator calculator = new BasicDoubleScalarCalculator(setting.getCalculatorName());
        setZoneDispatchOverPenaltyInputCalculatorData(inSnapshot, calculator);
        calculator.validateData(inAssertionCollector, setting);
        LOGGER.debug("Calculator generation completed: " + calculator.getCalculatorName());
        return calculator;
    }

    protected void setZoneDispatchOverPenaltyInputCalculatorData(
            IAhtProblemSnapshot inSnapshot, BasicDoubleScalarCalculator inCalculator) {
        // Requires the concrete AhtProblemSnapshot, since only it exposes the AGV config provider.
        // Another implementation makes this cast throw ClassCastException.
        AhtProblemSnapshot snapshot = (AhtProblemSnapshot) inSnapshot;
        inCalculator.setDataAsDoubleScalar(snapshot.getAgvConfigProvider().getZoneDispatchOverPenalty());
    }

    @NotNull
    protected BasicInputCalculatorSetting getZoneDispatchOverPenaltyInputCalculatorSetting() {
        return new BasicInputCalculatorSetting("zoneDispatchOverPenalty", SnapshotCalculatorDataTypeEnum.DOUBLE_SCALAR,
                5, 1);
    }

    /**
     * Build the Zone Dispatch Under Penalty Calculator. A penalty is added for every zones of which dispatch target is not met
     *
     * @return Zone Dispatch Under Penalty Calculator, the scalar value which adds a penalty to each zone dispatch under allowed
     */
    protected IIlogInputCalculator getZoneDispatchUnderPenaltyInputCalculator(
            IAhtProblemSnapshot inSnapshot, AssertionCollector inAssertionCollector) {
        BasicInputCalculatorSetting setting = getZoneDispatchUnderPenaltyInputCalculatorSetting();
        // The under-target penalty follows the same direct-construction pattern as the over-target
        // one.
        BasicDoubleScalarCalculator calculator = new BasicDoubleScalarCalculator(setting.getCalculatorName());
        setZoneDispatchUnderPenaltyInputCalculatorData(inSnapshot, calculator);
        calculator.validateData(inAssertionCollector, setting);
        LOGGER.debug("Calculator generation completed: " + calculator.getCalculatorName());
        return calculator;
    }

    protected void setZoneDispatchUnderPenaltyInputCalculatorData(
            IAhtProblemSnapshot inSnapshot, BasicDoubleScalarCalculator inCalculator) {
        // Copies the configured under-target penalty as is. The same concrete-snapshot requirement
        // as the over-target fill applies.
        AhtProblemSnapshot snapshot = (AhtProblemSnapshot) inSnapshot;
        inCalculator.setDataAsDoubleScalar(snapshot.getAgvConfigProvider().getZoneDispatchUnderPenalty());
    }

    @NotNull
    protected BasicInputCalculatorSetting getZoneDispatchUnderPenaltyInputCalculatorSetting() {
        return new BasicInputCalculatorSetting("zoneDispatchUnderPenalty", SnapshotCalculatorDataTypeEnum.DOUBLE_SCALAR,
                5, 1);
    }

    /**
     * Penalty when zone has jobs yet no dispatch target
     *
     * @return Active Zone No Dispatch Penalty Calculator, the scalar value which adds a penalty to each zone which no dispatch activity may occur
     */
    protected IIlogInputCalculator getActiveZoneNoDispatchPenaltyInputCalculator(
            IAhtProblemSnapshot inSnapshot, AssertionCollector inAssertionCollector) {
        BasicInputCalculatorSetting setting = getActiveZoneNoDispatchPenaltyInputCalculatorSetting();
        // The active-zone-no-dispatch penalty is another single value taken from configuration.
        BasicDoubleScalarCalculator calculator = new BasicDoubleScalarCalculator(setting.getCalculatorName());
        setActiveZoneNoDispatchPenaltyInputCalculatorData(inSnapshot, calculator);
        calculator.validateData(inAssertionCollector, setting);
        LOGGER.debug("Calculator generation completed: " + calculator.getCalculatorName());
        return calculator;
    }

    protected void setActiveZoneNoDispatchPenaltyInputCalculatorData(
            IAhtProblemSnapshot inSnapshot, BasicDoubleScalarCalculator inCalculator) {
        // Reads the configured active-zone-no-dispatch penalty. The snapshot must be an
        // AhtProblemSnapshot for this cast to succeed.
        AhtProblemSnapshot snapshot = (AhtProblemSnapshot) inSnapshot;
        inCalculator.setDataAsDoubleScalar(snapshot.getAgvConfigProvider().getActiveZoneNoDispatchPenalty());
    }

    @NotNull
    protected BasicInputCalculatorSetting getActiveZoneNoDispatchPenaltyInputCalculatorSetting() {
        return new BasicInputCalculatorSetting("activeZoneNoDispatchPenalty", SnapshotCalculatorDataTypeEnum.DOUBLE_SCALAR,
                5, 1);
    }

    /**
     * Calculate the transition times between pairs of moves: the unladen step of a second twin after its related first
     * twin, and the drive to parking or the next dispatch after cancelling a move.
     *
     * @param inJobStepPlanner      Job Step Manager associated with the snapshot
     * @param inSnapshot          Problem snapshot entity
     * @param inAssertionCollector Entity that produces data rejection errors
     * @return Generated input calculator or <code>null</code>, if calculation failed
     */
    protected IIlogInputCalculator getTwinTransitionTimesInputCalculator(
            IAhtJobStepPlanner inJobStepPlanner, final IAhtProblemSnapshot inSnapshot, final AssertionCollector inAssertionCollector) {
        // Returns null for any other snapshot implementation, before a calculator is created. The
        // fill needs the concrete snapshot's job step models, control actions and drive time
        // manager.
        if (!(inSnapshot instanceof AhtProblemSnapshot)) {
            LOGGER.error("Problem snapshot has to be an instance of AhtProblemSnapshot for feas_action_jobs calculation.");
            return null;
        }

        BasicInputCalculatorSetting setting = getTwinTransitionTimesInputCalculatorSetting();
        BasicDoubleMatrixCalculator ttmCalculator = (BasicDoubleMatrixCalculator) setting.getCalculatorDataType().createInputCalculator(
                setting.getCalculatorName());
        AhtProblemSnapshot snapshot = (AhtProblemSnapshot) inSnapshot;

        // The set method returns true only when the planner raised BizViolation. In that case no
        // matrix was set, and this builder returns null instead of validating.
        if (setTwinTransitionTimesInputCalculatorData(inJobStepPlanner, ttmCalculator, snapshot)) {
            return null;
        }

        ttmCalculator.validateData(inAssertionCollector, setting);
        LOGGER.debug("Calculator generation completed: " + setting.getCalculatorName());
        return ttmCalculator;
    }

    protected boolean setTwinTransitionTimesInputCalculatorData(
            IAhtJobStepPlanner inJobStepPlanner, BasicDoubleMatrixCalculator inTtmCalculator, AhtProblemSnapshot inSnapshot) {
        IAhtModel model = inSnapshot.getModel();
        IDriveTimeManager dtm = inSnapshot.getDriveTimeManager();

        BasicIntScalarCalculator lJobs = (BasicIntScalarCalculator) inSnapshot.findCalculator("lJobs");

        // Fixed extra seconds added for parallel parking before the onward drive to the first
        // waterside waypoint.
        double minPbParkingLatencySeconds = 10;

        Collection<IAhtControlAction> secondTwins = new ArrayList<>();
        // Collects the distinct EmptyToOrig (unladen) step types across all job step models. They
        // are needed later to estimate dispatches only up to that step.
        IndexSet<IAhtJobStepModelContext> models = inSnapshot.getJobStepModels();
        Collection<IAhtJobStepType> unladenSteps = new ArrayList<>();
        for (IAhtJobStepModelContext jobStepModel : models) {
            IAhtJobStepType unladenStep = jobStepModel.resolveJobStep(AhtJobStepTypeAdapter.EmptyToOrig);
            if (unladenStep != null && !unladenSteps.contains(unladenStep)) {
                unladenSteps.add(unladenStep);
            }
        }
        // Only dispatches of second twins with a related first-twin action are kept. Each later
        // fills the cell [first twin's move][second twin's move].
        for (IAhtControlAction controlAction : inSnapshot.getControlActions()) {
            // only dispatches of second twins that have a related action
            if (controlAction.getControlCommandType().equals(ControlCommandType.DISPATCH)
                    && controlAction.getMoveExecutionOrder().equals(JobExecutionOrderEnum.TWIN_SECOND)
                    && controlAction.getRelatedControlAction() != null) {
                secondTwins.add(controlAction);
            }
        }

        try {
            // The planner updates estimates for the selected second twins before their unladen
            // steps are read. A BizViolation is logged and reported to the caller as failure.
            inJobStepPlanner.updateAllEstimates(secondTwins);
            LOGGER.debug("Job Step Manager estimations computed for calculator : twinTransitionTimes");
        } catch (BizViolation vio) {
            LOGGER.error(vio);
            return true;
        }

        // Square [move][move] matrix. lJobs is read as the size of the parking pool, meaning the
        // move columns below that index.
        double[][] data = new double[model.getMoves().size()][model.getMoves().size()];
        int parkingPoolSize = lJobs.getDataAsIntScalar();

        // This explicitly sets every cell to 0.0. Pairs with no twin or cancel relation keep zero
        // transition time.
        for (IAhtMove move1 : model.getMoves()) {
            for (IAhtMove move2 : model.getMoves()) {
                data[move1.getZeroBasedIndex()][move2.getZeroBasedIndex()] = 0.0;
            }
        }

        for (IAhtControlAction secondTwinAction : secondTwins) {
            try {
                IAhtJobStep jsp = secondTwinAction.getJobStepEstimate(
                        secondTwinAction.getJobStepModelContext().resolveJobStep(AhtJobStepTypeAdapter.EmptyToOrig)
                );
                // The cell is the unladen step's estimated duration in whole seconds, truncated by
                // long division. For example, an estimate spanning 42,700 ms stores 42.
                data[secondTwinAction.getRelatedControlAction().getMove().getZeroBasedIndex()][secondTwinAction.getMove().getZeroBasedIndex()]
                        = (jsp.getEstimatedJobStepEnd().getTime() - jsp.getEstimatedJobStepStart().getTime()) / 1000L;
            } catch (Exception exc) {
                LOGGER.error("Issue running calculator [" + inTtmCalculator.getCalculatorName() + "] because of [" + exc + "]");
                // A missing estimate or related action leaves this cell NaN. If the related
                // action's move cannot be read, this line throws from inside the catch.
                data[secondTwinAction.getRelatedControlAction().getMove().getZeroBasedIndex()][secondTwinAction.getMove().getZeroBasedIndex()]
                        = BasicDoubleMatrixCalculator.getNaN();
            }
        }

        // Second part: for each move that has a Cancel action, this fills its row with the time to
        // reach each parking move or the next dispatch after cancelling.
        for (IAhtMove move1 : model.getMoves()) {
            Collection<String> cancelFilter = Arrays.asList("Cancel");
            // The null worker argument leaves the search open to any worker. The resulting
            // action's worker is then used as the origin for the whole row.
            IAhtControlAction cancelAction = model.findActionWithInclusiveFilter(null, move1, cancelFilter);
            if (cancelAction != null) {
                Collection<IAhtControlAction> dispatches = new ArrayList<>();
                for (IAhtMove move2 : model.getMoves()) {
                    // Parking pool moves get a repositioning drive time from the cancel action's
                    // estimated start position to the parking move's end waypoint.
                    if (move2.getZeroBasedIndex() < parkingPoolSize) {
                        try {
                            IAhtWorker worker = cancelAction.getWorker();
                            IAhtWaypoint dest = move2.getEndWaypoint();
                            IAhtWaypoint orig = cancelAction.getEstimatedStartPosition();
                            IAhtZone parkingZone = move2.getAssociatedZone(AhtDriveStage.DELIVER_STAGE);
                            Double driveTime = dtm.getDriveTime(worker, orig, dest, CheJobStepStateEnum.REPOSITIONING);
                            // For a parking move whose location category is PARALLEL, a waterside
                            // parking type is looked up by a name built from Park, the waterside
                            // marker and the zone type's name key.
                            if (IAhtInstructionType.PARALLEL.equals(move2.getInstructionType().getStructuredRepresentation().get(ControlActionTypeCategory.LOCATION))) {
                                IAhtInstructionType watersideParkingType = model.getParkingTypes().findByNameKey("Park" + IAhtInstructionType.WATERSIDE + parkingZone.getZoneType().getNameKey());
                                if (watersideParkingType != null) {
                                    Collection<IAhtWaypoint> tzWaypoints = parkingZone.getEligibleWaypoints(watersideParkingType);
                                    // parallel parking adds the latency and the drive on to the first waterside waypoint
                                    if (!tzWaypoints.isEmpty()) {
                                        // The parking time adds the latency and the drive on to
                                        // the first waterside waypoint. For example, 35 s + 10 s +
                                        // 20 s = 65 s. A null base or onward drive time throws on
                                        // unboxing here and the cell becomes NaN.
                                        driveTime = driveTime + minPbParkingLatencySeconds
                                                + dtm.getDriveTime(worker, dest, tzWaypoints.iterator().next(), CheJobStepStateEnum.REPOSITIONING);
                                    }
                                }
                            }
                            // A null drive time leaves the 0.0 from initialisation.
                            if (driveTime != null) {
                                data[move1.getZeroBasedIndex()][move2.getZeroBasedIndex()] = driveTime;
                            }
                        } catch (Exception exc) {
                            LOGGER.error("Issue running calculator [" + inTtmCalculator.getCalculatorName() + "] because of [" + exc + "]");
                            data[move1.getZeroBasedIndex()][move2.getZeroBasedIndex()] = BasicDoubleMatrixCalculator.getNaN();
                        }
                    } else {
                        // For non-parking moves, this looks for a SecondCycle action of the same
                        // worker as the cancel action, resolved through the model's workers by
                        // gkey.
                        Collection<String> dispatchCycleFilter = Arrays.asList("SecondCycle");
                        IAhtControlAction dispatchAction = model.findActionWithInclusiveFilter(
                                model.getWorkers().getByKey(cancelAction.getWorker().getGkey()),
                                move2, dispatchCycleFilter
                        );
                        if (dispatchAction != null) {
                            // This mutates the action held by the model, pairing it with the
                            // cancel action, so estimates can start from the cancelled position.
                            // The pairing stays in place after this method returns.
                            dispatchAction.setRelatedAction(cancelAction); // anticipate pairings for estimation purposes
                            dispatches.add(dispatchAction);
                        }
                    }
                }
                // Estimates are created only up to each unladen step type. Failures here are
                // logged only at trace level, and the affected dispatches turn into NaN cells
                // below.
                try {
                    for (IAhtJobStepType stepType : unladenSteps) {
                        inJobStepPlanner.createEstimatesUpTo(dispatches, stepType);
                    }
                } catch (Exception exc) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(exc);
                    }
                }
                for (IAhtControlAction action : dispatches) {
                    try {
                        IAhtJobStepType unladen = action.getJobStepModelContext().resolveJobStep(AhtJobStepTypeAdapter.EmptyToOrig);
                        IAhtJobStep estimate = action.getJobStepEstimate(unladen);
                        // Same whole-second duration as the twin cells, written at [cancelled
                        // move][dispatch move].
                        data[move1.getZeroBasedIndex()][action.getMove().getZeroBasedIndex()]
                                = (estimate.getEstimatedJobStepEnd().getTime() - estimate.getEstimatedJobStepStart().getTime()) / 1000L;
                    } catch (Exception exc) {
                        LOGGER.error("Issue running calculator [" + inTtmCalculator.getCalculatorName() + "] because of [" + exc + "]");
                        data[move1.getZeroBasedIndex()][action.getMove().getZeroBasedIndex()] = BasicDoubleMatrixCalculator.getNaN();
                    }
                }
            }
        }
        inTtmCalculator.setDataAsDoubleMatrix(data);
        // False tells the caller the matrix was set and can be validated.
        return false;
    }

    @NotNull
    protected BasicInputCalculatorSetting getTwinTransitionTimesInputCalculatorSetting() {
        // Rows and columns both use the moves axis, matching the [move][move] layout of the data.
        return new BasicInputCalculatorSetting(
                "twinTransitionTimes", SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX,
                Arrays.asList("moves", "moves"), 5, 1
        );
    }

    /**
     * Shared by every builder method for completion messages at debug level and per-cell failures
     * at error level.
     */
    private static final Logger LOGGER = LogManager.getLogger(AgvInputCalculatorAgendaGroup5Builder.class);
}
