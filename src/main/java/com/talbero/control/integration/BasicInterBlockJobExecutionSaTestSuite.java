/*
 * Runs one unit's inter-block move through auto dispatch and then checks the results, using the
 * bus events it receives as its only way to learn which records belong to the run.
 * testInterBlockJobExecution loads test data, registers this object as the event callback and
 * starts the ASC and AGV dispatch jobs. Each event then goes through evaluateEventChecklist, which
 * records four work-assignment gkeys and two work-instruction gkeys in fields and marks checklist
 * milestones. performScenario blocks until the last two milestones are marked. The database and
 * TEAMS checks then read those recorded gkeys, so setTestData must run before any event arrives.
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
import com.talbero.control.data.BasicInterBlockJobTestData;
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
 * Verifies a basic inter block move via a 3 job sequence of
 * a. (asc)fetch at the originating yard block
 * b. (agv)carry
 * c. (asc)put at the destination
 * All are auto dispatched to CHEs. The test waits until the move job has been completed <b>and</b>
 * the ECSupdate ack message has been processed.
 */
public class BasicInterBlockJobExecutionSaTestSuite extends BaseAutoJobExecutionTestCase implements Callable<Object> {

    /**
     * Constructs a new test case with the given name.
     *
     * @param inTestName Name of the test case.
     */
    public BasicInterBlockJobExecutionSaTestSuite(@NotNull String inTestName) {
        // The name is passed on unchanged; the test data is not set here but later by setTestData.
        super(inTestName);
    }

    /**
     * The test runs in this order: load data, listen for events, start both dispatchers, run and
     * check the move. The cleanup in the finally block runs even when a wait or an assertion
     * fails.
     */
    public void testInterBlockJobExecution() throws BizViolation {
        // Returns without failing when ECI is not initialized, so the test passes vacuously in
        // that environment.
        if (!isEciInitialized()) {//fast fail.
            LOGGER.debug("skipping");
            return;
        }
        // Must come before the callback is registered, because evaluateEventChecklist dereferences
        // _data on every event.
        resetTestData();
        final MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        muleComponent.setEventCallback(this);
        muleComponent.setActive(true);
        // Both dispatch jobs are started before any wait, so the first dispatch events can arrive
        // while executeInterBlockMove is still starting.
        final QuartzJobDetail ascScheduleJob = startAscAutoDispatch();
        final QuartzJobDetail agvScheduleJob = startAgvAutoDispatch();
        try {
            executeInterBlockMove();
        } finally {
            // Each scheduled job is deleted and the deletion asserted. A DeleteJobException is
            // only logged, after which ascDeleted stays false and the assertion fails.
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
            // Removing the callback here as well as in performScenario also covers the case where
            // the run ended before that point.
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }
    }

    public void executeInterBlockMove() throws BizViolation {
        // Blocks until the event-driven checklist is complete; every check below depends on the
        // gkeys recorded during that wait.
        performScenario();
        // asserts that all the previous auto dispatched results are ok
        // WA
        checkWorkAssignments();
        // WI
        checkWorkInstructions();
        checkUnitFacilityVisit();
        // setTestData clears _standAlone, so this block runs only when _standAlone is true at this
        // point.
        if (_standAlone) {
            checkChes();
        }
        // The EC event checks pair the carry CHE with both AGV assignments and each ASC CHE with
        // its own assignment.
        checkEcEvents();
        // teams checks
        checkTeamsAscOrders();
        checkTeamsAscCommands();
        checkTeamsAgvOrders();
        checkTeamsAgvCommands();
        checkTeamsWorkInstructionStatus();
    }

