/*
 * Runs an intra-block yard crane job through the ECI emulation with the cancel scenario on and
 * checks that the job ends cancelled. The test loads basic intra-block test data, registers this
 * instance as an event-bus callback and starts ASC auto-dispatch. performScenario waits until the
 * work assignment reaches SENDING, publishes a reset-CHE event through ControlRestServices, then
 * waits for an acknowledged order-cancel event. evaluateEventChecklist fills the checklist from
 * bus events and captures _waGkey, which the final checks of the rejected work assignment,
 * cancelled transport order and cancelled command depend on.
 */
package com.talbero.control.integration.yardcrane;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.control.rest.resources.ControlRestServices;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.quartz.QuartzJobDetail;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.concurrent.Callable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

public class YcIntraBlockCancelJobExecutionSaTestSuite extends BaseAutoJobExecutionTestCase implements Callable<Object> {

    private static final Logger LOGGER = Logger.getLogger(YcIntraBlockCancelJobExecutionSaTestSuite.class);

    static {
        LOGGER.setLevel(Level.INFO);
    }

    public YcIntraBlockCancelJobExecutionSaTestSuite(@NotNull String inTestName) {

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

    public void testIntraBlockCancelJobExecution() throws BizViolation {

        failIfNoYcEci();

        // The cancel scenario is enabled before test data and dispatch are set up, so it is in
        // place before the job is sent.
        setCancelScenario(true);

        // Test data must be loaded before the callback is registered, since evaluateEventChecklist
        // reads _data on every event.
        resetTestData();

        MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        muleComponent.addEventCallback(this);
        muleComponent.setActive(true);

        QuartzJobDetail ascScheduleJob = startAscAutoDispatch();
        try {
            executeIntraBlockMove();
        } finally {

            // Cleanup runs in finally so a failed wait or assertion still stops dispatch and event
            // capture.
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

        waitForCheckListItem(CheckListItem.JOB_INITIALIZED, MAX_TESTCOMPLETION_TIME_SECS);
        // The reset is published only after JOB_INITIALIZED, so it reaches a job whose work
        // assignment has already moved to SENDING.
        publishCancelEvent();
        // The cancel is confirmed by the acknowledged order-cancel event, not by a work assignment
        // status; each wait is limited to 300 s.
        waitForCheckListItem(CheckListItem.JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);

        _timer.reportTotalInterval("End Execution Timer");
        reportAndAssertCheckList(_data.getUnitId());
    }

    private void checkCommandQueueAscCommand() throws BizViolation {

        // Both ECS checks use the carry CHE and _waGkey, which is only set once the dispatch event
        // has been handled.
        getEciAssertionHelper().assertAscCommandCanceled(_waGkey, _data.getCarryCheName(), _data.getUnitId(), _data.getOriginPositionEcsFormat(), _data.getDestinationPositionEcsFormat());
    }

    private void checkTransportOrdersAscOrder() throws BizViolation {

        getEciAssertionHelper().assertAscOrderCanceled(_waGkey, _data.getCarryCheName(), _data.getUnitId(), _data.getOriginPositionEcsFormat(), _data.getDestinationPositionEcsFormat());
    }

    private void checkWorkInstructionStatus() throws BizViolation {

        // Checks the carry work instruction's status through the ECI helper by its gkey and the
        // text COMPLETE.
        getEciAssertionHelper().assertWorkInstructionStatus(_data.getCarryWiGkey(), "COMPLETE");
    }

    private void checkChe() {

        startHibernateWithEciUser();
        // The carry CHE must be IDLE after the cancel; the read runs inside an ECI-user Hibernate
        // session.
        assertEquals(CheJobStepStateEnum.IDLE, _data.getCarryChe().getCheJobStepStateEnum());
        endHibernate();
    }

    private void checkEcEvents() {

        startHibernateWithEciUser();
        checkAscContainerMoveEvents(_data.getCarryCheName(), _waGkey, _data.getUnitId());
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
        assertEquals(WiMoveStageEnum.COMPLETE, _data.getCarryWi().getWiMoveStage());
        endHibernate();
    }

    private void checkWorkAssignment() {

        try {
            // Opened inside try so endHibernate runs even when an assertion fails.
            startHibernateWithEciUser();
            WorkAssignment wa = _data.getCarryWaFromWi();
            // A cancelled job leaves its work assignment REJECTED with error details recorded.
            assertEquals(WaStatusEnum.REJECTED, wa.getWorkassignmentStatusEnum());
            assertNotNull(wa.getWorkassignmentErrorDetails());
            assertNotSame("", wa.getWorkassignmentErrorDetails());
        } finally {
            endHibernate();
        }

    }

    private void resetTestData() throws BizViolation {
        startHibernateWithEciUser();
        BasicIntraBlockJobTestData data = BasicIntraBlockJobTestData.getTestData();
        data.reset();
        setTestData(data);
        endHibernate();
    }

    public void setTestData(BasicIntraBlockJobTestData inData) {

        // Precondition: test data is set once per instance; a second call fails here.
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

        if (isEventForTestUnit(inEvent, _data.getUyvGkey())) {
            //1. Check if the WorkAssignment UNKNOWN then mark as CONTAINER_DISPATCHED. Store the WaGkey.
            if (WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                _waGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
                markCheckListItem(CheckListItem.CONTAINER_DISPATCHED, _data.getUnitId());
            }
            //2. If the WaGkey of this event matches the stored _waGkey, then mark the corresponding checklist item that matches this event.
            if (_waGkey != null && _waGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
                WaStatusEnum statusChange = (WaStatusEnum) inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
                //If the event is a comm state change, the set flags according to the state change.
                if (WaStatusEnum.SENDING.equals(statusChange)) {
                    markCheckListItem(CheckListItem.JOB_INITIALIZED);
                } else if (WaStatusEnum.REJECTED.equals(statusChange)) {
                    markCheckListItem(CheckListItem.JOB_CANCELED);
                }
            }

            // This step is not matched against _waGkey; any acknowledged update for the test unit
            // whose inner event type is an accepted order cancel marks JOB_COMPLETED_ACK.
            if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType()) &&
                BusEventTypeEnum.ECI_ASC_ORDER_CANCEL_ACCEPTED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
                markCheckListItem(CheckListItem.JOB_COMPLETED_ACK);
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
    private BasicIntraBlockJobTestData _data;

    /**
     * performScenario waits only on JOB_INITIALIZED and JOB_COMPLETED_ACK; the other two items are
     * marked by evaluateEventChecklist as events arrive.
     */
    private enum CheckListItem implements ICheckListItem {
        JOB_INITIALIZED,
        CONTAINER_DISPATCHED,
        JOB_CANCELED,
        JOB_COMPLETED_ACK;
    }

    private static final int MAX_TESTCOMPLETION_TIME_SECS = 300;

    public BasicIntraBlockJobTestData getTestData() {

        return _data;
    }

    private void publishCancelEvent(){

        ControlRestServices restService = new ControlRestServices();
        // Sends the carry CHE's gkey as a string, with the ECI user context, to trigger the reset
        // that cancels the running job.
        restService.publishResetCheEvent(getEciUserContext(),String.valueOf(_data.getCarryCheGkey()),true);
    }
}
