/*
 * Integration tests for cancelling and re-dispatching AGV work assignments against a live
 * AutoDB/ECI setup. Most scenarios follow one path: reset the discharge data for a named AHT,
 * switch on the Mule test component with this test as its event callback, run the advanced AGV
 * scheduler and the CHE dispatcher, then block on checklist items until the expected job events
 * arrive or the time limit expires. Database work is done in short sessions opened by
 * startHibernateAtYard1111 and closed by endHibernate. Entities are carried between sessions only
 * by primary key and rehydrated in the next session.
 */
package com.talbero.control.integration.autodb;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.dtm.providers.IParallelBufferDataProvider;
import com.talbero.control.business.taskhandlers.BaseTaskHandlerTestCase;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.data.VesselDischargeTestDataProvider;
import com.talbero.control.esb.autodb.emulation.AutoDbDriveTimeEmulationHelper;
import com.talbero.control.eventbus.processors.AgvStatusBatteryEventBusProcessor;
import com.talbero.control.eventbus.processors.LoggingEventBusResponseHandler;
import com.talbero.control.integration.BaseAhtCancelJobSchedulerTestCase;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.eventbus.api.IEventBusBaseResponseHandler;
import com.talbero.framework.eventbus.api.IEventBusClient;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.spatial.business.api.IGraphPathMatrixManager;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Relies on the base class for the scenario plumbing used here: the discharge and load data
 * fields, the timer, checklist waits and marks, the scheduler and dispatcher runs, and the
 * hibernate session helpers.
 */
public class AgvCancelJobIntegrationSaTestSuite extends BaseAhtCancelJobSchedulerTestCase {
    private static final Logger LOGGER = Logger.getLogger(AgvCancelJobIntegrationSaTestSuite.class);
    /**
     * Built on LOGGER and passed to both event publications in this class, so bus responses from
     * the mocked ECS reject and the battery update end up in this test's log.
     */
    private static final IEventBusBaseResponseHandler RESPONSE_HANDLER = new LoggingEventBusResponseHandler(LOGGER);

    /**
     * Upper bound in seconds for every waitForCheckListItem call in this class; a scenario that
     * never reaches an item fails after this long.
     */
    private static final int MAX_TESTCOMPLETION_TIME_SECS = 180;

    /**
     * Classpath resource read by initData; each record it yields becomes one discharge data entry.
     */
    private static final String TEST_DATA_DISCHARGE = "testdata/steadystate/VesselDischargeTestDataForJsProgression.xml";

    public AgvCancelJobIntegrationSaTestSuite(@NotNull String inS) {
        super(inS);
    }

    @Override
    protected void setUp() throws Exception {
        // The base fixture must be set up before the log level is changed, so the setting applies
        // to the environment the tests actually use.
        super.setUp();

        // Raises the battery status processor to DEBUG for the whole suite, so its handling of bus
        // events is visible in the test logs.
        LogUtils.setLogLevel(AgvStatusBatteryEventBusProcessor.class, Level.DEBUG);
    }

    @Override
    protected void initData() {
        // All records from the resource are appended, but only the first is used as the active
        // discharge scenario; if the resource yields none, get(0) has nothing to return.
        _dischargeDataList.addAll(VesselDischargeTestDataProvider.getTestData(TEST_DATA_DISCHARGE));
        _dischargeData = _dischargeDataList.get(0);
        _loadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
    }


    @Override
    protected void runAhtScheduler() {
        // Hooks the base class's scheduling step to the advanced AGV scheduler, so inherited
        // scenarios schedule the same way as the tests written here.
        runAdvancedAgvScheduler();
    }

    /**
     * Same shape as testCancelPendingMove: guard, select the AHT, then run the inherited scenario
     * for a delayed discharge move.
     */
    public void fixmetestCancelDelayedDischargeMove() throws Exception {
        failIfNoAutoDbOrTeamsEci();
        setAhtShortName("768455");
        innerTestCancelDelayedDischargeMove();
    }

    /**
     * Basic scenario in which nothing unexpected happens. WIs assigned to agvCarry are cancelled while
     * they are in the AGV_PENDING_WORKASSIGNMENT state.
     */
    public void testCancelPendingMove() throws Exception {
        // The environment guard comes first in each test, so no data is created or changed when it
        // fails.
        failIfNoAutoDbOrTeamsEci();
        // The AHT has to be selected before the inherited scenario runs, because that scenario
        // works on whichever AHT is current.
        setAhtShortName("768456");
        innerTestCancelPendingMove();
    }

