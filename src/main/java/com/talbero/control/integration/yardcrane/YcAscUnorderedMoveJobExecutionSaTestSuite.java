/*
 * Emulates a yard crane doing an unordered move inside block 01ASC and checks the outcome. Each
 * test inserts two completed command-queue rows through the emulation helper: one from an origin
 * slot to the spreader, then one from the spreader to slot 018 1-1. Meanwhile the event-bus
 * callback evaluateEventChecklist marks checklist items as bus events arrive. It also records the
 * two work-assignment gkeys in the order they appear. executeUnorderedIntraBlockMove waits for the
 * final checklist item, then checks the work assignments, CHE state, unit position, EC events and
 * ECI messages using those captured gkeys.
 */
package com.talbero.control.integration.yardcrane;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.esb.yardcrane.emulation.YardCraneCommandEmulationHelper;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

public class YcAscUnorderedMoveJobExecutionSaTestSuite extends BaseAutoJobExecutionTestCase {

    public YcAscUnorderedMoveJobExecutionSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // The crane command helper is built only when ECI is initialized; otherwise the helper
        // field stays null.
        if (isEciInitialized()) {
            EciEmulationContext eciEmulationContext = getEciEmulationTestHelper().getEciEmulationContext();
            _yardCraneCommandEmulationHelper = new YardCraneCommandEmulationHelper(eciEmulationContext.getEsbConfigurationTypeEnum());
            ControlTestUtils.restartJmsPollingThreads();
        }
    }


    /**
     * Both command rows carry the test unit's id, so the unit is expected to end at the
     * destination slot and the ECI order completion to name the unit.
     */
    public void testUnorderedMoveWithContainerOriginAndDestination() throws BizViolation {
        failIfNoYcEci();
        resetTestData();
        // The test registers as event callback before any command is emulated, so events from the
        // lift are caught; the finally block deregisters and deactivates even when an assertion
        // fails.
        MuleTestComponent muleComponent = setupTestComponent();
        try {
            //Lift onto spreader FROM: 01ASC; RMG; 008; 1-1
            //
            Map<String, Object> commandFields = new HashMap<String, Object>();
            commandFields.put("YCCOQ_CQ_STATUS", "COMPLETE");
            commandFields.put("YCCOQ_CHE_ID", _data.getCarryCheName());
            commandFields.put("YCCOQ_CONTAINER_ID", _data.getUnitId());
            // Origin keys use the YCCOQ_ORIG_ prefix and destination keys use YCCOQ_ACTUAL_DEST_,
            // so the two putAll calls never overwrite each other's entries.
            commandFields.putAll(getCommandQueueOriginFields("01ASC", "RMG", "008", "1", "1"));
            commandFields.putAll(getCommandQueueActualDestFields("01ASC", "SPREADER", "0", "0", "0"));
            _yardCraneCommandEmulationHelper.emulateYardCraneCommandQueueInsert(commandFields);
            // Pauses between the lift row and the drop-off row; the callback tells the two moves
            // apart only by which work-assignment gkey it has already captured.
            sleep(5);

            commandFields = new HashMap<>();
            commandFields.put("YCCOQ_CQ_STATUS", "COMPLETE");
            commandFields.put("YCCOQ_CHE_ID", _data.getCarryCheName());
            commandFields.put("YCCOQ_CONTAINER_ID", _data.getUnitId());
            commandFields.putAll(getCommandQueueOriginFields("01ASC", "SPREADER", "0", "0", "0"));
            commandFields.putAll(getCommandQueueActualDestFields("01ASC", "RMG", "018", "1", "1"));
            _yardCraneCommandEmulationHelper.emulateYardCraneCommandQueueInsert(commandFields);

            executeUnorderedIntraBlockMove(true);
        } finally {
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }
    }

    /**
     * Same two moves as the container test, but YCCOQ_CONTAINER_ID is present with a null value in
     * both rows; the unit is still expected to reach the destination.
     */
    public void testUnorderedMoveWithNullContainerId() throws BizViolation {
        failIfNoYcEci();
        resetTestData();
        MuleTestComponent muleComponent = setupTestComponent();
        try {
            //Lift onto spreader FROM: 01ASC; RMG; 008; 1-1
            //
            Map<String, Object> commandFields = new HashMap<>();
            commandFields.put("YCCOQ_CQ_STATUS", "COMPLETE");
            commandFields.put("YCCOQ_CHE_ID", _data.getCarryCheName());
            commandFields.put("YCCOQ_CONTAINER_ID", null);// Just for the sake of readability lets assign null here
            commandFields.putAll(getCommandQueueOriginFields("01ASC", "RMG", "008", "1", "1"));
            commandFields.putAll(getCommandQueueActualDestFields("01ASC", "SPREADER", "0", "0", "0"));
            _yardCraneCommandEmulationHelper.emulateYardCraneCommandQueueInsert(commandFields);
            sleep(5);
            //Drop off from spreader TO: 01ASC; RMG; 018; 1-1
            // Null container Id is sent for the drop off as well
            commandFields = new HashMap<String, Object>();
            commandFields.put("YCCOQ_CQ_STATUS", "COMPLETE");
            commandFields.put("YCCOQ_CHE_ID", _data.getCarryCheName());
            commandFields.put("YCCOQ_CONTAINER_ID", null);
            commandFields.putAll(getCommandQueueOriginFields("01ASC", "SPREADER", "0", "0", "0"));
            commandFields.putAll(getCommandQueueActualDestFields("01ASC", "RMG", "018", "1", "1"));
            _yardCraneCommandEmulationHelper.emulateYardCraneCommandQueueInsert(commandFields);

            executeUnorderedIntraBlockMove(true);
        } finally {
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }
    }

    /**
     * The lift row omits the YCCOQ_CONTAINER_ID key entirely and the drop-off row sends null. With
     * false passed in, the test unit must stay at its origin slot and the ECI order assertion
     * expects no unit id.
     */
    public void testUnorderedMoveNoUfvAtOrigin() throws BizViolation {
        failIfNoYcEci();
        resetTestData();
        startHibernateWithEciUser();
        // Precondition: yard position "010054.1" for a 20-foot length holds no unit facility
        // visit, checked in its own Hibernate session before the event callback is registered.
        LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010054.1",
                null, EquipBasicLengthEnum.BASIC20, true);
        UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
        List<UnitFacilityVisit> ufvsInPosition = unitFinder.findAllUfvByPosition(pos);
        assertTrue(ufvsInPosition.isEmpty());
        endHibernate();

        MuleTestComponent muleComponent = setupTestComponent();
        try {
            //Lift onto spreader FROM: 01ASC; RMG; 005; 4-1
            //
            Map<String, Object> commandFields = new HashMap<String, Object>();
            commandFields.put("YCCOQ_CQ_STATUS", "COMPLETE");
            commandFields.put("YCCOQ_CHE_ID", _data.getCarryCheName());
            commandFields.putAll(getCommandQueueOriginFields("01ASC", "RMG", "005", "4", "1"));
            commandFields.putAll(getCommandQueueActualDestFields("01ASC", "SPREADER", "0", "0", "0"));
            _yardCraneCommandEmulationHelper.emulateYardCraneCommandQueueInsert(commandFields);
            sleep(5);

            //Drop off from spreader TO: 01ASC; RMG; 018; 1-1
            // Null container Id is sent for the drop off
            commandFields = new HashMap<String, Object>();
            commandFields.put("YCCOQ_CQ_STATUS", "COMPLETE");
            commandFields.put("YCCOQ_CHE_ID", _data.getCarryCheName());
            commandFields.put("YCCOQ_CONTAINER_ID", null);
            commandFields.putAll(getCommandQueueOriginFields("01ASC", "SPREADER", "0", "0", "0"));
            commandFields.putAll(getCommandQueueActualDestFields("01ASC", "RMG", "018", "1", "1"));
            _yardCraneCommandEmulationHelper.emulateYardCraneCommandQueueInsert(commandFields);

            executeUnorderedIntraBlockMove(false);
        } finally {
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }
    }


    /**
     * performScenario returns only once the drop-off work assignment is completed, and that can
     * only be marked after both gkey fields are set, so the later checks can hydrate them.
     * inExpectUfv picks the expected last yard slot (destination or origin) and whether the ECI
     * order assertion expects the unit id or null. It is also passed on to the EC event check.
     */
    public void executeUnorderedIntraBlockMove(boolean inExpectUfv) throws BizViolation {
        performScenario();

        checkWorkAssignment();

        checkChe();

        if (inExpectUfv) {
            checkUnitFacilityVisit();
        } else {
            startHibernateWithEciUser();
            // With no unit id in the commands, the test unit is expected not to move, so its last
            // yard slot must still equal the origin.
            assertEquals(_data.getOrigin(), _data.getUfv().getLastYardPosition().getPosSlot());
            endHibernate();
        }

        checkEcEvents(inExpectUfv);

        if (inExpectUfv) {
            getEciAssertionHelper().assertAscOrderCompleted(_waGkeyForMoveToSpreader, _data.getCarryCheName(),
                    _data.getUnitId(), null, null, null);
            // The command assertion for the drop-off is the same in both branches; only the order
            // assertion for the lift differs.
            getEciAssertionHelper().assertAscCommandCompleted(_waGkeyForMoveToDestination, _data.getCarryCheName(),
                    null, null, null);
        } else {
            getEciAssertionHelper().assertAscOrderCompleted(_waGkeyForMoveToSpreader, _data.getCarryCheName(),
                    null, null, null, null);
            getEciAssertionHelper().assertAscCommandCompleted(_waGkeyForMoveToDestination, _data.getCarryCheName(),
                    null, null, null);
        }
    }

    private void checkUnitFacilityVisit() {
        startHibernateWithEciUser();
        assertEquals(_data.getDestination(), _data.getUfv().getLastYardPosition().getPosSlot());
        endHibernate();
    }

    private void checkChe() {
        startHibernateWithEciUser();
        // After both jobs the carry CHE must be back in the IDLE job step state.
        assertEquals(CheJobStepStateEnum.IDLE, _data.getCarryChe().getCheJobStepStateEnum());
        endHibernate();
    }

    private void checkWorkAssignment() {

        startHibernateWithEciUser();

        // Both gkeys come from bus events captured by evaluateEventChecklist; each work assignment
        // must have reached COMPLETED.
        assertEquals(WaStatusEnum.COMPLETED, WorkAssignment.hydrate(_waGkeyForMoveToSpreader).getWorkassignmentStatusEnum());
        assertEquals(WaStatusEnum.COMPLETED, WorkAssignment.hydrate(_waGkeyForMoveToDestination).getWorkassignmentStatusEnum());
        endHibernate();
    }

    private void checkEcEvents(boolean inExpectUfv) {
        startHibernateWithEciUser();

        // Events for each work assignment are checked against the same unit id. Afterwards
        // reportUncheckedEcEvents reports any EC event for the unit that neither check consumed.
        checkUnorderedAscContainerMoveEvents(_data.getCarryCheName(), _waGkeyForMoveToSpreader,
                _data.getUnitId(), inExpectUfv);
        checkUnorderedAscContainerMoveEvents(_data.getCarryCheName(), _waGkeyForMoveToDestination,
                _data.getUnitId(), inExpectUfv);
        // Instead of these events just expect all that have been generated have been checked

        reportUncheckedEcEvents(_data.getUnitId());

        endHibernate();
    }

    /**
     * Waits until the drop-off job has completed, then reports and verifies the checklist.
     */
    private void performScenario() {
        // Blocks for up to MAX_TESTCOMPLETION_TIME_SECS (600) until the drop-off job is marked
        // completed.
        waitForCheckListItem(CheckListItem.SPREADER_DEST_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
        // The extra pause lets events that arrive after the completion still be marked before the
        // checklist is reported and asserted.
        sleep(10);
        _timer.reportTotalInterval("End Execution Timer");
        reportCheckList(_data.getUnitId());
        // On failure, the message names the first checklist item that was never marked.
        assertTrue(getFirstUncompletedCheckListItem() + " occurred", checkListComplete());
    }

    /**
     * Builds the five YCCOQ_ORIG_ entries (block, bay type, bay, cell, tier) for a command row.
     * For example, ("01ASC", "SPREADER", "0", "0", "0") describes the spreader as origin.
     */
    private static Map<String, Object> getCommandQueueOriginFields(String inBlock, String inBayType, String inBay, String inCell, String inTier) {
        Map<String, Object> fields = new HashMap<String, Object>();
        fields.put("YCCOQ_ORIG_BLOCK", inBlock);
        fields.put("YCCOQ_ORIG_BAY_TYPE", inBayType);
        fields.put("YCCOQ_ORIG_BAY", inBay);
        fields.put("YCCOQ_ORIG_CELL", inCell);
        fields.put("YCCOQ_ORIG_TIER", inTier);
        return fields;
    }

    private static Map<String, Object> getCommandQueueActualDestFields(String inBlock, String inBayType, String inBay, String inCell, String inTier) {
        Map<String, Object> fields = new HashMap<String, Object>();
        fields.put("YCCOQ_ACTUAL_DEST_BLOCK", inBlock);
        fields.put("YCCOQ_ACTUAL_DEST_BAY_TYPE", inBayType);
        fields.put("YCCOQ_ACTUAL_DEST_BAY", inBay);
        fields.put("YCCOQ_ACTUAL_DEST_CELL", inCell);
        fields.put("YCCOQ_ACTUAL_DEST_TIER", inTier);
        return fields;
    }


    /**
     * _data is cleared first because setTestData asserts it is null. The shared intra-block job
     * data is then loaded and reset inside a Hibernate session.
     */
    private void resetTestData() throws BizViolation {
        _data = null;
        startHibernateWithEciUser();
        BasicIntraBlockJobTestData data = BasicIntraBlockJobTestData.getTestData();
        data.reset();
        setTestData(data);
        endHibernate();
    }


    /**
     * Besides storing the data, this clears the checklist and starts the execution timer that
     * performScenario later reports. Calling it while _data is already set fails on assertNull.
     */
    public void setTestData(BasicIntraBlockJobTestData inData) {
        assertNull(_data);
        _data = inData;
        _standAlone = false;
        resetCheckList();
        _timer.reportInterval("Start Execution Timer", true);
    }

    /**
     * Ten steps, five per move in their expected order: ORIGIN_SPREADER_* covers the lift onto the
     * spreader and SPREADER_DEST_* the drop-off. getCheckListItemValues hands them to the base
     * class.
     */
    private enum CheckListItem implements BaseAutoJobExecutionTestCase.ICheckListItem {
        ORIGIN_SPREADER_ECI_ASC_UNORDERED_ENTERED,
        ORIGIN_SPREADER_CONTAINER_DISPATCHED,
        ORIGIN_SPREADER_JOB_ACCEPTED,
        ORIGIN_SPREADER_CONTAINER_LIFTED,
        ORIGIN_SPREADER_JOB_COMPLETED,
        SPREADER_DEST_ECI_ASC_UNORDERED_ENTERED,
        SPREADER_DEST_CONTAINER_DISPATCHED,
        SPREADER_DEST_JOB_ACCEPTED,
        SPREADER_DEST_CONTAINER_LIFTED,
        SPREADER_DEST_JOB_COMPLETED,
    }


    @Override
    protected ICheckListItem[] getCheckListItemValues() {
        return CheckListItem.values();
    }



    /**
     * Check for the various events.
     *
     * @throws com.talbero.framework.util.BizViolation
     */
    @Override
    protected void evaluateEventChecklist(MuleMessage inMessage) throws BizViolation {
        // Every payload is treated as a BaseBusEvent; the log line records its type, correlation
        // id and recipients.
        BaseBusEvent inEvent = (BaseBusEvent)inMessage.getPayload();
        LOGGER.debug("EventType[" + inEvent.getEventType() + "] CorrelationId[" + inMessage.getCorrelationId() +
                "] Recipients[" + inMessage.getOutboundProperty("recipients")  + "]");

        // Only CHE events for the carry CHE of the test data are considered here.
        if ("Che".equals(inEvent.getPrimaryEntityName())) {
            Serializable cheGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
            if (cheGkey.equals(_data.getCarryCheGkey())) {
                if (inEvent.getEventType().equals(BusEventTypeEnum.ECI_ASC_UNORDERED_ENTERED.getName())) {

                    // A spreader gkey of -1 means no work assignment has been captured yet, so an
                    // unordered-entered event then belongs to the lift; any later one is counted
                    // as the drop-off.
                    if (_waGkeyForMoveToSpreader == -1) {
                        markCheckListItem(CheckListItem.ORIGIN_SPREADER_ECI_ASC_UNORDERED_ENTERED, null);
                    } else {
                        markCheckListItem(CheckListItem.SPREADER_DEST_ECI_ASC_UNORDERED_ENTERED, null);
                    }

                }
                // LADENTOROW counts as the first move's lift only while the spreader gkey is known
                // and the destination gkey is not; in every other state it marks the drop-off's
                // lift.
                if (CheJobStepStateEnum.LADENTOROW.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
                    if (_waGkeyForMoveToSpreader != -1 && _waGkeyForMoveToDestination == -1) {
                        markCheckListItem(CheckListItem.ORIGIN_SPREADER_CONTAINER_LIFTED, _data.getUnitId());
                    } else {
                        markCheckListItem(CheckListItem.SPREADER_DEST_CONTAINER_LIFTED, _data.getUnitId());
                    }
                }
            }
        }

        // Gkeys are captured in arrival order. For example, the first matching ASC_UNORDERED event
        // for the carry CHE with gkey 501 sets the spreader field. A later one with 502 sets the
        // destination field, while a repeat of 501 is ignored, and nothing changes once both are
        // set.
        if ("WorkAssignment".equals(inEvent.getPrimaryEntityName()) && _data.getCarryCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE)) &&
                WaMovePurposeEnum.ASC_UNORDERED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM))) {
            if (_waGkeyForMoveToSpreader == -1) {
                _waGkeyForMoveToSpreader = (Long) inEvent.getFieldValue(inEvent.getPrimaryKeyField());

            } else if (_waGkeyForMoveToDestination == -1 &&
                    !_waGkeyForMoveToSpreader.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
                _waGkeyForMoveToDestination = (Long) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
            }
        }

        // This compares against the primary key of any event, not just WorkAssignment events. The
        // status then maps UNKNOWN to dispatched, ACCEPTED to accepted and COMPLETED to completed
        // for the lift.
        if (_waGkeyForMoveToSpreader.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            if (WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                markCheckListItem(CheckListItem.ORIGIN_SPREADER_CONTAINER_DISPATCHED, _data.getUnitId());
            } else if (WaStatusEnum.ACCEPTED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                markCheckListItem(CheckListItem.ORIGIN_SPREADER_JOB_ACCEPTED, _data.getUnitId());
            } else if (WaStatusEnum.COMPLETED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                markCheckListItem(CheckListItem.ORIGIN_SPREADER_JOB_COMPLETED, _data.getUnitId());
            }
        }

        // The same status mapping applies to the drop-off work assignment; its COMPLETED mark is
        // the item performScenario waits for.
        if (_waGkeyForMoveToDestination.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            if (WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                markCheckListItem(CheckListItem.SPREADER_DEST_CONTAINER_DISPATCHED, _data.getUnitId());
            } else if (WaStatusEnum.ACCEPTED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                markCheckListItem(CheckListItem.SPREADER_DEST_JOB_ACCEPTED, _data.getUnitId());
            } else if (WaStatusEnum.COMPLETED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                markCheckListItem(CheckListItem.SPREADER_DEST_JOB_COMPLETED, _data.getUnitId());
            }
        }
    }

    /**
     * Registers this test as callback and activates the shared component; callers must remove the
     * callback and deactivate it afterwards.
     */
    private MuleTestComponent setupTestComponent() {
        MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        muleComponent.addEventCallback(this);
        muleComponent.setActive(true);
        return muleComponent;
    }

    public BasicIntraBlockJobTestData getTestData() {
        return _data;
    }

    private static final int MAX_TESTCOMPLETION_TIME_SECS = 600;
    private static final Logger LOGGER = Logger.getLogger(YcAscUnorderedMoveJobExecutionSaTestSuite.class);
    /**
     * -1 marks a gkey not yet seen on the bus; evaluateEventChecklist fills both fields, and the
     * check methods hydrate work assignments from them.
     */
    private Long _waGkeyForMoveToSpreader = -1L;
    private Long _waGkeyForMoveToDestination = -1L;
    private BasicIntraBlockJobTestData _data;
    private YardCraneCommandEmulationHelper _yardCraneCommandEmulationHelper;
}
