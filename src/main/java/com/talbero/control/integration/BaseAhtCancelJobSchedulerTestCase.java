/*
 * Integration test base that drives an AHT scheduler and CHE dispatcher against vessel discharge
 * moves and checks that a discharge carry work assignment gets cancelled once a load move is
 * activated for the same carry CHE. Each inner test resets the yard and data, then registers this
 * object as the Mule test component's event callback. It runs a scenario of scheduler and
 * dispatcher calls inside short Hibernate sessions and waits for the CANCELLED checklist item.
 * Incoming bus events are filtered to the CHEs, work assignments and units held in the dispatch
 * map, then mapped to checklist items through a static table keyed by status and job type.
 * Subclasses supply the test data in initData and the scheduler call in runAhtScheduler.
 */
package com.talbero.control.integration;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.dtm.providers.PbEnabledEciDriveDataProvider;
import com.talbero.control.business.taskhandlers.agv.IAgvTaskDelegate;
import com.talbero.control.data.BaseCntrMoveTestData;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselDschJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.emulation.TestingOptions;
import com.talbero.control.portal.dtm.waypoints.QcWorkQueueAhtWaypoint;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.CrudDelegate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.spatial.GraphField;
import com.talbero.spatial.business.model.graph.GraphPath;
import com.talbero.spatial.business.model.graph.GraphVertex;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.api.IYardManager;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleMessage;

/**
 * Base test case for AHT cancellation of discharge moves, evaluated from Work Assignment events.
 */

public abstract class BaseAhtCancelJobSchedulerTestCase extends SchedulerIntegrationTestCase {
    /**
     * Every discharge data entry is reset, given a dispatch checklist and checked for pending or
     * active work assignments; the first entry also supplies the AHT pool.
     */
    protected List<BasicVesselDschJobTestData> _dischargeDataList = new ArrayList<BasicVesselDschJobTestData>();
    /**
     * Single discharge move that the load move, the cancel mocks and the waypoint lookup act on;
     * initData must set it alongside the list.
     */
    protected BasicVesselDschJobTestData _dischargeData;
    /**
     * Load move whose FETCH and PUT CHEs are swapped from the discharge move and whose carry CHE
     * is shared with it, so activating it competes for the same AHT.
     */
    protected BasicVesselLoadJobTestData _loadData;
    protected String _ahtShortName; // set by subclass via setAhtShortName
    /**
     * Set from the first discharge entry's carry CHE pool in resetDischargeMoveData; stays null,
     * and so is returned as the pool to schedule, until that has run.
     */
    protected Serializable _ahtPoolGkey;
    /**
     * Extra field name used only to attach the list of work instruction keys to a work assignment
     * value object between checkForDispatchEvent and processDispatchEvent.
     */
    protected static final MetafieldId WORK_ASSIGNMENT_WORK_INSTRUCTIONS = MetafieldIdFactory.valueOf("workAssignmentWorkInstructions");
    private static final int MAX_TESTCOMPLETION_TIME_SECS = 180; // allow up to 3 minutes for job completion (time out after)
    /**
     * Two-part key (WA status, job type) to checklist item; any other pair, such as
     * PENDING_DISPATCH or a job type other than AGV_VSL_RECEIVE, looks up as null and marks
     * nothing.
     */
    private static final MultiKeyMap AHT_JOB_STATUS_MAP = new MultiKeyMap();
    /**
     * Minute offset for the reset: planned work instructions get an estimated move time one minute
     * before now.
     */
    private static final int DISCH_JOB_EST_MOVE_TIME = -1;
    private static final Logger LOGGER = Logger.getLogger(BaseAhtCancelJobSchedulerTestCase.class);

    // Setup status map
    static {
        // UNKNOWN status is treated as the dispatched state here, matching checkForDispatchEvent;
        // REJECTED and ABORTED both count as a cancellation.
        AHT_JOB_STATUS_MAP.put(WaStatusEnum.UNKNOWN, CheInstructionTypeEnum.AGV_VSL_RECEIVE, DischargeJobCheckListItem.UNLADEN_JOBS_DISPATCHED);
        AHT_JOB_STATUS_MAP.put(WaStatusEnum.SENT, CheInstructionTypeEnum.AGV_VSL_RECEIVE, DischargeJobCheckListItem.UNLADEN_JOBS_SENT);
        AHT_JOB_STATUS_MAP.put(WaStatusEnum.ACCEPTED, CheInstructionTypeEnum.AGV_VSL_RECEIVE, DischargeJobCheckListItem.UNLADEN_JOBS_ACCEPTED);
        AHT_JOB_STATUS_MAP.put(WaStatusEnum.REJECTED, CheInstructionTypeEnum.AGV_VSL_RECEIVE, DischargeJobCheckListItem.UNLADEN_JOBS_CANCELLED);
        AHT_JOB_STATUS_MAP.put(WaStatusEnum.ABORTED, CheInstructionTypeEnum.AGV_VSL_RECEIVE, DischargeJobCheckListItem.UNLADEN_JOBS_CANCELLED);
    }


