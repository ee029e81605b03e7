/*
 * Drives one intra-block container move through automatic dispatch to completion and checks the
 * result in the database and the ECS order tables. The test resets the shared test data, registers
 * itself as an event-bus callback and starts the auto-dispatch job. Each bus event then passes
 * through evaluateEventChecklist, which marks checklist items for the test unit. performScenario
 * waits only for the ECS acknowledgement of the completed order and then asserts the whole
 * checklist. The work assignment key captured from events (_waGkey) feeds the event and order
 * checks.
 */
package com.talbero.control.integration;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.quartz.DeleteJobException;
import com.talbero.framework.quartz.QuartzJobDetail;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;

import java.io.Serializable;
import java.util.concurrent.Callable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

public class BasicIntraBlockJobExecutionSaTestSuite extends BaseAutoJobExecutionTestCase implements Callable<Object> {

    public BasicIntraBlockJobExecutionSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    public void testIntraBlockJobExecution() throws BizViolation {

        // Returns without asserting when ECI is not initialized, so the test passes trivially
        // there.
        if (!isEciInitialized()) {
            LOGGER.debug("skipping");
            return;
        }
        // Must run before callback registration, since evaluateEventChecklist dereferences _data
        // on every event.
        resetTestData();
        MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        muleComponent.addEventCallback(this);
        muleComponent.setActive(true);
        // Started after the callback is active, so dispatch events are seen.
        QuartzJobDetail ascScheduleJob = startAscAutoDispatch();

        try {
            executeIntraBlockMove();
        } finally {
            // A DeleteJobException leaves deleted false, which fails the assertion below.
            if (ascScheduleJob.isJobScheduled()) {
                boolean deleted= false;
                try {
                    deleted = ascScheduleJob.deleteJob();
                } catch (DeleteJobException e) {
                    LOGGER.error("Job not deleted:" + e);
                }
                assertTrue("AscManagerScheduleJob has not been deleted.", deleted);
            }
            // Detaches this instance, so later tests' events are not evaluated here.
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }
    }

    /**
     * performScenario must come first: the order checks use _waGkey, which is set only by the
     * dispatch event. checkChe is skipped when setTestData has set _standAlone to false.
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
        checkTeamsAscOrder();
        checkTeamsAscCommand();
        checkTeamsWorkInstructionStatus();

    }

    /**
     * Seconds to wait for the job completion acknowledgement.
     */
    private static final int MAX_TESTCOMPLETION_TIME_SECS = 60;
    private void performScenario() {
        // One wait of up to 60 seconds. The earlier milestones are not awaited separately;
        // reportAndAssertCheckList checks them afterwards.
        waitForCheckListItem(CheckListItem.JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);

        _timer.reportTotalInterval("End Execution Timer");

        reportAndAssertCheckList(_data.getUnitId());
    }

    private void checkTeamsAscCommand() throws BizViolation {
        assertTeamsAscCommandCompleted(_waGkey, _data.getCarryCheName(), _data.getUnitId(), _data.getTeamsPosOrigin(), _data.getTeamsPosDestination());

    }

    private void checkTeamsAscOrder() throws BizViolation {
        // Confirms the ECS order completed rather than being cancelled.
        assertTeamsAscOrderCompleted(_waGkey, _data.getCarryCheName(), _data.getUnitId(), _data.getTeamsPosOrigin(), _data.getTeamsPosDestination());

        // check the vehicle type refs stored with the order
        assertTeamsWaRefTableValue(0, "asc_orders", "ORIG_VEHICLE_TYPE", _waGkey);
        assertTeamsWaRefTableValue(0, "asc_orders", "DEST_VEHICLE_TYPE", _waGkey);

    }

