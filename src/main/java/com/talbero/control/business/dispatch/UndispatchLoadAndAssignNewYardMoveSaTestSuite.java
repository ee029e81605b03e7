/*
 * Tests that a vessel-load work instruction already riding on a laden AGV can be undispatched and
 * given a new yard move. The shared driver wiLoadDivertTo uses three Hibernate sessions in a fixed
 * order: reset the data and initialise the ASC block, then dispatch and drive the AGV out of the
 * ASC transfer zone, then call unDispatchLoadAndAssignNewYardMove with the target position. Each
 * test passes a different target and checks the returned instruction's move stage, carrying che
 * and door direction. The suite also registers itself as an event-bus callback: listenForEvent
 * arms a future, eventReceived completes it, and waitForEvent blocks on it and then detaches.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.business.taskhandlers.AbstractTaskHandler;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.MockEcHandler;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEventContext;
import org.mule.tck.functional.EventCallback;
import org.testng.annotations.BeforeTest;

/**
 * Implements EventCallback so the event-bus test component can hand bus events to eventReceived.
 */
public class UndispatchLoadAndAssignNewYardMoveSaTestSuite extends BaseLadenItvTestCase implements EventCallback {

    public UndispatchLoadAndAssignNewYardMoveSaTestSuite(String inS) {
        super(inS);
    }

    @BeforeTest
    @Override
    protected void setUp() throws Exception { //NO_UCD
        super.setUp( );
        // The static flag limits logger level changes and resetWorkflowRulesArtifacts to the first
        // setUp call in this class's lifetime, while the lines after the if block run on every
        // call.
        if (!_testEnvInitialized) {
            _testEnvInitialized = true;
            LOGGER.setLevel(Level.DEBUG);
            Logger.getLogger(ControlManagerPea.class.getName()).setLevel(Level.DEBUG);
            Logger.getLogger(ControlDispatcherPea.class.getName()).setLevel(Level.DEBUG);
            Logger.getLogger(ControlUtils.class.getName()).setLevel(Level.DEBUG);
            Logger.getLogger(AbstractTaskHandler.class.getPackage().getName()).setLevel(Level.DEBUG);
            Logger.getLogger(TransferZoneWorkInstructionProvider.class.getName()).setLevel(Level.DEBUG);
            Logger.getLogger(MockEcHandler.class.getName()).setLevel(Level.DEBUG);
            resetWorkflowRulesArtifacts();
        }
        // Event distribution is switched off and the yard model reloaded on every setUp, so no
        // test depends on event state left by an earlier one.
        EventBusTestUtils.setEventDistribution(false);
        changeModelForYard1111(YARD_MODEL_CODE);
    }

    /**
     * For the equipment-control target the returned instruction must still be carried by the same
     * AGV, with door direction UNKNOWN rather than the FWD expected for stack slots.
     */
    public void testWiLoadCorrectlyReplacedToEquipmentControl() throws BizViolation {
        WorkInstruction wi = wiLoadDivertTo(DIVERT_EQUIPMENT_CONTROL_SLOT);
        assertNotNull(wi);
        Che agv = wi.getWiItv();
        assertEquals(WiMoveStageEnum.CARRY_UNDERWAY, wi.getWiMoveStage());
        assertEquals(agv.getCheShortName(), wi.getWiMoveHistory().getMvhsCarryCheId());
        assertEquals(DoorDirectionEnum.UNKNOWN, wi.getWiDoorDirection());
    }

    public void testWiLoadCorrectlyReplacedToStackPosition() throws BizViolation {
        WorkInstruction wi = wiLoadDivertTo(DIVERT_YARD_STACK_SLOT);
        assertNotNull(wi);
        Che agv = wi.getWiItv();
        assertEquals(WiMoveStageEnum.CARRY_UNDERWAY, wi.getWiMoveStage());
        assertEquals(agv.getCheShortName(), wi.getWiMoveHistory().getMvhsCarryCheId());
        assertEquals(DoorDirectionEnum.FWD, wi.getWiDoorDirection());
    }

