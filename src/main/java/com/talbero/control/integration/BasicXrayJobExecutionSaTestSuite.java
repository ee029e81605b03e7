/*
 * An integration test that moves one unit from its yard origin by ASC fetch and AGV carry to an
 * X-ray position, then redirects the AGV back to the origin, where an ASC puts it down again. It
 * listens to event bus messages through the Mule test component. As events arrive it records the
 * work assignment and work instruction keys it needs and marks checklist items. The scenario waits
 * on a few of those items, replans the carry in between, and then asserts final entity states, EC
 * events and TEAMS orders and commands using the recorded keys. Test data must be set once through
 * setTestData before any run.
 */
package com.talbero.control.integration;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.data.BasicXrayJobTestData;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.quartz.DeleteJobException;
import com.talbero.framework.quartz.QuartzJobDetail;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;
import java.util.concurrent.Callable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 * Also implements Callable, so another test case can hand over data with setTestData and then run
 * the scenario and its checks through call().
 */
public class BasicXrayJobExecutionSaTestSuite extends BaseAutoJobExecutionTestCase implements Callable<Object> {

    private static final Logger LOGGER = Logger.getLogger(BasicXrayJobExecutionSaTestSuite.class);

    // The maximum amount of time to wait in seconds for a test scenario to finish.
    private static final int MAX_TESTCOMPLETION_TIME_SECS = 180;
    // Physical door directions.
    private static final String DOOR_DIRECTION_RECEIVE = "WATERSIDE";
    private static final String DOOR_DIRECTION_DELIVERY = "WATERSIDE";

    static {
        // Forces DEBUG for this class's logger so the per-event trace in evaluateEventChecklist is
        // written whatever the logging configuration says.
        LOGGER.setLevel(Level.DEBUG);
    }

    // Persistent ids of objects of interest for checks at the end of test.
    // They are initialized when the code satisfies the relevant key event.
    private Serializable _putWorkInstructionGkey;
    /**
     * Set only when a CARRY_UNDERWAY work instruction event names the fetch ASC assignment, and
     * remains null until then; checkWorkInstructions and checkTeamsWorkInstructionStatus read it
     * after the scenario.
     */
    private Serializable _fetchWorkInstructionGkey;

    /**
     * Each step the scenario must reach; getCheckListItemValues hands all of them to the base
     * checklist, but performScenario blocks only on LADEN_JOB2_COMPLETED, LADEN_JOB3_COMPLETED and
     * JOB4_COMPLETED_ACK.
     */
    private enum CheckListItem implements ICheckListItem {
        UNLADEN_JOB2_DISPATCHED_TO_AGV,
        UNLADEN_JOB2_INITIALIZED,
        UNLADEN_JOB2_SENT,
        UNLADEN_JOB2_ACCEPTED,
        UNLADEN_JOB2_ARRIVED,
        UNLADEN_JOB2_COMPLETED,

        JOB1_DISPATCHED_TO_ASC,
        JOB1_INITIALIZED,
        JOB1_SENT,
        JOB1_ACCEPTED,
        JOB1_LIFTED,
        JOB1_ASC_AT_TZ,
        JOB1_COMPLETED,

        LADEN_JOB2_DISPATCHED_TO_AGV,
        LADEN_JOB2_INITIALIZED,
        LADEN_JOB2_SENT,
        LADEN_JOB2_ACCEPTED,
        LADEN_JOB2_ARRIVED,
        LADEN_JOB2_COMPLETED,
        LADEN_JOB3_DISPATCHED_TO_AGV,
        LADEN_JOB3_INITIALIZED,
        LADEN_JOB3_SENT,
        LADEN_JOB3_ACCEPTED,
        LADEN_JOB3_COMPLETED,


        JOB4_DISPATCHED_TO_ASC,
        JOB4_INITIALIZED,
        JOB4_SENT,
        JOB4_ACCEPTED,
        JOB4_ASC_AT_TZ,
        JOB4_LIFTED,
        JOB4_COMPLETED,
        JOB4_COMPLETED_ACK
    }

