/*
 * Drives an intra-block yard crane job through an ECI emulation scenario that aborts the job once
 * during execution, then checks the outcome. The test sets the abort scenario and its problem
 * code, loads fresh transtainer test data, registers this instance as an event-bus callback and
 * starts ASC auto-dispatch. executeIntraBlockMove then blocks on checklist items that
 * evaluateEventChecklist marks as bus events for the test unit arrive. The handler and the waits
 * share _data, _waGkey and the checklist, so setTestData must run before any event is delivered.
 * After the waits, the work assignment, transport order and command queue are asserted, and
 * cleanup happens in a finally block.
 */
package com.talbero.control.integration.yardcrane;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaAbortTypeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BaseTranstainerTestData;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.quartz.QuartzJobDetail;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;

import java.io.Serializable;
import java.util.concurrent.Callable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

public class YcIntraBlockAbortOnSetJobExecutionSaTestSuite extends BaseAutoJobExecutionTestCase implements Callable<Object> {

    private static final Logger LOGGER = Logger.getLogger(YcIntraBlockAbortOnSetJobExecutionSaTestSuite.class);

    static {
        // Fixing this logger at INFO hides the LOGGER.debug event trace in evaluateEventChecklist
        // but keeps the INFO line logged by call().
        LOGGER.setLevel(Level.INFO);
    }

    public YcIntraBlockAbortOnSetJobExecutionSaTestSuite(@NotNull String inTestName) {

        super(inTestName);
    }

    @Override
    public void setUp() throws Exception {

        super.setUp();
        ControlTestUtils.restartJmsPollingThreads();
    }

    //////////////
    /// TESTS ///
    ////////////

    protected void setAbortScenarioCode(String inAbortCode){
        // Writes the code as the YCCOQ_PROBLEM_CODE property of the active emulation scenario; the
        // test sets ABORT_01 before any job is dispatched.
        getEciEmulationTestHelper().getEciEmulationContext()
                .getEciEmulationScenario()
                .setPropertyValue("YCCOQ_PROBLEM_CODE",inAbortCode);
    }

    public void fixmetestIntraBlockAbortOnSetJobExecution() throws BizViolation {

        failIfNoYcEci();

        setAbortScenario(true);
        setAbortScenarioCode("ABORT_01");

        // Test data must be loaded before the callback is registered, because
        // evaluateEventChecklist reads _data on every event it receives.
        resetTestData();

        MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        muleComponent.addEventCallback(this);
        muleComponent.setActive(true);

        QuartzJobDetail ascScheduleJob = startAscAutoDispatch();
        try {
            executeIntraBlockMove();
        } finally {

            // Removing the scheduled Quartz job and the callback in finally keeps a failed wait or
            // assertion from leaving dispatch and event capture running.
            deleteQuartzJobIfScheduled(ascScheduleJob);
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }
    }

    public void executeIntraBlockMove() throws BizViolation {

        performScenario();

        checkWorkAssignment();

        // setTestData clears _standAlone, so on the test path the CHE state check is skipped.
        if (_standAlone) {
            checkChe();
        }

        checkTransportOrdersAscOrder();

        checkCommandQueueAscCommand();
    }

