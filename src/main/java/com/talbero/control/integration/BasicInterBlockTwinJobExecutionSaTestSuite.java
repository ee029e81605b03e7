/*
 * Integration test that runs one inter-block twin move from start to finish with automatic ASC and
 * AGV dispatch running as scheduled Quartz jobs. Two containers, one from each test-data set, are
 * each fetched by an ASC, received and delivered by AGV jobs, and put by an ASC. Bus events reach
 * evaluateEventChecklist through the Mule test component. That method stores each work assignment
 * and work instruction gkey in an instance field when it first appears, and marks checklist items
 * as states change. After the final items are awaited and the dispatch jobs are removed, the check
 * methods read those stored keys back to verify database state and Teams messages.
 */
package com.talbero.control.integration;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicInterBlockJobAltTestData;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.quartz.QuartzJobDetail;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.mule.api.MuleMessage;

/**
 * Every assertion after the scenario reads the gkey fields that evaluateEventChecklist fills in on
 * the event callback. Fields that still hold the -1L sentinel mean the matching job was never
 * observed.
 */
public class BasicInterBlockTwinJobExecutionSaTestSuite extends BaseAutoJobExecutionTestCase {

    /**
     * The test name goes straight to the base test case.
     */
    public BasicInterBlockTwinJobExecutionSaTestSuite(String inS) {
        super(inS);
    }

    /**
     * Runs the full sequence: reset, register the event callback, start both dispatchers, wait for
     * the scenario, tear down, then verify. Verification runs only after the finally block, so the
     * dispatch jobs have been deleted and the callback removed before any state is read.
     */
    public void testInterBlockTwinJobExecution() throws Exception {
        // Initialize a scenario for inter-block twin move
        if (!isEciInitialized()) {
            // When ECI is not initialized the method returns without asserting anything, so the
            // test passes without running. The message is logged at debug level, which the INFO
            // level set in the static block suppresses.
            LOGGER.debug("skipping");
            return;
        }
        // The checklist is cleared before the callback is registered, so no event can mark an item
        // that a reset would then erase.
        resetCheckList();
        resetTestData();

        // The callback is registered and activated before either dispatcher starts, so the first
        // dispatch events are not missed. If they were missed, the gkey fields would stay at -1L
        // and later items could never match.
        MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        muleComponent.setEventCallback(this);
        muleComponent.setActive(true);

        // Both dispatchers start after the test data and yard are prepared. Their job details are
        // kept so the finally block can delete them.
        QuartzJobDetail ascScheduleJob = startAscAutoDispatch();
        QuartzJobDetail agvScheduleJob = startAgvAutoDispatch();
        try {
            // Perform test scenario and validate the results against the scenario check list
            performScenario();
        } finally {
            // A job is deleted only if it is still scheduled. Deletion must succeed, otherwise the
            // assertion fails in the finally block.
            if (ascScheduleJob.isJobScheduled()) {
                assertTrue("AscManagerScheduleJob has not been deleted.", ascScheduleJob.deleteJob());
            }
            if (agvScheduleJob.isJobScheduled()) {
                assertTrue("AgvManagerScheduleJob has not been deleted.", agvScheduleJob.deleteJob());
            }
            // The callback is removed and the component deactivated even when the scenario throws,
            // so later tests do not receive events through this instance.
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }

        // The database checks come first, then bus events, then Teams ASC, AGV and
        // work-instruction-status messages. Each group opens its own session where it needs one.
        checkWorkAssignments();
        checkWorkInstructions();
        checkUnitFacilityVisit();
        checkChes();
        checkEcEvents();
        checkTeamsAscOrders();
        checkTeamsAscCommands();
        checkTeamsAgvOrders();
        checkTeamsAgvCommands();
        checkTeamsWorkInstructionStatus();
    }