    /**
     * Simulate that ECS has cancelled an order by publishing an AGV order reject.
     * Verify that the unladen jobs are cancelled.
     */
    public void fixmetestEcsTriggeredCancel() throws Exception {
        failIfNoAutoDbOrTeamsEci();
        setAhtShortName("768452");
        // The discharge data is reset for the same short name that was just selected, so the carry
        // CHE in the data matches the AHT under test.
        resetDischargeMoveData("768452");

        // Marks the start of the execution interval that reportResults later reports on.
        _timer.reportInterval("Start Execution Timer", true);
        // The test component is switched on and this test registered as its callback before any
        // scheduling, so no job event is emitted before the listener exists; the finally block
        // reverses both steps even when a wait times out.
        MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        muleComponent.setActive(true);
        muleComponent.setEventCallback(this);
        try {
            // The reject can only be mocked after acceptance: mockEcsTriggeredCancel asserts that
            // an active ITV_RECEIVE assignment exists for the carry CHE, and that assignment only
            // exists once dispatch has happened.
            runAdvancedAgvScheduler();
            checkAgvPendingWorkAssignmentsForDischMove();
            runCheDispatcher();
            checkAgvActiveWorkAssignmentsForDischMove();
            waitForCheckListItem(BaseAhtCancelJobSchedulerTestCase.DischargeJobCheckListItem.UNLADEN_JOBS_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);
            // Stands in for the ECS side by publishing an order-rejected event; the cancellation
            // itself is then observed through the UNLADEN_JOBS_CANCELLED checklist item.
            mockEcsTriggeredCancel();
            waitForCheckListItem(BaseAhtCancelJobSchedulerTestCase.DischargeJobCheckListItem.UNLADEN_JOBS_CANCELLED, MAX_TESTCOMPLETION_TIME_SECS);
            reportResults();
        }
        finally {
            // Removed in the reverse order of setup, so the callback is detached before the
            // component stops.
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }
    }

    /**
     * Dispatch the agvOrder assigned to agvCarry to another agv e.g. agv2
     */
    public void testCancelAndDispatchToAnotherAgv() throws Exception {
        failIfNoAutoDbOrTeamsEci();
        setAhtShortName("768453");
        resetDischargeMoveData("768453");

        _timer.reportInterval("Start Execution Timer", true);
        MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        muleComponent.setActive(true);
        muleComponent.setEventCallback(this);
        try {

            // Runs the redispatch scenario inside the same component activation and cleanup
            // pattern as the other event-driven tests.
            executeCancelAndRedispatchScenario();
            reportResults();
        }
        finally {
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }
    }

    private void executeCancelAndRedispatchScenario() throws Exception {
        // First pass: the carry AGV is moved to the distant 99WS transfer zone before it is
        // scheduled, so its pending assignments are created from that far position.
        moveAgvToFartherTz();
        runAdvancedAgvScheduler();
        checkAgvPendingWorkAssignmentsForDischMove();
        // KRKAGV is set up in its own session so that its pool, position and drive times are
        // stored before the second scheduling pass reads them.
        startHibernateAtYard1111();
        placeAgvAtParallelBuffer(ControlTestUtils.initAhtChe("KRKAGV", CheKindEnum.AGV));
        endHibernate();
        // Second pass: with KRKAGV now at the parallel buffer, the scheduler runs again and the
        // dispatcher follows, and the test expects the first assignment's unladen jobs to be
        // cancelled.
        runAdvancedAgvScheduler();
        runCheDispatcher();
        waitForCheckListItem(BaseAhtCancelJobSchedulerTestCase.DischargeJobCheckListItem.UNLADEN_JOBS_CANCELLED, MAX_TESTCOMPLETION_TIME_SECS);
        // The dispatched, sent and accepted items are recorded with markEvents instead of being
        // waited on; only the cancellation is awaited.
        markEvents(Arrays.asList(BaseAhtCancelJobSchedulerTestCase.DischargeJobCheckListItem.UNLADEN_JOBS_DISPATCHED,
                BaseAhtCancelJobSchedulerTestCase.DischargeJobCheckListItem.UNLADEN_JOBS_SENT,
                BaseAhtCancelJobSchedulerTestCase.DischargeJobCheckListItem.UNLADEN_JOBS_ACCEPTED));
    }