    public void testWiLoadCorrectlyReplacedToSameBlockStackPosition() throws BizViolation {
        WorkInstruction wi = wiLoadDivertTo(DIVERT_YARD_SAME_BLOCK_STACK_SLOT);
        assertNotNull(wi);
        Che agv = wi.getWiItv();
        assertEquals(WiMoveStageEnum.CARRY_UNDERWAY, wi.getWiMoveStage());
        assertEquals(agv.getCheShortName(), wi.getWiMoveHistory().getMvhsCarryCheId());
        assertEquals(DoorDirectionEnum.FWD, wi.getWiDoorDirection());
    }

    /**
     * A block-level target, with no stack slot, is asserted to give door direction UNKNOWN, the
     * same as the equipment-control target.
     */
    public void testWiLoadCorrectlyReplacedToBlockLevelPosition() throws BizViolation {
        WorkInstruction wi = wiLoadDivertTo(DIVERT_YARD_BLOCK);
        assertNotNull(wi);
        Che agv = wi.getWiItv();
        assertEquals(WiMoveStageEnum.CARRY_UNDERWAY, wi.getWiMoveStage());
        assertEquals(agv.getCheShortName(), wi.getWiMoveHistory().getMvhsCarryCheId());
        assertEquals(DoorDirectionEnum.UNKNOWN, wi.getWiDoorDirection());
    }

