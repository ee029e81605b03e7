/*
 * An integration test runs an intra-block container job whose order is rejected, then checks that
 * the rejection was recorded. The test method loads fresh test data, turns on the reject scenario
 * and starts the run. Bus events arrive through evaluateEventChecklist, which takes the work
 * assignment key from the first matching event and marks checklist items as the assignment changes
 * status. performTestScenario waits for the final acknowledgement and asserts the checklist, and
 * verifyTestOutcome then reads the database. _waGkey and _data are shared between the event
 * callback and the checks, so the callback must set _waGkey before verification reads it.
 */
package com.talbero.control.integration.autodb;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.concurrent.Callable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.mule.api.MuleMessage;

public class BasicIntraBlockRejectedJobExecutionSaTestSuite extends BaseAutoJobExecutionTestCase implements Callable<Object> {

    public BasicIntraBlockRejectedJobExecutionSaTestSuite(String name) {
        super(name);
    }

    /**
     * Null until an event for the test unit reports status UNKNOWN; every later event is matched
     * against it, and every check reads it.
     */
    private Serializable _waGkey;
    /**
     * Installed only once per instance, because setTestData asserts that it is still null.
     */
    private BasicIntraBlockJobTestData _data;

    public void testIntraBlockJobExecutionRejection() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();

