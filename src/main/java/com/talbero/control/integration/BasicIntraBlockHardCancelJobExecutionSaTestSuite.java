/*
 * Drives one intra-block container move through automatic dispatch, cancels it part way, and
 * checks that the cancel reached the database and the ECS order tables. The test resets the shared
 * test data, registers itself as an event-bus callback and starts the auto-dispatch job. Each bus
 * event then passes through evaluateEventChecklist, which marks checklist items for the test unit.
 * performScenario waits for JOB_INITIALIZED, publishes a CHE reset for the carrying CHE and waits
 * for the ECS to acknowledge the cancel. The work assignment key captured from events (_waGkey) is
 * then used by the database and order checks.
 */
package com.talbero.control.integration;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.rest.resources.ControlRestServices;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.quartz.DeleteJobException;
import com.talbero.framework.quartz.QuartzJobDetail;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.concurrent.Callable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.mule.api.MuleMessage;

public class BasicIntraBlockHardCancelJobExecutionSaTestSuite extends BaseAutoJobExecutionTestCase implements Callable<Object> {

    public BasicIntraBlockHardCancelJobExecutionSaTestSuite(final String inS) {
        super(inS);
    }

    /**
     * Returns without any assertion when ECI is not initialized, so the test passes trivially in
     * that environment.
     */
    public void testIntraBlockJobExecutionHardCancel() throws BizViolation {
        if (!isEciInitialized()) {
            LOGGER.debug("skipping");
            return;
        }
        // Must run before the callback is registered, because evaluateEventChecklist reads _data
        // on every event.
        resetTestData();

        // run the job as a cancel scenario
        setCancelScenario(true);

        // Registers and activates the callback before the dispatch job starts, so no dispatch
        // event is missed.
        MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        muleComponent.addEventCallback(this);
        muleComponent.setActive(true);
        QuartzJobDetail ascScheduleJob = startAscAutoDispatch();
        try {
            executeIntraBlockMove();

        } finally {
            // The scheduled job is deleted only if still scheduled. A DeleteJobException leaves
            // deleted false, so the assertion below fails.
            if (ascScheduleJob.isJobScheduled()) {
                boolean deleted = false;
                try {
                    deleted = ascScheduleJob.deleteJob();
                } catch (DeleteJobException e) {
                    LOGGER.error("Job not deleted:" + e);
                }
                assertTrue("AscManagerScheduleJob has not been deleted.", deleted);
            }
            // Unregisters and deactivates the callback, so events from later tests no longer reach
            // this instance.
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }
    }

    /**
     * performScenario runs first because the checks that follow need _waGkey, which is set only
     * once the dispatch event arrives. setTestData sets _standAlone to false, so checkChe is
     * skipped on that path.
     */
    public void executeIntraBlockMove() throws BizViolation {
        performScenario();

        checkWorkAssignment();
        if (_standAlone) {
            checkChe();
        }
        checkTeamsAscOrder();
        checkTeamsAscCommand();

    }

    /**
     * 5 * 60 = 300 seconds allowed for each checklist wait in performScenario.
     */
    private static final int MAX_TESTCOMPLETION_TIME_SECS = 5 * 60;

    private void performScenario() {

        // JOB_INITIALIZED is marked when the work assignment reaches SENDING, so the cancel goes
        // out only after the job has been sent.
        waitForCheckListItem(CheckListItem.JOB_INITIALIZED, MAX_TESTCOMPLETION_TIME_SECS);
        // Manually send out cancel command.
        publishCancelEvent();

        // Two 300-second waits, so a stalled run can take up to 600 seconds before the checklist
        // is asserted.
        waitForCheckListItem(CheckListItem.JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);

        _timer.reportTotalInterval("End Execution Timer");
        
        reportAndAssertCheckList(_data.getUnitId());
    }

    private void checkTeamsAscCommand() throws BizViolation {
        // Cancelled orders will verify that the ECS has canceled the wa, not completed it.
        assertTeamsAscCommandCanceled(_waGkey, _data.getCarryCheName(), _data.getUnitId(), _data.getTeamsPosOrigin(), _data.getTeamsPosDestination());
    }

    private void checkTeamsAscOrder() throws BizViolation {
        // verify that the order has been canceled
        assertTeamsAscOrderCanceled(_waGkey, _data.getCarryCheName(), _data.getUnitId(), _data.getTeamsPosOrigin(), _data.getTeamsPosDestination());
    }

    /**
     * Expects the carry work instruction to be COMPLETE in the order tables.
     */
    private void checkTeamsWorkInstructionStatus() throws BizViolation {
        assertTeamsWorkInstructionStatus(_data.getCarryWiGkey(), WiMoveStageEnum.COMPLETE);
    }