    /**
     * Checklist items for the unladen (receive) leg of the discharge carry. PREDISPATCHED and the
     * first DISPATCHED mark come from processDispatchEvent; the rest come through the status
     * table.
     */
    protected enum DischargeJobCheckListItem implements ICheckListItem {
        UNLADEN_JOBS_PREDISPATCHED,
        UNLADEN_JOBS_DISPATCHED,
        UNLADEN_JOBS_SENT,
        UNLADEN_JOBS_ACCEPTED,
        UNLADEN_JOBS_CANCELLED
    }


    /**
     * Only forwards the test name to the scheduler test base.
     */
    public BaseAhtCancelJobSchedulerTestCase(@NotNull String inName) {
        super(inName);
    }

    /**
     * initData runs after the base set-up, so subclasses can rely on whatever the base has
     * prepared.
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        initData();
    }

    // define vessel job data to be used by the test
    protected abstract void initData();

    // run the AHT scheduler
    protected abstract void runAhtScheduler();

    /**
     * Order matters: the yard and data are reset before the event callback is registered, so
     * events from the reset are not evaluated, and the finally block unregisters and deactivates
     * the component even if the scenario throws or the wait times out.
     */
    protected void innerTestCancelDelayedDischargeMove() throws Exception {
        failIfNoCandidateEci();

        // The argument is the yard model code handed to changeModelForYard1111; each inner test
        // passes its own.
        resetDischargeMoveData("774571");

        // test begins here -----------------------------------------
        _timer.reportInterval("Start Execution Timer", true);

        // set up muleContext to report messages back to the test -------------------------
        MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        // The component is activated and given this object as callback so bus events reach
        // evaluateEventChecklist while the scenario runs.
        muleComponent.setActive(true);
        muleComponent.setEventCallback(this);

        // Rebuilt after the reset so positions reflect the freshly created yard, CHEs and units.
        rebuildLivePositionableCacheForYard1111();

        try {
            // Runs inside try so cleanup in finally happens however the scenario ends.
            executeDelayedCancelScenario();

            // report on the checklist results
            reportResults();
        } finally {
            // clean up
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }
    }


    /**
     * Delayed case: the discharge work assignment is dispatched to the AHT before the load move
     * appears, so the second scheduler run must cancel an already active job.
     */
    protected void executeDelayedCancelScenario() throws Exception {
        runAhtScheduler();
        checkAgvPendingWorkAssignmentsForDischMove();

        startHibernateAtYard1111();
        // Pushes the discharge move two hours out, while activateLoadMove then sets the load move
        // to now, making the load the earlier move for the same carry CHE.
        updateWiEstimatedMoveTime(120);
        activateLoadMove();
        endHibernate();

        // The dispatcher runs here, before the second scheduler pass, so the discharge work
        // assignment becomes active; this is what separates this scenario from
        // executePendingMoveCancelScenario.
        runCheDispatcher();
        checkAgvActiveWorkAssignmentsForDischMove();

        runAhtScheduler();

        runCheDispatcher();

        // wait for cancel of job
        waitForCheckListItem(DischargeJobCheckListItem.UNLADEN_JOBS_CANCELLED, MAX_TESTCOMPLETION_TIME_SECS);

        // SENT and ACCEPTED are not awaited here, so they are marked directly on every checklist
        // before reportResults evaluates them.
        markEvents(Arrays.asList(DischargeJobCheckListItem.UNLADEN_JOBS_SENT,
                                 DischargeJobCheckListItem.UNLADEN_JOBS_ACCEPTED));
    }


    /**
     * Same harness as innerTestCancelDelayedDischargeMove but with its own yard model code and the
     * pending-move scenario.
     */
    protected void innerTestCancelPendingMove() throws Exception {
        failIfNoCandidateEci();

        resetDischargeMoveData("774572");

        // test begins here -----------------------------------------
        _timer.reportInterval("Start Execution Timer", true);

        // set up muleContext to report messages back to the test -------------------------
        MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        muleComponent.setActive(true);
        muleComponent.setEventCallback(this);

        rebuildLivePositionableCacheForYard1111();

        try {
            // Inside try so the callback is always removed in the finally block.
            executePendingMoveCancelScenario();

            // report on the checklist results
            reportResults();
        } finally {
            // clean up
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }

    }

