package com.talbero.control.esb.autodb.transformers;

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
import com.talbero.control.esb.util.BusEventMatcher;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.eventbus.processors.AutoDbTestCase;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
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

/**
 * Tests for the AutoDB event to orders transformer.
 */
public class EventToOrdersTransformerSaTestSuite extends AutoDbTestCase {

    public EventToOrdersTransformerSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    /*
    Create the test data so that only WA is generated and not an Agv or Asc order.
    This forces the scenario where ECI generates WA_ERROR event.
     */
    @SuppressWarnings("unused")
    public void testOrderWaErrorDetails() throws BizViolation, InterruptedException {

        if (!_isInitialized) {
            LOGGER.debug("Skipping test");
            return;
        }
        //for Asc
        createTestForAscData(WaStatusEnum.UNKNOWN);
        // Subscribe before the WI is deleted and the status changes, so an event published by that
        // change cannot be missed.
        BlockingQueue<IBusEvent> futureEventBlockingQueueForWa = EsbTestUtils.getFutureEventBlockingQueue(getTestComponent(),
                new BusEventMatcher(BusEventTypeEnum.ECI_ASC_ORDER_PROGRESS_UPDATED.getKey()));

        //delete the WI
        startHibernateAtYard1111();
        // The WI is deleted and flushed before the WA goes to SENDING, so the WA has no associated
        // WI when the change is seen; the error text checked below relies on that.
        WorkInstruction workInstruction = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiGkey);
        assertNotNull("WI is null", workInstruction);
        _hibernateApi.delete(workInstruction);
        _hibernateApi.flush();

        //change the wa status to SENDING
        WorkAssignment workAssignment = WorkAssignment.hydrate(_waGkey);
        assertNotNull("cannot load test work assignment", workAssignment);
        workAssignment.setWorkassignmentStatusEnum(WaStatusEnum.SENDING);
        _hibernateApi.save(workAssignment);
        endHibernate();

        //see if the future blocking queue gets an event.
        ValueSource busEventForWa = futureEventBlockingQueueForWa.poll(WAIT_TIME, TimeUnit.MILLISECONDS);
        // poll returns null once WAIT_TIME (65000 ms) passes with no matching event.
        assertNotNull("expected event was not generated", busEventForWa);
        Object errorDetails = busEventForWa.getFieldValue(ArgoField.WORKASSIGNMENT_ERROR_DETAILS);
        // The instanceof test also fails on null error details, and it lets the cast in the next
        // check go through.
        if (!(errorDetails instanceof String)) {
            fail(String.format("returned error details(%s) is not a string", errorDetails));
        }
        // A substring match, so any wording around this phrase is accepted.
        String MISSING_WI_ERROR_DETAILS = "without associated WI";
        if (!((String) errorDetails).contains(MISSING_WI_ERROR_DETAILS)) {
            fail(String.format("returned error details(%s) does not contain expected text(%s)", errorDetails,
                    MISSING_WI_ERROR_DETAILS));
        }

