/*
 * Runs AGV reposition hard-cancel scenarios against AutoDb/ECS and checks the resulting database
 * state. Each public test sets _doingPredispatchCancel and calls one shared helper. That helper
 * resets the test data, registers this suite as the event bus callback, dispatches or
 * predispatches the drive instruction, and then runs the scenario and its checks. Bus events reach
 * evaluateEventChecklist, which captures the work assignment gkey and marks checklist items.
 * performScenario blocks on those marks. The flag decides which checklist enum is used, which
 * items are awaited, and which final checks run, so it must be set before the helper starts.
 */
package com.talbero.control.integration.autodb;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.data.BasicAgvRepositionTestData;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.control.rest.resources.ControlRestServices;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleMessage;

/**
 * Hard-cancel tests for AGV reposition jobs dispatched through AutoDb/ECS.
 */
public class BasicAgvRepositionHardCancelJobExecutionSaTestSuite extends BaseAutoJobExecutionTestCase {

    /**
     * Limit passed to every waitForCheckListItem call in this suite.
     */
    private static final int MAX_TESTCOMPLETION_TIME_SECS = 300;
    /**
     * Assigned only through setTestData, whose assertNull guard allows one assignment per
     * instance.
     */
    private BasicAgvRepositionTestData _data;
    private final static Logger LOGGER = Logger.getLogger(BasicAgvRepositionHardCancelJobExecutionSaTestSuite.class);

    static {
        LOGGER.setLevel(Level.INFO);
    }

    /**
     * Items for the dispatch mode: the job starts, the work assignment ends REJECTED, and ECS
     * acknowledges the accepted cancel.
     */
    private enum CheckListItem implements BaseAutoJobExecutionTestCase.ICheckListItem {
        JOB_INITIALIZED,
        JOB_CANCELED,
        JOB_COMPLETED_ACK
    }

    /**
     * Items for the predispatch mode, which has no acknowledgement item; checkAgvOrderDoesNotExist
     * later expects no AGV order row at all.
     */
    private enum CheckListItemForPreDispatch implements BaseAutoJobExecutionTestCase.ICheckListItem {
        JOB_PRE_DISPATCHED,
        JOB_CANCELED
    }

    /**
     * Read by the helper, the scenario, event evaluation, getCheckListItemValues and
     * executeReposition, so each public test sets it first.
     */
    private boolean _doingPredispatchCancel = false;
    /**
     * Null until the first WorkAssignment event for the test CHE; later events, the AGV order
     * assertions and the row-count query all match on this value.
     */
    private Serializable _workAssignmentGkey = null;

    public BasicAgvRepositionHardCancelJobExecutionSaTestSuite(String inS) {
        super(inS);
    }


    /**
     * A null group name falls through to the "REPOSITION" order type in
     * getAutoDbAgvOrderTypeFromDestinationTzaGroupName.
     */
    public void testAgvRepositionHardCancel() throws BizViolation {
        _doingPredispatchCancel = false;
        assertAgvRepositionToTzaGroupNameHardCancel(null, "WSTP.02WS.1");
    }

    public void testAgvRepositionToRechargeHardCancel() throws BizViolation {
        _doingPredispatchCancel = false;
        assertAgvRepositionToTzaGroupNameHardCancel("RECHARGE", "RECH.02WS.1");
    }

    public void testAgvRepositionToMaintenanceHardCancel() throws BizViolation {
        _doingPredispatchCancel = false;
        assertAgvRepositionToTzaGroupNameHardCancel("MAINTENANCE", "MAINT.02WS.1");
    }

    /**
     * Only the recharge and maintenance destinations are exercised in predispatch mode.
     */
    public void testAgvRepositionToRechargeHardCancelForPreDispatch() throws BizViolation {
        _doingPredispatchCancel = true;
        assertAgvRepositionToTzaGroupNameHardCancel("RECHARGE", "RECH.02WS.1");
    }

    public void testAgvRepositionToMaintenanceHardCancelForPreDispatch() throws BizViolation {
        _doingPredispatchCancel = true;
        assertAgvRepositionToTzaGroupNameHardCancel("MAINTENANCE", "MAINT.02WS.1");
    }