    /**
     * Pending case: no dispatcher run happens between the two scheduler passes, so the discharge
     * work assignment is still pending when the load move is scheduled.
     */
    protected void executePendingMoveCancelScenario() throws Exception {
        runAhtScheduler();
        checkAgvPendingWorkAssignmentsForDischMove();

        startHibernateAtYard1111();
        updateWiEstimatedMoveTime(120);
        activateLoadMove();
        endHibernate();

        // Second scheduler pass sees the earlier load move and the still pending discharge work
        // assignment.
        runAhtScheduler();

        runCheDispatcher();

        // wait for cancel of job
        waitForCheckListItem(DischargeJobCheckListItem.UNLADEN_JOBS_CANCELLED, MAX_TESTCOMPLETION_TIME_SECS);

        // DISPATCHED is marked as well, since the discharge work assignment is cancelled without
        // having been dispatched first.
        markEvents(Arrays.asList(DischargeJobCheckListItem.UNLADEN_JOBS_DISPATCHED,
                DischargeJobCheckListItem.UNLADEN_JOBS_SENT,
                DischargeJobCheckListItem.UNLADEN_JOBS_ACCEPTED));


    }

    /**
     * Creates a pending-dispatch WorkAssignment for the CARRY leg of the given work instructions
     * and creates or updates its job step projection with the given date.
     */
    protected static WorkAssignment predispatchCarryWisWithJspDate(List<WorkInstruction> inWorkInstructions,
                                                                   Che inCarryChe,
                                                                   Date inJspDate) {
        // The CHE is set idle first, then the new PENDING_DISPATCH, ITV_RECEIVE assignment is
        // linked to each given instruction as its ITV work assignment. It opens no Hibernate
        // session of its own, so callers must already be inside one.
        inCarryChe.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
        WorkAssignment wa = WorkAssignment.create(inCarryChe,
                WaStatusEnum.PENDING_DISPATCH,
                WaMovePurposeEnum.ITV_RECEIVE);
        for (WorkInstruction wi : inWorkInstructions) {
            wi.updateWiItvWorkAssignment(wa);
        }

        IJobStepManager jsm = (IJobStepManager) Roastery.getBean("jobStepManager");
        jsm.createOrUpdateJobStepProjection(wa, inJspDate, JobStepRevisionReasonEnum.WA_PREDISPATCH);
        // Flush so the new work assignment, instruction links and projection are in the database
        // before later queries or the scheduler read them.
        HibernateApi.getInstance().flush();

        return wa;
    }

    /**
     * Looks for the first pending ITV_REPOSITION work assignment of the AGV and fails the test
     * when none exists.
     */
    protected void assertParkingOrderGenerated(Serializable inAgvGKey) throws BizViolation {
        startHibernateAtYard1111();
        Che agv = Che.hydrate(inAgvGKey);
        WorkAssignment parkingWa = getControlFinder().findFirstPendingWorkAssignmentForChe(agv, WaMovePurposeEnum.ITV_REPOSITION);
        assertNotNull("No parking order created to move Agv away from QC highway", parkingWa);
        endHibernate();
    }

    /**
     * For each checklist in the dispatch map, every given item is marked on the UNLADEN_CARRY role
     * and also passed to markCheckListItem, so with several checklists that call repeats once per
     * checklist.
     */
    protected void markEvents(List<DischargeJobCheckListItem> inEvents) {
        for (DispatchCheckList checkList : getDispatchMap().values()) {
            // mark all given events for each dispatch checklist
            for (DischargeJobCheckListItem item : inEvents) {
                checkList.markItem(CheRole.UNLADEN_CARRY, item);
                markCheckListItem(item);
            }
        }
    }

    /**
     * Makes the transfer zone look farther away by stretching the active paths at both its ingress
     * vertex (flag true) and egress vertex (flag false); needs an open Hibernate session because
     * updatePaths loads and updates through it.
     */
    protected void makeTzFarther(StackBlock inTz) {
        IYardManager yardManager = (IYardManager) Roastery.getBean("yardManager");
        GraphVertex ingressVtx = yardManager.getVertexForBin(inTz, true);
        updatePaths(ingressVtx);
        GraphVertex egressVtx = yardManager.getVertexForBin(inTz, false);
        updatePaths(egressVtx);
    }