    private void performScenario() {
        // Each wait has its own 150-second limit, so the two waits together can block for up to
        // 300 seconds.
        waitForCheckListItem(CheckListItem.LADEN_JOB2_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
        // The final milestone is the acknowledgement of the put job's ECSupdate, not just the
        // job's completion, so the run waits for the last message round trip.
        waitForCheckListItem(CheckListItem.JOB3_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);
        EventBusTestUtils.getTestComponent().removeEventCallback(this);// be sure to stop processing
        _timer.reportTotalInterval("End Execution Timer");
        // Fails the test if any CheckListItem is still unmarked after the waits.
        reportAndAssertCheckList();
    }

    private void resetTestData() throws BizViolation {
        // The data reset runs inside an ECI-user Hibernate session, which is closed before the
        // scenario starts.
        startHibernateWithEciUser();
        final BasicInterBlockJobTestData data = BasicInterBlockJobTestData.getTestData();
        data.reset();
        setTestData(data);
        endHibernate();
    }

    public void setTestData(@NotNull BasicInterBlockJobTestData inData) {
        // A second call on the same instance fails here, because _data is only set once.
        assertNull(_data);// not already set
        _data = inData;
        _standAlone = false;
        resetCheckList();
        // Resetting the checklist and starting the timer here measures the run from data setup
        // onward.
        _timer.reportInterval("Start Execution Timer", true);
    }

    @Override
    @NotNull
    protected ICheckListItem[] getCheckListItemValues() {
        return CheckListItem.values();
    }

    /**
     * EXPECT this comes from the given MuleTestComponent; just to remove the clutter of having to filter the events down.
     * @param inMessage expecting payload is BaseBusEvent.
     * @throws BizViolation
     */
    @Override
    protected void evaluateEventChecklist(@NotNull final MuleMessage inMessage) throws BizViolation {
        // The cast assumes every payload routed to this callback is a BaseBusEvent; any other
        // payload throws ClassCastException.
        final BaseBusEvent inEvent = (BaseBusEvent)inMessage.getPayload();
        // LOGGER is fixed at INFO in the static block, so this debug line is normally suppressed.
        LOGGER.debug(
                "EventType[" + inEvent.getEventType() + "] " +
                "CorrelationId[" + inMessage.getCorrelationId() + "] " +
                "Recipients[" + inMessage.getOutboundProperty("recipients") + "]"
        );
        // Events not linked to a known assignment, the carry CHE or the test unit leave all fields
        // and the checklist unchanged.
        if (!isEventOfInterest(inEvent)) return;// get out asap without change
        // identify which work assignment the event belongs to
        if ((_data.getFetchCheGkey() != null) && _data.getFetchCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
            // The gkey is taken from the event's own primary key field, which is the work
            // assignment's key on work-assignment events.
            _fetchAscWorkAssignmentGkey = (Serializable)inEvent.getFieldValue(inEvent.getPrimaryKeyField());
            markCheckListItem(CheckListItem.JOB1_DISPATCHED_TO_ASC, _data.getUnitId());
        }
        if ((_data.getPutCheGkey() != null) && _data.getPutCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
            _putAscWorkAssignmentGkey = (Serializable)inEvent.getFieldValue(inEvent.getPrimaryKeyField());
            markCheckListItem(CheckListItem.JOB3_DISPATCHED_TO_ASC, _data.getUnitId());
        }
        if ((_data.getCarryCheGkey() != null) && _data.getCarryCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
            // -1L means "not yet seen". The first event naming the carry CHE is taken as the
            // unladen AGV job and the next one for a different work assignment as the laden job.
            // Any later event is ignored here.
            // These comparisons hold only while the gkeys are Long values.
            if (_unladenAgvWorkAssignmentGkey.equals(-1L)) {
                _unladenAgvWorkAssignmentGkey = (Serializable)inEvent.getFieldValue(inEvent.getPrimaryKeyField());
                markCheckListItem(CheckListItem.UNLADEN_JOB2_DISPATCHED_TO_AGV, _data.getUnitId());
            } else if (!_unladenAgvWorkAssignmentGkey.equals(-1L) && (_ladenAgvWorkAssignmentGkey.equals(-1L))
                    && !_unladenAgvWorkAssignmentGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
                _ladenAgvWorkAssignmentGkey = (Serializable)inEvent.getFieldValue(inEvent.getPrimaryKeyField());
                markCheckListItem(CheckListItem.LADEN_JOB2_DISPATCHED_TO_AGV, _data.getUnitId());
            }
        }
        // an ASC job counts as lifted once its work instruction is carry underway
        final ValueObject wiVao = getWiVaoIfEventForWorkInstruction(inEvent);
        if (wiVao != null) {
            if (WiMoveStageEnum.CARRY_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE))) {
                // Before the fetch assignment is known, its gkey is still -1L, so no work
                // instruction can match it yet.
                if (_fetchAscWorkAssignmentGkey.equals(wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT))) {
                    _fetchWorkInstructionGkey = wiVao.getEntityPrimaryKey();
                    markCheckListItem(CheckListItem.JOB1_LIFTED, _data.getUnitId());
                }
                if (_putAscWorkAssignmentGkey.equals(wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT))) {
                    _putWorkInstructionGkey = wiVao.getEntityPrimaryKey();
                    markCheckListItem(CheckListItem.JOB3_LIFTED, _data.getUnitId());
                }
            }
        }
        // At-transfer-zone events are matched by their primary key against the two ASC
        // assignments; either job can reach its own AT_TZ milestone this way.
        if (BusEventTypeEnum.ECI_ASC_AT_TRANSFER_ZONE.getName().equals(inEvent.getEventType())) {
            final Object eventPrimaryKeyField = inEvent.getFieldValue(inEvent.getPrimaryKeyField());
            // This check takes effect only when the JVM runs with assertions enabled.
            assert (eventPrimaryKeyField != null) : "primary field name missing from event";
            if (eventPrimaryKeyField.equals(_fetchAscWorkAssignmentGkey)) {
                markCheckListItem(CheckListItem.JOB1_ASC_AT_TZ, _data.getUnitId());
            }
            if (eventPrimaryKeyField.equals(_putAscWorkAssignmentGkey)) {
                markCheckListItem(CheckListItem.JOB3_ASC_AT_TZ, _data.getUnitId());
            }
        }
        // The carry CHE's step state separates the two AGV legs. Collecting-container arrival
        // counts only while the laden leg is still unknown; dropping-container arrival counts once
        // the laden leg is known.
        if ((!_unladenAgvWorkAssignmentGkey.equals(-1L)) && (_ladenAgvWorkAssignmentGkey.equals(-1L))
                && (CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))))
        {
             markCheckListItem(CheckListItem.UNLADEN_JOB2_ARRIVED, _data.getUnitId());
        }
        else if ((!_ladenAgvWorkAssignmentGkey.equals(-1L))
                && (CheJobStepStateEnum.ATROWTODROPCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))))
        {
            markCheckListItem(CheckListItem.LADEN_JOB2_ARRIVED, _data.getUnitId());
        }
        // Each recorded assignment gets its own four status milestones;
        // markCheckListWaStatusChange is given the initialized, sent, accepted and completed items
        // for that job.
        if (_fetchAscWorkAssignmentGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            markCheckListWaStatusChange(inEvent, _data.getUnitId(),
                                        CheckListItem.JOB1_INITIALIZED, CheckListItem.JOB1_SENT, CheckListItem.JOB1_ACCEPTED, CheckListItem.JOB1_COMPLETED);
        }
        if (_unladenAgvWorkAssignmentGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            markCheckListWaStatusChange(inEvent, _data.getUnitId(),
                                        CheckListItem.UNLADEN_JOB2_INITIALIZED, CheckListItem.UNLADEN_JOB2_SENT, CheckListItem.UNLADEN_JOB2_ACCEPTED, CheckListItem.UNLADEN_JOB2_COMPLETED);
        }
        if (_ladenAgvWorkAssignmentGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            markCheckListWaStatusChange(inEvent, _data.getUnitId(),
                                        CheckListItem.LADEN_JOB2_INITIALIZED, CheckListItem.LADEN_JOB2_SENT, CheckListItem.LADEN_JOB2_ACCEPTED, CheckListItem.LADEN_JOB2_COMPLETED);
        }
        if (_putAscWorkAssignmentGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            markCheckListWaStatusChange(inEvent, _data.getUnitId(),
                                        CheckListItem.JOB3_INITIALIZED, CheckListItem.JOB3_SENT, CheckListItem.JOB3_ACCEPTED, CheckListItem.JOB3_COMPLETED);
            // handle ECSupdate acknowledgement
            if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType())) {
                if (BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
                    markCheckListItem(CheckListItem.JOB3_COMPLETED_ACK, _data.getUnitId());
                }
            }
        }
    }

    /**
     * Work-assignment events count only when their key matches one of the four recorded gkeys.
     * Before a gkey is recorded, they can pass only through the test-unit check in the return
     * statement.
     */
    private boolean isEventOfInterest(@NotNull BaseBusEvent inEvent) throws BizViolation {
        boolean isOfInterest = false;
        if ("WorkAssignment".equals(inEvent.getPrimaryEntityName())) {
            final Serializable waGkey = inEvent.getEntityPrimaryKey();
            assert (waGkey != null);
            isOfInterest = waGkey.equals(_fetchAscWorkAssignmentGkey) || waGkey.equals(_unladenAgvWorkAssignmentGkey) || waGkey.equals(_ladenAgvWorkAssignmentGkey) || waGkey.equals(_putAscWorkAssignmentGkey);
        }
        else if ("Che".equals(inEvent.getPrimaryEntityName())) {
            // Among CHE events, only those for the carry CHE are accepted by this branch.
            isOfInterest = _data.getCarryCheGkey().equals(inEvent.getEntityPrimaryKey());
        }
        // isEventForTestUnit is consulted whenever the key checks fail, so unit-level events pass
        // even before any gkey is known.
        return (isOfInterest || isEventForTestUnit(inEvent, _data.getUyvGkey()));
    }

    // Asserts that
    // -- The AgvReceive, AgvDelivery, and AscContainerMove WorkAssignments are successfully completed
    private void checkWorkAssignments() {
        // Each of the four recorded assignments is loaded again in a fresh session and must have
        // status COMPLETED.
        startHibernateWithEciUser();
        WorkAssignment wa = WorkAssignment.hydrate(_fetchAscWorkAssignmentGkey);
        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
        wa = WorkAssignment.hydrate(_unladenAgvWorkAssignmentGkey);
        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
        wa = WorkAssignment.hydrate(_ladenAgvWorkAssignmentGkey);
        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
        wa = WorkAssignment.hydrate(_putAscWorkAssignmentGkey);
        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
        endHibernate();
    }

    /**
     * Checks that the three work instructions form a chain. For example, if the fetch ends at
     * transfer-zone position P, the carry must start at P, and the put must start where the carry
     * ends.
     */
    private void checkWorkInstructions() {
        startHibernateWithEciUser();
        WorkInstruction wi1 = WorkInstruction.hydrate(_fetchWorkInstructionGkey);
        assertEquals(WiMoveStageEnum.COMPLETE, wi1.getWiMoveStage());
        // The carry instruction comes from the test data, not from events, because no event
        // handler records its gkey.
        WorkInstruction wi2 = _data.getCarryWi();
        assertEquals(WiMoveStageEnum.COMPLETE, wi2.getWiMoveStage());
        assertEquals(wi1.getWiToPosition(), wi2.getWiFromPosition());
        WorkInstruction wi3 = WorkInstruction.hydrate(_putWorkInstructionGkey);
        assertEquals(WiMoveStageEnum.COMPLETE, wi3.getWiMoveStage());
        assertEquals(wi2.getWiToPosition(), wi3.getWiFromPosition());
        endHibernate();
    }

    /**
     * All three CHEs must be back in the IDLE step state after the run.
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
    private void checkEcEvents() {
        startHibernateWithEciUser();
        checkAgvReceiveFromAscEvents(_data.getCarryCheName(), _unladenAgvWorkAssignmentGkey, _data.getUnitId());
        checkAgvDeliverToAscEvents(_data.getCarryCheName(), _ladenAgvWorkAssignmentGkey, _data.getUnitId());
        checkAscContainerMoveEvents(_data.getFetchCheName(), _fetchAscWorkAssignmentGkey, _data.getUnitId());
        checkAscContainerMoveEvents(_data.getPutCheName(), _putAscWorkAssignmentGkey, _data.getUnitId());
        // Reports any EC events for the unit that none of the four checks above accounted for.
        reportUncheckedEcEvents(_data.getUnitId());
        endHibernate();
    }

    private void checkUnitFacilityVisit() {
        // check destination is where the unit should be at
        startHibernateWithEciUser();
        final UnitFacilityVisit ufv = _data.getUfv();
        final LocPosition lastYardPosition = ufv.getLastYardPosition();
        assert (lastYardPosition != null) : "last yard position missing";
        // The unit's last yard slot must equal the configured destination. A missing position
        // trips the assert only when assertions are enabled.
        assertEquals(_data.getDestination(), lastYardPosition.getPosSlot());
        endHibernate();
    }

    private void checkTeamsWorkInstructionStatus() throws BizViolation {
        // The same three instructions as in checkWorkInstructions are checked against TEAMS, which
        // must show each one as COMPLETE.
        assertTeamsWorkInstructionStatus(_fetchWorkInstructionGkey, WiMoveStageEnum.COMPLETE);
        assertTeamsWorkInstructionStatus(_data.getCarryWiGkey(), WiMoveStageEnum.COMPLETE);
        assertTeamsWorkInstructionStatus(_putWorkInstructionGkey, WiMoveStageEnum.COMPLETE);
    }

    private void checkTeamsAscOrders() throws BizViolation {
        // The fetch order runs from the origin slot to the origin transfer zone, and the put order
        // from the destination transfer zone to the destination slot.
        assertTeamsAscOrderCompleted(_fetchAscWorkAssignmentGkey, _data.getFetchCheName(), _data.getUnitId(), _data.getTeamsPosOrigin(), _data.getTeamsAscPosOriginTz());
        assertTeamsWaRefTableValue(0, "asc_orders", "ORIG_VEHICLE_TYPE", _fetchAscWorkAssignmentGkey);
        assertTeamsWaRefTableValue(1, "asc_orders", "DEST_VEHICLE_TYPE", _fetchAscWorkAssignmentGkey);

        assertTeamsAscOrderCompleted(_putAscWorkAssignmentGkey, _data.getPutCheName(), _data.getUnitId(), _data.getTeamsAscPosDestinationTz(), _data.getTeamsPosDestination());
        // The vehicle-type values are swapped between the fetch and the put, matching their
        // reversed origin and destination kinds.
        assertTeamsWaRefTableValue(1, "asc_orders", "ORIG_VEHICLE_TYPE", _putAscWorkAssignmentGkey);
        assertTeamsWaRefTableValue(0, "asc_orders", "DEST_VEHICLE_TYPE", _putAscWorkAssignmentGkey);
    }

    private void checkTeamsAscCommands() throws BizViolation {
        assertTeamsAscCommandCompleted(_fetchAscWorkAssignmentGkey, _data.getFetchCheName(), _data.getUnitId(), _data.getTeamsPosOrigin(), _data.getTeamsAscPosOriginTz());
        assertTeamsAscCommandCompleted(_putAscWorkAssignmentGkey, _data.getPutCheName(), _data.getUnitId(), _data.getTeamsAscPosDestinationTz(), _data.getTeamsPosDestination());
    }

    /**
     * Both AGV legs are expected to use the same door direction value.
     */
    private static final String DOOR_DIRECTION_RECEIVE = "WATERSIDE";
    private static final String DOOR_DIRECTION_DELIVERY = "WATERSIDE";

    private void checkTeamsAgvOrders() throws BizViolation {
        // The unladen leg is checked as a RECEIVE order ending at the origin transfer zone, and
        // the laden leg as a DELIVER order ending at the destination transfer zone. Both use the
        // work queue of the carry instruction.
        assertTeamsAgvOrderCompleted(_unladenAgvWorkAssignmentGkey, _data.getCarryCheName(), "RECEIVE", _data.getUnitId(), DOOR_DIRECTION_RECEIVE, null, null, _data.getTeamsPosOriginTz(), getWqNameFromWiGkey(_data.getCarryWiGkey()));
        assertTeamsAgvOrderCompleted(_ladenAgvWorkAssignmentGkey, _data.getCarryCheName(), "DELIVER", _data.getUnitId(), DOOR_DIRECTION_DELIVERY, null, null, _data.getTeamsPosDestinationTz(), getWqNameFromWiGkey(_data.getCarryWiGkey()));
    }

    private void checkTeamsAgvCommands() throws BizViolation {
        // The AGV commands are checked with the same leg-to-position pairing as the orders above.
        assertTeamsAgvCommandCompleted(_unladenAgvWorkAssignmentGkey, _data.getCarryCheName(), "RECEIVE", _data.getUnitId(), null, _data.getTeamsPosOriginTz());
        assertTeamsAgvCommandCompleted(_ladenAgvWorkAssignmentGkey, _data.getCarryCheName(), "DELIVER", _data.getUnitId(), null, _data.getTeamsPosDestinationTz());
    }

    @Override
    public Object call() throws Exception {
        final MuleTestComponent testComponent = EventBusTestUtils.getTestComponent();
        try {
            LOGGER.info("Performing Inter block move for " + _data.getUnitId());
            executeInterBlockMove();
        } finally {
            testComponent.removeEventCallback(this);
        }
        return new Object();
    }

    /**
     * Milestones that evaluateEventChecklist marks from bus events and reportAndAssertCheckList
     * requires to be complete. Each job has dispatch, status and movement items, and JOB3 also has
     * the acknowledgement item.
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
        JOB3_DISPATCHED_TO_ASC,
        JOB3_INITIALIZED,
        JOB3_SENT,
        JOB3_ACCEPTED,
        JOB3_ASC_AT_TZ,
        JOB3_LIFTED,
        JOB3_COMPLETED,
        JOB3_COMPLETED_ACK,
    }

    @NotNull
    public BasicInterBlockJobTestData getTestData() {
        // Returns the data installed by setTestData.
        return _data;
    }

    private static final Logger LOGGER = Logger.getLogger(BasicInterBlockJobExecutionSaTestSuite.class);
    static {
        // Setting the level in a static block applies it to this class's logger for every
        // instance.
        LOGGER.setLevel(Level.INFO);
    }

    /**
     * Used as the limit for each of the two checklist waits in performScenario.
     */
    private static final int MAX_TESTCOMPLETION_TIME_SECS = 150;

    /**
     * The two work-instruction gkeys are set only when a matching carry-underway event is seen.
     */
    private Serializable _fetchWorkInstructionGkey;
    private Serializable _putWorkInstructionGkey;
    /**
     * -1L marks a work-assignment gkey not yet learned from events. Comparisons against it by
     * equals work only while event keys are Long values.
     */
    private Serializable _fetchAscWorkAssignmentGkey = -1L;
    private Serializable _unladenAgvWorkAssignmentGkey = -1L;
    private Serializable _ladenAgvWorkAssignmentGkey = -1L;
    private Serializable _putAscWorkAssignmentGkey = -1L;
    private BasicInterBlockJobTestData _data;
}