    /**
     * Execute successive test, to confirm that an ECS/Autodb reposition orders can be cancelled sent from ECS through ECI.
     * The Agv repositions from source to destination.
     * Cancel is done using "reposition request to destinationTzaGroupName" as given.
     *
     * @param inDestinationTzaGroupName
     * @param inAutoDbPosDestinationTz
     * @throws BizViolation
     */
    private void assertAgvRepositionToTzaGroupNameHardCancel(@Nullable String inDestinationTzaGroupName, @NotNull String inAutoDbPosDestinationTz) throws BizViolation {
        failIfNoAutoDbOrTeamsEci();

        // The reset happens before the callback is registered, so events raised by the reset
        // itself are never evaluated.
        resetTestData(inDestinationTzaGroupName, inAutoDbPosDestinationTz);
        setCancelScenario(true);

        MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        muleComponent.setEventCallback(this);
        muleComponent.setActive(true);

        // Only the predispatch path passes the destination group name on to the test data.
        if (_doingPredispatchCancel) {
            preDispatchDriveInstructionToAgv(inDestinationTzaGroupName);
        } else {
            dispatchDriveInstructionToAgv();
        }

        try {
            // The order type comes from the reset data's group name: for example "RECHARGE" gives
            // "RECHARGE", and null gives "REPOSITION".
            executeReposition(getAutoDbAgvOrderTypeFromDestinationTzaGroupName());
        } finally {
            // The callback stays registered for 2 seconds after the scenario, even if it threw; an
            // interrupt only cuts the pause short.
            try {
                TimeUnit.MILLISECONDS.sleep(2000);
            }
            catch (InterruptedException e) {
            }
            // Runs in finally, so a failed scenario still unhooks the suite from the test
            // component.
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }
    }