    // These are persistent ids of objects that are located later in the execution and are needed all along
    // are initialized to -1 to avoid null pointer check
    private Serializable _fetchAscWorkAssignmentGkey = -1L;
    /**
     * -1L serves as the "not seen yet" marker; equals(-1L) compares against a boxed Long, so only
     * a Long -1 counts as unset. The three AGV keys are filled strictly in order: unladen, then
     * laden, then laden2.
     */
    private Serializable _unladenAgvWorkAssignmentGkey = -1L;
    private Serializable _ladenAgvWorkAssignmentGkey = -1L;
    private Serializable _ladenAgvWorkAssignmentGkey2 = -1L;
    private Serializable _putAscWorkAssignmentGkey = -1L;

    /**
     * Assigned only through setTestData, which asserts it is still null, so one instance runs one
     * scenario.
     */
    private BasicXrayJobTestData _data;

    @SuppressWarnings("UnusedDeclaration") // Used reflectively by JUnit framework
    public BasicXrayJobExecutionSaTestSuite(@NotNull String inTestName) {
        // JUnit creates one instance per test method and passes the method name here.
        super(inTestName);
    }

    /**
     * Skips silently, without failing, when ECI is not initialized. Otherwise it resets data,
     * registers for bus events, starts the ASC and AGV dispatch jobs and runs the scenario.
     * Cleanup happens whatever the outcome.
     */
    @SuppressWarnings("UnusedDeclaration") // Used reflectively by JUnit
    public void testInterBlockJobExecutionToXray() throws BizViolation {
        if (!isEciInitialized()) {
            LOGGER.debug("skipping");
            return;
        }
        // Goes through setTestData, so this must be the first time data is set on this instance,
        // or its assertNull fails.
        resetTestData();

        MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        // Registers this instance to receive bus messages from the test component before the
        // dispatch jobs start, so the first assignment events are not missed.
        muleComponent.setEventCallback(this);
        muleComponent.setActive(true);

        // Start our own AgvManager and AscManager to drive test dispatch and complete
        QuartzJobDetail ascScheduleJob = startAscAutoDispatch();
        // Both scheduled jobs are started before the scenario, because the scenario only waits for
        // events that these jobs drive.
        QuartzJobDetail agvScheduleJob = startAgvAutoDispatch();
        try {
            executeInterBlocToXraykMove();
        } finally {
            // A deletion failure is logged and then turned into an assertion failure. Because this
            // runs in finally, such a failure replaces any exception the scenario itself threw.
            if (ascScheduleJob.isJobScheduled()) {
                boolean ascDeleted = false;
                try {
                    ascDeleted = ascScheduleJob.deleteJob();
                } catch (DeleteJobException e) {
                    LOGGER.warn("Job not deleted:" + e);
                }
                assertTrue("AscManagerScheduleJob has not been deleted.", ascDeleted);
            }
            if (agvScheduleJob.isJobScheduled()) {
                boolean agvDeleted = false;
                try {
                    agvDeleted = agvScheduleJob.deleteJob();
                } catch (DeleteJobException e) {
                    LOGGER.warn("Job not deleted:" + e);
                }
                assertTrue("AgvManagerScheduleJob has not been deleted.", agvDeleted);
            }
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }
    }


    /**
     * The checks after performScenario all rely on keys captured while events arrived, so the
     * scenario must finish first. The CHE idle checks run only when _standAlone is true, and
     * setTestData sets it to false.
     */
    public void executeInterBlocToXraykMove() throws BizViolation {
        performScenario();
        checkWorkAssignments();
        checkWorkInstructions();
        checkUnitFacilityVisit();
        if (_standAlone) {
            checkChes();
        }
        checkEcEvents();
        checkTeamsAscOrders();
        checkTeamsAscCommands();
        checkTeamsAgvOrders();
        checkTeamsAgvCommands();
        checkTeamsWorkInstructionStatus();

    }