    /**
     * A null vertex is skipped. Each active path on the vertex has its direct distance multiplied
     * by five, e.g. 40 m becomes 200 m; calling it again on the same vertex compounds to 25 times.
     */
    protected void updatePaths(GraphVertex inVertex) {
        if (inVertex != null) {
            Serializable[] pathKeys = GraphPath.getActivePathsLinkedToVertex(inVertex.getGrvGkey());
            for (Serializable key : pathKeys) {
                GraphPath path = (GraphPath) _hibernateApi.load(GraphPath.class, key);
                Double dist = path.getGreDirectDistanceM() * 5;
                path.setFieldValue(GraphField.GRE_DIRECT_DISTANCE_M, dist);
                _hibernateApi.update(path);
            }
        }
    }

    /**
     * Looks up the QC waypoint for the discharge carry instruction's work queue, asserts it
     * exists, and requests it once from the drive data provider by its name key; the returned
     * value is discarded, so the call is made only for its effect on the provider.
     */
    protected void warmUpWaypointCache() {
        QcWorkQueueAhtWaypoint waypoint = AgvModelHelper.getQcWaypoint(_dischargeData.getCarryWi().getWiWorkQueue());
        assertNotNull(waypoint);
        PbEnabledEciDriveDataProvider eciDriveDataProvider = (PbEnabledEciDriveDataProvider)
                Roastery.getBean("pbEnabledEciDriveDataProvider");
        eciDriveDataProvider.getWaypoint(waypoint.getNameKey());
    }

    /**
     * Reports to the AGV task delegate that the discharge carry work assignment's AHT left its
     * origin at the current time, in its own Hibernate session.
     */
    protected void mockAgvExitedOrigin() throws BizViolation {
        startHibernateAtYard1111();
        IAgvTaskDelegate agvTaskDelegate = (IAgvTaskDelegate) Roastery.getBean("agvTasks");
        agvTaskDelegate.processAhtExitedOrigin(_dischargeData.getCarryWaFromWi(), new Date());
        endHibernate();
    }

    /**
     * Enqueues a cancel request for the discharge carry work assignment with the flag set to true
     * and the reason "Che reset", in its own Hibernate session.
     */
    protected void mockCheReset() {
        startHibernateAtYard1111();
        getControlDispatcher().enqueueCancelRequest(_dischargeData.getCarryWaFromWi(), true, "Che reset");
        endHibernate();
    }


    /**
     * Ends the timer and prints the dispatch map before the checklist is reconciled and asserted,
     * so timings and state are logged even when the assertions fail.
     */
    protected void reportResults() {
        _timer.reportTotalInterval("End Execution Timer");
        reportDispatchMap();

        // evaluate the results of the test
        reconcileCheckList();
        reportAndAssertCheckList();
    }


    /**
     * The automation-features option is unset before the emulation helper is torn down.
     */
    protected void disableEmulation() {
        EciEmulationTestHelper eciEmulationTestHelper = getEciEmulationTestHelper();
        eciEmulationTestHelper.unsetTestingOptions(TestingOptions.AUTOENABLE_AUTOMATION_FEATURES);

        eciEmulationTestHelper.tearDown();
    }

    /**
     * Tells the base checklist to track exactly the five discharge items.
     */
    @Override
    protected ICheckListItem[] getCheckListItemValues() {
        return DischargeJobCheckListItem.values();
    }

    @Override
    protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
        BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
        LOGGER.debug("EventType[" + inEvent.getEventType() + "] CorrelationId[" + inMessage.getCorrelationId() + "] Recipients[" + inMessage.getOutboundProperty("recipients") + "]");
        if (!isEventOfInterest(inEvent)) {
            return;
        }