    /**
     * Do the dispatch of the Agv.
     */
    private void dispatchDriveInstructionToAgv() {
        try {
            // The session is opened as the ECI user and is always closed in finally, including
            // after failOnException.
            startHibernateWithEciUser();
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

    /**
     * The method declares BizViolation, but the one thrown by preDispatchDi is caught and reported
     * through failOnException.
     */
    private void preDispatchDriveInstructionToAgv(String inDestinationTzaGroupName) throws BizViolation {
        try {
            startHibernateWithEciUser();
            _data.preDispatchDi(inDestinationTzaGroupName);
        } catch (BizViolation bv) {
            // Don't expect any business exceptions in initialization; if so, abort test immediately
            failOnException("createTestEntities", bv);
            return;
        } finally {
            endHibernate();
        }
    }

    /**
     * Runs the cancel scenario and then checks the resulting work assignment, CHE and AGV order state.
     *
     * @throws BizViolation
     */
    private void executeReposition(@NotNull String inAgvOrderType) throws BizViolation {
        // The checklist is asserted inside performScenario before any database state is read.
        performScenario(inAgvOrderType);
        checkWorkAssignment();
        checkChe();

        // A predispatched job never reaches AutoDb, so only the absence of an order is checked;
        // drive instruction, order and command checks are for dispatch mode only.
        if (_doingPredispatchCancel) {
            checkAgvOrderDoesNotExist();
        } else {
            checkDriveInstruction();
            checkAgvOrder(inAgvOrderType);
            checkAgvCommand(inAgvOrderType);
        }
    }

    /**
     * The scenario:
     * 1. YTMS send a new AgvRepositionWorkInstruction.
     * 2. ECS replies with an AgvOrderAccepted of accepted=false.
     * 3. YTMS sends a reset CHE.
     * 4. ECS replies with an AgvOrderCanceled.
     *
     * @param inAgvOrderType
     * @throws BizViolation
     */
    private void performScenario(@NotNull String inAgvOrderType) throws BizViolation {
        // Both start items are marked by the same SENDING/PENDING_DISPATCH branch of
        // evaluateEventChecklist, so this also ensures _workAssignmentGkey has been captured.
        waitForCheckListItem(_doingPredispatchCancel ? CheckListItemForPreDispatch.JOB_PRE_DISPATCHED : CheckListItem.JOB_INITIALIZED, MAX_TESTCOMPLETION_TIME_SECS);
        if (!_doingPredispatchCancel) {
            // Only dispatch mode places an AGV order to verify.
            new AutoDbEcsTestMethods().assertAgvOrderIsPlaced(_workAssignmentGkey);
        }

        // The third argument true requests the hard variant of the CHE reset.
        publishCancelEvent();//take the fixture from pre dispatched to canceled

        // Here is where the AutoDb mock manipulates the record to simulate AutoDb.
        if (!_doingPredispatchCancel) {
            // In dispatch mode the AGV order must show as canceled before the acknowledgement is
            // awaited.
            getEciAssertionHelper().assertAgvOrderCanceled(_workAssignmentGkey, _data.getCheName(), inAgvOrderType, null, null, _data.getAutoDbPosDestinationAscTz(), 20000L);
        }

        // Predispatch ends on the REJECTED work assignment; dispatch ends on the cancel-accepted
        // acknowledgement.
        waitForCheckListItem(_doingPredispatchCancel ? CheckListItemForPreDispatch.JOB_CANCELED : CheckListItem.JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);
        // Removing the callback before reportAndAssertCheckList stops later events from changing
        // the checklist while it is asserted.
        EventBusTestUtils.getTestComponent().removeEventCallback(this);  // Stop the callback, so we don't get any more messages.
        _timer.reportTotalInterval("End Execution Timer");

        reportAndAssertCheckList();
    }

    @Override
    protected void evaluateEventChecklist(MuleMessage inMessage) throws BizViolation {
        // Assumes every delivered payload is a BaseBusEvent; any other payload fails the cast.
        BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();

        LOGGER.info("EventType[" + inEvent.getEventType() + "]" + " CorrelationId[" + inMessage.getCorrelationId()
                + "]" + " Recipients[" + inMessage.getOutboundProperty("recipients") + "]");

        // Only the first work assignment seen for the test CHE is kept; a later one for the same
        // CHE is ignored.
        if ("WorkAssignment".equals(inEvent.getPrimaryEntityName())
                && _data.getCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
            if (_workAssignmentGkey == null) {
                _workAssignmentGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
            }
        }

        // Track the captured work assignment through dispatch and rejection.
        if (_workAssignmentGkey != null && _workAssignmentGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            WaStatusEnum statusChange = (WaStatusEnum) inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
            // Either status marks the start item of the current mode. In dispatch mode this is
            // JOB_INITIALIZED, and in predispatch mode it is JOB_PRE_DISPATCHED.
            if (WaStatusEnum.SENDING.equals(statusChange) || WaStatusEnum.PENDING_DISPATCH.equals(statusChange)) {
                markCheckListItem(_doingPredispatchCancel ? CheckListItemForPreDispatch.JOB_PRE_DISPATCHED : CheckListItem.JOB_INITIALIZED);
                LOGGER.info("markCheckListItem(CheckListItem.JOB_INITIALIZED_OR_PRE_DISPATCHED");
            } else if (WaStatusEnum.REJECTED.equals(statusChange)) {
                // REJECTED is the status a hard cancel is expected to produce, and
                // checkWorkAssignment asserts it again from the database.
                markCheckListItem(_doingPredispatchCancel ? CheckListItemForPreDispatch.JOB_CANCELED : CheckListItem.JOB_CANCELED);
                LOGGER.info("markCheckListItem(CheckListItem.JOB_CANCELED");
            }
        }


        // Expect an ACK message in response to the message that was put into the Acknowledgement Queue.
        if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType()) &&
                BusEventTypeEnum.ECI_AGV_ORDER_CANCEL_ACCEPTED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
            // Matches the ECS-update acknowledgement whose wrapped event type is the AGV order
            // cancel acceptance, and marks the item from the dispatch enum.
            LOGGER.info("markCheckListItem(CheckListItem.JOB_COMPLETED_ACK");
            markCheckListItem(CheckListItem.JOB_COMPLETED_ACK);
        }
    }

    @Override
    protected ICheckListItem[] getCheckListItemValues() {
        // Selects the item set that resetCheckList and reportAndAssertCheckList work against for
        // the current mode.
        return _doingPredispatchCancel ? CheckListItemForPreDispatch.values() : CheckListItem.values();
    }

    private void checkWorkAssignment() {
        try {
            startHibernateWithEciUser();

            // Check work assignment record, it should be rejected.
            WorkAssignment wa = WorkAssignment.hydrate(_workAssignmentGkey);
            // Both modes expect the hard cancel to leave the work assignment REJECTED with error
            // details filled in.
            assertEquals(WaStatusEnum.REJECTED, wa.getWorkassignmentStatusEnum());
            assertNotNull(wa.getWorkassignmentErrorDetails());
            assertNotSame("", wa.getWorkassignmentErrorDetails());
        }
        finally {
            endHibernate();
        }
    }