    /**
     * Each of these checks opens a session as the ECI user around the read and closes it
     * afterwards.
     */
    private void checkChe() {
        startHibernateWithEciUser();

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

    /**
     * A cancelled assignment is expected to end as REJECTED. The finally block closes the session
     * even when the assertion fails.
     */
    private void checkWorkAssignment() {
        try {
            startHibernateWithEciUser();
            WorkAssignment wa = WorkAssignment.hydrate(_waGkey);
            assertEquals(WaStatusEnum.REJECTED, wa.getWorkassignmentStatusEnum());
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

    /**
     * assertNull lets the data be set only once per instance. Resetting the checklist drops marks
     * from earlier runs, and the timer started here is the one performScenario reports against.
     */
    public void setTestData(final BasicIntraBlockJobTestData inData) {
        assertNull(_data);
        _data = inData;
        _standAlone = false;
        resetCheckList();
        _timer.reportInterval("Start Execution Timer", true);
    }

    /**
     * --------------------------------------------------------
     * BaseAutoJobExecutionTestCase
     * --------------------------------------------------------
     */

    @Override
    protected ICheckListItem[] getCheckListItemValues() {
        return CheckListItem.values();
    }

    @Override
    protected void evaluateEventChecklist(MuleMessage inMessage) throws BizViolation {
        // The payload is cast to BaseBusEvent, so any other payload type throws
        // ClassCastException.
        final BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();

        LOGGER.debug("EventType[" + inEvent.getEventType() + "] "
                + "CorrelationId[" + inMessage.getCorrelationId() + "] "
                + "Recipients[" + inMessage.getOutboundProperty("recipients") + "]");

        // There are numerous CG events flowing in and out, we are only interested in the test unit's events
        if (!isEventForTestUnit(inEvent, _data.getUyvGkey())) {
            return;
        }

        // a work assignment in UNKNOWN status marks the dispatch
        if (WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
            // An event with status UNKNOWN sets _waGkey. The same event then matches the key check
            // below, but UNKNOWN is neither SENDING nor REJECTED, so it marks nothing more.
            _waGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
            markCheckListItem(CheckListItem.CONTAINER_DISPATCHED, _data.getUnitId());
        }

        // While _waGkey is still null, status changes are ignored. Example: a REJECTED event that
        // arrives before dispatch marks nothing.
        if (_waGkey != null && _waGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            WaStatusEnum statusChange = (WaStatusEnum) inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
            if (WaStatusEnum.SENDING.equals(statusChange)) {
                markCheckListItem(CheckListItem.JOB_INITIALIZED);
            } else if (WaStatusEnum.REJECTED.equals(statusChange)) {
                markCheckListItem(CheckListItem.JOB_CANCELED);
            }
        }

        // ECS has acknowledged the order cancel
        if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType())
                    && BusEventTypeEnum.ECI_ASC_ORDER_CANCEL_ACCEPTED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
                // Only an acknowledgement whose ECI event type is the order-cancel-accepted type
                // ends the second wait in performScenario.
                markCheckListItem(CheckListItem.JOB_COMPLETED_ACK);
            }

    }

    /**
     * --------------------------------------------------------
     * Future _test
     * --------------------------------------------------------
     */
    @Override
    public Object call() throws Exception {
        // Neither resets the data nor registers the callback. It relies on setTestData having been
        // called, because it reads the unit id first, and it only removes the callback when done.
        MuleTestComponent testComponent = EventBusTestUtils.getTestComponent();
        LOGGER.info("Moving " + _data.getUnitId());
        try {
            executeIntraBlockMove();
        } finally {
            testComponent.removeEventCallback(this);
        }
        return new Object();
    }

    private void publishCancelEvent() {
        ControlRestServices restService = new ControlRestServices();
        // The carrying CHE's key is sent as a string along with the flag true. This reset event is
        // what triggers the cancel.
        restService.publishResetCheEvent(getEciUserContext(), String.valueOf(_data.getCarryCheGkey()), true);
    }

    /**
     * --------------------------------------------------------
     * CHECKLIST
     * --------------------------------------------------------
     *
     */
    private enum CheckListItem implements ICheckListItem {
        /**
         * These constants are the checklist that reportAndAssertCheckList checks; JOB_CANCELED is
         * marked when the assignment reaches REJECTED.
         */
        JOB_INITIALIZED,
        CONTAINER_DISPATCHED,
        JOB_CANCELED,
        JOB_COMPLETED_ACK
    }

    private static final Logger LOGGER = Logger.getLogger(BasicIntraBlockHardCancelJobExecutionSaTestSuite.class);
    static {
        // Forcing INFO hides the debug messages, including the skip notice and the per-event
        // trace.
        LOGGER.setLevel(Level.INFO);
    }
    /**
     * Null until the dispatch event (status UNKNOWN) for the test unit arrives.
     */
    private Serializable _waGkey;
    private BasicIntraBlockJobTestData _data;


    public BasicIntraBlockJobTestData getTestData() {
        return _data;
    }
}