    private void checkTeamsWorkInstructionStatus() throws BizViolation {
        assertTeamsWorkInstructionStatus(_data.getCarryWiGkey(), WiMoveStageEnum.COMPLETE);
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

    /**
     * The assertNotNull turns a missing yard position into a named failure instead of a
     * NullPointerException on getPosSlot.
     */
    private void checkUnitFacilityVisit() {
        startHibernateWithEciUser();

        // The last yard position slot must equal the test data's destination, which shows the
        // container actually moved.
        LocPosition lastYardPosition = _data.getUfv().getLastYardPosition();
        assertNotNull("null lastYardPosition", lastYardPosition);
        assertEquals(_data.getDestination(), lastYardPosition.getPosSlot());

        endHibernate();
    }

    private void checkWorkInstruction() {
        startHibernateWithEciUser();

        assertEquals(WiMoveStageEnum.COMPLETE, _data.getCarryWi().getWiMoveStage());

        endHibernate();
    }

    /**
     * Reads the assignment through the carry work instruction rather than _waGkey, and expects
     * COMPLETED.
     */
    private void checkWorkAssignment() {
        startHibernateWithEciUser();

        assertEquals(WaStatusEnum.COMPLETED, _data.getCarryWaFromWi().getWorkassignmentStatusEnum());

        endHibernate();
    }

    private void resetTestData() throws BizViolation {
        startHibernateWithEciUser();

        BasicIntraBlockJobTestData data = BasicIntraBlockJobTestData.getTestData();
        data.reset();
        setTestData(data);

        endHibernate();
    }

    /**
     * assertNull limits assignment to once per instance. The checklist is cleared and the
     * execution timer restarted, and performScenario reports its total against that timer.
     */
    public void setTestData(@NotNull final BasicIntraBlockJobTestData inData) {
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
            // The first event with status UNKNOWN for the test unit supplies the assignment key.
            _waGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
            markCheckListItem(CheckListItem.CONTAINER_DISPATCHED, _data.getUnitId());
        }
        // Status-driven milestones are delegated to the base class with the four items passed in
        // here.
        markCheckListWaStatusChange(inEvent, _data.getUnitId(),
                CheckListItem.JOB_INITIALIZED,
                CheckListItem.JOB_SENT,
                CheckListItem.JOB_ACCEPTED,
                CheckListItem.JOB_COMPLETED
        );

        // CONTAINER_LIFTED needs a known carry WI key, a CARRY_UNDERWAY stage and an event whose
        // primary key matches that WI. An event for another WI in CARRY_UNDERWAY marks nothing.
        if(_data.getCarryWiGkey() != null
                && WiMoveStageEnum.CARRY_UNDERWAY.equals(inEvent.getFieldValue(MovesField.WI_MOVE_STAGE))
                && _data.getCarryWiGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))
                ) {
            markCheckListItem(CheckListItem.CONTAINER_LIFTED, _data.getUnitId());
        }

        // Only an ECS acknowledgement of the order-completed type ends the wait in
        // performScenario.
        if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType())
                && BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
            markCheckListItem(CheckListItem.JOB_COMPLETED_ACK, _data.getUnitId());
        }


    }

    /**
     * --------------------------------------------------------
     * Future _test
     * --------------------------------------------------------
     */
    @Override
    public Object call() throws Exception {
        // Does not reset data or register the callback. It relies on setTestData having run, since
        // it reads _data first, and it removes the callback afterwards.
        MuleTestComponent testComponent = EventBusTestUtils.getTestComponent();
        LOGGER.info("Moving " + _data.getUnitId());
        try {
            executeIntraBlockMove();
        } finally {
            testComponent.removeEventCallback(this);
        }
        return new Object();
    }

    /**
     * --------------------------------------------------------
     * CHECKLIST
     * --------------------------------------------------------
     */
    private enum CheckListItem implements ICheckListItem {
        /**
         * All seven constants form the checklist that reportAndAssertCheckList checks once the
         * completion acknowledgement arrives.
         */
        CONTAINER_DISPATCHED,
        JOB_INITIALIZED,
        JOB_SENT,
        JOB_ACCEPTED,
        CONTAINER_LIFTED,
        JOB_COMPLETED,
        JOB_COMPLETED_ACK
    }

    private static final Logger LOGGER = Logger.getLogger(BasicIntraBlockJobExecutionSaTestSuite.class);
    static {
        // At INFO level the debug skip notice and the per-event trace are not logged.
        LOGGER.setLevel(Level.INFO);
    }
    /**
     * Null until the dispatch event for the test unit is seen.
     */
    private Serializable _waGkey;
    private BasicIntraBlockJobTestData _data;


    public BasicIntraBlockJobTestData getTestData() {
        return _data;
    }
}