    /**
     * - set up the ASC block and the vessel load test data
     * - dispatch the agv, load the unit at the ASC and complete the ASC load on the agv
     * - once the truck has exited origin (ASC), assign the load to the target position
     * @throws BizViolation on error
     */
    public WorkInstruction wiLoadDivertTo(String inPosString) throws BizViolation {
        //prepare the vessel load test data
        startHibernateAtYard1111();
        BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
        testData.reset();
        ControlTestUtils.initAscBlock(DIVERT_YARD_BLOCK);
        endHibernate();
        startHibernateAtYard1111();
        // dispatch and begin the move
        WorkAssignment carryWa = testData.dispatchCarryWi();
        testData.arriveAgvAtAscToLoad(carryWa);
        testData.completeAscLoadContainerOnAgv(carryWa);
        assertTrue("isLadenDispatchRequested", testData.getCarryWi().isLadenDispatchRequested());
        // The laden work assignment from this call is then driven through travel-to-QC and
        // exited-origin, both stamped with the current time.
        WorkAssignment ladenWa = getControlDispatcher().dispatchItvIfLaden(carryWa, true);
        _agvTasks.processAhtTravelToQcToUnload(ladenWa, new Date());
        _agvTasks.processAhtExitedOrigin(ladenWa, new Date());
        assertCheIsCarryingWis(testData.getCarryChe(), testData.getCarryWi());
        // Ufv is in the origin transfer zone.
        ControlTestUtils.assertPosIsTz(testData.getUfv().getUfvLastKnownPosition(), testData.getOriginTzName());
        // ensure accepting CheJobStepState after updating WA state
        assertEquals(WaStatusEnum.ACCEPTED, ladenWa.getWorkassignmentStatusEnum());
        // After exited-origin the assignment must be ACCEPTED and the carry che must be in the
        // TOSHIPTODROPCNTR job step.
        assertEquals(CheJobStepStateEnum.TOSHIPTODROPCNTR, testData.getCarryChe().getCheJobStepStateEnum());
        endHibernate();
        //create valid work queue
        startHibernateAtYard1111();
        // A fresh session finds or creates a YARD-type queue named YARD_WQ, which is passed to the
        // undispatch as the queue for the new move.
        WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(TEST_WORK_QUEUE, WqTypeEnum.YARD);
        WorkInstruction wi = testData.getCarryWi();
        // The carry position is set to FWD before the undispatch. The stack-slot tests then expect
        // FWD as the door direction and the other targets expect UNKNOWN.
        wi.updateCarryPosition(CarryPositionEnum.FWD);
        assertEquals(WiMoveStageEnum.CARRY_UNDERWAY, wi.getWiMoveStage());
        //-- new planned yard position
        LocPosition newPlannedPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), inPosString,
                null, wi.getWiUfv().getBasicLength(), true);

        // After the call the original carry instruction is back at PLANNED, while the returned
        // instruction is the one the tests check for CARRY_UNDERWAY.
        WorkInstruction newWI = getControlDispatcher().unDispatchLoadAndAssignNewYardMove(testData.getCarryWi(), wq, newPlannedPosition);
        assertEquals(WiMoveStageEnum.PLANNED, wi.getWiMoveStage());
        return newWI;
    }

    /**
     * Must be called before the action that raises the event: it replaces the future and the
     * expected type set, then activates the test component with this object as its callback.
     */
    private void listenForEvent(String... inBusEventTypes) {
        _foundEvent = new SimpleFuture();
        _expectedEvents = new HashSet<String>(Arrays.asList(inBusEventTypes));
        EventBusTestUtils.getTestComponent().setEventCallback(this);
        EventBusTestUtils.getTestComponent().setActive(true);
        LOGGER.debug("started listening for " + _expectedEvents);
    }

    private void waitForEvent() {
        try {
            LOGGER.debug("started wait for " + _expectedEvents);
            // Blocks for at most MAX_WAIT_SECONDS (10) seconds. The finally block detaches the
            // callback, deactivates the component and disables distribution even when the wait or
            // the assertion fails.
            IBusEvent foundBusEvent = _foundEvent.getValue(MAX_WAIT_SECONDS, TimeUnit.SECONDS);
            assertNotNull(foundBusEvent);
            LOGGER.debug("wait for " + _expectedEvents + " found " + _foundEvent.getValue());
        } finally {
            EventBusTestUtils.getTestComponent().removeEventCallback(this);
            EventBusTestUtils.getTestComponent().setActive(false);
            EventBusTestUtils.setEventDistribution(false);
        }
    }

    public void eventReceived(@NotNull MuleEventContext inContext, Object inComponent) throws Exception {
        // A null expected set means listenForEvent has not been called, so every incoming event is
        // dropped.
        if (_expectedEvents == null) return;
        // The payload is cast to IBusEvent; events whose type is not in the expected set are only
        // logged.
        IBusEvent busEvent = (IBusEvent) inContext.getMessage().getPayload();
        if (!_expectedEvents.contains(busEvent.getEventType())) {
            LOGGER.debug("ignoring event " + busEvent.getEventType());
            return;
        }
        LOGGER.debug("found event " + busEvent.getEventType());
        // The first matching event completes the future and releases waitForEvent.
        _foundEvent.setValue(busEvent);
    }

    /**
     * Both stay null until listenForEvent sets them.
     */
    private SimpleFuture<IBusEvent> _foundEvent = null;
    private Set<String> _expectedEvents = null;
    private static final int MAX_WAIT_SECONDS = 10;

    public static final String DIVERT_EQUIPMENT_CONTROL_SLOT = "EQPC";
    public static final String DIVERT_YARD_STACK_SLOT = "020141.1";
    public static final String DIVERT_YARD_SAME_BLOCK_STACK_SLOT = "010141.1";
    public static final String DIVERT_YARD_BLOCK = "02ASC";
    public static final String ASC_STOWAGE_BLOCK_NAME = "01ASC";
    private static final String TEST_WORK_QUEUE = "YARD_WQ";
    private static final String YARD_MODEL_CODE = "40286";
    private static final Logger LOGGER = Logger.getLogger(UndispatchLoadAndAssignNewYardMoveSaTestSuite.class);
    private static boolean _testEnvInitialized = false;
    private final AgvTasks _agvTasks = new AgvTasks();

}