    /**
     * The AGV exits its origin and is reset after accepting the order; the order is expected
     * to be cancelled and a parking order generated for the AGV.
     */
    public void fixMeTestEvictAgvFromQcHighwayAfterOrderCancelled() throws Exception {
        failIfNoAutoDbOrTeamsEci();
        setAhtShortName("768454");
        resetDischargeMoveData("768454");

        _timer.reportInterval("Start Execution Timer", true);
        MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        muleComponent.setActive(true);
        muleComponent.setEventCallback(this);
        try {
            // Runs the eviction scenario with the test component active and this test as callback;
            // cleanup happens in the finally block.
            executeEvictAgvFromQcHighway();
            reportResults();
        }
        finally {
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }
    }

    /**
     * If WI is started for a QC Work Queue that is not active, WA should be rejected if predispatched.
     * This scenario is to test for AgvTwin
     */
    public void testAgvWaWithErrorWorkQueueNotActiveShouldBeRejectedForTwin() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();
        Serializable waGkey = null;
        boolean isBizViolation = false;

        // The work queue is deactivated in its own session, and endHibernate closes that session
        // before the predispatch starts in a new one.
        startHibernateAtYard1111();

        BasicVesselTwinLoadJobTestData twinData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
        twinData.reset();
        WorkQueue wq = twinData.getCarryWi1().getWiWorkQueue();
        wq.setActive(false);
        _hibernateApi.saveOrUpdate(wq);

        endHibernate();

        startHibernateAtYard1111();

        // Both twin carry WIs are predispatched together to the carry CHE, with the current time
        // as the JSP date, and the result is expected to stay in PENDING_DISPATCH until the
        // dispatcher runs.
        WorkAssignment pendingWa = predispatchCarryWisWithJspDate(Arrays.asList(twinData.getCarryWi1(),twinData.getCarryWi2()), twinData.getCarryChe(), new Date());

        assertNotNull("WorkAssignment is null", pendingWa);
        assertTrue("ITV_RECIVE wa should be in PENDING_DISPATCH",
                WaStatusEnum.PENDING_DISPATCH.equals(pendingWa.getWorkassignmentStatusEnum()));
        // Only the key leaves the session, because the entity belongs to the session that is about
        // to close; the assignment is reloaded by this key after dispatching.
        waGkey = pendingWa.getPrimaryKey();
        endHibernate();

