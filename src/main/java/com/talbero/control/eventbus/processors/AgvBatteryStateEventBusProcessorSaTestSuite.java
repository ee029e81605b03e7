/*
 * Tests the AGV battery-state bus processor by calling it directly, the way the event bus would.
 * Each test resets the shared yard data, and a helper first writes the requested energy state onto
 * the AGV, then builds an ECI_AGV_BATTERY_STATE_UPDATED event carrying the AGV key, the state as a
 * string, the AGV status and, optionally, battery station factors. After the processor runs, the
 * test counts the AGV's active and pending ITV_SERVICING work assignments. Every helper that
 * touches persistence opens and closes its own Hibernate session, so tests call them while no
 * session is open. Tests switch stacks STACK_NAME1 and STACK_NAME2 between "X     " and clear,
 * mark stacks charging, or give the AGV other work, to choose which case the processor meets.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DriveTimeTestUtils;
import com.talbero.control.business.StackStatusTestUtils;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.data.BasicInterBlockJobAltTestData;
import com.talbero.control.esb.autodb.util.TransformersHelper;
import com.talbero.control.portal.parking.BatteryStationFactor;
import com.talbero.control.portal.parking.BatteryStationFactorCacheAccessor;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.spatial.business.model.AbstractBin;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * JUnit 3 style suite: each public test method runs on a fresh instance built by the name
 * constructor, with setUp and tearDown around it, so only static fields carry state between tests.
 */
public class AgvBatteryStateEventBusProcessorSaTestSuite extends BaseMockEciControlTestCase {

    /**
     * Location strings turned into bin keys by createValueholderForBatteryFactors to build the
     * default battery station factors that updateBatteryStateAndGetTestEvent attaches when asked
     * to use factors.
     */
    private static final String BATTERY_LANE1 = "RECH.01WS.1";
    /**
     * Preference put on each default factor under ECI_AGV_BATTERY_LANE_PREFERENCE_VALUE; both
     * lanes get the same value.
     */
    private static final Integer PREFERENCE1 = 100;

    private static final String BATTERY_LANE2 = "RECH.02WS.1";
    private static final Integer PREFERENCE2 = 100;


    /**
     * Stack names whose status the tests set. resetTestData puts "X     " on STACK_NAME2 each
     * time, and several tests put the same value on STACK_NAME1 to get the case where no service
     * WA is created.
     */
    private static final String STACK_NAME1 = "010011";
    private static final String STACK_NAME2 = "020011";
    /**
     * Ten-character status values; the charging one differs from the clear one only by a C in its
     * last character, which is what StackStatusUtils.isCharging picks up in
     * deleteAllChargingStackStatuses.
     */
    private static final String STACK_STATUS_CLEAR = "          ";
    private static final String STACK_STATUS_CHARGING = "         C";
    /**
     * Second AGV, created by resetTestData and used as the RED AGV in testYellowBatteryStateVsRed.
     */
    private static final String OTHER_AGV_ID = "AGV02";

    private static final Logger LOGGER = Logger.getLogger(AgvBatteryStateEventBusProcessorSaTestSuite.class);
    private static final int MAX_TEST_WAIT_TIME_SEC = 240;

    /**
     * Static because each test runs on a new instance; resetTestData loads it fully on the first
     * call only and then just purges moves and reinitialises units.
     */
    private static BasicInterBlockJobAltTestData _data;
    /**
     * One processor per test instance; processBatteryEventBusProcessor calls it in place of the
     * event bus.
     */
    private final AgvStatusBatteryEventBusProcessor _agvStatusBatteryEventBusProcessor = new AgvStatusBatteryEventBusProcessor();
    /**
     * Only used in the cleanup of testAgvNotSentAgainIfBatteryStateIsYellow to complete the
     * dispatched service move.
     */
    private final AgvTasks _agvTasks = new AgvTasks();

    /**
     * @param inTestName the name of the test
     */
    public AgvBatteryStateEventBusProcessorSaTestSuite(@NotNull String inTestName) {
        super(inTestName);

        // DEBUG on this logger lets processBatteryEventBusProcessor log each event, and DEBUG on
        // the processor's logger shows its decisions in the test output.
        LOGGER.setLevel(Level.DEBUG);
        Logger.getLogger(AgvStatusBatteryEventBusProcessor.class).setLevel(Level.DEBUG);
    }

    /**
     * There is no WA created for a YELLOW battery state agv that was previously created. i.e. there should be no duplicate movePurpose for the same agv.
     *
     * @throws BizViolation
     */
    public void testAgvNotSentAgainIfBatteryStateIsYellow() throws BizViolation {
        // Arrange ------------------------------
        resetTestData("RECHARGE");
        // First YELLOW event with the two default factors; the assertion below expects it to
        // create exactly one pending service WA.
        IBusEvent busEvent1 = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "YELLOW", true);
        processBatteryEventBusProcessor(busEvent1);
        // The carry CHE is read inside a session only to get its gkey for the later finder calls.
        startHibernateAtYard1111();
        Che theAgv = _data.getCarryChe();
        Long theAgvGKey = theAgv.getCheGkey();
        endHibernate();
        assertServiceWorkAssignments(theAgvGKey, 0, 1);

        List<WorkAssignment> pendingServiceWas = getPendingServiceWorkAssignments(theAgvGKey);
        // Only the key is kept because the WA was loaded in a session that is now closed; the
        // cleanup reloads it by this key.
        Serializable initialWaKey = pendingServiceWas.get(0).getPrimaryKey();

        startHibernateAtYard1111();
        // Dispatching moves the pending service WA to active, which the next assertion checks (one
        // active, none pending).
        getControlDispatcher().dispatch((Serializable) pendingServiceWas.get(0).getPrimaryKey());
        endHibernate();