    private void performScenario() {

        // The waits follow the job's lifecycle in order: initialized, lifted, aborted, then
        // completed; each is given MAX_TESTCOMPLETION_TIME_SECS, so the four waits together allow
        // up to 4 × 300 = 1200 s.
        waitForCheckListItem(CheckListItem.JOB_INITIALIZED, MAX_TESTCOMPLETION_TIME_SECS);
        waitForCheckListItem(CheckListItem.CONTAINER_LIFTED, MAX_TESTCOMPLETION_TIME_SECS);
        waitForCheckListItem(CheckListItem.JOB_ABORTED, MAX_TESTCOMPLETION_TIME_SECS);
        waitForCheckListItem(CheckListItem.JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
        _timer.reportTotalInterval("End Execution Timer");

        reportAndAssertCheckList(_data.getUnitId());
    }

    private void checkCommandQueueAscCommand() throws BizViolation {

        // Expects the ASC command for _waGkey to be cancelled while checkTransportOrdersAscOrder
        // expects the order completed; _waGkey is set only by evaluateEventChecklist, so both rely
        // on the dispatch event having been seen.
        getEciAssertionHelper().assertAscCommandCanceled(_waGkey, _data.getAscCheName(), _data.getUnitId(), _data.getOriginPositionEcsFormat(), _data.getDestinationPositionEcsFormat());
    }

    private void checkTransportOrdersAscOrder() throws BizViolation {

        getEciAssertionHelper().assertAscOrderCompleted(_waGkey, _data.getAscCheName(), _data.getUnitId(), _data.getOriginPositionEcsFormat(), _data.getDestinationPositionEcsFormat(), null);
    }

    private void checkWorkInstructionStatus() throws BizViolation {

        // Checks the ASC work instruction's status through the ECI helper by its gkey and the text
        // COMPLETE, without reading the entity in a session.
        getEciAssertionHelper().assertWorkInstructionStatus(_data.getAscWiGkey(), "COMPLETE");
    }

    private void checkChe() {

        startHibernateWithEciUser();
        // The CHE must be back at IDLE after the job; the read happens inside an ECI-user
        // Hibernate session.
        assertEquals(CheJobStepStateEnum.IDLE, _data.getAscChe().getCheJobStepStateEnum());
        endHibernate();
    }

    private void checkEcEvents() {

        startHibernateWithEciUser();
        checkAscContainerMoveEvents(_data.getAscCheName(), _waGkey, _data.getUnitId());
        reportUncheckedEcEvents(_data.getUnitId());
        endHibernate();
    }

    private void checkUnitFacilityVisit() {

        startHibernateWithEciUser();
        assertEquals(_data.getDestination(), _data.getUfv().getLastYardPosition().getPosSlot());
        endHibernate();
    }

    private void checkWorkInstruction() {

        startHibernateWithEciUser();
        assertEquals(WiMoveStageEnum.COMPLETE, _data.getAscWi().getWiMoveStage());
        endHibernate();
    }

    private void checkWorkAssignment() {

        // The session is opened inside try so endHibernate runs even when the status assertion
        // fails.
        try {
            startHibernateWithEciUser();
            WorkAssignment wa = _data.getAscWaFromWi();
            assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
        } finally {
            endHibernate();
        }

    }

    private void resetTestData() throws BizViolation {
        startHibernateWithEciUser();
        BaseTranstainerTestData data = BaseTranstainerTestData.getTestData();
        data.reset();
        setTestData(data);
        endHibernate();
    }

    public void setTestData(BaseTranstainerTestData inData) {

        // Precondition: each instance takes test data only once; a second call fails this
        // assertion.
        assertNull(_data);
        _data = inData;
        _standAlone = false;
        resetCheckList();
        // We start timing here.  This is used for the different parts of the whole test.
        _timer.reportInterval("Start Execution Timer", true);
    }

    @Override
    protected ICheckListItem[] getCheckListItemValues() {
        return CheckListItem.values();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void evaluateEventChecklist(MuleMessage inMessage) throws BizViolation {
        BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
        LOGGER.debug("EventType[" + inEvent.getEventType() + "] CorrelationId[" + inMessage.getCorrelationId() + "] Recipients[" + inMessage.getOutboundProperty("recipients") + "]");

        // Only events tied to the test unit's yard visit gkey are considered; all others are
        // ignored.
        if (isEventForTestUnit(inEvent, _data.getUyvGkey())) {
            //1. Check if the WorkAssignment UNKNOWN then mark as CONTAINER_DISPATCHED. Store the WaGkey.
            if (WaStatusEnum.UNKNOWN == inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM)) {
                // The first UNKNOWN-status event for the unit carries the new work assignment's
                // key, which later events are matched against.
                _waGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
                markCheckListItem(CheckListItem.CONTAINER_DISPATCHED, _data.getUnitId());
            }
            //2. If the WaGkey of this event matches the stored _waGkey, then mark the corresponding checklist item that matches this event.
            if (_waGkey != null && _waGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
                // If the event has no status field this is null and none of the branches below
                // mark anything.
                WaStatusEnum statusChange = (WaStatusEnum) inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
                //If the event is a comm state change, the set flags according to the state change.
                if (WaStatusEnum.SENDING == statusChange) {
                    markCheckListItem(CheckListItem.JOB_INITIALIZED);
                } else if (WaStatusEnum.SENT == statusChange) {
                    markCheckListItem(CheckListItem.JOB_SENT);
                } else if (WaStatusEnum.ACCEPTED == statusChange) {
                    markCheckListItem(CheckListItem.JOB_ACCEPTED);
                } else if (WaStatusEnum.COMPLETED == statusChange) {
                    markCheckListItem(CheckListItem.JOB_COMPLETED);
                }
                WaAbortTypeEnum abortTypeEnum = (WaAbortTypeEnum) inEvent.getFieldValue(EciBizMetafield.ECI_ABORT_TYPE);
                // The abort type is checked independently of the status, so an abort can be
                // recorded on the same event as a status change.
                if (WaAbortTypeEnum.ABORT_EXECUTION == abortTypeEnum) {
                    markCheckListItem(CheckListItem.JOB_ABORTED);
                    // Switches the abort scenario off after the first abort is seen;
                    // performScenario then waits for JOB_COMPLETED on the same work assignment.
                    setAbortScenario(false);
                }
            }
            //3. InEvent is of WiMoveStage type, the mark corresponding check list item for the event.
            if (_data.getAscWiGkey() != null && WiMoveStageEnum.CARRY_UNDERWAY == inEvent.getFieldValue(MovesField.WI_MOVE_STAGE)) {
                if (_data.getAscWiGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
                    markCheckListItem(CheckListItem.CONTAINER_LIFTED, _data.getUnitId());
                }
            }
        }
    }

    // Needed to implement Callable
    @Override
    public Object call() throws Exception {
        // Runs the move as a Callable; the callback is removed in finally even if
        // executeIntraBlockMove throws, and the returned Object carries no result.
        MuleTestComponent testComponent = EventBusTestUtils.getTestComponent();
        LOGGER.info("Moving " + _data.getUnitId());
        try {
            executeIntraBlockMove();
        } finally {
            testComponent.removeEventCallback(this);
        }
        return new Object();
    }

    ////////////////////////
    /// PRIVATE MEMBERS ///
    //////////////////////

    private Serializable _waGkey;
    private BaseTranstainerTestData _data;

    /**
     * Marked by evaluateEventChecklist from bus events; performScenario waits only on
     * JOB_INITIALIZED, CONTAINER_LIFTED, JOB_ABORTED and JOB_COMPLETED.
     */
    private enum CheckListItem implements ICheckListItem {
        CONTAINER_DISPATCHED,
        JOB_INITIALIZED,
        JOB_SENT,
        JOB_ACCEPTED,
        CONTAINER_LIFTED,
        JOB_ABORTED,
        JOB_COMPLETED;
    }

    private static final int MAX_TESTCOMPLETION_TIME_SECS = 300;

    public BaseTranstainerTestData getTestData() {

        return _data;
    }
}