        // The dispatcher runs outside any test session, under the yard's test user context; its
        // outcome is checked by loading the saved key in a fresh session.
        ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
        startHibernateAtYard1111();
        WorkAssignment errorRejectedWa = (WorkAssignment) _hibernateApi.load(WorkAssignment.class, waGkey);
        assertNotNull("WorkAssignment should have been deleted", errorRejectedWa);
        endHibernate();
    }
    
    /**
     * If WI is started for a QC Work Queue that is not active, WA should be rejected if predispatched.
     */
    public void testAgvWaWithErrorWorkQueueNotActiveShouldBeRejected() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();
        Serializable waGkey = null;

        startHibernateAtYard1111();

        // Single-WI version of the twin test above: one carry WI on a deactivated work queue goes
        // through the same predispatch, dispatch and reload steps.
        BasicVesselLoadJobTestData loadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
        loadData.reset();
        WorkQueue wq = loadData.getCarryWi().getWiWorkQueue();
        wq.setActive(false);
        _hibernateApi.saveOrUpdate(wq);

        endHibernate();

        startHibernateAtYard1111();
        boolean isBizViolation = false;
        // A single carry WI is predispatched with the current time as the JSP date; the assertions
        // below require a non-null assignment in PENDING_DISPATCH.
        WorkAssignment pendingWa = predispatchCarryWisWithJspDate(Arrays.asList(loadData.getCarryWi()), loadData.getCarryChe(), new Date());

        assertNotNull("WorkAssignment is null", pendingWa);
        assertTrue("ITV_RECIVE wa should be in PENDING_DISPATCH",
                WaStatusEnum.PENDING_DISPATCH.equals(pendingWa.getWorkassignmentStatusEnum()));
        waGkey = pendingWa.getPrimaryKey();
        endHibernate();

        // As in the twin test, dispatching happens between sessions, and the assignment is
        // reloaded by key afterwards.
        ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
        startHibernateAtYard1111();
        WorkAssignment errorRejectedWa = (WorkAssignment) _hibernateApi.load(WorkAssignment.class, waGkey);
        assertNotNull("WorkAssignment should have been deleted", errorRejectedWa);
        endHibernate();
    }

    /**
     * An ITV_SERVICING work assignment for an AGV with a RED battery is dispatched and then aborted;
     * a new ITV_SERVICING work assignment is expected to be dispatched afterwards.
     */
    public void testDispatchAgvServicingWaAfterAbortOfPreviousServicingWa() throws Exception {
        failIfNoAutoDbOrTeamsEci();
        // Emulation is turned off before any of this test's data is built.
        disableEmulation();

        // initialize the AGV and set battery level as RED
        String agvName = "AGV136";
        startHibernateAtYard1111();
        // The AGV is created with a RED energy state, and its key is kept so the AGV can be
        // rehydrated after the purge and relayout below.
        Che agv = ControlTestUtils.initAgvChe(agvName);
        agv.setCheEnergyStateEnum(BatteryStateEnum.RED);
        Serializable agvGkey = agv.getCheGkey();
        endHibernate();

        // create transfer zone blocks with TZ group name RECHARGE
        createTzBlocksWithGroupName("01ASC","01WS", "RECHARGE");
        startHibernateAtYard1111();

        // The final poll matches ITV_SERVICING assignments for any AGV, so moves and history are
        // purged first to keep assignments from earlier runs from satisfying it.
        ControlTestUtils.purgeMovesAndHistory();

        // Relayout yard
        ControlTestUtils.layoutYard();
        // Rehydrated after the relayout and given an unknown last position, so the service move is
        // planned without a prior yard location.
        agv = Che.hydrate(agvGkey);
        agv.setCheLastKnownLocPos(LocPosition.getUnknownPosition());
        endHibernate();
        startHibernateAtYard1111();

        List<Serializable> tzBinKeys = TransferZoneAssociation.findTransferZoneBinsMatchingGroup(ControlTestUtils.getYardBinModel(), "RECHARGE");
        // The service move is predispatched for the AGV toward the RECHARGE bins, with null as the
        // third argument; it must come back with ITV_SERVICING as its move purpose.
        WorkAssignment serviceWa = getControlDispatcher().preDispatchItvServiceMove(agvGkey, tzBinKeys, null);

        assertNotNull("Expecting a work assignment for the ITV service move", serviceWa);
        assertEquals("WorkAssignment move purpose is not " + WaMovePurposeEnum.ITV_SERVICING.getName(), WaMovePurposeEnum.ITV_SERVICING, serviceWa.getWorkassignmentMovePurposeEnum());

        // The job step manager has to be able to project a start time for the new servicing
        // assignment; a null here fails the test before dispatch.
        IJobStepManager jobStepManager = (IJobStepManager) Roastery.getBean("jobStepManager");
        Date projectedStartTime = jobStepManager.findProjectedStartTime(serviceWa);
        assertNotNull("projectedStartTime is null", projectedStartTime);

        //store serviceWa Gkey
        Serializable serviceWaGkey = serviceWa.getWorkassignmentGkey();
        endHibernate();

        startHibernateAtYard1111();
        // Reloading in a new session confirms the predispatch was committed before it is
        // dispatched by key.
        WorkAssignment serviceWaStatus = (WorkAssignment) _hibernateApi.load(WorkAssignment.class, serviceWaGkey);
        assertNotNull("ITV_SERVICING wa not found/created", serviceWaStatus);
        getControlDispatcher().dispatch(serviceWaGkey);
        endHibernate();

        // Drives the dispatched assignment through SENDING, SENT and travel, aborts it, and
        // reports a RED battery again; after that a replacement servicing assignment is expected.
        runTestForAbortItvServicingAgvWithBatteryRed(serviceWaGkey);

        // Wait for an ITV_SERVICING work assignment that is neither aborted nor pending dispatch
        long waitTime = 20000;
        long startTime = ArgoUtils.timeNowMillis();
        int waListSize = 0;

        startHibernateAtYard1111();

        // A single session stays open for the whole poll; each pass runs the query again and
        // updates waListSize, and continue skips the break that follows.
        while(0 == waListSize) {
            if(ArgoUtils.timeNowMillis() > startTime + waitTime) {
                fail("No new WA created during " + waitTime); // We failed because a new wa wasn't created during waitTime
                break;
            }
            try {
                Thread.sleep(1000);

                // Matches ITV_SERVICING assignments in any status other than ABORTED or
                // PENDING_DISPATCH, which excludes both the aborted assignment and a replacement
                // that has not been dispatched yet.
                DomainQuery dq = QueryUtils.createDomainQuery("WorkAssignment").
                        addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, WaMovePurposeEnum.ITV_SERVICING)).//Check on WA Move Purpose
                        addDqPredicate(PredicateFactory.ne(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.ABORTED)).//Check on WA State
                        addDqPredicate(PredicateFactory.ne(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.PENDING_DISPATCH));//Check on WA State

                List<WorkAssignment> waList = (List<WorkAssignment>) Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);

                waListSize = waList.size();
                continue;
            } catch (InterruptedException e) {
                 // An interrupted sleep is traced and ignored, and control then reaches the break
                 // below, ending the poll early without failing the test.
                 ExceptionUtils.traceIgnoredException(LOGGER, e);
            }
            break;
        }

        endHibernate();
    }

    // ----------------------- Scenario Verifications ---------------------------------

    private void executeEvictAgvFromQcHighway() throws Exception {
        startHibernateAtYard1111();
        // Placing the carry AGV at a parallel buffer in its own session, before scheduling, means
        // the orders are planned from that position.
        AgvTestUtils.positionAhtAtPb(_dischargeData.getCarryChe());
        endHibernate();
        runAdvancedAgvScheduler();
        checkAgvPendingWorkAssignmentsForDischMove();
        runCheDispatcher();
        waitForCheckListItem(BaseAhtCancelJobSchedulerTestCase.DischargeJobCheckListItem.UNLADEN_JOBS_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);
        // Order matters: the AGV first reports leaving its origin and is then reset; after that
        // the test waits for the unladen jobs to be cancelled and checks that the carry CHE
        // received a parking order.
        mockAgvExitedOrigin();
        mockCheReset();
        waitForCheckListItem(BaseAhtCancelJobSchedulerTestCase.DischargeJobCheckListItem.UNLADEN_JOBS_CANCELLED, MAX_TESTCOMPLETION_TIME_SECS);
        assertParkingOrderGenerated(_dischargeData.getCarryCheGkey());
    }

    /**
     * Move the AGV to a farther TZ and create emulated drive times for it.
     *
     * @throws com.talbero.framework.util.BizViolation              - BizViolation
     */
    private void moveAgvToFartherTz() throws BizViolation {

        startHibernateAtYard1111();
        // Creates the 99ASC block with its 99WS transfer zone and ASC99, then flushes so the
        // parallel-buffer layout that follows can see the new block.
        ControlTestUtils.initAscBlockAndChe("99ASC", "99WS", null, "ASC99");

        _hibernateApi.flush();

        ControlTestUtils.layoutYardWithParallelBuffers();

        StackBlock wsTz = StackBlock.findStackBlock("99WS");
        assertNotNull(wsTz);

        // The AGV is placed at the stack in row 21, column 1 of 99WS as a 40-foot position, which
        // is the start point the emulated drive times are built from.
        Serializable gkey = YardStack.getStackGkeyByRowAndColumn(wsTz.getAbnGkey(), 21L, 1L);
        YardStack wsTp = YardStack.hydrate(gkey);
        Che agv = _dischargeData.getCarryChe();
        LocPosition agvPos = LocPosition.createYardPosition(getYrd1111(), wsTp, null, EquipBasicLengthEnum.BASIC40, 1L);
        agv.setCheLastKnownLocPos(agvPos);

        _hibernateApi.flush();

        // Each change to the layout is flushed before the next step, so the graph rebuild and
        // drive data reload below read the moved transfer zone.
        makeTzFarther(wsTz);
        _hibernateApi.flush();

        IGraphPathMatrixManager graphPathMatrixManager = (IGraphPathMatrixManager) Roastery.getBean("graphPathMatrixManager");
        // The PRIMARY graph of the yard model is dropped and the bin-backed drive data
        // invalidated, so cached paths and distances from before the move are not reused.
        graphPathMatrixManager.dropGraph(YardBinModel.getContextYardBinModel(), "PRIMARY");

        IDriveDataProvider driveDataProvider = (IDriveDataProvider) Roastery.getBean("binBackedDriveDataProvider");
        driveDataProvider.invalidate(getYrd1111().getPrimaryKey(), true);

        // Drive times are generated for the carry AGV only after the caches are cleared, so they
        // reflect its new, farther position.
        runAutoDbDriveTimeEmulation(Arrays.asList(agv));
        endHibernate();
    }

    private void placeAgvAtParallelBuffer(Che inAgv) {

        // The second AGV is put in the carry AGV's pool, so both are in the pool whose drive times
        // are generated below and whose jobs are scheduled.
        inAgv.setChePool(_dischargeData.getCarryChe().getChePool());
        _hibernateApi.flush();

        // create emulations
        runAutoDbDriveTimeEmulation(Arrays.asList(inAgv, _dischargeData.getCarryChe()));
        // The waypoint cache is warmed before the QC waypoint and the parallel buffer range are
        // looked up from it.
        warmUpWaypointCache();

        IParallelBufferDataProvider pbDataProvider = (IParallelBufferDataProvider) Roastery.getBean("pbEnabledEciDriveDataProvider");
        IAhtWaypoint qcWaypoint = AgvModelHelper.getQcWaypoint(_dischargeData.getCarryWi().getWiWorkQueue());
        // Asks the parallel-buffer-enabled drive data provider for ENTRY range records of the QC
        // waypoint serving the carry WI's work queue; each record is a map whose KEY holds a yard
        // section key.
        List<Map<String, Object>> pbRecords = pbDataProvider.findParallelBufferRange(qcWaypoint, null, IParallelBufferDataProvider.ParallelBufferRangeType.ENTRY, null);

        assertNotNull("PB range data NOT found in ECI table", pbRecords);

        // get the ParallelBufferSection
        Serializable pbSlotKey = (Serializable) pbRecords.get(0).get("KEY");
        AbstractBin pbSection = YardSection.hydrate(pbSlotKey);

        // get the PB stacks
        List<AbstractBin> pbStacks = pbSection.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
        assertTrue("Yard has no Parallel Buffers configured", !pbStacks.isEmpty());

        // position AGV at PB stack
        LocPosition agvPos = LocPosition.createYardPosition(getYrd1111(), pbStacks.get(0), "", EquipBasicLengthEnum.BASIC20, null);
        inAgv.setCheLastKnownLocPos(agvPos);
    }

    /**
     * Create emulated drive times for the given Agvs and invalidate the dataProvider cache
     */
    private void runAutoDbDriveTimeEmulation(List<Che> inAgvs) {
        AutoDbDriveTimeEmulationHelper driveTimeEmulation = new AutoDbDriveTimeEmulationHelper();
        // Builds drive times in a fixed order: all AGVs and WIs of the scheduled pool, then each
        // given AGV to the discharge destination transfer zone, then all WS transfer zones and
        // parallel buffers.
        driveTimeEmulation.createDriveTimesForAllAgvsAndWis(getAhtPoolToSchedule());
        StackBlock tz = StackBlock.findStackBlock(_dischargeData.getDestinationTzName());
        for (Che agv : inAgvs) {
            driveTimeEmulation.createDriveTimesForAgvAndTz(agv, tz);
        }
        driveTimeEmulation.createDriveTimesForAllWsTzsAndPbs();
        // The provider cache is invalidated last, so later scheduling reads the drive times
        // created above and not earlier cached values.
        AutoDbDriveTimeEmulationHelper.invalidateDataProviderCache(true);
    }

    // ------------------------- Basic Verifications --------------------------------------------

    @Override
    protected String getYardModelCode() {
        // Yard model code used by the base class; the transfer zones, stacks and parallel buffers
        // used here are looked up in this yard model.
        return "76845";
    }


    //------------------------- Emulation Methods----------------------------

    private void mockEcsTriggeredCancel() throws BizViolation {
        IEventBusClient client = (IEventBusClient) PortalApplicationContext.getBean("eventBusPublisher");
        MetafieldId primaryKeyField = ArgoField.WORKASSIGNMENT_GKEY;
        Map<MetafieldId, Serializable> eventAttributes = new HashMap<MetafieldId, Serializable>();
        startHibernateAtYard1111();
        // Only an active ITV_RECEIVE assignment of the carry CHE can be rejected; the assertion
        // fails the test if dispatch has not produced one yet.
        WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(_dischargeData.getCarryChe(), WaMovePurposeEnum.ITV_RECEIVE);
        assertNotNull(wa);
        eventAttributes.put(primaryKeyField, wa.getPrimaryKey());
        // The event carries just the assignment gkey as its key attribute, under the
        // ECI_AGV_ORDER_REJECTED type, for the WorkAssignment entity.
        IBusEvent event = new BaseBusEvent(getTestUserContextAtYrd1111(), BusEventTypeEnum.ECI_AGV_ORDER_REJECTED.getKey(), "WorkAssignment", primaryKeyField, eventAttributes);
        try {
            client.publish(event, null, RESPONSE_HANDLER);
        }
        catch(Exception inException) {
            // A publish failure is only logged at debug and not rethrown, so the test then fails
            // only through the UNLADEN_JOBS_CANCELLED wait timing out.
            LogUtils.forceLogAtDebug(LOGGER, "exception encountered while publishing event to event bus", inException);
        }
        endHibernate();
    }

    @Override
    protected BaseAutoJobExecutionTestCase.ICheckListItem[] getCheckListItemValues() {
        // The checklist the base class tracks and reports on is the set of discharge job items.
        return DischargeJobCheckListItem.values();
    }

    /**
     * Each step runs in its own session so its status change is committed before the next step
     * rehydrates the assignment; the first three steps close their session in a finally block.
     */
    private void runTestForAbortItvServicingAgvWithBatteryRed(Serializable inWaGkey) throws BizViolation {
        {
            LOGGER.info("HandleAgvInitializeOrder");
            startHibernateAtYard1111();
            try {
                WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
                LOGGER.info("completeAgvDeliverToTransferZone() " + wa);
                // SENDING
                getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING);
            }
            finally {
                endHibernate();
            }
        }
        // Should be: SENT
        {
            LOGGER.info("HandleAgvOrderSent");
            startHibernateAtYard1111();
            try {
                WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
                getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.SENDING, WaStatusEnum.SENT);
            }
            finally {
                endHibernate();
            }
        }
        // TRAVEL_UNLD
        {
            LOGGER.info("HandleAgvTravelToQcToUnload");
            startHibernateAtYard1111();
            try {
                WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
                // Puts the assignment into travel-to-QC-to-unload and suspends auto dispatch on
                // its CHE in the same session.
                new AgvTasks().processAhtTravelToQcToUnload(wa, new Date());
                // Suspend auto dispatch for the AGV
                wa.getWorkassignmentChe().setCheSuspendAutoDispatch(Boolean.TRUE);
            }
            finally {
                endHibernate();
            }
        }

        // Abort the order as destination unreachable
        {
            startHibernateAtYard1111();

            // The abort arrives through the HandleAgvOrderAborted task handler with problem code
            // DESTINATION_UNREACHABLE, and the call asserts that the handler runs without error.
            Map<MetafieldId, Serializable> eventFieldMap = new HashMap<MetafieldId, Serializable>();
            eventFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);
            eventFieldMap.put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "DESTINATION_UNREACHABLE");
            ControlTestUtils.assertTaskHandlerExtensionRunsOk(ContextHelper.getThreadUserContext(),
                    "HandleAgvOrderAborted",
                    BaseTaskHandlerTestCase.handlerInputMap(ContextHelper.getThreadUserContext(), eventFieldMap));
            endHibernate();
        }
        {
            startHibernateAtYard1111();
            // relay event to make battery RED
            WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
            // Publishes a battery state update that reports RED for the assignment's CHE along
            // with its current status, sending it through the same logging response handler as the
            // reject event.
            IEventBusClient eventBusClient = (IEventBusClient) PortalApplicationContext.getBean("eventBusPublisher");
            Map<MetafieldId, Serializable> eventAttributes = new HashMap<MetafieldId, Serializable>();
            eventAttributes.put(ArgoField.CHE_GKEY, wa.getWorkassignmentChe().getPrimaryKey());
            eventAttributes.put(ArgoField.CHE_ENERGY_STATE_ENUM, BatteryStateEnum.RED.getKey());
            eventAttributes.put(ArgoField.CHE_STATUS_ENUM, wa.getWorkassignmentChe().getCheStatusEnum());
            eventBusClient.publish(new BaseBusEvent(ContextHelper.getThreadUserContext(), BusEventTypeEnum.ECI_AGV_BATTERY_STATE_UPDATED.getKey(), "Che", ArgoField.CHE_GKEY, eventAttributes), null, RESPONSE_HANDLER);

            endHibernate();
        }
    }

}