    /**
     * The order matters. The AGV is redirected to the origin only after the laden carry to the
     * X-ray position completes. The next carry-CHE assignment is therefore the third one seen and
     * is recorded as LADEN_JOB3. Each wait gets MAX_TESTCOMPLETION_TIME_SECS.
     */
    private void performScenario() throws BizViolation {
        //Wait for the first Agv Job to be Completed
        waitForCheckListItem(CheckListItem.LADEN_JOB2_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
        // Replans the carry instruction and reruns dispatch, which produces the return AGV job and
        // the ASC put job.
        reDispatchAgvToOrigin();

        //Wait for the Laden Job 3 to complete
        waitForCheckListItem(CheckListItem.LADEN_JOB3_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
        //Wait for the completion of JOB4 to be acknowledged
        waitForCheckListItem(CheckListItem.JOB4_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);

        //Remove listener
        EventBusTestUtils.getTestComponent().removeEventCallback(this);
        _timer.reportTotalInterval("End Execution Timer");

        // The checklist is reported after the callback is removed, so no late event can mark items
        // while the report and its asserts run.
        reportAndAssertCheckList();
    }

    /**
     * Data reset and setTestData run inside one Hibernate session opened as the ECI user.
     */
    private void resetTestData() throws BizViolation {
        startHibernateWithEciUser();
        BasicXrayJobTestData data = BasicXrayJobTestData.getTestData();
        data.reset();
        setTestData(data);
        endHibernate();
    }

    /*
   * Methods required to satisfy conditions for the scenario.
   * Make sure to override getCheckList classes and add the additional checklist items to the checklist
   */

    @Override
    @NotNull
    protected ICheckListItem[] getCheckListItemValues() {
        return CheckListItem.values();
    }

    /**
     * Called once for each bus message. The checks below are not exclusive, so one event can mark
     * several items. Keys still at -1L never match a real primary key, so later-stage blocks stay
     * inert until their key has been captured.
     */
    @Override
    protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
        // Assumes every payload is a BaseBusEvent; any other payload fails the cast here.
        BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
        LOGGER.debug("EventType[" + inEvent.getEventType() + "] " +
                             "CorrelationId[" + inMessage.getCorrelationId() + "] " +
                             "Recipients[" + inMessage.getOutboundProperty("recipients") + "]");
        // Drops events unrelated to the recorded assignments, the carry CHE or the test unit
        // before any key is captured or item marked.
        if (!isEventOfInterest(inEvent)) {
            return;
        }
        //Job1 - Fetch ASC Created
        if (_data.getFetchCheGkey() != null &&
                _data.getFetchCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
            // The fetch CHE handles both ASC jobs. The first event naming it supplies the fetch
            // key, and a later one supplies the put key. Example: an event with primary key 501
            // sets the fetch key to 501 and marks JOB1_DISPATCHED_TO_ASC; a later event with key
            // 502 sets the put key and marks JOB4_DISPATCHED_TO_ASC.
            if (((Long) _fetchAscWorkAssignmentGkey) == -1L) {
                // This is the initial fetch ASC
                _fetchAscWorkAssignmentGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
                markCheckListItem(CheckListItem.JOB1_DISPATCHED_TO_ASC, _data.getUnitId());
            } else {
                // This is the put ASC
                _putAscWorkAssignmentGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
                markCheckListItem(CheckListItem.JOB4_DISPATCHED_TO_ASC, _data.getUnitId());
            }

        }
        //Agv assignment
        if (_data.getCarryCheGkey() != null &&
                _data.getCarryCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
            // Successive carry-CHE events fill the AGV keys in order. With keys 601, 602 and 603,
            // the first becomes unladen job 2, the second laden job 2 (the X-ray leg), and the
            // third and any later one laden job 3 (the return leg).
            if (_unladenAgvWorkAssignmentGkey.equals(-1L)) {
                _unladenAgvWorkAssignmentGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
                markCheckListItem(CheckListItem.UNLADEN_JOB2_DISPATCHED_TO_AGV, _data.getUnitId());
            } else if (_ladenAgvWorkAssignmentGkey.equals(-1L)) {
                _ladenAgvWorkAssignmentGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
                markCheckListItem(CheckListItem.LADEN_JOB2_DISPATCHED_TO_AGV, _data.getUnitId());

            } else {
                _ladenAgvWorkAssignmentGkey2 = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
                markCheckListItem(CheckListItem.LADEN_JOB3_DISPATCHED_TO_AGV, _data.getUnitId());
            }
        }

        //Fetch and put work instructions being carried
        ValueObject wiVao = getWiVaoIfEventForWorkInstruction(inEvent);
        // Only events whose work instruction is at the CARRY_UNDERWAY stage count as a lift. The
        // work instruction's assignment key decides whether this is the fetch (JOB1) or the put
        // (JOB4).
        if (wiVao != null && WiMoveStageEnum.CARRY_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE))) {
            if (_fetchAscWorkAssignmentGkey.equals(wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT))) {
                _fetchWorkInstructionGkey = wiVao.getEntityPrimaryKey();
                markCheckListItem(CheckListItem.JOB1_LIFTED, _data.getUnitId());
            }
            if (_putAscWorkAssignmentGkey.equals(wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT))) {
                _putWorkInstructionGkey = wiVao.getEntityPrimaryKey();
                markCheckListItem(CheckListItem.JOB4_LIFTED, _data.getUnitId());
            }
        }
        // ASC at tz is tracked separately from the job being lifted
        if (BusEventTypeEnum.ECI_ASC_AT_TRANSFER_ZONE.getName().equals(inEvent.getEventType())) {
            // At-transfer-zone events are matched against both ASC keys by the event's own primary
            // key, independently of the lift tracking above.
            Object eventPrimaryKeyField = inEvent.getFieldValue(inEvent.getPrimaryKeyField());
            // Java assert: enforced only when the JVM runs with assertions enabled.
            assert eventPrimaryKeyField != null : "primary field name missing from event";
            if (eventPrimaryKeyField.equals(_fetchAscWorkAssignmentGkey)) {
                markCheckListItem(CheckListItem.JOB1_ASC_AT_TZ, _data.getUnitId());
            }
            if (eventPrimaryKeyField.equals(_putAscWorkAssignmentGkey)) {
                markCheckListItem(CheckListItem.JOB4_ASC_AT_TZ, _data.getUnitId());
            }

        }

         /* Job2 arrived - agv at tz
        * Job2(Unladen) - at row to collect the container
        * JOB2(laden) - at row to drop the container
        */
        if (!_unladenAgvWorkAssignmentGkey.equals(-1L) && _ladenAgvWorkAssignmentGkey.equals(-1L) &&
                CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
            // Unladen arrival counts only while the laden key is unset. Once it is set, every
            // ATROWTODROPCNTR step marks LADEN_JOB2_ARRIVED, including one from the return leg.
            markCheckListItem(CheckListItem.UNLADEN_JOB2_ARRIVED, _data.getUnitId());
        } else if (!_ladenAgvWorkAssignmentGkey.equals(-1L) &&
                CheJobStepStateEnum.ATROWTODROPCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
            markCheckListItem(CheckListItem.LADEN_JOB2_ARRIVED, _data.getUnitId());
        }
        //Job Fetch Initialized
        if (_fetchAscWorkAssignmentGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            // The four items are passed in initialized, sent, accepted, completed order, and the
            // shared helper marks whichever one this event's status change reaches for the fetch
            // assignment.
            markCheckListWaStatusChange(inEvent, _data.getUnitId(), CheckListItem.JOB1_INITIALIZED,
                    CheckListItem.JOB1_SENT, CheckListItem.JOB1_ACCEPTED, CheckListItem.JOB1_COMPLETED);
        }

        //Job2(UNLADEN) Init
        if (_unladenAgvWorkAssignmentGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            markCheckListWaStatusChange(inEvent, _data.getUnitId(), CheckListItem.UNLADEN_JOB2_INITIALIZED,
                    CheckListItem.UNLADEN_JOB2_SENT, CheckListItem.UNLADEN_JOB2_ACCEPTED, CheckListItem.UNLADEN_JOB2_COMPLETED);
        }

        //Job2(Laden) Init
        if (_ladenAgvWorkAssignmentGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            markCheckListWaStatusChange(inEvent, _data.getUnitId(), CheckListItem.LADEN_JOB2_INITIALIZED,
                    CheckListItem.LADEN_JOB2_SENT, CheckListItem.LADEN_JOB2_ACCEPTED, CheckListItem.LADEN_JOB2_COMPLETED);
        }

        //Job3 (Laden) Init
        if (_ladenAgvWorkAssignmentGkey2.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            markCheckListWaStatusChange(inEvent, _data.getUnitId(), CheckListItem.LADEN_JOB3_INITIALIZED,
                    CheckListItem.LADEN_JOB3_SENT, CheckListItem.LADEN_JOB3_ACCEPTED, CheckListItem.LADEN_JOB3_COMPLETED);
        }

        //Job4 Init
        if (_putAscWorkAssignmentGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            markCheckListWaStatusChange(inEvent, _data.getUnitId(), CheckListItem.JOB4_INITIALIZED,
                    CheckListItem.JOB4_SENT, CheckListItem.JOB4_ACCEPTED, CheckListItem.JOB4_COMPLETED);
            // JOB4 completion is acknowledged by an ECSUPDATE_ACKNOWLEDGED event whose carried bus
            // event type is ASC_ORDER_COMPLETED. This is the last item performScenario waits for.
            if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType()) &&
                    BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
                markCheckListItem(CheckListItem.JOB4_COMPLETED_ACK, _data.getUnitId());
            }
        }
    }

    /**
     * Add more criteria here if you want to be notified of more events
     */
    private boolean isEventOfInterest(@NotNull BaseBusEvent inEvent) throws BizViolation {
        // A WorkAssignment event matches by primary key against the stored ASC and AGV keys. A Che
        // event matches only the carry CHE. Anything else, or a non-matching one, still passes if
        // isEventForTestUnit links it to the test unit's visit key.
        boolean isOfInterest = false;
        // Compare work assignment keys
        if ("WorkAssignment".equals(inEvent.getPrimaryEntityName())) {
            Serializable waGkey = inEvent.getEntityPrimaryKey();
            // Java assert, only active with -ea; without it a null key reaches equals and throws.
            assert waGkey != null;
            isOfInterest = waGkey.equals(_fetchAscWorkAssignmentGkey) || waGkey.equals(_unladenAgvWorkAssignmentGkey)
                    || waGkey.equals(_ladenAgvWorkAssignmentGkey) || waGkey.equals(_putAscWorkAssignmentGkey);
        } else if ("Che".equals(inEvent.getPrimaryEntityName())) {
            isOfInterest = _data.getCarryCheGkey().equals(inEvent.getEntityPrimaryKey());
        }
        return isOfInterest || isEventForTestUnit(inEvent, _data.getUyvGkey());
    }

    /*
     * Methods required by the interface or to fulfill asserts after scenario is complete
     */

    private void checkWorkAssignments() {
        // Re-reads the fetch ASC, unladen AGV and laden AGV assignments by their captured keys
        // inside a fresh session and expects each to be COMPLETED.
        startHibernateWithEciUser();

        WorkAssignment wa = WorkAssignment.hydrate(_fetchAscWorkAssignmentGkey);
        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
        wa = WorkAssignment.hydrate(_unladenAgvWorkAssignmentGkey);
        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
        wa = WorkAssignment.hydrate(_ladenAgvWorkAssignmentGkey);
        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

        endHibernate();
    }

    /**
     * Links the legs. The fetch instruction's destination must equal the carry instruction's
     * source, and fetch, carry and put must all reach COMPLETE.
     */
    private void checkWorkInstructions() {
        // open Hibernate because corresponding WorkInstructions are loaded
        startHibernateWithEciUser();

        WorkInstruction wi1 = WorkInstruction.hydrate(_fetchWorkInstructionGkey);
        assertEquals(WiMoveStageEnum.COMPLETE, wi1.getWiMoveStage());
        WorkInstruction wi2 = _data.getCarryWi();
        assertEquals(WiMoveStageEnum.COMPLETE, wi2.getWiMoveStage());
        assertEquals(wi1.getWiToPosition(), wi2.getWiFromPosition());
        WorkInstruction wi3 = WorkInstruction.hydrate(_putWorkInstructionGkey);
        assertEquals(WiMoveStageEnum.COMPLETE, wi3.getWiMoveStage());
        endHibernate();
    }

    /**
     * Expects the fetch, carry and put CHEs from the test data all back at IDLE after the
     * scenario.
     */
    private void checkChes() {
        startHibernateWithEciUser();
        Che che = _data.getFetchChe();
        assertEquals(CheJobStepStateEnum.IDLE, che.getCheJobStepStateEnum());
        che = _data.getCarryChe();
        assertEquals(CheJobStepStateEnum.IDLE, che.getCheJobStepStateEnum());
        che = _data.getPutChe();
        assertEquals(CheJobStepStateEnum.IDLE, che.getCheJobStepStateEnum());
        endHibernate();
    }

    /**
     * The put assignment is checked under the fetch CHE's name, matching how the put key was
     * captured in evaluateEventChecklist. The receive check uses the unladen key, and both
     * delivery checks use the laden keys. reportUncheckedEcEvents runs last, after every
     * expected-event check for the unit.
     */
    private void checkEcEvents() {
        startHibernateWithEciUser();
        //AGV Job1 Receive Capis
        checkAgvReceiveFromAscEvents(_data.getCarryCheName(), _unladenAgvWorkAssignmentGkey, _data.getUnitId());
        //AGV Job2 Delivery Capis
        checkAgvDeliverToAscEvents(_data.getCarryCheName(), _ladenAgvWorkAssignmentGkey, _data.getUnitId());
        //AGV Job3 Delivery Capis
        checkAgvDeliverToAscEvents(_data.getCarryCheName(), _ladenAgvWorkAssignmentGkey2, _data.getUnitId());
        //ASC Fetch
        checkAscContainerMoveEvents(_data.getFetchCheName(), _fetchAscWorkAssignmentGkey, _data.getUnitId());
        //ASC Put
        checkAscContainerMoveEvents(_data.getFetchCheName(), _putAscWorkAssignmentGkey, _data.getUnitId());
        //Report unchecked events
        reportUncheckedEcEvents(_data.getUnitId());
        endHibernate();
    }

    /**
     * After the redirect, the unit's last yard slot must equal the origin it was fetched from.
     */
    private void checkUnitFacilityVisit() {
        startHibernateWithEciUser();
        UnitFacilityVisit ufv = _data.getUfv();
        LocPosition lastYardPosition = ufv.getLastYardPosition();
        // Java assert: without -ea a missing position fails at getPosSlot with a
        // NullPointerException instead.
        assert lastYardPosition != null : "last yard position missing";
        assertEquals(_data.getOrigin(), lastYardPosition.getPosSlot());
        endHibernate();
    }

    /**
     * There is no checking for TEAMS INBOUND CONTAINER.
     */
    private void checkTeamsWorkInstructionStatus() throws BizViolation {
        // FETCH - RECORD CONTAINER MOVED
        assertTeamsWorkInstructionStatus(_fetchWorkInstructionGkey, WiMoveStageEnum.COMPLETE);
        // CARRY - RECORD CONTAINER MOVED
        assertTeamsWorkInstructionStatus(_data.getCarryWiGkey(), WiMoveStageEnum.COMPLETE);
        // PUT - ACKNOWLEDGED - REMOVE CONTAINER
        assertTeamsWorkInstructionStatus(_putWorkInstructionGkey, WiMoveStageEnum.COMPLETE);
    }

    /**
     * Only the fetch ASC order is asserted here, from the TEAMS origin position to the origin
     * transfer zone.
     */
    private void checkTeamsAscOrders() throws BizViolation {
        assertTeamsAscOrderCompleted(
                _fetchAscWorkAssignmentGkey, _data.getFetchCheName(), _data.getUnitId(), _data.getTeamsPosOrigin(), _data.getTeamsAscPosOriginTz());
    }

    /**
     * Same fetch ASC assignment and positions as checkTeamsAscOrders, but asserted against the
     * command records.
     */
    private void checkTeamsAscCommands() throws BizViolation {
        assertTeamsAscCommandCompleted(
                _fetchAscWorkAssignmentGkey, _data.getFetchCheName(), _data.getUnitId(), _data.getTeamsPosOrigin(), _data.getTeamsAscPosOriginTz());
    }

    /*
         * Assert that the agv orders in the scenario are dispatched and completed
        */
    private void checkTeamsAgvOrders() throws BizViolation {
        // RECEIVE AGV ORDER
        assertTeamsAgvOrderCompleted(_unladenAgvWorkAssignmentGkey, _data.getCarryCheName(), "RECEIVE", _data.getUnitId(), "WATERSIDE", null, null,
                _data.getTeamsPosOriginTz(), getWqNameFromWiGkey(_data.getCarryWiGkey()));

        // X-RAY ORDER
        assertTeamsAgvOrderCompleted(_ladenAgvWorkAssignmentGkey, _data.getCarryCheName(), "X-RAY", _data.getUnitId(), null, null, null,
                _data.getTeamsPosDestinationTz(), getWqNameFromWiGkey(_data.getCarryWiGkey()));

        // DELIVER ORDER
        assertTeamsAgvOrderCompleted(_ladenAgvWorkAssignmentGkey2, _data.getCarryCheName(), "DELIVER", _data.getUnitId(), null, null, null,
                _data.getTeamsPosOriginTz(), getWqNameFromWiGkey(_data.getCarryWiGkey()));
    }

    /**
     * The three AGV legs map to the three AGV keys. RECEIVE and DELIVER end at the origin transfer
     * zone, and X-RAY ends at the destination transfer zone.
     */
    private void checkTeamsAgvCommands() throws BizViolation {
        // COMMAND FOR RECEIVE
        assertTeamsAgvCommandCompleted(_unladenAgvWorkAssignmentGkey, _data.getCarryCheName(), "RECEIVE", _data.getUnitId(), null, _data.getTeamsPosOriginTz());

        // COMMAND FOR X-RAY CARRY LEG
        assertTeamsAgvCommandCompleted(_ladenAgvWorkAssignmentGkey, _data.getCarryCheName(), "X-RAY", _data.getUnitId(), null, _data.getTeamsPosDestinationTz());

        // COMMAND FOR DELIVERY BACK TO ORIGIN
        assertTeamsAgvCommandCompleted(_ladenAgvWorkAssignmentGkey2, _data.getCarryCheName(), "DELIVER", _data.getUnitId(), null, _data.getTeamsPosOriginTz());

    }

    /**
     * Deliver CARRY wi back to SOURCE. This should divert the ASC PUT.
     */
    private void reDispatchAgvToOrigin() throws BizViolation {
        // The first session replans the carry instruction to the origin and checks that the
        // returned object no longer targets an "EQPC" bin. The second session hydrates it again by
        // key, confirming the new destination can be read back from storage and not just from the
        // in-memory object.
        startHibernateWithEciUser();
        WorkInstruction wiUpdated = _data.replanCarryWiTo(_data.getOrigin());
        assertNotNull(wiUpdated);
        Serializable updatedWiGkey = wiUpdated.getWiGkey();
        assertFalse(wiUpdated.getWiToPosition().getPosBin().getAbnName().equals("EQPC"));
        endHibernate();
        startHibernateWithEciUser();
        assertFalse(WorkInstruction.hydrate(updatedWiGkey).getWiToPosition().getPosBin().getAbnName().equals("EQPC"));
        endHibernate();
        // Re-run demand dispatch, specifically to schedule the replannedCarryWi
        runCheDispatcher();
    }

    @Override
    public Object call() throws Exception {
        MuleTestComponent testComponent = EventBusTestUtils.getTestComponent();
        try {
            LOGGER.info("Performing Inter block to xray move for " + _data.getUnitId());
            executeInterBlocToXraykMove();
        } finally {
            testComponent.removeEventCallback(this);
        }
        // The returned object carries no result; failures surface as exceptions from the checks.
        return new Object();
    }

    /**
     * Getter method to be able to retrieve test data from other test cases.
     *
     * @return <code>BasicXrayJobTestData</code>
     */
    @NotNull
    public BasicXrayJobTestData getTestData() {
        // Returns the data last given to setTestData; it is null before that call despite the
        // annotation.
        return _data;
    }

    /**
     * Setter method to be able to set test data from other test cases.
     *
     * @param inData <code>BasicXrayJobTestData</code>
     */
    public void setTestData(@NotNull BasicXrayJobTestData inData) {
        // Enforces single assignment; a second call on the same instance fails here.
        assertNull(_data);
        _data = inData;
        // Marks the run as driven with supplied data, which disables the CHE idle checks in
        // executeInterBlocToXraykMove.
        _standAlone = false;

        // The checklist is cleared and the execution timer started here, so the timer reported in
        // performScenario measures from data setup to completion.
        resetCheckList();
        _timer.reportInterval("Start Execution Timer", true);
    }
}
