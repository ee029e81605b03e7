/*
 * Runs one truck-to-yard transfer end to end against a running ECI setup and then checks the
 * stored results. The test resets the data and arrives the truck, registers itself as the event
 * callback on the shared Mule test component, and starts the ASC auto-dispatch schedule. It then
 * waits while incoming bus events tick off checklist items in evaluateEventChecklist. Once the
 * completion acknowledgement arrives, a chain of checks re-reads the work assignment, work
 * instruction, unit visit, CHE, EC events and TEAMS order and command rows. The work assignment
 * key is captured from an event and read by the later checks, so the event phase must finish
 * before they run.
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
import com.talbero.control.data.BasicTruckReceivalTestData;
import com.talbero.control.data.ITruckContainerPosition;
import com.talbero.control.data.TruckReceivalWithTvAndTranTestData;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.quartz.DeleteJobException;
import com.talbero.framework.quartz.QuartzJobDetail;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 * Standalone test which runs an entire Transfer from Truck scenario and performs end-to-end testing.
 *
 */
public class BasicTruckReceivalJobExecutionSaTestSuite extends BaseAutoJobExecutionTestCase {
    /**
     * Handed to the test data through the anonymous ITruckContainerPosition, and read back from
     * the asc_orders ORIG_POS_TRUCK column in checkTeamsAscOrders.
     */
    private static final int POSITION_ON_TRUCK = 5;
    /**
     * Handed to the test data and compared with ORIG_CENTER_TO_CHS_BACK_MM, cast to int there;
     * 1235 fits in an int, so the cast keeps the value.
     */
    private static final long CENTER_TO_CHASSIS_BACK_MM = 1235;
    /**
     * Timeout passed to waitForCheckListItem while waiting for the completion acknowledgement.
     */
    private static final int MAX_TESTCOMPLETION_TIME_SECS = 60;

    public BasicTruckReceivalJobExecutionSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }


    /**
     * Returns without failing when ECI is not initialized, so the test reports as passed without
     * running. The finally block stops the dispatch schedule and detaches the callback whether the
     * scenario passes or throws.
     */
    public void testTruckReceival() throws BizViolation {
        if (!isEciInitialized()) {
            LOGGER.debug("skipping");
            return;
        }
        resetTestData();

        MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        muleComponent.setEventCallback(this);
        muleComponent.setActive(true);
        //Start the ASC manager scheduler running
        QuartzJobDetail ascScheduleJob = startAscAutoDispatch();
        try {
            executeTransferFromTruck();
        } finally {
            //Prevent any more dispatches
            if (ascScheduleJob.isJobScheduled()) {
                boolean ascDeleted = false;
                try {
                    // If deleteJob throws, ascDeleted stays false, so the assertion below still
                    // fails the test after the warning is logged.
                    ascDeleted = ascScheduleJob.deleteJob();
                } catch (DeleteJobException e) {
                    LOGGER.warn("Job not deleted:" + e);
                }
                assertTrue("AscManagerScheduleJob could not be deleted", ascDeleted);
            }
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }
    }

    @Override
    @NotNull
    protected ICheckListItem[] getCheckListItemValues() {
        return CheckListItem.values();
    }

    @Override
    protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
        // The payload is cast without a check; any payload that is not a BaseBusEvent throws
        // ClassCastException here.
        BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
        LOGGER.debug("EventType[" + inEvent.getEventType() + "] " +
                "CorrelationId[" + inMessage.getCorrelationId() + "] " +
                "Recipients[" + inMessage.getOutboundProperty("recipients") + "]");

        // Only events tied to the test unit's visit key are evaluated; all others are just logged.
        if (isEventForTestUnit(inEvent, _data.getUyvGkey())) {
            // An UNKNOWN status is taken as the first sighting of the work assignment. Its primary
            // key is stored for the later database checks, and each such event overwrites it.
            if (WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                _putWaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
                markCheckListItem(CheckListItem.JOB_DISPATCHED_TO_ASC, _data.getUnitId());
            }
            // Passes the four status items, in lifecycle order, to the base-class helper, which
            // marks them as the work assignment's status changes.
            markCheckListWaStatusChange(inEvent, _data.getUnitId(),
                                        CheckListItem.JOB_INITIALIZED, CheckListItem.JOB_SENT,
                                        CheckListItem.JOB_ACCEPTED, CheckListItem.JOB_COMPLETED);


            // The null guard comes first because the put work instruction key may be unset. A
            // CARRY_UNDERWAY stage on that specific instruction counts as the lift.
            if (_data.getPutWiGkey() != null &&
                    WiMoveStageEnum.CARRY_UNDERWAY.equals(inEvent.getFieldValue(MovesField.WI_MOVE_STAGE)) &&
                    _data.getPutWiGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
                markCheckListItem(CheckListItem.JOB_LIFTED, _data.getUnitId());
            }
            // The acknowledgement is recognised by a pair of values: the event type is "update
            // acknowledged" and the event it refers to is "ASC order completed". performScenario
            // waits for this item.
            if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType()) &&
                    BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().equals(
                            inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
                markCheckListItem(CheckListItem.JOB_COMPLETED_ACK, _data.getUnitId());
            }
        }
    }

    //-----------------------------------------------------------------------------------

    private void executeTransferFromTruck() throws BizViolation {
        // performScenario blocks until the acknowledgement, so _putWaGkey is set before any of the
        // checks that follow read it.
        performScenario();
        checkWorkAssignments();
        checkWorkInstructions();
        checkUnitFacilityVisit();
        checkChes();
        checkEcEvents();
        checkTeamsAscOrders();
        checkTeamsAscCommands();
    }

    private void performScenario() {
        waitForCheckListItem(CheckListItem.JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);
        // Detaches the callback so that events arriving during the verification steps no longer
        // change the checklist.
        EventBusTestUtils.getTestComponent().removeEventCallback(this);

        _timer.reportTotalInterval("End Execution Timer");
        // Reports the checklist and asserts that every item was marked.
        reportAndAssertCheckList(_data.getUnitId());
    }

    private void resetTestData() throws BizViolation {
        // The data reset and checklist reset run inside one session. The truck arrives only after
        // the session ends.
        startHibernateWithEciUser();
        //Setup TvT test data
        _data = TruckReceivalWithTvAndTranTestData.getTestDataForTruckPosition(new ITruckContainerPosition() {
            @Override
            public int getPositionOnTruck() {
                return POSITION_ON_TRUCK;
            }

            @Override
            public long getCtrCenterToChassisBackMm() {
                return CENTER_TO_CHASSIS_BACK_MM;
            }
        });
        _data.reset();
        resetCheckList();
        endHibernate();
        _data.arriveTruckAtTp();
    }

    //-----------------------------------------------------------------------------------
    private void checkWorkAssignments() {
        startHibernateWithEciUser();
        // Loads the work assignment by the key captured from the UNKNOWN-status event.
        WorkAssignment wa = WorkAssignment.hydrate(_putWaGkey);
        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

        endHibernate();
    }

    private void checkWorkInstructions() {
        startHibernateWithEciUser();
        WorkInstruction wi = WorkInstruction.hydrate(_data.getPutWiGkey());
        assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());

        endHibernate();
    }

    //-----------------------------------------------------------------------------------
    private void checkChes() {
        startHibernateWithEciUser();
        Che che = _data.getPutChe();
        assertEquals(CheJobStepStateEnum.IDLE, che.getCheJobStepStateEnum());

        endHibernate();
    }

    //-----------------------------------------------------------------------------------

    private void checkEcEvents() {
        startHibernateWithEciUser();

        checkAscContainerMoveEvents(_data.getPutCheName(), _putWaGkey, _data.getUnitId());
        reportUncheckedEcEvents(_data.getUnitId());

        endHibernate();
    }

    private void checkUnitFacilityVisit() {
        startHibernateWithEciUser();
        //Last yard position should be valid
        UnitFacilityVisit ufv = _data.getUfv();
        LocPosition lastYardPosition = ufv.getLastYardPosition();
        // Fails with a message naming the visit instead of throwing a NullPointerException on the
        // slot lookup.
        if (lastYardPosition == null) {
            fail(String.format("null last yard position for UFV(%s)", ufv));
            return;
        }
        // The recorded last yard slot must equal the destination of the test data.
        assertEquals(_data.getDestination(), lastYardPosition.getPosSlot());
        endHibernate();
    }

    //-----------------------------------------------------------------------------------
    private void checkTeamsAscOrders() throws BizViolation {

        // Runs without opening a Hibernate session.
        assertTeamsAscOrderCompleted(
                _putWaGkey,
                _data.getCarryCheName(),
                _data.getUnitId(),
                _data.getTeamsPosDestinationAscLsTz(),
                _data.getTeamsPosDestination());

        // Explicit checks on origin position on truck, center to back and dest pos on truck
        assertTeamsWaRefTableValue(POSITION_ON_TRUCK, "asc_orders", "ORIG_POS_TRUCK", _putWaGkey);
        assertTeamsWaRefTableValue((int) CENTER_TO_CHASSIS_BACK_MM, "asc_orders", "ORIG_CENTER_TO_CHS_BACK_MM", _putWaGkey);
        // The destination is a yard slot, so no truck position is expected.
        assertTeamsWaRefTableValue(null, "asc_orders", "DEST_POS_TRUCK", _putWaGkey);
        // Check the teams vehicle type
        assertTeamsWaRefTableValue(6, "asc_orders", "ORIG_VEHICLE_TYPE", _putWaGkey);
        assertTeamsWaRefTableValue(0, "asc_orders", "DEST_VEHICLE_TYPE", _putWaGkey);

    }

    private void checkTeamsAscCommands() throws BizViolation {

        assertTeamsAscCommandCompleted(
                _putWaGkey,
                _data.getCarryCheName(),
                _data.getUnitId(),
                _data.getTeamsPosDestinationAscLsTz(),
                _data.getTeamsPosDestination()
        );

    }

    //===================================================================================================
    //Private members:

    private static enum CheckListItem implements ICheckListItem {
        JOB_DISPATCHED_TO_ASC,
        JOB_INITIALIZED,
        JOB_SENT,
        JOB_ACCEPTED,
        JOB_LIFTED,
        JOB_COMPLETED,
        JOB_COMPLETED_ACK
    }


    /**
     * Fields: _data is replaced on each reset. _putWaGkey is written only by the event callback
     * and read by the work assignment, EC event and TEAMS checks.
     */
    private static final Logger LOGGER = Logger.getLogger(BasicTruckReceivalJobExecutionSaTestSuite.class);
    private BasicTruckReceivalTestData _data;
    private Serializable _putWaGkey;
}