        resetTestData();
        // The reject flag must be set before the run so that the scenario produces a rejected
        // order rather than a completed move.
        setRejectScenario(true);
        runAndVerifyScenarioWithMuleAndSchedulingAndDispatching();
    }

    //-------------------------------------------------------------------------
    //
    //   BaseAutoJobExecutionTestCase Methods
    //
    //-------------------------------------------------------------------------
    @Override
    protected void performTestScenario() throws Exception {
        // Blocks for at most 100 seconds; this item is marked only when an ECSUPDATE_ACKNOWLEDGED
        // event carries the ASC_ORDER_REJECTED type.
        waitForCheckListItem(CheckListItem.JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);
        // Closes the interval that setTestData opened with "Start Execution Timer".
        _timer.reportTotalInterval("End Execution Timer");
        reportAndAssertCheckList(_data.getUnitId());
    }

    @Override
    protected void verifyTestOutcome() throws BizViolation {
        checkWorkAssignment();
        // The carrier's state is checked only in a standalone run.
        if (_standAlone) {
            checkChe();
        }
        checkAutoDbAscOrder();
        checkAutoDbAscCommand();
    }

    private void checkAutoDbAscCommand() throws BizViolation {
        getEciAssertionHelper().assertAscCommandRejected(_waGkey, _data.getCarryCheName(), _data.getUnitId(), _data.getOriginPositionEcsFormat(), _data.getDestinationPositionEcsFormat());
    }

    private void checkAutoDbAscOrder() throws BizViolation {
        getEciAssertionHelper().assertAscOrderRejected(_waGkey, _data.getCarryCheName(), _data.getUnitId(),
                _data.getOriginPositionEcsFormat(), _data.getDestinationPositionEcsFormat());
    }

    private void checkAutoDbWorkInstructionStatus() throws BizViolation {
        getEciAssertionHelper().assertWorkInstructionStatus(_data.getCarryWiGkey(), "COMPLETE");
    }

    private void checkChe() {

        // The CHE is read inside an ECI-user Hibernate session, which is ended straight after the
        // assertion.
        startHibernateWithEciUser();

        //Carrier should now be waiting/idle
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

        // The finally block ends the session even when hydrate or the assertion throws.
        try {
            startHibernateWithEciUser();

            // Loads the assignment by the key captured from bus events; a null key here means no
            // UNKNOWN-status event was seen.
            final WorkAssignment wa = WorkAssignment.hydrate(_waGkey);
            assertEquals(WaStatusEnum.REJECTED, wa.getWorkassignmentStatusEnum());
        } finally {
            endHibernate();
        }
    }

    public void setTestData(BasicIntraBlockJobTestData inData) {

        // Fails if data was already installed, so each instance handles one unit.
        assertNull(_data);

        _data = inData;
        // Marks the run as not standalone, which turns off the CHE check in verifyTestOutcome.
        _standAlone = false;

        // Clears marks left by any earlier run, so that only events from this run count.
        resetCheckList();

        _timer.reportInterval("Start Execution Timer", true);
    }

    /**
     * Loads and resets the intra-block job test data and installs it for this test.
     */
    private void resetTestData() throws BizViolation {
        startHibernateWithEciUser();

        BasicIntraBlockJobTestData data = BasicIntraBlockJobTestData.getTestData();
        // Resets the shared data before it is installed, so the job starts from a known state.
        data.reset();
        setTestData(data);

        endHibernate();
    }

    //-------------------------------------------------------------------------
    //
    //   BaseEciTestCase Test Methods
    //
    //-------------------------------------------------------------------------
    @Override
    protected ICheckListItem[] getCheckListItemValues() {
        return CheckListItem.values();
    }

    @Override
    protected void evaluateEventChecklist(final MuleMessage inMessage) throws BizViolation {

        // Assumes every payload is a BaseBusEvent; any other payload fails the cast with
        // ClassCastException.
        final BaseBusEvent inEvent = (BaseBusEvent)inMessage.getPayload();
        LOGGER.debug("EventType[" + inEvent.getEventType() + "] CorrelationId[" + inMessage.getCorrelationId() + "] Recipients[" + inMessage.getOutboundProperty("recipients") +"]");

        // Events for other units are ignored, matched by the unit yard visit key.
        if (isEventForTestUnit(inEvent, _data.getUyvGkey())) {
            // The UNKNOWN status marks a newly created assignment: its primary key becomes
            // _waGkey, and CONTAINER_DISPATCHED is marked.
            if (WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                _waGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
                //If we are WA created, then we are dispatched to Eci too
                markCheckListItem(CheckListItem.CONTAINER_DISPATCHED, _data.getUnitId());
            }

            // Runs for the same event right after the capture; UNKNOWN fits neither branch, so
            // only a later SENDING event marks JOB_INITIALIZED and a later REJECTED event marks
            // JOB_REJECTED.
            if (_waGkey != null && _waGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
                final WaStatusEnum statusChange = (WaStatusEnum) inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
                if (WaStatusEnum.SENDING.equals(statusChange)) {
                    markCheckListItem(CheckListItem.JOB_INITIALIZED);
                } else if (WaStatusEnum.REJECTED.equals(statusChange)) {
                    markCheckListItem(CheckListItem.JOB_REJECTED);
                }
            }

            // Both conditions must hold: the event type is the acknowledgement, and the metafield
            // names the rejected ASC order.
            if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType())
                    && BusEventTypeEnum.ECI_ASC_ORDER_REJECTED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
                markCheckListItem(CheckListItem.JOB_COMPLETED_ACK);
            }
        }
    }

    //-------------------------------------------------------------------------
    //
    //   Thread Methods
    //
    //-------------------------------------------------------------------------
    @Override
    public Object call() throws Exception {

        // The test component is fetched before the run so that the finally block can unregister
        // this callback.
        MuleTestComponent testComponent = EventBusTestUtils.getTestComponent();
        LOGGER.info("Moving " + _data.getUnitId());

        try {
            performTestScenario();
            verifyTestOutcome();
        } finally {
            // Unregistering in finally stops later bus events from reaching this instance, even
            // when a wait or an assertion fails.
            testComponent.removeEventCallback(this);
        }

        // The result carries no value; completing without an exception means success.
        return new Object();
    }


    //-------------------------------------------------------------------------
    //
    //   CheckList Enum
    //
    //-------------------------------------------------------------------------
    private enum CheckListItem implements ICheckListItem {
        JOB_INITIALIZED,            //When WA goes to sending
        CONTAINER_DISPATCHED,       //When WA is created and the job is dispatched to Eci
        JOB_REJECTED,               //When WA goes to rejected
        JOB_COMPLETED_ACK,          //When Eci acknowledges the rejected ASC order

    }

    public BasicIntraBlockJobTestData getTestData() {
        return _data;
    }

    //-------------------------------------------------------------------------
    private static final int MAX_TESTCOMPLETION_TIME_SECS = 100;
    /**
     * The level is forced to INFO in the static block, so the debug line in evaluateEventChecklist
     * is not logged.
     */
    private static final Logger LOGGER = Logger.getLogger(BasicIntraBlockRejectedJobExecutionSaTestSuite.class);
    static {
        LOGGER.setLevel(Level.INFO);
    }
}
