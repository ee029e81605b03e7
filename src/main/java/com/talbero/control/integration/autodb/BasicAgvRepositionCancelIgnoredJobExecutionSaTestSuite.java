package com.talbero.control.integration.autodb;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlField;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.data.BasicAgvRepositionTestData;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.control.rest.resources.ControlRestServices;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 * Tests that we do not override the cancel reprocess of an executing job.
 * If cancel/reprocess is done while an ECS job is in executing state, then we ignore the cancel/reprocess.
 * This test case has 2 simulated contexts:
 * <ul>
 * <li>YTMS application context:
 * <ol>
 * <li>create and launch reposition
 * <li>request cancel/reprocess
 * </ol>
 * <li>AutoDb/ECS context:
 * <ol>
 * <li>generate the reposition request ack
 * <li>generate an ecs job completed notification ack
 * </ol>
 * </ul>
 *
 */
public class BasicAgvRepositionCancelIgnoredJobExecutionSaTestSuite extends BaseAutoJobExecutionTestCase {

    // ############################################################
    // SEQUENCE OF EVENTS LISTED HERE!!!
    // ############################################################
    private enum CheckListItem implements BaseAutoJobExecutionTestCase.ICheckListItem {
        /**
         * Expected order of events for the ignored-cancel run. values() is the whole checklist, so
         * any item added here also needs a mark in evaluateEventChecklist.
         */
        JOB_INITIALIZED,
        /**
         * Marked when the work assignment goes to PENDING_REJECTION after the reset CHE request.
         * The job reaching COMPLETED afterwards is what shows the cancel was ignored.
         */
        JOB_PENDING_CANCELLATION,
        JOB_SENT,
        JOB_ACCEPTED,
        DI_UNDERWAY,
        CHE_REPOSITIONING,
        JOB_COMPLETED,
        DI_COMPLETE,
        CHE_REPOSITIONED,
        JOB_COMPLETED_ACK,
    }
    
    private final static Logger LOGGER = Logger.getLogger(BasicAgvRepositionCancelIgnoredJobExecutionSaTestSuite.class);
    static {
        // Fixed at INFO, so the per-event LOGGER.debug line in evaluateEventChecklist is not
        // printed.
        LOGGER.setLevel(Level.INFO);
    }
    
    /**
     * Upper bound in seconds for each waitForCheckListItem call: 300 s is five minutes per step.
     */
    private static final int MAX_TESTCOMPLETION_TIME_SECS = 300;
    
    /**
     * Gkey of the work assignment of the test CHE, captured from the observed events.
     */
    private Serializable _workAssignmentGkey = null;
    
    private BasicAgvRepositionTestData _data;

    public BasicAgvRepositionCancelIgnoredJobExecutionSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Execute a test, to confirm that an ECS/Autodb reposition cancel/reprocess gets ignored, if a job is 
     * already in executing state.
     * The Agv repositions from source to destination.
     * Cancel/Reprocess is requested after the AGV order has been placed.
     * The job is expected to complete anyway, so the cancel/reprocess gets ignored.
     * Che is repositioned during execution and is idle at the destination after completion.
     *
     * @throws BizViolation
     */
    public void testAgvRepositionCancelIgnored() throws BizViolation {
        // Stops the test before any data is reset when neither ECI is configured.
        failIfNoAutoDbOrTeamsEci();

        resetTestData();
        // false marks this as the non-cancel scenario. The hard-cancel suite passes true.
        setCancelScenario(false);

        // The callback is registered before dispatch so the first WorkAssignment events are seen.
        // _workAssignmentGkey is only captured from these events.
        MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        muleComponent.setEventCallback(this);
        muleComponent.setActive(true);
        dispatchDriveInstructionToAgv();
        try {
            executeReposition();
        }
        finally {
            try {
                // Gives bus events still in flight 2 s to arrive before the callback is removed.
                // An interrupt only shortens the wait.
                TimeUnit.MILLISECONDS.sleep(2000);
            }
            catch (InterruptedException e) {
            }
            // This runs on every path, including when executeReposition throws before
            // performScenario removes the callback itself.
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }
    }
    
