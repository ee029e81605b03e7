/*
 * Integration tests that change WorkAssignment and WorkInstruction records through Hibernate at
 * yard 1111, then wait for the AutoDb ECS tables or the event bus to show what the ECI worker
 * produced. createTestForAscData and createTestForAgvOrdersData build a CHE, a WorkInstruction and
 * a WorkAssignment, and store their keys and times in the instance fields.
 * assertAutoDbDatabaseStateIsCorrect, updateWaStatusEnum and getTestWorkAssignment read those
 * fields, so one of the two create helpers has to run first in each test. Results are checked
 * either by polling SQL through waitForQueryResult or by waiting on a blocking queue of matched
 * bus events, each with a timeout. testEmptyWiContainer instead posts an ECI message straight to
 * the worker flow endpoint through the ESB client.
 */
package com.talbero.control.integration.autodb.eci;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.JmsPollingTask;
import com.talbero.control.esb.util.BusEventMatcher;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.integration.autodb.AutoDbTestCase;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EventToOrdersTransformerSaTestSuite extends AutoDbTestCase {
    private static final Logger LOGGER = Logger.getLogger(EventToOrdersTransformerSaTestSuite.class);

    static {
        // Forces DEBUG on this class's logger, so its debug output appears whatever level the log
        // configuration sets.
        LOGGER.setLevel(Level.DEBUG);
    }

    /**
     * The same name is used for the QC_WORK_QUEUE_STATUS row inserted first and for the
     * QCWQ_CONTAINER entry in the message, so the sent EMPTY status has to land on that row.
     */
    private static final String WQ_NAME = "8NF-load-21A~30316";

    /**
     * testEmptyWiContainer delivers its message synchronously to this in-VM endpoint.
     */
    private static final String AUTODB_ECI_WORKER_MESSAGE_FLOW_ENDPOINT = "vm://processAutoDbEciWorkerMessageFlowEndpoint";


    /**
     * Shared fixtures; each create helper resets its fixture inside an open session before reading
     * the CHE and WI from it.
     */
    private final BasicInterBlockJobTestData _testData = BasicInterBlockJobTestData.getTestData();
    private final BasicVesselDschOnAgvJobTestData _vesselData = BasicVesselDschOnAgvJobTestData.getDefaultData();

    private final CodeTimer _codeTimer = new CodeTimer(LOGGER);

    /**
     * Set by the create helpers and used to build SQL and load entities; they stay null until one
     * of those helpers runs.
     */
    private Long _waGkey;
    private Long _wiGkey;
    private String _cheShortName;

    /**
     * Set in setUp only when isEciInitialized reports true, and cleared in tearDown.
     */
    private boolean _isInitialized;
    /**
     * Written to the AGV carry WI by createTestForAgvOrdersData;
     * assertAutoDbDatabaseStateIsCorrect requires the agv order's pta to equal it exactly.
     */
    private Date _wiEstimatedMoveTime;


    public EventToOrdersTransformerSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Test the WA error detail
     */
    public void testOrderWaErrorDetails() throws BizViolation, InterruptedException {
        failIfNoAutoDbOrTeamsEci();
        createTestForAscData(WaStatusEnum.UNKNOWN);

        // The queue is registered before the WI is deleted and the WA saved, so an event raised by
        // that save cannot arrive unobserved.
        BlockingQueue<IBusEvent> futureEventBlockingQueueForWa = EsbTestUtils.getFutureEventBlockingQueue(getTestComponent(),
                new BusEventMatcher(BusEventTypeEnum.ECI_ASC_ORDER_PROGRESS_UPDATED.getKey()));

        // create a scenario in which A WA that can't be transformed to an orders table record.
        //  First delete the associated WI then send WA(for an ASC)
        startHibernateAtYard1111();
        WorkInstruction workInstruction = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiGkey);
        assertNotNull("WI is null", workInstruction);
        // Deleting and flushing the WI before the WA goes to SENDING means the worker finds a WA
        // with no WI, which is the case whose error details must mention "without associated WI".
        _hibernateApi.delete(workInstruction);
        _hibernateApi.flush();

        WorkAssignment workAssignment1 = WorkAssignment.hydrate(_waGkey);
        assertNotNull("cannot load test work assignment", workAssignment1);
        workAssignment1.setWorkassignmentStatusEnum(WaStatusEnum.SENDING);
        _hibernateApi.save(workAssignment1);
        endHibernate();

        // Waits up to 65000 ms; poll returns null on timeout, which fails the assertNotNull.
        ValueSource busEvent = futureEventBlockingQueueForWa.poll(65000, TimeUnit.MILLISECONDS);
        assertNotNull("expected event was not generated", busEvent);
        Object returnedErrorDetails = busEvent.getFieldValue(ArgoField.WORKASSIGNMENT_ERROR_DETAILS);
        // instanceof is also false for null, so missing error details fail here as well.
        if(!(returnedErrorDetails instanceof String)) {
            fail(String.format("returned error details(%s) is not a string", returnedErrorDetails));
        }

        final String expectedText = "without associated WI"; // part of the error text we expect to see in the result
        if(!((String) returnedErrorDetails).contains(expectedText)) {
            fail(String.format("returned error details(%s) does not contain expected text(%s)",
                    returnedErrorDetails, expectedText));
        }

        Collection<IBusEvent> extraneousBusEvents = new LinkedList<IBusEvent>();
        // drainTo takes only events already queued; any second matching event that has arrived by
        // now fails the test.
        futureEventBlockingQueueForWa.drainTo(extraneousBusEvents);
        if(!extraneousBusEvents.isEmpty())
            fail(String.format("unexpected event(s) produced: %s", extraneousBusEvents));
    }

    /**
     *  Test send cancel for pending rejection ASC WA
     */
    public void testCancelAcceptedForPendingRejectionAscWaWithNoOrder() throws BizViolation, InterruptedException {
        failIfNoAutoDbOrTeamsEci();
        createTestForAscData(WaStatusEnum.UNKNOWN);

        startHibernateAtYard1111();
        WorkAssignment workAssignment = getTestWorkAssignment();
        workAssignment.setWorkassignmentStatusEnum(WaStatusEnum.SENDING);
        _hibernateApi.save(workAssignment);
        endHibernate();

        // Stage one: with the WI still linked, SENDING has to yield exactly one ENTERED asc_orders
        // row; truncating afterwards leaves the later cancel with no order row to act on.
        Collection orderList = getAutoDbEciTestMethods().waitForQueryResult(
                String.format("select * from asc_orders where wa_ref = %s and status='%s'", _waGkey, "ENTERED"), WAIT_TIME);
        assertTrue("there is not any asc_orders record", orderList.size() == 1);

        // delete all the raws of the asc_orders
        getAutoDbEciTestMethods().truncateDbEcsTables("asc_orders");

        // Registered after the truncation and before the rejection, so only an event caused by the
        // rejection is expected here.
        BlockingQueue<IBusEvent> futureEventBlockingQueueForWa = EsbTestUtils.getFutureEventBlockingQueue(getTestComponent(),
                new BusEventMatcher(BusEventTypeEnum.ECI_ASC_ORDER_CANCEL_ACCEPTED.getKey()));

        // create a scenario in which A WA has no orders table record.
        //  First delete the associated WI then set the WA(for an ASC) to PENDING_REJECTION
        startHibernateAtYard1111();
        WorkInstruction workInstruction = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiGkey);
        assertNotNull("WI is null", workInstruction);
        _hibernateApi.delete(workInstruction);
        _hibernateApi.flush();

        // getTestWorkAssignment calls HibernateApi.getInstance().get, so it needs the session
        // opened just above.
        WorkAssignment workAssignment1 = getTestWorkAssignment();
        workAssignment1.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_REJECTION);
        _hibernateApi.save(workAssignment1);
        endHibernate();

        // The test passes if an ECI_ASC_ORDER_CANCEL_ACCEPTED event arrives within 65000 ms, even
        // though no asc_orders row or WI exists.
        IBusEvent busEvent = futureEventBlockingQueueForWa.poll(65000, TimeUnit.MILLISECONDS);
        assertNotNull("there is not any event", busEvent);
    }

    /**
     *  Test send cancel for pending rejection AGV WA
     */
    public void testCancelAcceptedForPendingRejectionAgvWaWithNoOrder() throws BizViolation, InterruptedException {
        failIfNoAutoDbOrTeamsEci();
        createTestForAgvOrdersData();

        startHibernateAtYard1111();
        WorkAssignment workAssignment = getTestWorkAssignment();
        workAssignment.setWorkassignmentStatusEnum(WaStatusEnum.SENDING);
        _hibernateApi.save(workAssignment);
        endHibernate();

        // This is the same two-stage flow as the ASC test, run against agv_orders: exactly one
        // ENTERED row first, then the table is truncated.
        Collection orderList = getAutoDbEciTestMethods().waitForQueryResult(
                String.format("select * from agv_orders where wa_ref = %s and status='%s'", _waGkey, "ENTERED"), WAIT_TIME);
        assertTrue("there is not any agv_orders record", orderList.size() == 1);

        // delete all the raws of the agv_orders
        getAutoDbEciTestMethods().truncateDbEcsTables("agv_orders");

        BlockingQueue<IBusEvent> futureEventBlockingQueueForWa = EsbTestUtils.getFutureEventBlockingQueue(getTestComponent(),
                new BusEventMatcher(BusEventTypeEnum.ECI_AGV_ORDER_CANCEL_ACCEPTED.getKey()));

        // create a scenario in which A WA has no orders table record.
        //  First delete the associated WI then set the WA(for an AGV) to PENDING_REJECTION
        startHibernateAtYard1111();
        WorkInstruction workInstruction = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiGkey);
        assertNotNull("WI is null", workInstruction);
        _hibernateApi.delete(workInstruction);
        _hibernateApi.flush();

        WorkAssignment workAssignment1 = getTestWorkAssignment();
        workAssignment1.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_REJECTION);
        _hibernateApi.save(workAssignment1);
        endHibernate();

       // The test expects an ECI_AGV_ORDER_CANCEL_ACCEPTED event within 65000 ms, with no order
       // row present.
       IBusEvent busEvent = futureEventBlockingQueueForWa.poll(65000, TimeUnit.MILLISECONDS);
       assertNotNull("there is not any event", busEvent);
    }

    /**
     * Test transform event to ASC order fof SENDING WAs
     */
    public void testTransformerForAscOrderAndWi() throws BizViolation, InterruptedException {
        failIfNoAutoDbOrTeamsEci();

        // SENDING is set in the same session that links the WI, so no separate status update is
        // needed before checking for an ENTERED order.
        createTestForAscData(WaStatusEnum.SENDING);

        // ENTERED is input status for ASC
        assertAutoDbDatabaseStateIsCorrect(CheKindEnum.ASC, "ENTERED");

        LOGGER.debug("Test finished");
    }

    /**
     * Test Empty WI Container
     */
    public void testEmptyWiContainer() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();
        // Both tables start empty, so the final check can expect no WORK_INSTRUCTION_STATUS row at
        // all.
        getAutoDbEciTestMethods().truncateDbEcsTables("WORK_INSTRUCTION_STATUS", "QC_WORK_QUEUE_STATUS");

        final String sqlQcWqStatus = "select * from QC_WORK_QUEUE_STATUS where WORK_QUEUE = '%s' and WQ_STATUS = '%s'";
        insertIntoQcWqStatusAutoDb(WQ_NAME, "WORKING");
        AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
        // The WORKING row must exist before the message is sent, so that finding EMPTY later shows
        // the message updated it.
        autodbEciTestMethods.assertNonEmptyResult(String.format(sqlQcWqStatus, WQ_NAME, "WORKING"), WAIT_TIME);

        List<Map<String, ?>> eciQcWorkQueueStatusList =
                Collections.singletonList(ImmutableMap.of("WORKQUEUE", WQ_NAME, "WQSTATUS", "EMPTY"));

        // WI_CONTAINER holds one empty map; the last assertion checks that this entry writes no WI
        // status row.
        final EciMessageMutator eciMessageMutator = new EciMessageMutator()
                .setEciMessageField("eciAdapterId", getAutoDbEciAdapterId())
                .setEciMessageField("AGVORD_ORDERVERSION", 1)
                .setEciMessageField("AGVORD_COMMANDVERSION", 0)
                .setEciMessageField("WI_CONTAINER", Collections.singletonList(Collections.emptyMap()))
                .setEciMessageField("QCWQ_CONTAINER", eciQcWorkQueueStatusList)
                .setEciMessageField("AGVORD_WAREF", 3)
                .setEciMessageField("AGVORD_CHEID", "agv01")
                .setEciMessageField("AGVORD_STATUS", "WORKING")
                .setEciMessageField("AGVORD_AGVORDERTYPE", "RECEIVE");

        final EciMessageMutator eciOrderMessageMutator = new EciMessageMutator(eciMessageMutator.getEciMessage());
        eciOrderMessageMutator.setEciMessageType("agv_orders");

        final IESBClient esbClient = (IESBClient)Roastery.getBean("esbClient");
        // The notification is sent synchronously, and the following query still waits up to
        // WAIT_TIME for the EMPTY status.
        esbClient.sendSynchronousNotification(EsbConfigurationTypeEnum.CONTROL,
                AUTODB_ECI_WORKER_MESSAGE_FLOW_ENDPOINT,
                eciMessageMutator.getEciMessage());

        autodbEciTestMethods.assertNonEmptyResult(String.format(sqlQcWqStatus, WQ_NAME, "EMPTY"), WAIT_TIME);

        // Passes a 10000 ms limit instead of WAIT_TIME for the WI status table truncated at the
        // start.
        autodbEciTestMethods.assertEmptyResult("select * from WORK_INSTRUCTION_STATUS", 10000);
    }


    /**
     * Test rejection order way: send command with agv complete and send order with PendingRejection
     * Simulate the case that in AGV db there is a record that status is COMPLETE.
     */
    public void testAgvOrderRejectedForCompleteCommand() throws BizViolation, InterruptedException {
        failIfNoAutoDbOrTeamsEci();
        // Raises JmsPollingTask logging to TRACE for this test.
        LogUtils.setLogLevel(JmsPollingTask.class, Level.TRACE);
        createTestForAgvOrdersData();
        // Besides saving SENDING, updateWaStatusEnum dispatches the carry WI in a second session.
        updateWaStatusEnum(WaStatusEnum.SENDING);
        assertAutoDbDatabaseStateIsCorrect(CheKindEnum.AGV, "ENTERED");

        AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
        EcsDbDatabaseHelper dbHelper = autodbEciTestMethods.getDatabaseHelper();
        insertAnAgvCommandsRecord(dbHelper, _cheShortName, 1L);

        //complete
        updateAgvCommandsStatus(dbHelper, "COMPLETE");
        // The order has to stay ENTERED, with a problem description that matches this LIKE
        // pattern, after the command is marked COMPLETE.
        assertAgvOrders(_waGkey, "null qc_reference_id_1%", "ENTERED");

        // reject
        updateWaStatusEnum(WaStatusEnum.PENDING_REJECTION);
        assertAutoDbDatabaseStateIsCorrect(CheKindEnum.AGV, "CANCELED");
        LOGGER.debug("Test finished");
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // resetWorkflowRulesArtifacts runs before each test, after the base setup.
        resetWorkflowRulesArtifacts();

        _codeTimer.report("BEGIN test: " + getName());
        if (isEciInitialized()) {
            _isInitialized = true;
        }
    }

    @Override
    protected void tearDown() throws Exception {
        _isInitialized = false;
        super.tearDown();
    }


    @NotNull
    private WorkAssignment getTestWorkAssignment() {
        // Uses get with the stored key and throws NullPointerException with the formatted message
        // when no row exists; the caller must already have a session open.
        return Preconditions.checkNotNull(
                (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, _waGkey),
                "can't hydrate WA(%s)", _waGkey);
    }

    private void assertAutoDbDatabaseStateIsCorrect(@NotNull CheKindEnum inCheKindEnum, @NotNull String inExpectedOrderStatus) {

        // The session is held only while the CHE name and container id are read, before any
        // polling starts.
        startHibernateAtYard1111();

        String cheShortName = _cheShortName;
        String containerId = _testData.getUnitId();
        endHibernate();

        String selectStmt;
        // AGV rows are matched on WA, CHE and status, while ASC rows must also carry the unit's
        // container id and ORDER_VERSION 1.
        if (CheKindEnum.AGV.equals(inCheKindEnum)) {
            selectStmt = String.format(
                    "select * from AGV_ORDERS where WA_REF = %s and CHE_ID = '%s' and STATUS = '%s'",
                    _waGkey,
                    cheShortName,
                    inExpectedOrderStatus);
        } else if (CheKindEnum.ASC.equals((inCheKindEnum))) {
            selectStmt = String.format(
                    "select * from ASC_ORDERS where WA_REF = %s and CHE_ID = '%s' and STATUS = '%s' and CONTAINER_ID = '%s' and ORDER_VERSION = 1",
                    _waGkey,
                    cheShortName,
                    inExpectedOrderStatus,
                    containerId);
        } else {
            //CHE kind is not valid
            fail(String.format("unsupported CHE kind(%s)", inCheKindEnum));
            // fail throws, but the return is still needed so the compiler sees selectStmt as
            // definitely assigned on every path that reaches the query.
            return;
        }

        List orderList = getAutoDbEciTestMethods().waitForQueryResult(selectStmt, WAIT_TIME);

        assertNotNull(orderList);

        assertTrue("insertion failed", orderList.size() == 1);

        if (CheKindEnum.AGV.equals(inCheKindEnum)) {
            // test that pta should be updated to WI's estimatedmovetime
            // which is "current" date(not the same value of WA's estimatedmovetime)
            @SuppressWarnings("unchecked") Map<String, Object> entry = (Map<String, Object>) orderList.get(0);
            Date pta = (Date) entry.get("pta");
            // Only AGV runs read `_wiEstimatedMoveTime`, and only createTestForAgvOrdersData sets
            // it; compareTo of 0 requires the same millisecond value.
            assertTrue("PTA is not equal", _wiEstimatedMoveTime.compareTo(pta) == 0);
        }
        // Both CHE kinds must also produce exactly one WORK_INSTRUCTION_STATUS row for the WI.
        String selectForWI = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF = %s", _wiGkey);
        Collection wiList = getAutoDbEciTestMethods().waitForQueryResult(selectForWI, WAIT_TIME);
        assertEquals("updating into WORK_INSTRUCTION_STATUS failed", 1, wiList.size());

    }

    private void createTestForAgvOrdersData() throws BizViolation {
        startHibernateAtYard1111();
        _vesselData.reset();
        Che che = _vesselData.getCarryChe();
        assertNotNull("che is null.", che);
        _cheShortName = che.getCheShortName();

        WorkInstruction workInstruction = _vesselData.getCarryWi();
        assertNotNull("WI is null", workInstruction);
        _wiGkey = workInstruction.getWiGkey();
        WorkAssignment workAssignment = WorkAssignment.create(che);
        assertNotNull("WA could not be created for Che: " + che.getCheShortName(), workAssignment);

        _waGkey = workAssignment.getWorkassignmentGkey();
        // AGV work is linked through the ITV work assignment, whereas the ASC helper uses
        // updateWiCheWorkAssignment.
        workInstruction.updateWiItvWorkAssignment(workAssignment);
        // The current time becomes the WI's estimated move time, so the expected pta differs from
        // the WA's own estimate.
        _wiEstimatedMoveTime = Calendar.getInstance().getTime();
        workInstruction.setEstimatedMoveTime(_wiEstimatedMoveTime);

        _hibernateApi.save(workInstruction);
        endHibernate();
    }

    private void updateWaStatusEnum(@NotNull WaStatusEnum inWaStatus) throws BizViolation {
        startHibernateAtYard1111();
        WorkAssignment workAssignment = WorkAssignment.hydrate(_waGkey);
        assertNotNull("workAssignment is null", workAssignment);
        workAssignment.setWorkassignmentStatusEnum(inWaStatus);
        _hibernateApi.save(workAssignment);
        endHibernate();

        // The dispatch runs in its own session after the status save has been committed, and only
        // for SENDING.
        startHibernateAtYard1111();
        if (WaStatusEnum.SENDING == inWaStatus) {
            _vesselData.dispatchCarryWi();
        }
        endHibernate();
    }

    private void createTestForAscData(@NotNull WaStatusEnum inWaStatusEnum) throws BizViolation {
        startHibernateAtYard1111();
        _testData.reset(true);
        Che che = _testData.getFetchChe();

        assertNotNull("che is null", che);
        _cheShortName = che.getCheShortName();

        // Plans a yard move of the test unit to the fixture's destination, which produces the WI
        // the WA is linked to.
        WorkInstruction workInstruction = ControlTestUtils.planUnitYardMove(_testData.getUyv(), _testData.getDestination());
        assertNotNull("WI is null", workInstruction);
        _wiGkey = workInstruction.getWiGkey();

        WorkAssignment workAssignment = WorkAssignment.create(che);
        assertNotNull("WA could not be created for Che: " + che.getCheShortName(), workAssignment);

        _waGkey = workAssignment.getWorkassignmentGkey();

        workInstruction.updateWiCheWorkAssignment(workAssignment);
        _hibernateApi.save(workInstruction);
        // The status is set after the WI link is saved, in the same session, so a SENDING WA
        // already has its WI.
        workAssignment.setWorkassignmentStatusEnum(inWaStatusEnum);
        _hibernateApi.save(workAssignment);

        endHibernate();
    }


    private void assertAgvOrders(@NotNull Long inWaGkey, @Nullable String inProblemDescription, @Nullable String inStatus) {

        String sqlAgvOrder;
        // When no problem description is given, only WA_REF is matched and inStatus is ignored.
        if(inProblemDescription == null) { // null, just query WA_REF
            sqlAgvOrder = String.format("select order_gkey from agv_orders where wa_ref='%s'",
                    inWaGkey);
        }
        else { // non-null, also query problem description and status
            // inProblemDescription is used as a LIKE pattern, so callers put their own % wildcards
            // in it.
            sqlAgvOrder = String.format("select order_gkey from agv_orders where wa_ref='%s' and problem_description like '%s' and status='%s'",
                    inWaGkey, inProblemDescription, inStatus);
        }

        @SuppressWarnings("rawtypes") final List agvOrdersList = getAutoDbEciTestMethods().waitForQueryResult(sqlAgvOrder, WAIT_TIME, 1);

        assertNotNull(sqlAgvOrder, agvOrdersList);
        assertTrue(sqlAgvOrder, !agvOrdersList.isEmpty());
        assertNotNull(sqlAgvOrder, agvOrdersList.get(0));

    }

    private void updateAgvCommandsStatus(@NotNull EcsDbDatabaseHelper inDbHelper, @NotNull String inStatus) {
        // Only rows with order_gkey=1 are updated, but the check below accepts any agv_commands
        // row that has the status.
        inDbHelper.execute(String.format("update agv_commands set status='%s' where order_gkey=1",inStatus));

        final String sqlAgvCommand = String.format("select * from agv_commands where status='%s'",
                inStatus);

        @SuppressWarnings("rawtypes") List agvCommandsList = getAutoDbEciTestMethods().waitForQueryResult(sqlAgvCommand, WAIT_TIME, 1);

        assertNotNull(agvCommandsList);
        assertTrue(!agvCommandsList.isEmpty());
        assertNotNull(agvCommandsList.get(0));
    }

}