        // Ensure no extraneous messages were sent
        Collection<IBusEvent> otherEvents = new LinkedList<>();
        // drainTo does not block, so only events already queued at this point are counted;
        // anything left beyond the one polled event fails the test.
        futureEventBlockingQueueForWa.drainTo(otherEvents);
        if (!otherEvents.isEmpty()) {
            fail(String.format("unexpected event(s) produced: %s", otherEvents));
        }
    }

    /*
    Test how transformer reacts when WA status changes to "PENDING REJECTION" and there is no order
    related to that WA in the autodb database
     */
    @SuppressWarnings("unused")
    public void testCancelAcceptedForPendingRejectionAscWaWithNoOrder() throws BizViolation, InterruptedException {
        if (!_isInitialized) {
            LOGGER.debug("Skipping test");
            return;
        }

        //create asc WA and wi
        createTestForAscData(WaStatusEnum.UNKNOWN);

        //change the wa status to SENDING to ensure that asc order of this
        //specific Wi was created in the autodb database
        startHibernateAtYard1111();
        // Loaded through getTestWorkAssignment, which fails with the WA gkey in its message if the
        // row cannot be found.
        WorkAssignment workAssignment1 = getTestWorkAssignment();
        workAssignment1.setWorkassignmentStatusEnum(WaStatusEnum.SENDING);
        _hibernateApi.save(workAssignment1);
        endHibernate();

        //wait and ensure to create a asc order
        Collection orderList = getAutoDbEciTestMethods()
                .waitForQueryResult(String.format("select * from asc_orders where wa_ref = %s and status='%s'",
                        _waGkey, "ENTERED"), WAIT_TIME);
        // Exactly one ENTERED order must exist for this WA before the table is truncated; the
        // truncation then makes the cancel below run against a WA with no order.
        assertTrue("there is not any asc_orders record", orderList.size() == 1);

        //delete ASC_ORDERS and its items from database
        getAutoDbEciTestMethods().truncateDbEcsTables("asc_orders");

        //subscribe future event bus for cancel accepted destination asc
        BlockingQueue<IBusEvent> futureEventBlockingQueueForWa = EsbTestUtils.getFutureEventBlockingQueue(getTestComponent(),
                new BusEventMatcher(BusEventTypeEnum.ECI_ASC_ORDER_CANCEL_ACCEPTED.getKey()));

        //delete the specific Wi to simulate the rejection
        startHibernateAtYard1111();
        // The WI is deleted in the same session that moves the WA to PENDING_REJECTION, and the
        // queue was subscribed only after the truncation.
        WorkInstruction workInstruction = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiGkey);
        assertNotNull("WI is null", workInstruction);
        _hibernateApi.delete(workInstruction);
        _hibernateApi.flush();

        //change the wa status to PENDING_REJECTION
        WorkAssignment workAssignment2 = getTestWorkAssignment();
        workAssignment2.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_REJECTION);
        _hibernateApi.save(workAssignment2);
        endHibernate();

        //see if the future blocking queue gets an event.
        IBusEvent busEventForWa = futureEventBlockingQueueForWa.poll(WAIT_TIME, TimeUnit.MILLISECONDS);
        // Only the arrival of a cancel-accepted event is checked, not its fields.
        assertNotNull("there is not any event", busEventForWa);
    }

    /*
    Test how transformer reacts when WA status changes to "PENDING REJECTION" and there is no order
    related to that WA in the autodb database
     */
    @SuppressWarnings("unused")
    public void testCancelAcceptedForPendingRejectionAgvWaWithNoOrder() throws BizViolation, InterruptedException {
        if (!_isInitialized) {
            LOGGER.debug("Skipping test");
            return;
        }

        //create agv wa and wi
        createTestForAgvOrdersData();

        //change the wa status to SENDING to ensure that agv order of this
        //specific Wi was created in the autodb database
        startHibernateAtYard1111();
        WorkAssignment workAssignment1 = getTestWorkAssignment();
        workAssignment1.setWorkassignmentStatusEnum(WaStatusEnum.SENDING);
        _hibernateApi.save(workAssignment1);
        endHibernate();

        //wait and ensure to create a agv order
        Collection orderList = getAutoDbEciTestMethods()
                .waitForQueryResult(String.format("select * from agv_orders where wa_ref = %s and status='%s'",
                        _waGkey, "ENTERED"), WAIT_TIME);
        assertTrue("there is not any agv_orders record", orderList.size() == 1);

        //delete AGV_ORDERS and its items from database
        getAutoDbEciTestMethods().truncateDbEcsTables("agv_orders");

        //subscribe future event bus for cancel accepted destination agv
        BlockingQueue<IBusEvent> futureEventBlockingQueueForWa = EsbTestUtils.getFutureEventBlockingQueue(getTestComponent(),
                new BusEventMatcher(BusEventTypeEnum.ECI_AGV_ORDER_CANCEL_ACCEPTED.getKey()));

        //delete the specific Wi to simulate the rejection
        startHibernateAtYard1111();
        WorkInstruction workInstruction = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, _wiGkey);
        assertNotNull("WI is null", workInstruction);
        _hibernateApi.delete(workInstruction);
        _hibernateApi.flush();

        //change the wa status to PENDING_REJECTION
        WorkAssignment workAssignment2 = getTestWorkAssignment();
        workAssignment2.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_REJECTION);
        _hibernateApi.save(workAssignment2);
        endHibernate();

        //see if the future blocking queue gets an event.
        IBusEvent busEventForWa = futureEventBlockingQueueForWa.poll(WAIT_TIME, TimeUnit.MILLISECONDS);
        // Only the arrival of a cancel-accepted event is checked, not its fields.
        assertNotNull("there is not any event", busEventForWa);
    }

    /**
     * The WA is created directly in SENDING, so the order should be generated without a separate
     * status change.
     */
    @SuppressWarnings("unused")
    public void testTransformerForAscOrderAndWi() throws BizViolation, InterruptedException {
        if (!_isInitialized) {
            LOGGER.debug("Skipping test");
            return;
        }
        createTestForAscData(WaStatusEnum.SENDING);
        assertAutoDbDatabaseStateIsCorrect(CheKindEnum.ASC, "ENTERED");
        LOGGER.debug("Test finished");
    }

    /**
     * Ensures the status of the qc work queue is set to 'EMPTY' for the specified queue and that no WI status
     * is written when the WI container of the message is empty.
     */
    @SuppressWarnings({"unused", "unchecked"})
    public void testEmptyWiContainer() throws BizViolation {

        if (!_isInitialized) {
            LOGGER.debug("Skipping test");
            return;
        }

        //Truncate the QC_WORK_QUEUE_STATUS and WORK_INSTRUCTION_STATUS tables
        getAutoDbEciTestMethods().truncateDbEcsTables("WORK_INSTRUCTION_STATUS", "QC_WORK_QUEUE_STATUS");

        //Create a record to QC_WORK_QUEUE_STATUS table for the queue that is going to be tested
        insertIntoQcWqStatusAutoDb(WQ_NAME, "WORKING");
        AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();

        //Wait and assert if the record is insert into the table
        String selectWqAutoDb = "select * from QC_WORK_QUEUE_STATUS where WORK_QUEUE = '%s' and WQ_STATUS = '%s'";
        String executedQuery = String.format(selectWqAutoDb, WQ_NAME, "WORKING");
        // The WORKING row must be visible before the message is sent, so the later EMPTY check
        // shows a change made by this message.
        autodbEciTestMethods.assertNonEmptyResult(executedQuery, WAIT_TIME);

        //Create an eci message, mutate its fields accordingly and send for test
        List<Map<String, String>> qcWorkqueueStatusInfo = Collections.singletonList(ImmutableMap.of(
                "WORKQUEUE", WQ_NAME,
                "WQSTATUS", "EMPTY"));
        // WI_CONTAINER holds one empty map; the test expects that to write no
        // WORK_INSTRUCTION_STATUS row.
        EciMessageMutator message = new EciMessageMutator()
                .setEciMessageField("eciAdapterId", getAutoDbEciAdapterId())
                .setEciMessageField("AGVORD_ORDERVERSION", 1)
                .setEciMessageField("AGVORD_COMMANDVERSION", 0)
                .setEciMessageField("WI_CONTAINER", Collections.singletonList(Collections.emptyMap()))
                .setEciMessageField("QCWQ_CONTAINER", qcWorkqueueStatusInfo)
                .setEciMessageField("AGVORD_WAREF", 3)
                .setEciMessageField("AGVORD_CHEID", "agv01")
                .setEciMessageField("AGVORD_STATUS", "WORKING")
                .setEciMessageField("AGVORD_AGVORDERTYPE", "RECEIVE");
        new EciMessageMutator(message.getEciMessage()).setEciMessageType("agv_orders");

        //Send the new message to the queue for test
        IESBClient esbClient = (IESBClient) Roastery.getBean("esbClient");
        esbClient.sendSynchronousNotification(EsbConfigurationTypeEnum.CONTROL,
                AUTODB_ECI_WORKER_MESSAGE_FLOW_ENDPOINT, message.getEciMessage());

        //Wait and assert that status of queue 'WQ_NAME' is 'EMPTY' and wi_container for queue has not been written
        executedQuery = String.format(selectWqAutoDb, WQ_NAME, "EMPTY");
        autodbEciTestMethods.assertNonEmptyResult(executedQuery, WAIT_TIME);
        // WORK_INSTRUCTION_STATUS was truncated at the start, so any row found here comes from
        // this message. The wait is 10000 ms, shorter than WAIT_TIME.
        autodbEciTestMethods.assertEmptyResult("select * from WORK_INSTRUCTION_STATUS", 10000L);
    }

    /*
    Completes the agv command of an entered agv order, then moves the WA to PENDING_REJECTION
    and expects the agv order to be canceled.
     */
    @SuppressWarnings("unused")
    public void testAgvOrderRejectedForCompleteCommand() throws BizViolation, InterruptedException {
        if (!_isInitialized) {
            LOGGER.debug("Skipping test");
            return;
        }
        createTestForAgvOrdersData();
        // For SENDING this also dispatches the carry WI, in a second session.
        updateWaStatusEnum(WaStatusEnum.SENDING);
        assertAutoDbDatabaseStateIsCorrect(CheKindEnum.AGV, "ENTERED");

        AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
        EcsDbDatabaseHelper dbHelper = autodbEciTestMethods.getDatabaseHelper();
        // The command row uses order_gkey 1; updateAgvCommandsStatus updates that same key.
        insertAnAgvCommandsRecord(dbHelper);
        updateAgvCommandsStatus(dbHelper, "COMPLETE");
        // A LIKE pattern: the trailing % matches any problem description starting with this text.
        // Status is checked only because a description is given.
        assertAgvOrders(_waGkey, "null qc_reference_id_1%", "ENTERED");

        // After the command is COMPLETE, PENDING_REJECTION is expected to move the order to
        // CANCELED.
        updateWaStatusEnum(WaStatusEnum.PENDING_REJECTION);
        assertAutoDbDatabaseStateIsCorrect(CheKindEnum.AGV, "CANCELED");
        LOGGER.debug("Test finished");
    }


    private static final String WQ_NAME = "8NF-load-21A~30316";
    private static final String AUTODB_ECI_WORKER_MESSAGE_FLOW_ENDPOINT = "vm://processAutoDbEciWorkerMessageFlowEndpoint";
    private static final Logger LOGGER = Logger.getLogger(EventToOrdersTransformerSaTestSuite.class);

    @Override
    protected void setUp() throws Exception {
        super.setUp();

        resetWorkflowRulesArtifacts();
        _codeTimer.report("BEGIN test: " + getName());
        // Tests skip and pass silently unless ECI reports initialized here.
        if (isEciInitialized()) {
            _isInitialized = true;
        }
    }

    @Override
    protected void tearDown() throws Exception {
        // Reset so the next test's setUp decides again.
        _isInitialized = false;
        super.tearDown();
    }

     @NotNull
     private WorkAssignment getTestWorkAssignment() {
        // Guava's checkNotNull throws NullPointerException with the formatted message when the WA
        // is missing.
        return Preconditions.checkNotNull((WorkAssignment)
                        HibernateApi.getInstance().get(WorkAssignment.class, _waGkey),
                "can't hydrate WA(%s)", _waGkey);
    }

     /**
      * Poll the database for entries matching an expected type and expected status. If no entries are found before the
      * time, out the fail() method is called, forcing the test to fail with a diagnostic message. If any entries are
      * found and the size==1, the method returns; otherwise, fail with diagnostic message.
      *
      * @param inCheKindEnum     CHE kind of the order to be evaluated
      * @param inExpectedOrderStatus The expected order status
      */
     private void assertAutoDbDatabaseStateIsCorrect(@NotNull CheKindEnum inCheKindEnum,
                                                     @NotNull String inExpectedOrderStatus) {

         startHibernateAtYard1111();

         // Values are copied into locals while the session is open; the queries below run after it
         // ends.
         final String cheShortName = _cheShortName;
         final String containerId = _testData.getUnitId();

         endHibernate();
         String selectStmt;

         // The ASC query also matches the container id and ORDER_VERSION 1; the AGV query matches
         // only WA, CHE and status.
         if (CheKindEnum.AGV.equals(inCheKindEnum)) {
             selectStmt = String.format(
                     "select * from AGV_ORDERS where WA_REF = %s and CHE_ID = '%s' and STATUS = '%s'",
                     _waGkey, cheShortName, inExpectedOrderStatus);
         } else if (CheKindEnum.ASC.equals(inCheKindEnum)) {
             selectStmt = String.format(
                     "select * from ASC_ORDERS where WA_REF = %s and CHE_ID = '%s' and STATUS = '%s' and CONTAINER_ID = '%s' and ORDER_VERSION = 1",
                     _waGkey, cheShortName, inExpectedOrderStatus, containerId);
         } else {
             // fail() throws, but the compiler cannot see that; the return keeps selectStmt
             // definitely assigned for the query below.
             fail(String.format("unsupported CHE kind(%s)", inCheKindEnum));
             return;
         }

         List orderList = getAutoDbEciTestMethods().waitForQueryResult(selectStmt, WAIT_TIME);
         assertNotNull(orderList);
         // Exactly one matching order is required; a duplicate fails as well as none.
         assertTrue("insertion failed", orderList.size() == 1);

         if (CheKindEnum.AGV.equals(inCheKindEnum)) {
             final Map entry = (Map) orderList.get(0);
             final Date pta = (Date) entry.get("pta");
             // Date.compareTo returns 0 only when the WI estimated move time equals the stored
             // pta, so differing times fail this check.
             assertTrue("PTA is not equal", _wiEstimatedMoveTime.compareTo(pta) == 0);
         }

         // Both CHE kinds must also produce exactly one WI status row for the test WI.
         final String selectForWI = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF = %s", _wiGkey);
         Collection wiList = getAutoDbEciTestMethods().waitForQueryResult(selectForWI,
                  WAIT_TIME);
         assertEquals("updating into WORK_INSTRUCTION_STATUS failed", 1, wiList.size());

     }


    /**
   * Sets up test {@link BasicVesselDschOnAgvJobTestData} data for AGV_ORDERS
     */
    private void createTestForAgvOrdersData() throws BizViolation {
        startHibernateAtYard1111();
        // The shared vessel data is reset so each test starts from the same carry CHE and WI.
        _vesselData.reset();

        final Che che = _vesselData.getCarryChe();
        assertNotNull("che is null.", che);
        _cheShortName = che.getCheShortName();

        WorkInstruction workInstruction = _vesselData.getCarryWi();
        assertNotNull("WI is null",workInstruction);
        _wiGkey = workInstruction.getWiGkey();

        WorkAssignment workAssignment = WorkAssignment.create(che);
        assertNotNull("WA could not be created for Che: " + che.getCheShortName(), workAssignment);
        _waGkey = workAssignment.getWorkassignmentGkey();

        // AGV data links the WI through its ITV work assignment; the ASC data below uses the CHE
        // work assignment.
        workInstruction.updateWiItvWorkAssignment(workAssignment);

        // Kept in a field so the pta of the generated AGV order can be compared against it.
        _wiEstimatedMoveTime = Calendar.getInstance().getTime();
        workInstruction.setEstimatedMoveTime(_wiEstimatedMoveTime);

        _hibernateApi.save(workInstruction);
        endHibernate();

    }

        /**
     * Sets the work assignment status for the current test and, for SENDING, transacts a call to
     * {@link BasicVesselDschOnAgvJobTestData#dispatchCarryWi()}
     */
    private void updateWaStatusEnum(@NotNull final WaStatusEnum inWaStatus) throws BizViolation {
        // The status change and its session end first. Only SENDING then dispatches the carry WI,
        // in a separate session.
        startHibernateAtYard1111();
        WorkAssignment workAssignment = WorkAssignment.hydrate(_waGkey);
        assertNotNull("workAssignment is null", workAssignment);
        workAssignment.setWorkassignmentStatusEnum(inWaStatus);
        _hibernateApi.save(workAssignment);
        endHibernate();
        
        startHibernateAtYard1111();
        if (WaStatusEnum.SENDING == inWaStatus) {
            _vesselData.dispatchCarryWi();
        }
        endHibernate();
    }


    /**
   * Sets up test {@link BasicInterBlockJobTestData} data for ASC_ORDERS
     */
    private void createTestForAscData(@NotNull final WaStatusEnum inWaStatusEnum) throws BizViolation {

        startHibernateAtYard1111();
        // The shared inter-block data is reset before a new yard move WI is planned for its unit.
        _testData.reset(true);

        final Che che = _testData.getFetchChe();
        assertNotNull("che is null", che);
        _cheShortName = che.getCheShortName();
        WorkInstruction workInstruction = ControlTestUtils.planUnitYardMove(_testData.getUyv(), _testData.getDestination());
        assertNotNull("WI is null",workInstruction);
        _wiGkey = workInstruction.getWiGkey();

        WorkAssignment workAssignment = WorkAssignment.create(che);
        assertNotNull("WA could not be created for Che: " + che.getCheShortName(), workAssignment);
        _waGkey = workAssignment.getWorkassignmentGkey();

        workInstruction.updateWiCheWorkAssignment(workAssignment);
        _hibernateApi.save(workInstruction);

        // The caller chooses the starting status; UNKNOWN leaves the WA without an order, SENDING
        // lets one be generated.
        workAssignment.setWorkassignmentStatusEnum(inWaStatusEnum);
        _hibernateApi.save(workAssignment);

        endHibernate();
    }
    

     /**
      * Waits for an agv order of the given WA and asserts that it exists.
      *
      * @param inProblemDescription if null, the description is not part of search criteria
      */
     private void assertAgvOrders(@NotNull final Long inWaGkey,
                                  @Nullable final String inProblemDescription,
                                  @Nullable final String inStatus) {

         String sqlAgvOrder;
         // With no description, inStatus is ignored and any order of the WA matches.
         if (inProblemDescription == null) {
             sqlAgvOrder = String.format("select order_gkey from agv_orders where wa_ref='%s'", inWaGkey);
         } else {
             sqlAgvOrder = String.format("select order_gkey from agv_orders where wa_ref='%s' and problem_description like '%s' and status='%s'",
                     inWaGkey, inProblemDescription, inStatus);
         }

         List<?> agvOrdersList = getAutoDbEciTestMethods().waitForQueryResult(sqlAgvOrder, WAIT_TIME, 1);
         assertNotNull(sqlAgvOrder, agvOrdersList);
         assertTrue(sqlAgvOrder, !agvOrdersList.isEmpty());
         assertNotNull(sqlAgvOrder, agvOrdersList.get(0));
     }

     /**
      * Sets the status of the agv command of order 1 and waits for the update to appear.
      */
     private void updateAgvCommandsStatus(@NotNull final EcsDbDatabaseHelper inDbHelper,
                                          @NotNull final String inStatus) {
         // order_gkey 1 matches the row written by insertAnAgvCommandsRecord.
         String updateAgvCommandsStatus = String.format("update agv_commands set status='%s' where order_gkey=1",
                 inStatus);
         inDbHelper.execute(updateAgvCommandsStatus);
         // The check matches any command with this status, not only order 1.
         List<?>agvCommandsList1 = getAutoDbEciTestMethods().waitForQueryResult(String.format("select * from agv_commands where status='%s'", inStatus), WAIT_TIME, 1);
         assertNotNull(agvCommandsList1);
         assertTrue(!agvCommandsList1.isEmpty());
         assertNotNull(agvCommandsList1.get(0));
     }

     /**
      * Inserts a record using the current value of {@link #_cheShortName} into agv_commands,
      * waits for the insertion to appear, and then asserts that the query result is not empty.
      */
     private void insertAnAgvCommandsRecord(@NotNull EcsDbDatabaseHelper inDatabaseHelper) {
         //Insert a row to agv_commands table in using database helper
         String sqlForAgvCommands = "insert into agv_commands (order_gkey, command_version, che_id, status)  values (%s, %s, '%s', '%s')";
         // Inserted with command version 1 and status ENTERED for the current CHE.
         inDatabaseHelper.execute(String.format(sqlForAgvCommands, 1, 1, _cheShortName, "ENTERED"));

         //Retrieve the inserted row and assert if query returns not null or not empty value
         String sqlAgvCommands = String.format("select * from agv_commands where order_gkey='%s'", 1);
         List<?> agvCommandsList = getAutoDbEciTestMethods().waitForQueryResult(sqlAgvCommands, WAIT_TIME, 1);
         assertNotNull("agvCommandsList is null", agvCommandsList);
         assertFalse("agvCommandsList is empty", agvCommandsList.isEmpty());
         assertNotNull("agvCommandsList.get(0) is null", agvCommandsList.get(0));
     }

    //Wait time in milliseconds for asc and agv order tests
    private static final int WAIT_TIME = 65000;

    /**
     * Shared test data objects; the create methods reset them before use.
     */
    private final BasicInterBlockJobTestData _testData = BasicInterBlockJobTestData.getTestData();

    private final BasicVesselDschOnAgvJobTestData _vesselData = BasicVesselDschOnAgvJobTestData.getDefaultData();

    private final CodeTimer _codeTimer = new CodeTimer(LOGGER);

    /**
     * Set by the create methods; null until one of them runs in the current test.
     */
    private Long _waGkey;

    private Long _wiGkey;

    /**
     * Short name of the CHE used by the current test's data.
     */
    private String _cheShortName;

    private boolean _isInitialized;
    /**
     * Set only by createTestForAgvOrdersData, which is why the pta check above runs only for AGV
     * orders; in ASC tests it stays null or holds an earlier test's value.
     */
    private Date _wiEstimatedMoveTime;

    static {
        // DEBUG level so skip messages and timer reports are logged.
        LOGGER.setLevel(Level.DEBUG);
    }
}