    private void checkDriveInstruction() {
        try {
            // Loads the drive instruction fresh by gkey through _hibernateApi rather than through
            // the test data object.
            startHibernateAtYard1111();

            DriveInstruction di = (DriveInstruction) _hibernateApi.get(DriveInstruction.class, _data.getDiGkey());
            assertEquals("DriveInstruction status should be ", DriveInstructionStatusEnum.CANCELED, di.getDiStatus());
        }
        finally {
            endHibernate();
        }
    }

    private void checkChe() {
        try {
            startHibernateWithEciUser();
            Che che = _data.getChe();
            assertEquals(CheStatusEnum.WORKING, che.getCheStatusEnum());//even though it was hard cancelled, it returns to working after hard cancel
            // After the cancel the CHE has no active job step.
            assertEquals(CheJobStepStateEnum.IDLE, che.getCheJobStepStateEnum());
        }
        finally {
            endHibernate();
        }
    }

    private void checkAgvOrder(@NotNull String inAgvOrderType) throws BizViolation {
        getEciAssertionHelper().assertAgvOrderCanceled(_workAssignmentGkey, _data.getCheName(), inAgvOrderType, null, null, _data.getAutoDbPosDestinationAscTz(), null);
    }

    private void checkAgvOrderDoesNotExist() throws BizViolation {
        // The work assignment gkey is concatenated directly into the SQL; the count is taken over
        // AGV_ORDERS rows that reference it.
        List qr = getEciDbHelper().queryForList("SELECT COUNT(*) FROM AGV_ORDERS WHERE WA_REF = " + _workAssignmentGkey);
        assertEquals(1, qr.size());
        // COUNT(*) returns one row mapped by column, and its first value must be 0.
        assertEquals(0, ((Number) ((Map) qr.get(0)).values().iterator().next()).intValue());
    }

    private void checkAgvCommand(@NotNull String inAgvOrderType) throws BizViolation {
        getEciAssertionHelper().assertAgvCommandCanceled(_workAssignmentGkey, _data.getCheName(), inAgvOrderType, null, null, _data.getAutoDbPosDestinationAscTz());
    }

    /**
     * Putting the data building stuff within its own transaction.
     *
     * @param inDestinationTzaGroupName
     * @param inAutoDbPosDestinationTz
     * @throws BizViolation
     */
    private void resetTestData(@Nullable String inDestinationTzaGroupName, @NotNull String inAutoDbPosDestinationTz) throws BizViolation {
        try {
            startHibernateWithEciUser();
            BasicAgvRepositionTestData data = BasicAgvRepositionTestData.getTestDataForTzaGroupName(inDestinationTzaGroupName, inAutoDbPosDestinationTz);
            data.reset();
            // Runs after the data reset inside the same session, before the checklist and timer
            // are restarted.
            ControlTestUtils.layoutYardNoAgvRepositioning();
            setTestData(data);
        }
        finally {
            endHibernate();
        }
    }

    public void setTestData(BasicAgvRepositionTestData inData) {
        assertNull(_data);
        _data = inData;
        _standAlone = false;
        resetCheckList();
        // Restarts the execution timer; performScenario reports the total interval measured from
        // here.
        _timer.reportInterval("Start Execution Timer", true);
    }

    private void publishCancelEvent() {
        ControlRestServices restService = new ControlRestServices();
        // Passing true makes this a hard cancel, unlike a reset event published with false.
        restService.publishResetCheEvent(getEciUserContext(), String.valueOf(_data.getCheGkey()), true);
    }

    @NotNull
    private String getAutoDbAgvOrderTypeFromDestinationTzaGroupName() {
        // Any group name other than MAINTENANCE or RECHARGE, null included, maps to "REPOSITION".
        String destinationTzaGroupName = _data.getDestinationTzaGroupName();
        if ("MAINTENANCE".equals(destinationTzaGroupName)) {
            return "MAINTENANCE";
        } else if ("RECHARGE".equals(destinationTzaGroupName)) {
            return "RECHARGE";
        } else {
            return "REPOSITION";
        }
    }
}