        assertServiceWorkAssignments(theAgvGKey, 1, 0);
        List<WorkAssignment>activeServiceWas = getActiveServiceWorkAssignments(theAgvGKey);
        Serializable currentWaKey = activeServiceWas.get(0).getPrimaryKey();
        // Same key proves the dispatched WA is the one the first event created.
        assertEquals(initialWaKey, currentWaKey);

        // Act ------------------------------
        IBusEvent busEvent2 = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "YELLOW", true);
        // Second YELLOW event while the service WA is active; the assertions expect no new WA and
        // the same active key.
        processBatteryEventBusProcessor(busEvent2);

        // Assert ------------------------------
        assertServiceWorkAssignments(theAgvGKey, 1, 0);
        activeServiceWas = getActiveServiceWorkAssignments(theAgvGKey);
        currentWaKey = activeServiceWas.get(0).getPrimaryKey();
        assertEquals(initialWaKey, currentWaKey);

        // Cleanup ------------------------------
        // complete the service move
        startHibernateAtYard1111();
        // Completion time handed to processAhtReposComplete, taken as the current clock time.
        Date timeAtDestiantion = Calendar.getInstance().getTime();
        WorkAssignment workAssignment = (WorkAssignment) HibernateApi.getInstance().load(WorkAssignment.class, currentWaKey);
        // Completing the reposition move ends the service WA, so afterwards the AGV has neither
        // active nor pending service WAs.
        _agvTasks.processAhtReposComplete(workAssignment, timeAtDestiantion);
        // --------------------------------------------------------------------------------------
        endHibernate();
        assertServiceWorkAssignments(theAgvGKey, 0, 0);

    }

    /**
     * A RED battery event processed after the AGV has been set back to GREEN still creates a pending service WA.
     *
     * @throws BizViolation
     */
    public void testAgvSendToBatteryExchangeJustBeforeItSetsToNotRed() throws BizViolation, InterruptedException {
        // ///////////////////////////
        //  Arrange ----------------------------------------
        // ///////////////////////////
        resetTestData("RECHARGE");
        // Building the event writes RED onto the AGV; the block below then writes GREEN back, so
        // the event still says "RED" while the stored state is GREEN when the processor runs.
        IBusEvent busEvent1 = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "RED", true);
        startHibernateAtYard1111();
        Che che = _data.getCarryChe();
        Long theAgvGKey = che.getCheGkey();
        che.setCheEnergyStateEnum(BatteryStateEnum.GREEN);
        // Update and flush so the GREEN state is in the database before the processor reads the
        // AGV in its own session.
        HibernateApi.getInstance().update(che);
        HibernateApi.getInstance().flush();
        endHibernate();

        // ///////////////////////////
        //  Act -----------------------------------
        // ///////////////////////////
        processBatteryEventBusProcessor(busEvent1);

        // ///////////////////////////
        //  Assert ---------------------------------------
        // ///////////////////////////
        assertServiceWorkAssignments(theAgvGKey, 0, 1);
    }

    /**
     * An offline agv does not need a repo WA
     *
     * @throws BizViolation
     */
    public void testNoWaForOfflineAgv() throws BizViolation {
        // ///////////////////////////
        //  Arrange ----------------------------------------
        // ///////////////////////////
        resetTestData("RECHARGE");
        startHibernateAtYard1111();
        Che che = _data.getCarryChe();
        Long theAgvGKey = che.getCheGkey();
        // The status is set before the event is built; the event helper reads the AGV again in a
        // new session and puts its status into the CHE_STATUS_ENUM attribute.
        che.setCheStatusEnum(CheStatusEnum.ONBREAK);
        endHibernate();

        // ///////////////////////////
        //  Act -----------------------------------
        // ///////////////////////////
        IBusEvent busEvent = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "RED", true);
        // RED is the state that gets a service WA even with other work, so expecting none here
        // shows the ONBREAK status alone stops it.
        processBatteryEventBusProcessor(busEvent);

        // ///////////////////////////
        //  Assert ---------------------------------------
        // ///////////////////////////
        assertServiceWorkAssignments(theAgvGKey, 0, 0);
    }

    /**
     * A YELLOW AGV gets no service WA while STACK_NAME1 carries "X     " (resetTestData already
     * sets STACK_NAME2 the same way), and gets one pending service WA once STACK_NAME1 is cleared
     * and a second YELLOW event arrives.
     */
    public void testAgvNotSentIfBatteryTpIsNotAvailable() throws BizViolation {
        // ///////////////////////////
        //  Arrange ----------------------------------------
        // ///////////////////////////
        resetTestData("RECHARGE");
        startHibernateAtYard1111();
        setStackStatus(STACK_NAME1, "X     ");
        Che theAgv = _data.getCarryChe();
        Long theAgvGKey = theAgv.getCheGkey();
        endHibernate();

        // ///////////////////////////
        //  Act -----------------------------------
        // ///////////////////////////
        IBusEvent busEvent1 = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "YELLOW", true);
        processBatteryEventBusProcessor(busEvent1);

        // ///////////////////////////
        //  Assert ---------------------------------------
        // ///////////////////////////
        assertServiceWorkAssignments(theAgvGKey, 0, 0);

        // ///////////////////////////
        //  Re-arrange ----------------------------------------
        // ///////////////////////////
        startHibernateAtYard1111();
        // Clearing STACK_NAME1 is the only change between the two events, so it alone decides the
        // second outcome.
        setStackStatus(STACK_NAME1, STACK_STATUS_CLEAR);
        endHibernate();

        // ///////////////////////////
        //  Act -----------------------------------
        // ///////////////////////////
        IBusEvent busEvent2 = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "YELLOW", true);
        processBatteryEventBusProcessor(busEvent2);

        // ///////////////////////////
        //  Assert ---------------------------------------
        // ///////////////////////////
        assertServiceWorkAssignments(theAgvGKey, 0, 1);
    }

    /**
     * For YELLOW battery states, no service WA is created while the agv has an active WA.
     *
     * @throws BizViolation
     */
    public void testYellowBatteryEventThereIsDispatchedWi() throws BizViolation {
        // ///////////////////////////
        //  Arrange ----------------------------------------
        // ///////////////////////////
        resetTestData("RECHARGE");
        startHibernateAtYard1111();
        // An ITV_RECEIVE WA attached to the carry work instruction gives the AGV an active,
        // non-service WA, which the check below confirms (exactly one active WA).
        WorkAssignment wa = WorkAssignment.create(_data.getCarryChe(), WaStatusEnum.UNKNOWN, WaMovePurposeEnum.ITV_RECEIVE);
        _data.getCarryWi().updateWiItvWorkAssignment(wa);
        Che theAgv = _data.getCarryChe();
        Long theAgvGKey = theAgv.getCheGkey();
        endHibernate();

        List<WorkAssignment> activeWas = getAllActiveWorkAssignments(theAgvGKey);
        assertNotNull(activeWas);
        assertEquals(1, activeWas.size());
        activeWas.get(0).getPrimaryKey();

        // ///////////////////////////
        //  Act -----------------------------------
        // ///////////////////////////
        IBusEvent busEvent1 = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "YELLOW", true);
        // With that active WA in place, the YELLOW event is expected to create no service WA at
        // all.
        processBatteryEventBusProcessor(busEvent1);

        // ///////////////////////////
        //  Assert ---------------------------------------
        // ///////////////////////////
        assertServiceWorkAssignments(theAgvGKey, 0, 0);

    }

    /**
     * When the CHE dispatcher is used for battery dispatching, a YELLOW agv gets no service WA from the battery event;
     * the battery station factors are cached instead.
     *
     * @throws BizViolation
     */
    public void testUseDispatcherForRecharging() throws BizViolation {
        // ///////////////////////////
        //  Arrange ----------------------------------------
        // ///////////////////////////
        ControlTestUtils.setUseOfCheDispatcherBatteryDispatching(getTestUserContextAtYrd1111(), true);

        // The CHE-dispatcher battery flag is turned on before the data reset; tearDown turns it
        // off again so later tests run without it.
        resetTestData("RECHARGE");

        // AtomicLong is a mutable holder the lambda can write to, since a local captured by a
        // lambda must be effectively final.
        AtomicLong theAgvGKey = new AtomicLong();

        // invokeRunnable runs the block in a yard session and throwIfError rethrows any error
        // raised inside it, so a failing assertion in the block fails the test.
        sessionForYard1111().invokeRunnable(() -> {
            Che theAgv = _data.getCarryChe();
            theAgvGKey.set(theAgv.getCheGkey());
        }).throwIfError();


        // YELLOW with the default factors: with dispatcher battery dispatching on, the expected
        // effect is a cache entry, not a WA.
        IBusEvent busEvent1 = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "YELLOW", true);

        // ///////////////////////////
        //  Act -----------------------------------
        // ///////////////////////////
        processBatteryEventBusProcessor(busEvent1);

        // ///////////////////////////
        //  Assert ---------------------------------------
        // ///////////////////////////
        assertServiceWorkAssignments(theAgvGKey.get(), 0, 0);

        sessionForYard1111().invokeRunnable(() -> {
            // The factor cache is read per yard and keyed by the AGV gkey as a string; the entry
            // must exist and hold at least one factor.
            Map<String, List<BatteryStationFactor>> bsfMap = BatteryStationFactorCacheAccessor.getAllBatteryStationFactors(Objects.requireNonNull(ContextHelper.getThreadYardKey()));
            assertTrue("Expect entry in cache", bsfMap.containsKey(_data.getCarryCheGkey().toString()));
            assertTrue("Expect entry to not be empty in cache", !bsfMap.get(_data.getCarryCheGkey().toString()).isEmpty());
        }).throwIfError();



        // ///////////////////////////
        //  Arrange ----------------------------------------
        // ///////////////////////////
        IBusEvent busEvent2 = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "YELLOW", false);

        // ///////////////////////////
        //  Act -----------------------------------
        // ///////////////////////////
        processBatteryEventBusProcessor(busEvent2);

        // ///////////////////////////
        //  Assert ---------------------------------------
        // ///////////////////////////
        assertServiceWorkAssignments(theAgvGKey.get(), 0, 0);

        sessionForYard1111().invokeRunnable(() -> {
            Map<String, List<BatteryStationFactor>> bsfMap = BatteryStationFactorCacheAccessor.getAllBatteryStationFactors(Objects.requireNonNull(ContextHelper.getThreadYardKey()));
            assertFalse("Expect no entries in cache", bsfMap.containsKey(_data.getCarryCheGkey().toString()));
        }).throwIfError();

        // ================================== Station factors without a preference or without a stack key
        // ///////////////////////////
        //  Arrange ----------------------------------------
        // ///////////////////////////
        Collection<ValueHolder> customStationFactors = new LinkedList<>();
        // First factor has a stack key but a null preference.
        ValueObject vh1 = new ValueObject("YardStack");
        vh1.setEntityPrimaryKey(1L);
        vh1.setFieldValue(EciBizMetafield.ECI_AGV_BATTERY_LANE_PREFERENCE_VALUE, null);
        customStationFactors.add(vh1);
        // Second factor has a preference but no stack key; with neither factor complete the AGV is
        // expected to get no cache entry.
        ValueObject vh2 = new ValueObject("YardStack");
        vh2.setEntityPrimaryKey(null);
        vh2.setFieldValue(EciBizMetafield.ECI_AGV_BATTERY_LANE_PREFERENCE_VALUE, PREFERENCE2);
        customStationFactors.add(vh2);

        // ///////////////////////////
        //  Act -----------------------------------
        // ///////////////////////////
        IBusEvent busEvent3 = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "YELLOW", false, customStationFactors);
        processBatteryEventBusProcessor(busEvent3);

        // ///////////////////////////
        //  Assert ---------------------------------------
        // ///////////////////////////
        assertServiceWorkAssignments(theAgvGKey.get(), 0, 0);

        sessionForYard1111().invokeRunnable(() -> {
            Map<String, List<BatteryStationFactor>> bsfMap = BatteryStationFactorCacheAccessor.getAllBatteryStationFactors(Objects.requireNonNull(ContextHelper.getThreadYardKey()));
            assertFalse("Expect no entries in cache", bsfMap.containsKey(_data.getCarryCheGkey().toString()));
        }).throwIfError();
    }

    /**
     * For RED battery states, a service WA is created even though the agv has an active WA
     *
     * @throws BizViolation
     */
    public void testRedBatteryEventThereIsDispatchedWi() throws BizViolation {
        // ///////////////////////////
        //  Arrange ----------------------------------------
        // ///////////////////////////
        resetTestData("RECHARGE");
        startHibernateAtYard1111();
        // Same active ITV_RECEIVE setup as the YELLOW case, so the only difference between the two
        // tests is the state in the event.
        WorkAssignment wa = WorkAssignment.create(_data.getCarryChe(), WaStatusEnum.UNKNOWN, WaMovePurposeEnum.ITV_RECEIVE);
        _data.getCarryWi().updateWiItvWorkAssignment(wa);
        Long theAgvGKey = _data.getCarryChe().getCheGkey();
        endHibernate();

        List<WorkAssignment> activeWas = getAllActiveWorkAssignments(theAgvGKey);
        assertNotNull(activeWas);
        assertEquals(1, activeWas.size());

        // ///////////////////////////
        //  Act -----------------------------------
        // ///////////////////////////
        IBusEvent busEvent1 = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "RED", true);
        // Unlike YELLOW, the RED event is expected to create one pending service WA despite the
        // active WA.
        processBatteryEventBusProcessor(busEvent1);

        // ///////////////////////////
        //  Assert ---------------------------------------
        // ///////////////////////////
        assertServiceWorkAssignments(theAgvGKey, 0, 1);
    }

    /**
     * When a battery station becomes available again, a RED agv gets a service WA while a YELLOW agv does not.
     *
     * @throws BizViolation
     */
    public void testYellowBatteryStateVsRed() throws BizViolation, InterruptedException {
        // ///////////////////////////
        //  Arrange ----------------------------------------
        // ///////////////////////////
        resetTestData("RECHARGE");
        startHibernateAtYard1111();
        // With STACK_NAME1 set to "X     " here and STACK_NAME2 set the same way by resetTestData,
        // neither AGV is expected to get a service WA yet.
        setStackStatus(STACK_NAME1, "X     ");
        Che yellowAgv = _data.getCarryChe();
        Long yellowAgvGKey = yellowAgv.getCheGkey();
        endHibernate();

        IBusEvent busEvent1 = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "YELLOW", true);
        processBatteryEventBusProcessor(busEvent1);
        assertServiceWorkAssignments(yellowAgvGKey, 0, 0);

        startHibernateAtYard1111();
        // initAhtChe is called again on the AGV resetTestData already created, here to get the Che
        // and its keys.
        Che redAgv = ControlTestUtils.initAhtChe(OTHER_AGV_ID, CheKindEnum.AGV);
        assertNotNull(redAgv);
        Long redAgvGKey = redAgv.getCheGkey();
        Serializable redAgvPrimaryKey = redAgv.getPrimaryKey();
        endHibernate();

        // Uses the second AGV's primary key, so this event targets the red AGV, not the carry CHE.
        IBusEvent busEvent2 = updateBatteryStateAndGetTestEvent(redAgvPrimaryKey, "RED", true);
        processBatteryEventBusProcessor(busEvent2);
        assertServiceWorkAssignments(redAgvGKey, 0, 0);

        // ///////////////////////////
        //  Re-arrange ----------------------------------------
        // ///////////////////////////
        startHibernateAtYard1111();
        // Clearing STACK_NAME1 is the only change before both stored events are processed again.
        setStackStatus(STACK_NAME1, STACK_STATUS_CLEAR);
        endHibernate();

        // ///////////////////////////
        //  Act -----------------------------------
        // ///////////////////////////
        processBatteryEventBusProcessor(busEvent1);

        // ///////////////////////////
        //  Assert ---------------------------------------
        // ///////////////////////////
        assertServiceWorkAssignments(yellowAgvGKey, 0, 0);

        // ///////////////////////////
        //  Act -----------------------------------
        // ///////////////////////////
        processBatteryEventBusProcessor(busEvent2);

        // ///////////////////////////
        //  Assert ---------------------------------------
        // ///////////////////////////
        assertServiceWorkAssignments(redAgvGKey, 0, 1);

        // ///////////////////////////
        //  Re-arrange ----------------------------------------
        // ///////////////////////////
        startHibernateAtYard1111();
        // Clearing the second stack as well and sending RED again must not add a second pending
        // WA; the count stays at one.
        setStackStatus(STACK_NAME2, STACK_STATUS_CLEAR);
        endHibernate();

        // ///////////////////////////
        //  Act -----------------------------------
        // ///////////////////////////
        processBatteryEventBusProcessor(busEvent2);

        // ///////////////////////////
        //  Assert ---------------------------------------
        // ///////////////////////////
        assertServiceWorkAssignments(redAgvGKey, 0, 1);

        // ///////////////////////////
        //  Clean-up ---------------------------------------
        // ///////////////////////////
        startHibernateAtYard1111();
        // Puts STACK_NAME2 back to the value resetTestData gives it.
        setStackStatus(STACK_NAME2, "X     ");
        endHibernate();
    }


    /**
     * There is no WA created for a RED battery state agv if it was previously created. i.e. there should be no duplicate movePurpose for the same agv.
     */
    public void testDuplicateWAForRedBatteryState() throws BizViolation, InterruptedException {
        // ///////////////////////////
        //  Arrange ----------------------------------------
        // ///////////////////////////
        resetTestData("RECHARGE");
        IBusEvent busEvent = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "RED", true);
        // The first RED event creates the pending service WA that the final assertion counts.
        processBatteryEventBusProcessor(busEvent);

        startHibernateAtYard1111();
        final Che agvChe = _data.getCarryChe();
        final Long agvGKey = agvChe.getCheGkey();
        // ONBREAK alone gets no WA (see testNoWaForOfflineAgv), so the single pending WA expected
        // below is the one from the first event, not a duplicate.
        agvChe.setCheStatusEnum(CheStatusEnum.ONBREAK);
        endHibernate();

        IBusEvent busEvent1 = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "RED", true);
        processBatteryEventBusProcessor(busEvent1);
        assertServiceWorkAssignments(agvGKey, 0, 1);

    }

    /**
     * A YELLOW AGV's pending service WA is made active by one run of the CHE dispatcher.
     */
    public void testServiceMoveDispatchedForYellowAgv() throws BizViolation {
        // ///////////////////////////
        //  Arrange ----------------------------------------
        // ///////////////////////////
        resetTestData("RECHARGE");
        IBusEvent busEvent1 = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "YELLOW", true);
        processBatteryEventBusProcessor(busEvent1);
        startHibernateAtYard1111();
        Che theAgv = _data.getCarryChe();
        Long theAgvGKey = theAgv.getCheGkey();
        endHibernate();
        // ///////////////////////////
        //  Assert ---------------------------------------
        // ///////////////////////////
        assertServiceWorkAssignments(theAgvGKey, 0, 1);
        // ///////////////////////////
        //  Act -----------------------------------
        // ///////////////////////////
        ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
        // ///////////////////////////
        //  Assert ---------------------------------------
        // ///////////////////////////
        assertServiceWorkAssignments(theAgvGKey, 1, 0);
    }


    /**
     * A YELLOW agv that is not at a charging station gets a service WA; a GREEN one does not.
     */
    public void testYellowAgvNotAtChargingStationSentToChargingStation() throws BizViolation {
        // ///////////////////////////
        //  Arrange ----------------------------------------
        // ///////////////////////////
        resetTestData("0102");
        startHibernateAtYard1111();
        // Clears charging marks left by earlier tests, so after this block only the stacks this
        // test marks are charging.
        deleteAllChargingStackStatuses();
        Che theAgv = _data.getCarryChe();
        Long theAgvGKey = theAgv.getCheGkey();

        // Places the AGV at the origin stack and clears that stack's status, so the AGV is not
        // standing at a charging stack.
        DriveTimeTestUtils.placeAgvInPosition(theAgvGKey, _data.getOrigin());

        setStackStatus(_data.getOrigin(), STACK_STATUS_CLEAR);
        // STACK_NAME1 becomes the only stack marked charging.
        setStackStatus(STACK_NAME1, STACK_STATUS_CHARGING);
        endHibernate();

        startHibernateAtYard1111();
        // Check in a separate session that STACK_NAME1's status can be read back and its special
        // status character taken from it before events are sent.
        AbstractBin stackName1Bin = getYardBinFromBinName(STACK_NAME1);
        assertNotNull(stackName1Bin);
        String stackStatus = StackStatus.findStackStatusChar(stackName1Bin, ContextHelper.getThreadYardKey());
        assertNotNull(stackStatus);
        char tpSpecialStackStatusChar = StackStatusUtils.getTpSpecialStatus(stackStatus);
        assertNotNull(tpSpecialStackStatusChar);
        endHibernate();

        // ///////////////////////////
        //  Act -----------------------------------
        // ///////////////////////////
        IBusEvent busEvent1 = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "GREEN", false);
        processBatteryEventBusProcessor(busEvent1);

        // ///////////////////////////
        //  Assert ---------------------------------------
        // ///////////////////////////
        assertServiceWorkAssignments(theAgvGKey, 0, 0);

        // ///////////////////////////
        //  Act -----------------------------------
        // ///////////////////////////
        IBusEvent busEvent2 = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "YELLOW", false);
        processBatteryEventBusProcessor(busEvent2);

        // ///////////////////////////
        //  Assert ---------------------------------------
        // ///////////////////////////
        assertServiceWorkAssignments(theAgvGKey, 0, 1);

    }

    /**
     * A YELLOW or RED agv that is charging at a charging station gets no service WA.
     */
    public void testYellowOrRedAgvAtChargingStationNotRepositioned() throws BizViolation {
        // ///////////////////////////
        //  Arrange ----------------------------------------
        // ///////////////////////////
        String agvLocStr = "030411";
        // Group "0102" as in the previous test, not "RECHARGE".
        resetTestData("0102");
        startHibernateAtYard1111();
        deleteAllChargingStackStatuses();
        Che theAgv = _data.getCarryChe();
        Long theAgvGKey = theAgv.getCheGkey();
        // The AGV stands on agvLocStr, which is marked charging, and its charging flag is set, so
        // it is charging at a station.
        DriveTimeTestUtils.placeAgvInPosition(theAgvGKey, agvLocStr);
        // Starting from GREEN makes the YELLOW event below a real state change when the helper
        // writes it.
        theAgv.setCheEnergyStateEnum(BatteryStateEnum.GREEN);
        setStackStatus(agvLocStr, STACK_STATUS_CHARGING);
        setStackStatus(STACK_NAME1, STACK_STATUS_CHARGING);

        _data.getCarryChe().setCheIsCharging(Boolean.TRUE);

        endHibernate();

        // ///////////////////////////
        //  Act -----------------------------------
        // ///////////////////////////
        IBusEvent busEvent1 = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "YELLOW", false);
        // Both the YELLOW event and the RED event after it are expected to create no service WA
        // while the AGV charges.
        processBatteryEventBusProcessor(busEvent1);

        // ///////////////////////////
        //  Assert ---------------------------------------
        // ///////////////////////////
        assertServiceWorkAssignments(theAgvGKey, 0, 0);

        // ///////////////////////////
        //  Act -----------------------------------
        // ///////////////////////////
        IBusEvent busEvent2 = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "RED", false);
        processBatteryEventBusProcessor(busEvent2);

        // ///////////////////////////
        //  Assert ---------------------------------------
        // ///////////////////////////
        assertServiceWorkAssignments(theAgvGKey, 0, 0);

        // ///////////////////////////
        //  Re-arrange ----------------------------------------
        // ///////////////////////////
        startHibernateAtYard1111();
        // Clearing the AGV's stack and its charging flag takes it out of the charging case;
        // STACK_NAME1 stays marked charging.
        setStackStatus(agvLocStr, STACK_STATUS_CLEAR);
        _data.getCarryChe().setCheIsCharging(Boolean.FALSE);

        endHibernate();

        // ///////////////////////////
        //  Act -----------------------------------
        // ///////////////////////////
        IBusEvent busEvent3 = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "YELLOW", false);
        // YELLOW away from a charging stack now creates one pending service WA.
        processBatteryEventBusProcessor(busEvent3);

        // ///////////////////////////
        //  Assert ---------------------------------------
        // ///////////////////////////
        assertServiceWorkAssignments(theAgvGKey, 0, 1);

        // ///////////////////////////
        //  Clean-up ---------------------------------------
        // ///////////////////////////
        startHibernateAtYard1111();
        // Clears the charging mark this test put on STACK_NAME1.
        setStackStatus(STACK_NAME1, STACK_STATUS_CLEAR);
        endHibernate();

    }

    /**
     * A YELLOW AGV's pending service WA is gone, neither active nor pending, after the dispatcher
     * runs once the AGV also has a pending container move.
     */
    public void testServiceMoveNotDispatchedForYellowAgvWithPendingCtrMove() throws BizViolation {
        // ///////////////////////////
        //  Arrange ----------------------------------------
        // ///////////////////////////
        resetTestData("RECHARGE");
        IBusEvent busEvent1 = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "YELLOW", true);
        processBatteryEventBusProcessor(busEvent1);
        startHibernateAtYard1111();
        Che theAgv = _data.getCarryChe();
        Long theAgvGKey = theAgv.getCheGkey();
        endHibernate();
        // ///////////////////////////
        //  Assert ---------------------------------------
        // ///////////////////////////
        assertServiceWorkAssignments(theAgvGKey, 0, 1);
        // ///////////////////////////
        //  Act -----------------------------------
        // ///////////////////////////
        startHibernateAtYard1111();
        // Gives the AGV a pending ITV_RECEIVE WA with the carry work instruction pre-dispatched
        // onto it; this must run inside a session.
        preDispatchAgv(_data.getCarryChe());
        endHibernate();
        ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
        // ///////////////////////////
        //  Assert ---------------------------------------
        // ///////////////////////////
        assertServiceWorkAssignments(theAgvGKey, 0, 0);
    }

    /**
     * Same setup as the YELLOW case, but the RED AGV's service WA is made active by the dispatcher
     * despite the pending container move.
     */
    public void testServiceMoveDispatchedForRedAgvWithPendingCtrMove() throws BizViolation {
        // ///////////////////////////
        //  Arrange ----------------------------------------
        // ///////////////////////////
        resetTestData("RECHARGE");
        IBusEvent busEvent1 = updateBatteryStateAndGetTestEvent(_data.getCarryCheGkey(), "RED", true);
        processBatteryEventBusProcessor(busEvent1);
        startHibernateAtYard1111();
        Che theAgv = _data.getCarryChe();
        Long theAgvGKey = theAgv.getCheGkey();
        endHibernate();
        // ///////////////////////////
        //  Assert ---------------------------------------
        // ///////////////////////////
        assertServiceWorkAssignments(theAgvGKey, 0, 1);
        // ///////////////////////////
        //  Act -----------------------------------
        // ///////////////////////////
        startHibernateAtYard1111();
        preDispatchAgv(_data.getCarryChe());
        endHibernate();
        ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
        // ///////////////////////////
        //  Assert ---------------------------------------
        // ///////////////////////////
        assertServiceWorkAssignments(theAgvGKey, 1, 0);
    }

    /**
     * Creates a pending-dispatch ITV_RECEIVE WA for the AGV and pre-dispatches the carry work
     * instruction onto it as a single job, with ROWHIGH and the synchronous transfer type at both
     * ends. The caller must have a session open.
     */
    private void preDispatchAgv(Che inAgv) {
        WorkAssignment workAssignment = getWorkAssignmentManager().createPendingDispatchWorkAssignment(inAgv, WaMovePurposeEnum.ITV_RECEIVE);
        getControlManager().preDispatchUnitMoveToPendingAssignment(_data.getCarryWi(), workAssignment, JobExecutionOrderEnum.SINGLE, true, TransferLocationEnum.ROWHIGH, QueueServerClass.getSynchronousTransferType(), TransferLocationEnum.ROWHIGH, QueueServerClass.getSynchronousTransferType());
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // HELPER METHODS
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    private void assertServiceWorkAssignments(@NotNull Long inAgvGKey, int inExpectedServiceActiveWasSize, int inExpectedServicePendingWasSize) throws BizViolation {
        // Each finder helper opens and closes its own session, so this method must be called while
        // no session is open. It fails with the first count that differs from the expected one.
        List<WorkAssignment> activeServiceWas = getActiveServiceWorkAssignments(inAgvGKey);
        List<WorkAssignment> pendingServiceWas = getPendingServiceWorkAssignments(inAgvGKey);
        assertEquals("expected service active WA is different than actual WA size", inExpectedServiceActiveWasSize, activeServiceWas.size());
        assertEquals("expected service pending WA is different than actual WA size", inExpectedServicePendingWasSize, pendingServiceWas.size());
    }

    @NotNull
    private static ValueHolder createValueholderForBatteryFactors(@NotNull String inAutoDbLoc, @NotNull Integer inPreference) {
        // Turns the location string into a LocPosition and uses the primary key of its bin as the
        // entity key of a YardStack value object carrying the preference. The assert statement
        // only checks for null when assertions are enabled.
        LocPosition locPosition1 = TransformersHelper.createLocPositionFromLocString(inAutoDbLoc);
        assert locPosition1 != null;
        ValueObject vh = new ValueObject("YardStack");
        vh.setEntityPrimaryKey(locPosition1.getPosBin().getPrimaryKey());
        vh.setFieldValue(EciBizMetafield.ECI_AGV_BATTERY_LANE_PREFERENCE_VALUE, inPreference);
        return vh;
    }

    @NotNull
    private IBusEvent updateBatteryStateAndGetTestEvent(@NotNull Serializable inAgvGkey, @NotNull String inBatteryState, boolean inUseBatteryFactors) {
        // Passes null factors, so inUseBatteryFactors alone decides whether the two default lanes
        // are attached.
        return updateBatteryStateAndGetTestEvent(inAgvGkey, inBatteryState, inUseBatteryFactors, null);
    }

    @NotNull
    private IBusEvent updateBatteryStateAndGetTestEvent(@NotNull Serializable inAgvGkey, @NotNull String inBatteryState, boolean inUseBatteryFactors, @Nullable Collection<ValueHolder> inBatteryStationFactors) {
        // The string is mapped to the enum written onto the AGV, while the event carries the
        // string itself. Any other string fails the test; the UNKNOWN assignment is there because
        // the compiler does not know fail always throws and needs the variable assigned.
        BatteryStateEnum newBatteryState;

        // boilerplate --------------------------------------------
        if ("GREEN".equals(inBatteryState)) {
            newBatteryState = BatteryStateEnum.GREEN;
        } else if ("YELLOW".equals(inBatteryState)) {
            newBatteryState = BatteryStateEnum.YELLOW;
        } else if ("RED".equals(inBatteryState)) {
            newBatteryState = BatteryStateEnum.RED;
        } else {
            newBatteryState = BatteryStateEnum.UNKNOWN;
            fail("unexpected battery state");
        }

        // change state -------------------------------------------
        startHibernateAtYard1111();
        // Loaded by key in a fresh session, so the caller must not have one open.
        final Che agv = (Che) HibernateApi.getInstance().get(Che.class, inAgvGkey);
        assertNotNull(agv);
        BatteryStateEnum oldBatteryState = agv.getCheEnergyStateEnum();
        // Writes and flushes only when the state changes, so the processor, reading in its own
        // session, sees the new state. Sending YELLOW to an AGV that is already YELLOW leaves the
        // row untouched.
        if (!newBatteryState.equals(oldBatteryState)) {
            agv.setCheEnergyStateEnum(newBatteryState);
            HibernateApi.getInstance().update(agv);
            HibernateApi.getInstance().flush();
        }
        // The status is read here so the event reports what is stored, for example ONBREAK after
        // testNoWaForOfflineAgv sets it.
        CheStatusEnum cheStatusEnum = agv.getCheStatusEnum();
        endHibernate();

        // Three attributes always go in; the factor attribute is a fourth added only in the cases
        // below.
        Map<MetafieldId, Serializable> eventAttributes = new HashMap<>(3);
        eventAttributes.put(ArgoField.CHE_GKEY, inAgvGkey);
        eventAttributes.put(ArgoField.CHE_ENERGY_STATE_ENUM, inBatteryState);
        eventAttributes.put(ArgoField.CHE_STATUS_ENUM, cheStatusEnum);
        Collection<ValueHolder> result = new LinkedList<>();
        // An explicit collection wins even when inUseBatteryFactors is false. Otherwise true adds
        // the two default lanes and false adds no factor attribute at all. For example, (key,
        // "YELLOW", false) gives a map of three attributes.
        if (inBatteryStationFactors != null) {
            result.addAll(inBatteryStationFactors);
            // The cast holds because LinkedList implements Serializable.
            eventAttributes.put(EciBizMetafield.ECI_AGV_STATUS_BATTERY_STATION_FACTORS, (Serializable) result);
        } else {
            if (inUseBatteryFactors) {
                result.add(createValueholderForBatteryFactors(BATTERY_LANE1, PREFERENCE1));
                result.add(createValueholderForBatteryFactors(BATTERY_LANE2, PREFERENCE2));
                eventAttributes.put(EciBizMetafield.ECI_AGV_STATUS_BATTERY_STATION_FACTORS, (Serializable) result);
            }
        }
        // The event is built for the yard-1111 test user as a Che event keyed by CHE_GKEY, with
        // the same type the bus would deliver.
        return new BaseBusEvent(getTestUserContextAtYrd1111(), BusEventTypeEnum.ECI_AGV_BATTERY_STATE_UPDATED.getKey(), "Che", ArgoField.CHE_GKEY, eventAttributes);
    }

    @NotNull
    private List<WorkAssignment> getAllActiveWorkAssignments(@NotNull Long inCheGKey) throws BizViolation {
        startHibernateAtYard1111();
        // A null move purpose lets the finder return active WAs of any purpose, not only service
        // ones.
        List<WorkAssignment> activeAssignments = getControlFinder().findActiveWAsForChe(Che.hydrate(inCheGKey), null);
        endHibernate();
        return activeAssignments;
    }

    @NotNull
    private List<WorkAssignment> getActiveServiceWorkAssignments(@NotNull Long inCheGKey) throws BizViolation {
        startHibernateAtYard1111();
        // Filters to ITV_SERVICING, the move purpose that every service-WA assertion in this suite
        // counts.
        List<WorkAssignment> activeAssignments = getControlFinder().findActiveWAsForChe(Che.hydrate(inCheGKey), WaMovePurposeEnum.ITV_SERVICING);
        endHibernate();
        return activeAssignments;
    }

    @NotNull
    private List<WorkAssignment> getPendingServiceWorkAssignments(@NotNull Long inCheGKey) throws BizViolation {
        startHibernateAtYard1111();
        // Pending counterpart of the active finder; the lists are used after the session closes,
        // so callers keep only keys or sizes.
        List<WorkAssignment> pendingAssignments = getControlFinder().findPendingWAsForChe(Che.hydrate(inCheGKey), WaMovePurposeEnum.ITV_SERVICING);
        endHibernate();
        return pendingAssignments;
    }

    private void processBatteryEventBusProcessor(@NotNull IBusEvent inIBusEvent) {

        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("processing event(%s)", inIBusEvent));
            }
            // Passes null as the second argument and a fresh message collector for each call, so
            // messages never carry over between events.
            _agvStatusBatteryEventBusProcessor.process(inIBusEvent, null, MessageCollectorFactory.createMessageCollector());

        } catch (Exception e) {
            // Any exception from the processor becomes a test failure with its message, so tests
            // do not declare the processor's exceptions.
            fail(ExceptionUtils.getCaughtThrowableMessage(e, "processing generated exception"));
        }
    }

    private void deleteAllChargingStackStatuses() {
        // Must run inside an open session; it scans every stack status in the current yard.
        List<StackStatus> stackStatusList = StackStatus.getAllStackStatusList(ContextHelper.getThreadYard().getPrimaryKey());

        for (StackStatus stackStatus : stackStatusList) {
            if (StackStatusUtils.isCharging(stackStatus.getStackstatusStatusChars())) {
                // Only statuses that isCharging accepts are reset, to the ten-space clear value;
                // all others are left as they are.
                stackStatus.setStackstatusStatusChars(STACK_STATUS_CLEAR);
            }
        }
        // Flush so the cleared statuses reach the database before the session ends and the
        // processor reads them.
        _hibernateApi.flush();
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // TEST BOILERPLATE
    /////////////////////////////////////////////////////////////////////////////////////


    private void resetTestData(@NotNull String inTzaGroupName) throws BizViolation {
        if (_data == null) {
            OptimizationTestUtils.loadSystemProvidedProblemSolutions();
            resetWorkflowRulesArtifacts();
            startHibernateAtYard1111();
            ControlTestUtils.purgeAllAhts();
            _data = BasicInterBlockJobAltTestData.getTestData();
            _data.reset();
        } else {
            startHibernateAtYard1111();
            ControlTestUtils.purgeMovesAndHistory();
            _data.initUnits();
        }
        // The group name decides the setup; tests pass "RECHARGE" or "0102".
        ControlTestUtils.initServiceOrXrayTz(inTzaGroupName, "01WS");
        ControlTestUtils.initServiceOrXrayTz(inTzaGroupName, "02WS");

        setStackStatus(STACK_NAME2, "X     ");

        ControlTestUtils.initAhtChe(_data.getCarryCheName(), CheKindEnum.AGV);
        ControlTestUtils.initAhtChe(OTHER_AGV_ID, CheKindEnum.AGV);
        endHibernate();
    }

    private static void setStackStatus(@NotNull String inStackName, @NotNull String inStackStatusValue) {
        // Thin wrapper around the shared test utility; callers must have a session open.
        StackStatusTestUtils.setStackStatus(inStackName, inStackStatusValue);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // Every test runs with the yard-1111 model switched to "GZ2".
        changeModelForYard1111("GZ2");
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
        // Turned off after the base tearDown so testUseDispatcherForRecharging's setting does not
        // carry into later tests.
        ControlTestUtils.setUseOfCheDispatcherBatteryDispatching(getTestUserContextAtYrd1111(), false);
    }

}