        // for CHE events, require an active work assignment for the CHE
        Serializable cheActiveWaKey = null;
        // An event carrying a CHE job step state is treated as a CHE event and is only evaluated
        // when the CHE currently has an active work assignment and the lookup reported no error.
        boolean isEventForChe = inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM) != null;
        if (isEventForChe) {
            final MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
            cheActiveWaKey = getControlBizFacade().findActiveWorkAssignmentForChe(getEciUserContext(),
                    messageCollector, inEvent.getEntityPrimaryKey());
            if (messageCollector.hasError() || (cheActiveWaKey == null)) {
                return;
            }
        }

        // Dispatch checks run before the status mapping, so the unladen carry work assignment key
        // is recorded in the checklist before its later status events are matched.
        checkForDispatchEvent(inEvent);

        // get more wa attributes for further inspection in evaluation
        ValueObject waVao = CrudDelegate.retrieveValueObjectForEntity(getEciUserContext(),
                "WorkAssignment",
                inEvent.getEntityPrimaryKey(),
                new String[]{ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM.getFieldId(),
                        ArgoField.WORKASSIGNMENT_JOB_TYPE.getFieldId(),
                        ControlCompoundField.WA_CHE_GKEY.getQualifiedId(),
                        ControlCompoundField.WA_CHE_KIND_ENUM.getQualifiedId()});

        // take discharge job specific actions on discharge job-related WAs
        evaluateDischargeJobEvent(inEvent, waVao, cheActiveWaKey);
    }


    /**
     * Reads job type, move purpose and CHE kind from the value object; when it is null nothing is
     * marked. Only ITV CHEs produce items, other kinds mark with two nulls.
     */
    private void evaluateDischargeJobEvent(BaseBusEvent inEvent, ValueObject inEventWaVao, Serializable inCheActiveWaGKey) {
        WaStatusEnum statusChange = (WaStatusEnum) inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
        if (inEventWaVao != null) {
            // fetch WA properties for discharge-related status changes
            CheInstructionTypeEnum jobType = (CheInstructionTypeEnum) inEventWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_JOB_TYPE);
            WaMovePurposeEnum waMovePurposeEnum = (WaMovePurposeEnum) inEventWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);
            CheKindEnum cheKindEnum = (CheKindEnum) inEventWaVao.getFieldValue(ControlCompoundField.WA_CHE_KIND_ENUM.getQualifiedId());

            ICheckListItem[] unladenAndLadenJobEvents =
                    Che.isItv(cheKindEnum)
                            ? checkUnladenAndLadenJobEvents(statusChange, waMovePurposeEnum, jobType)
                            : new ICheckListItem[]{null, null};

            markEventReceived(inEvent.getEntityPrimaryKey(),
                    unladenAndLadenJobEvents[0],
                    null,
                    unladenAndLadenJobEvents[1],
                    null);
        }
    }

    /**
     * Looks up the item for the status and job type, then places it in slot 0 (unladen) when the
     * move purpose is ITV_RECEIVE, otherwise in slot 1 (laden). For example SENT with
     * AGV_VSL_RECEIVE and ITV_RECEIVE gives {UNLADEN_JOBS_SENT, null}.
     */
    private ICheckListItem[] checkUnladenAndLadenJobEvents(WaStatusEnum inWaStatusEnum, WaMovePurposeEnum inWaMovePurposeEnum,
                                                           CheInstructionTypeEnum inJobType) {
        ICheckListItem[] unladenAndLadenJobEvents = {null, null};
        ICheckListItem jobEvent = (ICheckListItem) AHT_JOB_STATUS_MAP.get(inWaStatusEnum, inJobType);
        if (WaMovePurposeEnum.ITV_RECEIVE.equals(inWaMovePurposeEnum)) {
            unladenAndLadenJobEvents[0] = jobEvent;
        } else {
            unladenAndLadenJobEvents[1] = jobEvent;
        }
        return unladenAndLadenJobEvents;
    }

    /**
     * Only PENDING_DISPATCH and UNKNOWN status changes count as dispatch events; every other
     * status returns without a lookup.
     */
    private void checkForDispatchEvent(BaseBusEvent inEvent) {
        if (WaStatusEnum.PENDING_DISPATCH.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM)) ||
                WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) { // dispatch event
            // Get more info about WA to check dispatch events
            ValueObject waVao = CrudDelegate.retrieveValueObjectForEntity(getEciUserContext(),
                    "WorkAssignment",
                    inEvent.getEntityPrimaryKey(),
                    new String[]{ArgoField.WORKASSIGNMENT_STATUS_ENUM.getFieldId(),
                            ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM.getFieldId(),
                            ArgoField.WORKASSIGNMENT_JOB_TYPE.getFieldId(),
                            ControlCompoundField.WA_CHE_GKEY.getQualifiedId(),
                            ControlCompoundField.WA_CHE_KIND_ENUM.getQualifiedId()});
            // A work assignment that cannot be retrieved is ignored.
            if (waVao == null) { // not found
                return;
            }

            MessageCollector mc = MessageCollectorFactory.createMessageCollector();
            List<Serializable> wiGkeys = getControlBizFacade().findWorkInstructionsForWorkAssignment(getEciUserContext(), mc,
                    waVao.getEntityPrimaryKey());
            // The work instruction keys ride on the value object so processDispatchEvent can match
            // them against each test move.
            waVao.setFieldValue(WORK_ASSIGNMENT_WORK_INSTRUCTIONS, wiGkeys);

            // Each dispatch checklist is tried, so one work assignment can be linked to more than
            // one move if several carry instructions share it.
            for (Map.Entry<BaseCntrMoveTestData, DispatchCheckList> entry : getDispatchMap().entrySet()) {
                processDispatchEvent(waVao, entry.getValue(), (BaseSingleCntrMoveTestData) entry.getKey());
            }
        }
    }


    /**
     * Matches only when the work assignment's instructions include this move's carry instruction
     * and its purpose is ITV_RECEIVE; then the key is stored as the unladen carry work assignment
     * and PREDISPATCHED or DISPATCHED is marked by status.
     */
    private void processDispatchEvent(ValueObject inWaVao, DispatchCheckList inDispatchCheckList, BaseSingleCntrMoveTestData inData) {

        List<Serializable> wiGkeys = (List<Serializable>) inWaVao.getFieldValue(WORK_ASSIGNMENT_WORK_INSTRUCTIONS);
        WaMovePurposeEnum movePurpose = (WaMovePurposeEnum) inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);

        // Check if job dispatches are tied to the correct Moves
        if (wiGkeys != null && wiGkeys.contains(inData.getCarryWiGkey()) && WaMovePurposeEnum.ITV_RECEIVE.equals(movePurpose)) {
            inDispatchCheckList.setWaKey(CheRole.UNLADEN_CARRY, inWaVao.getEntityPrimaryKey());
            if (WaStatusEnum.PENDING_DISPATCH.equals(inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                markEventReceived(inWaVao.getEntityPrimaryKey(), DischargeJobCheckListItem.UNLADEN_JOBS_PREDISPATCHED, null, null, null);
            } else if (WaStatusEnum.UNKNOWN.equals(inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                markEventReceived(inWaVao.getEntityPrimaryKey(), DischargeJobCheckListItem.UNLADEN_JOBS_DISPATCHED, null, null, null);
            }
            // The other three roles get the TBD key, so isEventOfInterest compares against a
            // placeholder for them instead of a real work assignment key.
            inDispatchCheckList.setWaKey(CheRole.FETCH, TBD_GKEY);
            inDispatchCheckList.setWaKey(CheRole.LADEN_CARRY, TBD_GKEY);
            inDispatchCheckList.setWaKey(CheRole.PUT, TBD_GKEY);
        }
    }


    /**
     * Returns true as soon as any dispatch map entry matches: a work assignment key already stored
     * on a role, a work assignment whose CHE is one of the move's CHEs, a CHE event for one of
     * those CHEs, or an event for the move's unit. An empty map yields false.
     */
    private boolean isEventOfInterest(BaseBusEvent inEvent) throws BizViolation {
        // check if event pertains to CHE or WA that is of interest for this test
        boolean isWaOfInterest = false;
        boolean isCheOfInterest = false;
        boolean isWaCheOfInterest = false;
        Serializable waCheGKey = null;
        // The work assignment's CHE key is read once, outside the loop, and reused for every
        // entry.
        if ("WorkAssignment".equals(inEvent.getPrimaryEntityName())) {
            Serializable waGkey = inEvent.getEntityPrimaryKey();
            if (waGkey != null) {
                ValueObject waVao = CrudDelegate.retrieveValueObjectForEntity(getEciUserContext(),
                        "WorkAssignment",
                        inEvent.getEntityPrimaryKey(),
                        new String[]{ControlCompoundField.WA_CHE_GKEY.getQualifiedId()});
                waCheGKey = waVao != null ? (Serializable) waVao.getFieldValue(ControlCompoundField.WA_CHE_GKEY) : null;
            }
        }
        for (Map.Entry<BaseCntrMoveTestData, DispatchCheckList> entry : getDispatchMap().entrySet()) {
            DispatchCheckList dispatchCheckList = entry.getValue();
            BaseSingleCntrMoveTestData data = (BaseSingleCntrMoveTestData) entry.getKey();
            if ("WorkAssignment".equals(inEvent.getPrimaryEntityName())) {
                Serializable waGkey = inEvent.getEntityPrimaryKey();
                if (waGkey != null) {
                    isWaOfInterest = waGkey.equals(dispatchCheckList.getWaKey(CheRole.FETCH)) ||
                            waGkey.equals(dispatchCheckList.getWaKey(CheRole.UNLADEN_CARRY)) ||
                            waGkey.equals(dispatchCheckList.getWaKey(CheRole.LADEN_CARRY)) ||
                            waGkey.equals(dispatchCheckList.getWaKey(CheRole.PUT));
                    // Lets events for a new work assignment through before its key is stored, as
                    // long as it belongs to one of the move's CHEs.
                    isWaCheOfInterest = data.getCarryCheGkey().equals(waCheGKey) ||
                            data.getFetchCheGkey().equals(waCheGKey) ||
                            data.getPutCheGkey().equals(waCheGKey);
                }
            } else if ("Che".equals(inEvent.getPrimaryEntityName())) {
                isCheOfInterest = (data.getCarryCheGkey().equals(inEvent.getEntityPrimaryKey())) ||
                        data.getFetchCheGkey().equals(inEvent.getEntityPrimaryKey()) ||
                        data.getPutCheGkey().equals(inEvent.getEntityPrimaryKey());
            }
            if (isWaOfInterest || isWaCheOfInterest || isCheOfInterest || isEventForTestUnit(inEvent, data.getUyvGkey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null means no ASC blocks are scheduled in these tests; only the AHT pool is.
     */
    @Override
    @Nullable
    protected List<Serializable> getAscBlocksToSchedule() {
        return null;
    }

    @Override
    protected Serializable getAhtPoolToSchedule() {
        return _ahtPoolGkey;
    }

    /**
     * Logs the pending state of each discharge move's carry CHE inside one Hibernate session.
     */
    protected void checkAgvPendingWorkAssignmentsForDischMove() throws BizViolation {
        startHibernateAtYard1111();
        for (BasicVesselDschJobTestData data : _dischargeDataList) {
            assertPendingWorkAssignmentsForChe(data.getCarryChe());
        }
        endHibernate();
    }

    /**
     * Logs the first pending work assignment with its status and purpose, or an NA/UNASSIGNED line
     * when the list is null or empty; no assertion is made.
     */
    protected void assertPendingWorkAssignmentsForChe(Che inChe) throws BizViolation {
        WorkAssignment wa;
        List<WorkAssignment> waList = getControlFinder().findPendingWAsForChe(inChe);
        if (waList != null && !waList.isEmpty()) {
            wa = waList.get(0);
            LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]", wa.describeWa(),
                    wa.getWorkassignmentStatusEnum().getKey(), wa.getWorkassignmentMovePurposeEnum().getKey(),
                    inChe, inChe.getCheShortName()));
        } else {
            LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]", "NA", "UNASSIGNED", "UNKNOWN",
                    inChe, inChe.getCheShortName()));
        }
    }

    /**
     * Logs the active state of each discharge move's carry CHE inside one Hibernate session.
     */
    protected void checkAgvActiveWorkAssignmentsForDischMove() throws BizViolation {
        startHibernateAtYard1111();
        for (BasicVesselDschJobTestData data : _dischargeDataList) {
            assertActiveWorkAssignmentsForChe(data.getCarryChe());
        }
        endHibernate();
    }

    /**
     * Logs the active work assignment and its first instruction with that unit's primary id, NONE
     * when it has no instructions, or an NA line when there is no active one; no assertion is
     * made.
     */
    protected void assertActiveWorkAssignmentsForChe(Che inChe) throws BizViolation {
        WorkAssignment wa;
        wa = getControlFinder().findActiveWorkAssignmentForChe(inChe);
        if (wa != null) {
            List<WorkInstruction> wis = getControlFinder().findWorkInstructionsForWorkAssignment(wa);
            if (wis != null && !wis.isEmpty()) {
                LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]", wa.describeWa(),
                        wa.getWorkassignmentStatusEnum().getKey(), wa.getWorkassignmentMovePurposeEnum().getKey(),
                        inChe, inChe.getCheShortName(),
                        wis.get(0).describeWi(), wis.get(0).getWiUfv().getPrimaryEqId()));
            } else {  // no WIs found
                LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]", wa.describeWa(),
                        wa.getWorkassignmentStatusEnum().getKey(), wa.getWorkassignmentMovePurposeEnum().getKey(),
                        inChe, inChe.getCheShortName(),
                        "NONE", "NONE"));
            }
        } else {
            LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]", "NA", "UNASSIGNED", "UNKNOWN",
                    inChe, inChe.getCheShortName()));
        }
    }

    /**
     * Order matters: the yard model is switched and old data purged before the dispatch map is
     * cleared and the data list is registered, so no stale checklist or moves survive into the new
     * run.
     */
    protected void resetDischargeMoveData(String inYardModelCode) throws  BizViolation {
        changeModelForYard1111(inYardModelCode);
        purgeData();
        resetDispachMap();
        setDataList(_dischargeDataList);

        // re-initialise vessel data for yard
        startHibernateAtYard1111();
        for (BasicVesselDschJobTestData data : _dischargeDataList) {
            // The carry CHE name must already be set through setAhtShortName before this runs,
            // since every entry takes it as its carry CHE.
            data.setCarryCheName(_ahtShortName);
            data.initYardAndChes();
            getDispatchMap().put(data, new DispatchCheckList());
        }

        for (BasicVesselDschJobTestData data : _dischargeDataList) {
            // create vessel class with bin model
            ControlTestUtils.setUpVesselClassWithBinModel(data.getCvId());
            // Flush after creating the vessel class so initUnits can find it in the same session.
            _hibernateApi.flush();

            // initialise units related data
            data.initUnits();
        }
        endHibernate();

        startHibernateAtYard1111();
        // Resets all planned instructions to one minute before now, undoing any offset left from a
        // previous run.
        updateWiEstimatedMoveTime(DISCH_JOB_EST_MOVE_TIME);
        ControlTestUtils.layoutYardWithParallelBuffers();

        // Takes the pool from the first entry only; an empty data list would fail here.
        setAgvPoolGKey(_dischargeDataList.get(0));

        // Only the single _dischargeData gets the ITV pool assigned for its point of work.
        activateVesselDischargeMoves();

        // Runs after setAgvPoolGKey because it hydrates the pool from _ahtPoolGkey.
        ensureYardPow();
        endHibernate();

        // The checklist is reset last so nothing marked during the reset counts toward the test.
        resetCheckList();
    }

    /**
     * Must run inside an open Hibernate session, as both scenarios do between
     * startHibernateAtYard1111 and endHibernate.
     */
    protected void activateLoadMove() throws BizViolation {
        // load move swaps the discharge FETCH and PUT ches and keeps the same carry che
        _loadData.setFetchCheGkey(_dischargeData.getPutCheGkey());
        _loadData.setPutCheGkey(_dischargeData.getFetchCheGkey());
        _loadData.setCarryCheGkey(_dischargeData.getCarryCheGkey());
        _loadData.initUnits();

        // Set to now, after updateWiEstimatedMoveTime in the scenarios, so the load move ends up
        // earlier than the discharge move two hours out.
        _loadData.getCarryWi().setEstimatedMoveTime(new Date());

        // For an ASH carry CHE the load instruction is put on the discharge instruction's work
        // queue, so both moves share one queue.
        if (_loadData.getCarryChe().isCheOfKind(CheKindEnum.ASH)) {
            _loadData.getCarryWi().updateWiWorkQueue(_dischargeData.getCarryWi().getWiWorkQueue());
        }
    }


    /**
     * Fails the test when the carry CHE has no pool, since scheduling and the yard POW depend on
     * it.
     */
    protected void setAgvPoolGKey(BaseCntrMoveTestData inData) {
        ChePool pool = inData.getCarryChe().getChePool();
        assertNotNull(pool);
        _ahtPoolGkey = pool.getPoolGkey();
    }

    protected void purgeData() {
        startHibernateAtYard1111();
        // The bin model is read before purging because the path model purge needs it.
        YardBinModel binModel = YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel());
        purgeMovesAndHistory();
        ControlTestUtils.purgeAllAgvs();
        YardTestUtils.purgeYardPathModel(binModel);
        IAscMoveManager ascMoveManager = AscTestUtils.getAscMoveManager();
        ascMoveManager.deleteMoves();
        endHibernate();
    }

    // sets the estimated move time of all planned work instructions to now plus the given minutes
    protected void updateWiEstimatedMoveTime(int inMinuteOffset) {
        // Selects only work instructions in the PLANNED stage; instructions in other stages keep
        // their times.
        DomainQuery dq = QueryUtils.createDomainQuery(WorkInstruction.class.getSimpleName()).addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_STAGE,
                WiMoveStageEnum.PLANNED));
        List<WorkInstruction> workInstructions = Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);
        // One timestamp is computed and shared by all instructions: an offset of 120 gives two
        // hours after now, -1 one minute before.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, inMinuteOffset);

        for (WorkInstruction wi : workInstructions) {
            wi.setEstimatedMoveTime(calendar.getTime());
        }
    }


    /**
     * Assigns the ITV pool to the point of work of _dischargeData only.
     */
    private void activateVesselDischargeMoves() {
        AgvTestUtils.assignItvPoolForPow(_dischargeData);
    }

    /**
     * Finds or creates a point of work named "YARD" for the AHT pool.
     */
    private void ensureYardPow() {
        ChePool agvPool = ChePool.hydrate(_ahtPoolGkey);
        ControlTestUtils.findOrCreatePow("YARD", agvPool);
    }

    /**
     * Creates the ASC block and a transfer zone block with the given name and group in its own
     * Hibernate session.
     */
    protected void createTzBlocksWithGroupName(String inAscBlock, String inTzBlockName, String inGroupName) {
        startHibernateAtYard1111();
        StackBlock ascBlock = ControlTestUtils.initAscBlock(inAscBlock);
        ControlTestUtils.initWsTz(ascBlock, inTzBlockName, inGroupName);
        endHibernate();

    }

    /**
     * Must be called before resetDischargeMoveData, which copies this name onto every discharge
     * data entry as its carry CHE name.
     */
    public void setAhtShortName(String inAhtShortName) {
        _ahtShortName = inAhtShortName;
    }


}