    /**
     * Establish test data (entity identifiers) to be used during test execution.
     * @param inData
     */
    public void setTestData(@NotNull BasicAgvRepositionTestData inData) {
        // _data may only be set once per instance; a second call fails this assertion.
        assertNull(_data);
        _data = inData;
        _standAlone = false;

        // Clears marks so none carry over from earlier events.
        resetCheckList();
        // Restart this timer, after the delay.
        _timer.reportInterval("Start Execution Timer", true);
    }

    @Override
    protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
        // The payload must be a BaseBusEvent; any other payload fails the cast.
        BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();

        LOGGER.debug("EventType[" + inEvent.getEventType() + "]" + " CorrelationId[" + inMessage.getCorrelationId()
            + "]" + " Recipients[" + inMessage.getOutboundProperty("recipients") + "]");

        // Expect WorkAssignmentEvents to be fired about a new job for dispatch:
        // Capture the WorkAssignment Gkey, and then check future messages against that captured identifier.
        if ("WorkAssignment".equals(inEvent.getPrimaryEntityName())
            && _data.getCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
            // Only the first work assignment seen for the CHE is kept. Later ones for the same CHE
            // do not replace it.
            if (_workAssignmentGkey == null) {
                _workAssignmentGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
            }
        }

        if (_data.getCheGkey() != null &&
            _data.getCheGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            // Repositioning must be seen first, so an IDLE event from before the move does not
            // count as CHE_REPOSITIONED.
            if (CheJobStepStateEnum.REPOSITIONING.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
                markCheckListItem(CheckListItem.CHE_REPOSITIONING);
            }

            if (CheJobStepStateEnum.IDLE.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))
                    && isCheckListItemMarked(CheckListItem.CHE_REPOSITIONING)) {
                markCheckListItem(CheckListItem.CHE_REPOSITIONED);
            }
        }

        if (_data.getDiGkey() != null &&
                _data.getDiGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            // Fall back to the work assignment referenced by the DI, if none was captured yet
            if (_workAssignmentGkey == null) {
                // Covers the case where the DI event arrives before any WorkAssignment event for
                // the CHE.
                _workAssignmentGkey = (Serializable) inEvent.getFieldValue(ControlField.DI_WORK_ASSIGNMENT);
            }

            if (DriveInstructionStatusEnum.UNDERWAY.equals(inEvent.getFieldValue(ControlField.DI_STATUS))) {
                markCheckListItem(CheckListItem.DI_UNDERWAY);
            }
            else if (DriveInstructionStatusEnum.COMPLETE.equals(inEvent.getFieldValue(ControlField.DI_STATUS))) {
                markCheckListItem(CheckListItem.DI_COMPLETE);
            }
        }

        if (_workAssignmentGkey != null && _workAssignmentGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            // Events with no status field match none of the branches below and mark nothing.
            WaStatusEnum statusChange = (WaStatusEnum) inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);

            if (WaStatusEnum.SENDING.equals(statusChange)) {
                markCheckListItem(CheckListItem.JOB_INITIALIZED);
            }
            else if (WaStatusEnum.PENDING_REJECTION.equals(statusChange)) {
                markCheckListItem(CheckListItem.JOB_PENDING_CANCELLATION);
            }
            else if (WaStatusEnum.SENT.equals(statusChange)) {
                markCheckListItem(CheckListItem.JOB_SENT);
            }
            else if (WaStatusEnum.ACCEPTED.equals(statusChange)) {
                markCheckListItem(CheckListItem.JOB_ACCEPTED);
            }
            else if (WaStatusEnum.COMPLETED.equals(statusChange)) {
                markCheckListItem(CheckListItem.JOB_COMPLETED);
            }
        }

        // Expect an ACK message in response to the message that was put into the Acknowledgement Queue.
        if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType()) &&
            BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
            // Only acks of an AGV order completed update count. Acks for other ECS updates are
            // ignored.
            markCheckListItem(CheckListItem.JOB_COMPLETED_ACK);
        }
    }

    @Override
    protected ICheckListItem[] getCheckListItemValues() {
        return CheckListItem.values();
    }

    /**
     * Do the dispatch of the Agv.
     */
    private void dispatchDriveInstructionToAgv() {
        try {
            startHibernateWithEciUser();
            // A BizViolation fails the test here; endHibernate still runs.
            _data.dispatchDi();
        }
        catch (BizViolation bv) {
            // Don't expect any business exceptions in initialization; if so, abort test immediately
            failOnException("createTestEntities", bv);
            return;
        }
        finally {
            endHibernate();
        }
    }

    private void executeReposition() throws BizViolation {
        // The scenario must reach the completion ack first, since the checks below read the final
        // state in new sessions.
        performScenario();
        //Just check that DIs, WAs, are completed & still idle.
        //Check that AgvOrder that was sent has also been completed.
        checkWorkAssignment();
        checkDriveInstruction();
        checkChe();
        checkAgvOrder();
        checkAgvCommand();
    }

    /**
     * The scenario:
     *  1. YTMS send a new AgvRepositionWorkInstruction.
     *  2. ECS replies with an AgvOrderPredispatched.
     *  3. ECS replies with an AgvOrderAccepted.
     *  4. ECS replies with an AgvOrderExecute.
     *  5. YTMS sends a reset CHE.
     *  6. ECS replies with an AgvOrderCompleted.
     */
    private void performScenario() {
        // Waiting for SENDING guarantees _workAssignmentGkey is set before it is used to look up
        // the AGV order.
        waitForCheckListItem(CheckListItem.JOB_INITIALIZED, MAX_TESTCOMPLETION_TIME_SECS);
        new AutoDbEcsTestMethods().assertAgvOrderIsPlaced(_workAssignmentGkey);

        // Sent only after the order is placed, so the reset reaches a job ECS is already
        // executing.
        publishCancelEvent();

        // Here is where the AutoDb mock manipulates the record to simulate AutoDb.
        waitForCheckListItem(CheckListItem.JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);
        // Removed here so events after the ack cannot change the checklist before it is asserted.
        EventBusTestUtils.getTestComponent().removeEventCallback(this);  // Stop the callback, so we don't get any more messages.
        _timer.reportTotalInterval("End Execution Timer");

        reportAndAssertCheckList();
    }

    private void checkWorkAssignment() {
        try {
            startHibernateWithEciUser();
            WorkAssignment wa = WorkAssignment.hydrate(_workAssignmentGkey);
            // No error details means the reset left no trace on the completed job.
            assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
            assertNull(wa.getWorkassignmentErrorDetails());
        }
        finally {
            endHibernate();
        }
    }

    private void checkDriveInstruction() {
        try {
            startHibernateWithEciUser();

            assertEquals(DriveInstructionStatusEnum.COMPLETE, _data.getDi().getDiStatus());
        }
        finally {
            endHibernate();
        }
    }

    private void checkChe() {
        try {
            startHibernateWithEciUser();
            assertEquals(CheJobStepStateEnum.IDLE, _data.getChe().getCheJobStepStateEnum());
            // The CHE's last known position must equal the DI position, i.e. the AGV ended at the
            // destination.
            assertEquals(_data.getDi().getDiPosition(), _data.getChe().getCheLastKnownLocPos());
        }
        finally {
            endHibernate();
        }
    }

    private void checkAgvOrder() throws BizViolation {
        // Order type is always "REPOSITION" here; the destination must match the test data's
        // AutoDb position.
        getEciAssertionHelper().assertAgvOrderCompleted(_workAssignmentGkey, _data.getCheName(), "REPOSITION", null, null, null, null, null, null, _data.getAutoDbPosDestinationAscTz(), null);
    }

    private void checkAgvCommand() throws BizViolation {
        getEciAssertionHelper().assertAgvCommandCompleted(_workAssignmentGkey, _data.getCheName(), "REPOSITION", null, null, _data.getAutoDbPosDestinationAscTz());
    }

    private void resetTestData() throws BizViolation {
        try {
            startHibernateAtYard1111();
            BasicAgvRepositionTestData data = BasicAgvRepositionTestData.getTestData();
            data.reset();
            setTestData(data);
        }
        finally {
            endHibernate();
        }
    }

    private void publishCancelEvent() {
        ControlRestServices restService = new ControlRestServices();
        // false is the soft reset; the hard-cancel suite passes true.
        restService.publishResetCheEvent(getEciUserContext(), String.valueOf(_data.getCheGkey()), false);
    }

}