    /**
     * Provide the scenario under test and evaluate the check list
     *
     * @throws com.talbero.framework.util.BizViolation
     *          Unexpected exception
     */
    private void performScenario() throws BizViolation {

        // Preparation phase is complete.
        _timer.reportInterval("Start Execution Timer", true);

        // Wait for the second unload and the second put job to complete
        waitForCheckListItem(CheckListItem.LADEN_AGV_UNLOAD_2_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
        // The scenario waits for two completions that arrive as separate events: the last AGV
        // unload job completing, then the acknowledgement of the second put job's ASC order. Each
        // wait is given the same 180-second limit.
        waitForCheckListItem(CheckListItem.PUT_JOB_2_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);
        // The total interval is measured from the start reported when the preparation phase
        // finished.
        _timer.reportTotalInterval("End Execution Timer");
        // The checklist is reported and asserted only after both waits, so every item marked in
        // between is included.
        reportAndAssertCheckList();
    }

    /**
     * Check database state with respect to the received work assignments
     *
     * @throws com.talbero.framework.util.BizViolation
     *          Unexpected exception
     */
    private void checkWorkAssignments() throws BizViolation {
        // This opens a session as the ECI user for hydrating by gkey, and it is closed at the end
        // of the method. Every other database check follows the same open and close pattern.
        startHibernateWithEciUser();
        // Verify work assignment status for each job
        WorkAssignment wa = WorkAssignment.hydrate(_fetchAsc1WaGkey);
        // All eight work assignments are checked: two fetch, two AGV load, two AGV unload and two
        // put. Their gkeys were captured from bus events, so a job that never dispatched still
        // holds -1L here.
        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
        wa = WorkAssignment.hydrate(_fetchAsc2WaGkey);
        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
        wa = WorkAssignment.hydrate(_unladenAgvLoad1WaGkey);
        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
        wa = WorkAssignment.hydrate(_ladenAgvLoad2WaGkey);
        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
        wa = WorkAssignment.hydrate(_ladenAgvUnload1WaGkey);
        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
        wa = WorkAssignment.hydrate(_ladenAgvUnload2WaGkey);
        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
        wa = WorkAssignment.hydrate(_putAsc1WaGkey);
        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
        wa = WorkAssignment.hydrate(_putAsc2WaGkey);
        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
        endHibernate();
    }

    /**
     * Check database state with respect to the received work instructions
     *
     * @throws com.talbero.framework.util.BizViolation
     *          Unexpected failure
     */
    private void checkWorkInstructions() throws BizViolation {
        startHibernateWithEciUser();
        // Fetch and put work instruction gkeys are set only when a CARRY_UNDERWAY update for the
        // matching ASC work assignment arrived. The two carry instructions come directly from the
        // test data.
        WorkInstruction wi = WorkInstruction.hydrate(_fetchAsc1WiGkey);
        assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());
        wi = WorkInstruction.hydrate(_fetchAsc2WiGkey);
        assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());
        // The carry work instructions are taken from the test-data objects rather than hydrated
        // from a captured key, because no event handler records their gkeys.
        wi = _testData1.getCarryWi();
        assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());
        wi = _testData2.getCarryWi();
        assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());
        wi = WorkInstruction.hydrate(_putAsc1WiGkey);
        assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());
        wi = WorkInstruction.hydrate(_putAsc2WiGkey);
        assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());
        endHibernate();
    }

    /**
     * Check the final location of the containers.
     *
     * @throws com.talbero.framework.util.BizViolation
     *          Unexpected failure
     */
    private void checkUnitFacilityVisit() throws BizViolation {
        startHibernateWithEciUser();
        UnitFacilityVisit ufv = _testData1.getUfv();
        // Each unit's last yard position slot must equal the destination its test data declares,
        // which shows the put job left the container at the planned slot.
        assertEquals(_testData1.getDestination(), ufv.getLastYardPosition().getPosSlot());
        ufv = _testData2.getUfv();
        assertEquals(_testData2.getDestination(), ufv.getLastYardPosition().getPosSlot());
        endHibernate();
    }

    /**
     * Validate the CHE completion status
     *
     * @throws com.talbero.framework.util.BizViolation
     *          Unexpected failure
     */
    private void checkChes() throws BizViolation {
        startHibernateWithEciUser();
        Che che = _testData1.getFetchChe();
        // All six CHEs must be back in IDLE: the fetch, carry and put CHE of each test-data set.
        assertEquals(CheJobStepStateEnum.IDLE, che.getCheJobStepStateEnum());
        che = _testData2.getFetchChe();
        assertEquals(CheJobStepStateEnum.IDLE, che.getCheJobStepStateEnum());
        che = _testData1.getCarryChe();
        assertEquals(CheJobStepStateEnum.IDLE, che.getCheJobStepStateEnum());
        che = _testData2.getCarryChe();
        assertEquals(CheJobStepStateEnum.IDLE, che.getCheJobStepStateEnum());
        che = _testData1.getPutChe();
        assertEquals(CheJobStepStateEnum.IDLE, che.getCheJobStepStateEnum());
        che = _testData2.getPutChe();
        assertEquals(CheJobStepStateEnum.IDLE, che.getCheJobStepStateEnum());
        endHibernate();
    }

    /**
     * Verify outbound event handlers for all work assignments
     *
     * @throws com.talbero.framework.util.BizViolation
     *          Unexpected failure
     */
    private void checkEcEvents() throws BizViolation {
        // Each job is checked with the CHE name, work assignment gkey and unit id of the container
        // it moved. Any events left unmatched after all checks are reported at the end.
        startHibernateWithEciUser();
        // Check ASC Busevents
        checkAscContainerMoveEvents(_testData1.getFetchCheName(), _fetchAsc1WaGkey, _testData1.getUnitId());
        // The fetch ASC events for both containers are checked first.
        checkAscContainerMoveEvents(_testData2.getFetchCheName(), _fetchAsc2WaGkey, _testData2.getUnitId());
        // Check the AGV ReceiveFromAsc BusEvents
        checkAgvReceiveFromAscEvents(_testData1.getCarryCheName(), _unladenAgvLoad1WaGkey, _testData1.getUnitId());
        checkAgvReceiveFromAscEvents(_testData2.getCarryCheName(), _ladenAgvLoad2WaGkey, _testData2.getUnitId());
        // Check the AGV DeliverToAsc BusEvents
        checkAgvDeliverToAscEvents(_testData1.getCarryCheName(), _ladenAgvUnload1WaGkey, _testData1.getUnitId());
        checkAgvDeliverToAscEvents(_testData2.getCarryCheName(), _ladenAgvUnload2WaGkey, _testData2.getUnitId());
        // The put ASC container-move events for both containers are checked last.
        checkAscContainerMoveEvents(_testData1.getPutCheName(), _putAsc1WaGkey, _testData1.getUnitId());
        checkAscContainerMoveEvents(_testData2.getPutCheName(), _putAsc2WaGkey, _testData2.getUnitId());
        // This must run after every checkAscContainerMoveEvents and AGV check above, so only
        // events that none of them matched are left to report.
        reportUncheckedEcEvents();
        endHibernate();
    }

    /**
     * Make sure that Teams ASC order messages are properly formed and sent
     *
     * @throws com.talbero.framework.util.BizViolation
     *          Unexpected failure
     */
    private void checkTeamsAscOrders() throws BizViolation {
        // The two fetch jobs pass the origin position followed by the origin Tz position. The two
        // put jobs pass the destination Tz position followed by the destination position. The
        // pairs are therefore in opposite order, and swapping them would make the assertion
        // compare the wrong ends of the move.
        assertTeamsAscOrderCompleted(_fetchAsc1WaGkey, _testData1.getFetchCheName(), _testData1.getUnitId(),
                _testData1.getTeamsPosOrigin(), _testData1.getTeamsAscPosOriginTz());
        assertTeamsAscOrderCompleted(_fetchAsc2WaGkey, _testData2.getFetchCheName(), _testData2.getUnitId(),
                _testData2.getTeamsPosOrigin(), _testData2.getTeamsAscPosOriginTz());
        assertTeamsAscOrderCompleted(_putAsc1WaGkey, _testData1.getPutCheName(), _testData1.getUnitId(),
                _testData1.getTeamsAscPosDestinationTz(), _testData1.getTeamsPosDestination());
        assertTeamsAscOrderCompleted(_putAsc2WaGkey, _testData2.getPutCheName(), _testData2.getUnitId(),
                _testData2.getTeamsAscPosDestinationTz(), _testData2.getTeamsPosDestination());
    }

    /**
     * Make sure that Teams ASC Command messages are properly formed and sent
     *
     * @throws com.talbero.framework.util.BizViolation
     *          Unexpected failure
     */
    private void checkTeamsAscCommands() throws BizViolation {
        // The same fetch and put position pairs, in the same order, are used here as in
        // checkTeamsAscOrders, this time for the command messages.
        assertTeamsAscCommandCompleted(_fetchAsc1WaGkey, _testData1.getFetchCheName(), _testData1.getUnitId(),
                _testData1.getTeamsPosOrigin(), _testData1.getTeamsAscPosOriginTz());
        assertTeamsAscCommandCompleted(_fetchAsc2WaGkey, _testData2.getFetchCheName(), _testData2.getUnitId(),
                _testData2.getTeamsPosOrigin(), _testData2.getTeamsAscPosOriginTz());
        assertTeamsAscCommandCompleted(_putAsc1WaGkey, _testData1.getPutCheName(), _testData1.getUnitId(),
                _testData1.getTeamsAscPosDestinationTz(), _testData1.getTeamsPosDestination());
        assertTeamsAscCommandCompleted(_putAsc2WaGkey, _testData2.getPutCheName(), _testData2.getUnitId(),
                _testData2.getTeamsAscPosDestinationTz(), _testData2.getTeamsPosDestination());
    }

    /**
     * Make sure that Teams AGV order messages are properly formed and sent
     *
     * @throws com.talbero.framework.util.BizViolation
     *          Unexpected Failure
     */
    private void checkTeamsAgvOrders() throws BizViolation {
        // The load jobs use "RECEIVE" with each unit's origin Tz position, and the unload jobs use
        // "DELIVER" with its destination Tz position. All four use the "WATERSIDE" direction, pass
        // null for the two middle arguments, and take the work queue name from the unit's carry
        // work instruction.
        assertTeamsAgvOrderCompleted(_unladenAgvLoad1WaGkey, _testData1.getCarryCheName(), "RECEIVE",
                _testData1.getUnitId(), DOOR_DIRECTION, null, null, _testData1.getTeamsPosOriginTz(),
                getWqNameFromWiGkey(_testData1.getCarryWiGkey()));
        assertTeamsAgvOrderCompleted(_ladenAgvLoad2WaGkey, _testData2.getCarryCheName(), "RECEIVE",
                _testData2.getUnitId(), DOOR_DIRECTION, null, null,
                _testData2.getTeamsPosOriginTz(), getWqNameFromWiGkey(_testData2.getCarryWiGkey()));
        assertTeamsAgvOrderCompleted(_ladenAgvUnload1WaGkey, _testData1.getCarryCheName(), "DELIVER",
                _testData1.getUnitId(), DOOR_DIRECTION, null, null,
                _testData1.getTeamsPosDestinationTz(), getWqNameFromWiGkey(_testData1.getCarryWiGkey()));
        assertTeamsAgvOrderCompleted(_ladenAgvUnload2WaGkey, _testData2.getCarryCheName(), "DELIVER",
                _testData2.getUnitId(), DOOR_DIRECTION, null, null,
                _testData2.getTeamsPosDestinationTz(), getWqNameFromWiGkey(_testData2.getCarryWiGkey()));
    }

    /**
     * Make sure that Teams AGV command messages are properly formed and sent
     *
     * @throws com.talbero.framework.util.BizViolation
     *          Unexpected exception
     */
    private void checkTeamsAgvCommands() throws BizViolation {
        // The AGV command checks pair the same four work assignments with "RECEIVE" or "DELIVER"
        // and the matching Tz position, passing null for the argument before the position.
        assertTeamsAgvCommandCompleted(_unladenAgvLoad1WaGkey, _testData1.getCarryCheName(), "RECEIVE",
                _testData1.getUnitId(), null, _testData1.getTeamsPosOriginTz());
        assertTeamsAgvCommandCompleted(_ladenAgvLoad2WaGkey, _testData2.getCarryCheName(), "RECEIVE",
                _testData2.getUnitId(), null, _testData2.getTeamsPosOriginTz());
        assertTeamsAgvCommandCompleted(_ladenAgvUnload1WaGkey, _testData1.getCarryCheName(), "DELIVER",
                _testData1.getUnitId(), null, _testData1.getTeamsPosDestinationTz());
        assertTeamsAgvCommandCompleted(_ladenAgvUnload2WaGkey, _testData2.getCarryCheName(), "DELIVER",
                _testData2.getUnitId(), null, _testData2.getTeamsPosDestinationTz());
    }

    /**
     * Make sure that Teams WorkInstruction Status messages are properly formed and sent
     *
     * @throws com.talbero.framework.util.BizViolation
     *          Unexpected exception
     */
    private void checkTeamsWorkInstructionStatus() throws BizViolation {
        // Only the two carry work instructions have their Teams status messages checked, and both
        // must report COMPLETE.
        assertTeamsWorkInstructionStatus(_testData1.getCarryWiGkey(), WiMoveStageEnum.COMPLETE);
        assertTeamsWorkInstructionStatus(_testData2.getCarryWiGkey(), WiMoveStageEnum.COMPLETE);
    }

    /**
     * Reset and initialize each test scenario in between test invocations.
     *
     * @throws com.talbero.framework.util.BizViolation
     *          Unexpected exceptions
     */
    private void resetTestData() throws BizViolation {
        // The test data is prepared in one ECI session: both sets reset, yard laid out, then the
        // two carry work instructions twinned.
        startHibernateWithEciUser();
        // The two sets are reset in different ways: the second passes false, the first uses the
        // no-argument form.
        _testData1.reset();
        _testData2.reset(false);
        ControlTestUtils.layoutYard();
        // The two carry work instructions are twinned before their dispatch order is set.
        ControlTestUtils.twinUpPlans(_testData1.getCarryWi(), _testData2.getCarryWi());
        // The first carry instruction gets dispatch order 1 and the second gets 2. This matches
        // the checklist, which expects unit 1's load on the unladen AGV and unit 2's load on the
        // laden one.
        _testData1.getCarryWi().updateWiItvDispatchOrder(1L);
        _testData2.getCarryWi().updateWiItvDispatchOrder(2L);
        endHibernate();
    }

    @Override
    protected ICheckListItem[] getCheckListItemValues() {
        // Every CheckListItem constant is returned, so a constant added to the enum joins the item
        // set returned to the base class.
        return CheckListItem.values();
    }

    @Override
    protected void evaluateEventChecklist(MuleMessage inMessage) throws BizViolation {
        // The payload is cast straight to BaseBusEvent, so any other payload type throws
        // ClassCastException.
        final BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
        LOGGER.debug("EventType[" + inEvent.getEventType() + "] CorrelationId["
                + inMessage.getCorrelationId() + "] Recipients["
                + inMessage.getOutboundProperty("recipients") + "]");

        // Check for work instruction status update
        final ValueObject wiVao = getWiVaoIfEventForWorkInstruction(inEvent);

        // Check for work assignment dispatches from ASC manager only.  Everything else here will be AGV
        if (_testData1.getFetchCheGkey() != null && _testData1.getFetchCheGkey().equals(
                inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
            // Only the first event whose work assignment CHE matches the first fetch CHE stores
            // its primary key. Any later event matching that CHE calls fail. The three blocks
            // below apply the same rule to the second fetch CHE and both put CHEs, each checking
            // its own sentinel field.
            if (_fetchAsc1WaGkey.equals(-1L)) {
                _fetchAsc1WaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
                markCheckListItem(CheckListItem.FETCH_JOB_1_DISPATCHED, _testData1.getUnitId());
            } else {
                fail("unexpected WA created for " + _testData1.getFetchCheName());
            }
        }
        if (_testData2.getFetchCheGkey() != null && _testData2.getFetchCheGkey().equals(
                inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
            if (_fetchAsc2WaGkey.equals(-1L)) {
                _fetchAsc2WaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
                markCheckListItem(CheckListItem.FETCH_JOB_2_DISPATCHED, _testData2.getUnitId());
            } else {
                fail("unexpected WA created for " + _testData2.getFetchCheName());
            }
        }
        if (_testData1.getPutCheGkey() != null && _testData1.getPutCheGkey().equals(
                inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
            if (_putAsc1WaGkey.equals(-1L)) {
                _putAsc1WaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
                markCheckListItem(CheckListItem.PUT_JOB_1_DISPATCHED, _testData1.getUnitId());
            } else {
                fail("unexpected WA created for " + _testData1.getPutCheName());
            }
        }
        if (_testData2.getPutCheGkey() != null && _testData2.getPutCheGkey().equals(
                inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
            if (_putAsc2WaGkey.equals(-1L)) {
                _putAsc2WaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
                markCheckListItem(CheckListItem.PUT_JOB_2_DISPATCHED, _testData2.getUnitId());
            } else {
                fail("unexpected WA created for " + _testData2.getPutCheName());
            }
        }

        // A CARRY_UNDERWAY update links a work instruction to an ASC job through its CHE work
        // assignment. That is the point where each fetch or put work instruction gkey is captured
        // and the job is marked lifted. Until an ASC key is set it still holds -1L, so no real
        // assignment matches it.
        if (wiVao != null && WiMoveStageEnum.CARRY_UNDERWAY.equals(wiVao.getFieldValue(
                MovesField.WI_MOVE_STAGE))) {
            if (_fetchAsc1WaGkey.equals(wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT))) {
                _fetchAsc1WiGkey = wiVao.getEntityPrimaryKey();
                markCheckListItem(CheckListItem.FETCH_JOB_1_LIFTED, _testData1.getUnitId());
            }
            if (_fetchAsc2WaGkey.equals(wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT))) {
                _fetchAsc2WiGkey = wiVao.getEntityPrimaryKey();
                markCheckListItem(CheckListItem.FETCH_JOB_2_LIFTED, _testData2.getUnitId());
            }
            if (_putAsc1WaGkey.equals(wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT))) {
                _putAsc1WiGkey = wiVao.getEntityPrimaryKey();
                markCheckListItem(CheckListItem.PUT_JOB_1_LIFTED, _testData1.getUnitId());
            }
            if (_putAsc2WaGkey.equals(wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT))) {
                _putAsc2WiGkey = wiVao.getEntityPrimaryKey();
                markCheckListItem(CheckListItem.PUT_JOB_2_LIFTED, _testData2.getUnitId());
            }
        }

        // The cast unboxes the ITV dispatch flag, so only work instruction updates with the flag
        // set enter this block. Each unit is told apart by its unit id.
        if (wiVao != null && (Boolean) wiVao.getFieldValue(MovesField.WI_EC_STATE_ITV_DISPATCH)) {
            if (_testData1.getUnitId().equals(wiVao.getFieldValue(UnitField.WI_UNIT_ID))) {
                // A PLANNED update with no load key yet records the ITV work assignment as the
                // load job. Example: a PLANNED update carrying ITV assignment 42 sets the load key
                // to 42. A later CARRY_UNDERWAY update that still carries 42 is skipped by the
                // inequality test. One carrying a new assignment, say 57, becomes the unload job,
                // which is recorded once.
                if (WiMoveStageEnum.PLANNED.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE)) &&
                        _unladenAgvLoad1WaGkey.equals(-1L)) {
                    // AGV Load not dispatched
                    _unladenAgvLoad1WaGkey = (Serializable) wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT);
                    markCheckListItem(CheckListItem.UNLADEN_AGV_LOAD_JOB_DISPATCHED, _testData1.getUnitId());
                } else if (WiMoveStageEnum.CARRY_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE)) &&
                        !_unladenAgvLoad1WaGkey.equals(wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT)) &&
                        _ladenAgvUnload1WaGkey.equals(-1L)) {
                    // AGV Unload not dispatched
                    _ladenAgvUnload1WaGkey = (Serializable) wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT);
                    markCheckListItem(CheckListItem.LADEN_AGV_UNLOAD_1_JOB_DISPATCHED, _testData1.getUnitId());
                }
            }
            // The second unit follows the same PLANNED-then-CARRY_UNDERWAY capture, filling the
            // laden load and second unload keys.
            if (_testData2.getUnitId().equals(wiVao.getFieldValue(UnitField.WI_UNIT_ID))) {
                if (WiMoveStageEnum.PLANNED.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE)) &&
                        _ladenAgvLoad2WaGkey.equals(-1L)) {
                    // AGV Load not dispatched
                    _ladenAgvLoad2WaGkey = (Serializable) wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT);
                    markCheckListItem(CheckListItem.LADEN_AGV_LOAD_2_JOB_DISPATCHED, _testData2.getUnitId());
                } else if (WiMoveStageEnum.CARRY_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE)) &&
                        !_ladenAgvLoad2WaGkey.equals(wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT)) &&
                        _ladenAgvUnload2WaGkey.equals(-1L)) {
                    // AGV Unload not dispatched
                    _ladenAgvUnload2WaGkey = (Serializable) wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT);
                    markCheckListItem(CheckListItem.LADEN_AGV_UNLOAD_2_JOB_DISPATCHED, _testData2.getUnitId());
                }
            }

        }

        // Check TV CHE status changes
        if (CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(inEvent.getFieldValue(
                ArgoField.CHE_JOB_STEP_STATE_ENUM)) && !_unladenAgvLoad1WaGkey.equals(-1L)
                && _ladenAgvLoad2WaGkey.equals(-1L)) {
            markCheckListItem(CheckListItem.UNLADEN_AGV_LOAD_JOB_ARRIVED, _testData1.getUnitId());
        } else if (CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(inEvent.getFieldValue(
                ArgoField.CHE_JOB_STEP_STATE_ENUM)) && !_ladenAgvLoad2WaGkey.equals(-1L)) {
            markCheckListItem(CheckListItem.LADEN_AGV_LOAD_2_JOB_ARRIVED, _testData2.getUnitId());
        } else if (CheJobStepStateEnum.ATROWTODROPCNTR.equals(inEvent.getFieldValue(
                ArgoField.CHE_JOB_STEP_STATE_ENUM)) && !_ladenAgvUnload1WaGkey.equals(-1L)
                && _ladenAgvUnload2WaGkey.equals(-1L)) {
            markCheckListItem(CheckListItem.LADEN_AGV_UNLOAD_1_JOB_ARRIVED, _testData1.getUnitId());
        } else if (CheJobStepStateEnum.ATROWTODROPCNTR.equals(inEvent.getFieldValue(
                ArgoField.CHE_JOB_STEP_STATE_ENUM)) && !_ladenAgvUnload2WaGkey.equals(-1L)) {
            markCheckListItem(CheckListItem.LADEN_AGV_UNLOAD_2_JOB_ARRIVED, _testData2.getUnitId());
        }

        // Check work assignment status
        if (_fetchAsc1WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            markCheckListWaStatusChange(inEvent, _testData1.getUnitId(), CheckListItem.FETCH_JOB_1_INITIALIZED,
                    CheckListItem.FETCH_JOB_1_SENT, CheckListItem.FETCH_JOB_1_ACCEPTED,
                    CheckListItem.FETCH_JOB_1_COMPLETED);
        }
        if (_fetchAsc2WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            markCheckListWaStatusChange(inEvent, _testData2.getUnitId(), CheckListItem.FETCH_JOB_2_INITIALIZED,
                    CheckListItem.FETCH_JOB_2_SENT, CheckListItem.FETCH_JOB_2_ACCEPTED,
                    CheckListItem.FETCH_JOB_2_COMPLETED);
        }
        if (_unladenAgvLoad1WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            markCheckListWaStatusChange(inEvent, _testData1.getUnitId(), CheckListItem.UNLADEN_AGV_LOAD_JOB_INITIALIZED,
                    CheckListItem.UNLADEN_AGV_LOAD_JOB_SENT, CheckListItem.UNLADEN_AGV_LOAD_JOB_ACCEPTED,
                    CheckListItem.UNLADEN_AGV_LOAD_JOB_COMPLETED);
        }
        if (_ladenAgvLoad2WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            markCheckListWaStatusChange(inEvent, _testData2.getUnitId(), CheckListItem.LADEN_AGV_LOAD_2_JOB_INITIALIZED,
                    CheckListItem.LADEN_AGV_LOAD_2_JOB_SENT, CheckListItem.LADEN_AGV_LOAD_2_JOB_ACCEPTED,
                    CheckListItem.LADEN_AGV_LOAD_2_JOB_COMPLETED);
        }
        if (_ladenAgvUnload1WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            markCheckListWaStatusChange(inEvent, _testData1.getUnitId(), CheckListItem.LADEN_AGV_UNLOAD_1_JOB_INITIALIZED,
                    CheckListItem.LADEN_AGV_UNLOAD_1_JOB_SENT, CheckListItem.LADEN_AGV_UNLOAD_1_JOB_ACCEPTED,
                    CheckListItem.LADEN_AGV_UNLOAD_1_JOB_COMPLETED);
        }
        if (_ladenAgvUnload2WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            markCheckListWaStatusChange(inEvent, _testData2.getUnitId(), CheckListItem.LADEN_AGV_UNLOAD_2_JOB_INITIALIZED,
                    CheckListItem.LADEN_AGV_UNLOAD_2_JOB_SENT, CheckListItem.LADEN_AGV_UNLOAD_2_JOB_ACCEPTED,
                    CheckListItem.LADEN_AGV_UNLOAD_2_JOB_COMPLETED);
        }
        // Work assignment events for the first put job are handled like the others, with no
        // acknowledgement check.
        if (_putAsc1WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            markCheckListWaStatusChange(inEvent, _testData1.getUnitId(), CheckListItem.PUT_JOB_1_INITIALIZED,
                    CheckListItem.PUT_JOB_1_SENT, CheckListItem.PUT_JOB_1_ACCEPTED,
                    CheckListItem.PUT_JOB_1_COMPLETED);
        }
        if (_putAsc2WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            // Only the second put job is also checked for an acknowledgement.
            markCheckListWaStatusChange(inEvent, _testData2.getUnitId(), CheckListItem.PUT_JOB_2_INITIALIZED,
                    CheckListItem.PUT_JOB_2_SENT, CheckListItem.PUT_JOB_2_ACCEPTED,
                    CheckListItem.PUT_JOB_2_COMPLETED);

            // Check for acknowledgement completed message
            if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType())
                    && BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().equals(inEvent.getFieldValue(
                    EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
                markCheckListItem(CheckListItem.PUT_JOB_2_COMPLETED_ACK, _testData2.getUnitId());
            }
        }
    }

    /**
     * Possible scenario checklist items for use with tests in this class
     */
    private enum CheckListItem implements ICheckListItem {
        /**
         * The constants follow each job through its life in the order of the twin move. Every
         * constant is returned by getCheckListItemValues, so adding one here changes the item set
         * the base class receives.
         */
        UNLADEN_AGV_LOAD_JOB_DISPATCHED, UNLADEN_AGV_LOAD_JOB_INITIALIZED, UNLADEN_AGV_LOAD_JOB_SENT,
        UNLADEN_AGV_LOAD_JOB_ACCEPTED, UNLADEN_AGV_LOAD_JOB_ARRIVED, UNLADEN_AGV_LOAD_JOB_COMPLETED,
        FETCH_JOB_1_DISPATCHED, FETCH_JOB_1_INITIALIZED, FETCH_JOB_1_SENT, FETCH_JOB_1_ACCEPTED,
        FETCH_JOB_1_LIFTED, FETCH_JOB_1_COMPLETED, LADEN_AGV_LOAD_2_JOB_DISPATCHED, LADEN_AGV_LOAD_2_JOB_INITIALIZED,
        LADEN_AGV_LOAD_2_JOB_SENT, LADEN_AGV_LOAD_2_JOB_ACCEPTED, LADEN_AGV_LOAD_2_JOB_ARRIVED,
        LADEN_AGV_LOAD_2_JOB_COMPLETED, FETCH_JOB_2_DISPATCHED, FETCH_JOB_2_INITIALIZED,
        FETCH_JOB_2_SENT, FETCH_JOB_2_ACCEPTED, FETCH_JOB_2_LIFTED, FETCH_JOB_2_COMPLETED,
        LADEN_AGV_UNLOAD_1_JOB_DISPATCHED, LADEN_AGV_UNLOAD_1_JOB_INITIALIZED,
        LADEN_AGV_UNLOAD_1_JOB_SENT, LADEN_AGV_UNLOAD_1_JOB_ACCEPTED,
        LADEN_AGV_UNLOAD_1_JOB_ARRIVED, LADEN_AGV_UNLOAD_1_JOB_COMPLETED, PUT_JOB_1_DISPATCHED, PUT_JOB_1_INITIALIZED,
        PUT_JOB_1_SENT, PUT_JOB_1_ACCEPTED, PUT_JOB_1_LIFTED, PUT_JOB_1_COMPLETED,
        LADEN_AGV_UNLOAD_2_JOB_DISPATCHED, LADEN_AGV_UNLOAD_2_JOB_INITIALIZED,
        LADEN_AGV_UNLOAD_2_JOB_SENT, LADEN_AGV_UNLOAD_2_JOB_ACCEPTED,
        LADEN_AGV_UNLOAD_2_JOB_ARRIVED, LADEN_AGV_UNLOAD_2_JOB_COMPLETED, PUT_JOB_2_DISPATCHED, PUT_JOB_2_INITIALIZED,
        PUT_JOB_2_SENT, PUT_JOB_2_ACCEPTED, PUT_JOB_2_LIFTED, PUT_JOB_2_COMPLETED, PUT_JOB_2_COMPLETED_ACK
    }

    /**
     * Its level is forced to INFO in the static block below, so the debug calls in this class
     * produce no output.
     */
    private static final Logger LOGGER = Logger.getLogger(BasicInterBlockTwinJobExecutionSaTestSuite.class);

    /**
     * Duration in seconds to wait for test to complete before it is considered to be timed out
     */
    private static final int MAX_TESTCOMPLETION_TIME_SECS = 180;

    // Fetch ASC jobs
    private Serializable _fetchAsc1WaGkey = -1L;
    /**
     * This gets the primary key of the first event whose work assignment CHE matches the second
     * test-data set's fetch CHE.
     */
    private Serializable _fetchAsc2WaGkey = -1L;

    // AGV receives the first container while unladen
    private Serializable _unladenAgvLoad1WaGkey = -1L;

    // AGV receives the second container while already laden
    private Serializable _ladenAgvLoad2WaGkey = -1L;

    // AGV delivers the first container
    private Serializable _ladenAgvUnload1WaGkey = -1L;

    // AGV delivers the second container
    private Serializable _ladenAgvUnload2WaGkey = -1L;

    // Put ASC job for the first container
    private Serializable _putAsc1WaGkey = -1L;

    // Put ASC job for the second container
    private Serializable _putAsc2WaGkey = -1L;

    // Work instruction keys
    private Serializable _fetchAsc1WiGkey;
    private Serializable _fetchAsc2WiGkey;
    private Serializable _putAsc1WiGkey;
    private Serializable _putAsc2WiGkey;

    /**
     * The two test-data sets describe the first and second container of the twin, each with its
     * own fetch, carry and put CHEs and positions.
     */
    private BasicInterBlockJobTestData _testData1 = BasicInterBlockJobTestData.getTestData();
    private BasicInterBlockJobAltTestData _testData2 = BasicInterBlockJobAltTestData.getTestData();

    /**
     * This is the direction argument passed to every Teams AGV order assertion.
     */
    private static final String DOOR_DIRECTION = "WATERSIDE";

    static {
        // This runs once when the class loads, after LOGGER is assigned, because static
        // initializers run in textual order.
        LOGGER.setLevel(Level.INFO);
    }
}
