/*
 * Runs an event-driven intra-block ASC move, publishes a CHE reset through the REST service once
 * the work assignment reaches SENDING, and then checks that the job still completed. The test
 * registers itself as an event callback on the Mule test component. evaluateEventChecklist
 * captures the work assignment gkey from the first event for the test unit with status UNKNOWN and
 * marks checklist items as that assignment changes status. performScenario blocks on those items,
 * so the callback must be registered and the ASC auto-dispatch job started before
 * executeIntraBlockMove runs. The check methods then assert the final state of the assignment,
 * instruction, unit visit, CHE and AutoDb records.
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
import com.talbero.control.rest.resources.ControlRestServices;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.quartz.DeleteJobException;
import com.talbero.framework.quartz.QuartzJobDetail;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.concurrent.Callable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Ignore;
import org.mule.api.MuleMessage;

/**
 * Ignore due to race condition where the completion of the job may ack just prior to this test
 * cancelling the job.
 */
@Ignore
public class BasicIntraBlockCancelIgnoredJobExecutionSaTestSuite extends BaseAutoJobExecutionTestCase implements Callable<Object> {

    private static final Logger LOGGER = Logger.getLogger(BasicIntraBlockCancelIgnoredJobExecutionSaTestSuite.class);

    static {
        // Forcing INFO means the debug messages in this class, such as the per-event trace and the
        // skip notice, are not written.
        LOGGER.setLevel(Level.INFO);
    }


    /**
     * Maximum seconds to wait for a checklist item.
     */
    private static final int MAX_TESTCOMPLETION_TIME_SECS = 60;

    /**
     * Null until the callback sees the test unit's UNKNOWN-status event; status changes arriving
     * before that are not matched.
     */
    private Serializable _waGkey;
    /**
     * Assigned once by setTestData, which asserts that it was still null.
     */
    private BasicIntraBlockJobTestData _data;

    public BasicIntraBlockCancelIgnoredJobExecutionSaTestSuite(final String inS) {
        super(inS);
    }

    /**
     * getCheckListItemValues returns these values to the base class; JOB_PENDING_CANCELLATION is
     * marked for the PENDING_REJECTION status.
     */
    private enum CheckListItem implements BaseAutoJobExecutionTestCase.ICheckListItem {
        CONTAINER_DISPATCHED,
        JOB_INITIALIZED,
        JOB_PENDING_CANCELLATION,
        JOB_SENT,
        JOB_ACCEPTED,
        CONTAINER_LIFTED,
        JOB_COMPLETED,
        JOB_COMPLETED_ACK;
    }

    /**
     * Disabled: the job may complete just before the cancel is issued, in which case the cancel has no effect.
     *
     * @throws BizViolation
     */
    public void fixmetestIntraBlockJobExecutionCancelIgnored() throws BizViolation {

        // Without an initialized ECI there is nothing to drive the move, so the test returns and
        // passes.
        if (!isEciInitialized()) {
            LOGGER.debug("skipping");
            return;
        }

        resetTestData();
        setCancelScenario(false);

        final MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        // The callback is added and the component activated before auto-dispatch starts, so the
        // first dispatch events are not missed.
        muleComponent.addEventCallback(this);
        muleComponent.setActive(true);

        final QuartzJobDetail ascScheduleJob = startAscAutoDispatch();

        try {
            executeIntraBlockMove();

        } finally {
            if (ascScheduleJob.isJobScheduled()) {
                // If deleteJob throws, deleted stays false and the assertion below fails the test.
                boolean deleted = false; // keep the compiler happy.
                try {
                    deleted = ascScheduleJob.deleteJob();
                } catch (DeleteJobException e) {
                    LOGGER.error("Job not deleted:" + e);
                }
                assertTrue("AscManagerScheduleJob has not been deleted.", deleted);
            }
            // Runs in the finally block so later tests do not keep receiving events through this
            // instance.
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }
    }

    /**
     * performScenario must finish first because every check reads the final persisted state;
     * _standAlone is set to false by setTestData, so on that path the CHE check is skipped.
     */
    public void executeIntraBlockMove() throws BizViolation {

        performScenario();
        checkWorkAssignment();
        checkWorkInstruction();
        checkUnitFacilityVisit();
        if (_standAlone) {
            checkChe();
        }
        checkEcEvents();
        checkAutoDbAscOrder();
        checkAutoDbAscCommand();
        checkAutoDbWorkInstructionStatus();
    }

    private void performScenario() {
        // The reset is published only once SENDING has been seen; each wait allows up to 60
        // seconds.
        waitForCheckListItem(CheckListItem.JOB_INITIALIZED, MAX_TESTCOMPLETION_TIME_SECS);
        publishCancelEvent();
        waitForCheckListItem(CheckListItem.JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);
        _timer.reportTotalInterval("End Execution Timer");
        // Reports the checklist for the test unit and asserts on it after the completion ack has
        // arrived.
        reportAndAssertCheckList(_data.getUnitId());
    }

    private void checkAutoDbAscCommand() throws BizViolation {
        getEciAssertionHelper().assertAscCommandCompleted(_waGkey,
                _data.getCarryCheName(),
                _data.getUnitId(),
                _data.getOriginPositionEcsFormat(),
                _data.getDestinationPositionEcsFormat());
    }

    /**
     * Same positions as the command check; the last argument is passed as null.
     */
    private void checkAutoDbAscOrder() throws BizViolation {
        getEciAssertionHelper().assertAscOrderCompleted(_waGkey,
                _data.getCarryCheName(),
                _data.getUnitId(),
                _data.getOriginPositionEcsFormat(),
                _data.getDestinationPositionEcsFormat(),
                null);
    }


    private void checkAutoDbWorkInstructionStatus() throws BizViolation {
        // The AutoDb status is compared as the string COMPLETE rather than as an enum.
        getEciAssertionHelper().assertWorkInstructionStatus(_data.getCarryWiGkey(), "COMPLETE");
    }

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
        assertWiMvhsCheIdFields();
    }

    private void assertWiMvhsCheIdFields() {
        startHibernateWithEciUser();
        final WorkInstruction carryWi = _data.getCarryWi();
        assertMoveHistoryCheId(carryWi, _data.getCarryCheName(), _data.getCarryCheName(), _data.getCarryCheName());
        endHibernate();
    }

    /**
     * endHibernate sits in finally so the session closes even when an assertion fails.
     */
    private void checkWorkAssignment() {
        try {
            startHibernateWithEciUser();
            final WorkAssignment wa = _data.getCarryWaFromWi();
            assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
            // Assert that there are no error details.
            assertNull(wa.getWorkassignmentErrorDetails());
        } finally {
            endHibernate();
        }
    }

    /**
     * Opens a session only to reset the data, then passes it to setTestData, which also resets the
     * checklist.
     */
    private void resetTestData() throws BizViolation {
        startHibernateWithEciUser();
        final BasicIntraBlockJobTestData data = BasicIntraBlockJobTestData.getTestData();
        data.reset();
        setTestData(data);
        endHibernate();
    }

    public void setTestData(final BasicIntraBlockJobTestData inData) {
        // Fails if test data was already assigned, so each instance drives exactly one data set.
        assertNull(_data);
        _data = inData;
        _standAlone = false; // Implies standard event processing.
        resetCheckList();
        // Marks the start that performScenario measures when it reports the total interval.
        _timer.reportInterval("Start Execution Timer", true);
    }

    @Override
    protected ICheckListItem[] getCheckListItemValues() {
        return CheckListItem.values();
    }

    @Override
    protected void evaluateEventChecklist(final MuleMessage inMessage) throws BizViolation {

        // Assumes every payload delivered to this callback is a BaseBusEvent.
        final BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();

        LOGGER.debug("EventType[" + inEvent.getEventType() + "] " +
                "CorrelationId[" + inMessage.getCorrelationId() + "] " +
                "Recipients[" + inMessage.getOutboundProperty("recipients") + "]");

        // Events for other units are ignored entirely.
        if (isEventForTestUnit(inEvent, _data.getUyvGkey())) {

            // The UNKNOWN status marks the dispatch event; its primary key becomes _waGkey, so a
            // later SENDING event with that key marks JOB_INITIALIZED.
            if (WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                _waGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
                // Mark CONTAINER_DISPATCHED first.
                markCheckListItem(CheckListItem.CONTAINER_DISPATCHED, _data.getUnitId());
            }
            // Only status changes for the captured assignment count; an unrecognised status marks
            // nothing.
            if (_waGkey != null && _waGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
                final WaStatusEnum statusChange = (WaStatusEnum) inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);

                if (WaStatusEnum.SENDING.equals(statusChange)) {
                    markCheckListItem(CheckListItem.JOB_INITIALIZED);
                } else if (WaStatusEnum.PENDING_REJECTION.equals(statusChange)) {
                    markCheckListItem(CheckListItem.JOB_PENDING_CANCELLATION);
                } else if (WaStatusEnum.SENT.equals(statusChange)) {
                    markCheckListItem(CheckListItem.JOB_SENT);
                } else if (WaStatusEnum.ACCEPTED.equals(statusChange)) {
                    markCheckListItem(CheckListItem.JOB_ACCEPTED);
                } else if (WaStatusEnum.COMPLETED.equals(statusChange)) {
                    markCheckListItem(CheckListItem.JOB_COMPLETED);
                }
            }
            // The null check on the carry instruction gkey comes first, so equals is never called
            // on null; the lift counts only when that instruction reaches CARRY_UNDERWAY.
            if (_data.getCarryWiGkey() != null && WiMoveStageEnum.CARRY_UNDERWAY.equals(inEvent.getFieldValue(MovesField.WI_MOVE_STAGE)) && _data.getCarryWiGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
                markCheckListItem(CheckListItem.CONTAINER_LIFTED, _data.getUnitId());
            }
            // Acknowledgement of the ASC order completion.
            if (
                    BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType())
                            && BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
                markCheckListItem(CheckListItem.JOB_COMPLETED_ACK, _data.getUnitId());
            }
        }
    }

    @Override
    public Object call() throws Exception {
        // Fetched before the move so the callback can be removed even if the move fails.
        final MuleTestComponent testComponent = EventBusTestUtils.getTestComponent();

        LOGGER.info("Moving " + _data.getUnitId());
        try {
            executeIntraBlockMove();
        } finally {
            testComponent.removeEventCallback(this);
        }
        // A fresh Object serves only as a non-null result; callers get no data from it.
        return new Object();
    }

    private void publishCancelEvent() {
        final ControlRestServices restService = new ControlRestServices();
        // Sends the carry CHE gkey as a string with the flag set to false, under the ECI user
        // context.
        restService.publishResetCheEvent(getEciUserContext(), String.valueOf(_data.getCarryCheGkey()), false);
    }

    public BasicIntraBlockJobTestData getTestData() {
        return _data;
    }
}
