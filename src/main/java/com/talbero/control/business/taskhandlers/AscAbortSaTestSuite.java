/*
 * Drives an ASC work assignment through the handler sequence of order initialized, sent, accepted
 * and container lifted, then aborts it, and checks the resulting work assignment, work instruction
 * and Che states, blocked stacks, EC events, decking history records and service events. Most
 * tests start with createTestEntities, which rebuilds the ASC block and Che zones, sets allocation
 * ranges, dispatches the carry work instruction and records the resulting work assignment gkey in
 * _ascWaGkey. The static _ascCheGkey carries the ASC Che across tests, and _recreateBlocks forces
 * it to be rebuilt on the next setup. Nearly every database step runs inside its own
 * startHibernateAtYard1111/endHibernate pair or a sessionForYard1111 runnable, so entities are
 * re-read after each handler call. The handler calls must follow the order the handlers expect,
 * and the abort assertions depend on the stage the unit reached before the abort.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WaAbortTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLanded;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLifted;
import com.talbero.control.business.taskhandlers.asc.HandleAscInitializeOrder;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderAccepted;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderSent;
import com.talbero.control.business.taskhandlers.asc.HandleLadenAscOrderAccepted;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.data.ITruckContainerPosition;
import com.talbero.control.data.TruckDeliveryWithTvAndTranTestData;
import com.talbero.control.data.tls.TlsIntrablockJobTestData;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DeckingTypeEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.DeckingHistory;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.services.ServicesField;
import com.talbero.services.business.api.EventManager;
import com.talbero.services.business.api.ServicesCompoundField;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.event.EventFieldChange;
import com.talbero.services.business.rules.EventType;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardConfig;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;
import com.talbero.yard.deckingengine.AbstractRiseDecker;
import com.talbero.yard.deckingengine.nbhd.RehandleDeckingNbhdStrategy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.testng.annotations.BeforeTest;

/**
 * Tests the abort-related functionality of the ASC services.
 */
public class AscAbortSaTestSuite extends BaseTaskHandlerTestCaseForSingles {

  public AscAbortSaTestSuite(String inS) {
    super(inS);
  }

  /**
   * Runs the base setup first, so the shared test state exists before it is adjusted. Then it
   * raises the suite logger and the two decking classes to DEBUG, switches Yard1111 to the yard
   * model YARD_MODEL_CODE, and turns off event-bus distribution for the tests that follow.
   */
  @Override
  @BeforeTest
  protected void setUp() throws Exception {
    super.setUp();
    LOGGER.setLevel(Level.DEBUG);
    Logger.getLogger(AbstractRiseDecker.class.getName()).setLevel(Level.DEBUG);
    Logger.getLogger(RehandleDeckingNbhdStrategy.class.getName()).setLevel(Level.DEBUG);
    changeModelForYard1111(YARD_MODEL_CODE);
    EventBusTestUtils.setEventDistribution(false);
  }

  /**
   * Returns no shared data. Each test instead builds its own BaseSingleCntrMoveTestData and passes
   * it to createTestEntities, which stores it in _data.
   */
  @Override
  protected BaseSingleCntrMoveTestData initializeGlobalData() throws BizViolation {
    return null;
  }

  /**
   * Uses the full-block allocation path. The two row bounds are passed as 0, and they are only
   * read when inNeedLimitedAllocations is true.
   */
  void createTestEntities(BaseSingleCntrMoveTestData inTestData) throws BizViolation {
    createTestEntities(inTestData, false, 0, 0);
  }

  /**
   * Prepares one test scenario in two sessions. The first session builds the block and Che if
   * needed, resets stack status and Che zones, initializes the units and creates the allocation
   * group. The second session dispatches the carry work instruction. Afterwards it checks the
   * pre-handler states and stores the new work assignment gkey in _ascWaGkey, which
   * assertErrorDetailsPopulated reads later.
   */
  void createTestEntities(BaseSingleCntrMoveTestData inTestData, boolean inNeedLimitedAllocations, int inMinAllocationRow, int inMaxAllocationRow) throws BizViolation {
    startHibernateAtYard1111();

    // Creates the ASC block, its two transfer zones and the Che only once per JVM, because
    // _ascCheGkey is static. It rebuilds them again when a test has set _recreateBlocks. The flag
    // is cleared right away, so each request causes exactly one rebuild.
    if (_ascCheGkey == null || _recreateBlocks) {
      _ascCheGkey = ControlTestUtils.initAscBlockAndChe(STOWAGE_BLOCK, WS_TZ, LS_TZ, ASC_SHORT_NAME).getCheGkey();
      _recreateBlocks = false;
    }

    // Resets stack status for all three blocks on every setup. Without this, temp blocks, rack
    // flags or impediments left by an earlier test would change where the next abort can deck the
    // unit.
    ControlTestUtils.initializeStackStatusForBlock(STOWAGE_BLOCK);
    ControlTestUtils.initializeStackStatusForBlock(WS_TZ);
    ControlTestUtils.initializeStackStatusForBlock(LS_TZ);

    // Gives the ASC Che one zone in each block, with tiers 0..0. The stowage block gets rows 2-20
    // and columns 1-8, the WS transfer zone gets rows 21-22 and columns 1-5, and the LS transfer
    // zone gets row 1 and columns 1-5.
    resetCheZone(STOWAGE_BLOCK, 2, 20, 1, 8, 0, 0);
    resetCheZone(WS_TZ, 21, 22, 1, 5, 0, 0);
    resetCheZone(LS_TZ, 1, 1, 1, 5, 0, 0);

    _data = inTestData;
    // Clears earlier moves and history for the test units before initializing them. The same ASC
    // Che gkey is passed in all three Che slots, so the later fetch, carry and put Che lookups all
    // resolve to that one machine.
    _data.purgeMovesAndHistory();
    _data.initUnits(_ascCheGkey, _ascCheGkey, _ascCheGkey);
    _data.getCarryChe().setCheStatusEnum(CheStatusEnum.WORKING);

    // Chooses which block receives the allocation group. When the carry destination is a transfer
    // zone (an outbound move), the block comes from the unit's last known position. Otherwise it
    // comes from the destination. In both cases it is the level-2 ancestor bin, downcast to
    // StackBlock.
    boolean isOutboundMove = _data.getCarryWi().getWiToPosition().isTransferZone();
    AbstractBin blockBin = null;
    UnitFacilityVisit ufv = _data.getCarryWi().getWiUfv();
    if (isOutboundMove) {
      AbstractBin ufvBin = ufv.getUfvLastKnownPosition().getPosBin();
      blockBin = ufvBin.findAncestorBinAtLevel(2L);
    } else {
      AbstractBin toBin = _data.getCarryWi().getWiToPosition().getPosBin();
      blockBin = toBin.findAncestorBinAtLevel(2L);
    }
    StackBlock block = StackBlock.downcast(blockBin);
    // Skips allocation setup when the downcast yields null. When inNeedLimitedAllocations is set,
    // the range covers rows inMinAllocationRow..inMaxAllocationRow over every column of the block.
    // For example, passing 20, 20 allocates only row 20, from the block's min column to its max
    // column, with tiers 0..0.
    if (block != null) {
      if (!inNeedLimitedAllocations) {
        YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(ufv, block);
      } else {
        BlockRange blockRange = new BlockRange(block, inMinAllocationRow, inMaxAllocationRow, (int) block.getMinColumn(), (int) block.getMaxColumn(), 0, 0);
        YardTestUtils.createTestAllocationGroupForUfvWithRange(ufv, blockRange);
      }
    }

    ControlTestUtils.setupDeckingPenalties();
    // Closes the setup session so that the dispatch below runs in a fresh session against the
    // state built above.
    endHibernate();

    startHibernateAtYard1111();
    WorkAssignment wa = _data.dispatchCarryWi();
    endHibernate();

    // Before any handler runs, a freshly dispatched job must have its work assignment UNKNOWN, the
    // work instruction PLANNED and the Che IDLE.
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    _ascWaGkey = wa.getWorkassignmentGkey();
  }

  /**
   * Planned -> ProcessExceptionOnLift
   */
  public void testAbortBeforeLift() throws BizViolation {
    createTestEntities(BasicIntraBlockJobTestData.getTestData());
    // Builds the handler input from getParam. It sets the work assignment gkey, the
    // ABORT_EXECUTION abort type, a lift time of now and no set time, plus the fixed problem code
    // and detail that assertErrorDetailsPopulated later expects.
    Map<String, Object> map = handlerInputMap(getParam(_data.getCarryWaGkey(), WaAbortTypeEnum.ABORT_EXECUTION, new Date(), null));

    orderInitialized(map);
    orderSent(map);
    orderAccepted(map);

    // Aborting after acceptance but before any lift must record an ABLF event and leave the work
    // instruction PLANNED under SYSTEM_BYPASS. Because the stage is PLANNED, assertPosBlocked
    // checks the from-position.
    orderAbortedBeforeLift(map);
    assertPosBlocked();
    assertErrorDetailsPopulated();
  }

  /**
   * Planned -> DeckSpecifiedStacks where the specified stack is not orphaned -> ProcessExceptionAndPromptOnSet
   */
  public void testAbortBeforeLiftWithOverstowedContainers() throws BizViolation {
    // Starts from origin 010424.1 in the WS transfer zone. It then adds container TEST00012 at
    // 010424.2 in the same stack, purging any earlier copy of that unit first so the create does
    // not clash.
    createTestEntities(AscAbortTestData.setUpInboundMoveFromWSTP());

    startHibernateAtYard1111();
    ControlTestUtils.purgeUnit("TEST00012");

    Container container = InventoryTestUtils.createContainer("TEST00012", "2200");
    InventoryTestUtils.createInYardUfv(container, "010424.2");
    endHibernate();

    Map<String, Object> map = handlerInputMap(getParam(_data.getCarryWaGkey(), WaAbortTypeEnum.ABORT_EXECUTION, new Date(), null));

    orderInitialized(map);
    orderSent(map);
    // No accept step runs before this abort. In contrast to testAbortBeforeLift, the expected
    // suspend state is NONE rather than SYSTEM_BYPASS, and the origin position must stay
    // unblocked.
    orderAborted(map);

    assertEcEvent("ASC01", "ABLF", true);
    assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.NONE, CheJobStepStateEnum.IDLE);
    assertPosNotBlocked();
    assertErrorDetailsPopulated();
  }


  /**
   * Planned -> DispatchedOnLift -> ProcessExceptionOnLift (Remains the same even if the intention was to be PickupCont).
   */
  public void testAbortAfterOrderAcceptance() throws BizViolation {
    createTestEntities(BasicIntraBlockJobTestData.getTestData());

    startHibernateAtYard1111();
    // Confirms that the data starts as a YardMove and then changes it to VeslDisch. The
    // abort-before-lift outcome asserted below is the same one as for the unchanged move kind.
    assertEquals(WiMoveKindEnum.YardMove, _data.getCarryWi().getWiMoveKind());

    _data.getCarryWi().updateWiMoveKind(WiMoveKindEnum.VeslDisch);
    endHibernate();

    Map<String, Object> map = handlerInputMap(getParam(_data.getCarryWaGkey(), WaAbortTypeEnum.ABORT_EXECUTION, new Date(), null));
    orderInitialized(map);
    orderSent(map);
    orderAccepted(map);
    orderAbortedBeforeLift(map);
    assertPosBlocked();
    assertErrorDetailsPopulated();
  }


  /**
   * Planned -> FetchPickup -> DeckSameTier -> Order Aborted
   */
  public void testIntraBlockAbortOnSet() throws BizViolation {
    // The decking-history purge that follows runs before the abort, so the record checked at the
    // end can only come from this abort on set.
    BasicIntraBlockJobTestData testData = BasicIntraBlockJobTestData.getTestData();
    createTestEntities(testData);

    // Clear the old decking history records.
    sessionForYard1111().invokeRunnable(() -> InventoryTestUtils.purgeAllDeckingHistoryRecords()).throwIfError();
    Map<String, Object> map = handlerInputMap(getParam(_data.getCarryWaGkey(), WaAbortTypeEnum.ABORT_EXECUTION, new Date(), null));

    orderInitialized(map);
    orderSent(map);
    orderAccepted(map);
    containerLifted(map);
    // Places the carry Che at stack 010181 before the abort on set, using the carry Che gkey held
    // in _data.
    updateCheLastKnownPos("010181");
    // Expects the abort on set to rework the existing work instruction rather than create a new
    // one. abortOnSet is called with the ABST event and without direction checks.
    orderAbortedOnSetUpdatesWiPosition(map);
    assertErrorDetailsPopulated();
    // The decking history for the unit yard visit must carry type INTRABLOCK_RDCK_ASC_ABORT and
    // point at the work instruction's new to-position.
    assertDeckingHistoryCreated(testData, DeckingTypeEnum.INTRABLOCK_RDCK_ASC_ABORT);
  }

  /**
   * Decking within a limited allocation range
   *
   * @throws BizViolation
   */
  public void testIntraBlockAbortOnSetDeckInLimitedAllocationRange() throws BizViolation {

    // Restricts the allocation group to row 20 only, via the limited-range path of
    // createTestEntities.
    createTestEntities(BasicIntraBlockJobTestData.getTestData(), true, 20, 20);

    // Purges service events and alarms so that the description lookup in assertServiceEventCreated
    // only sees events raised by this test.
    sessionForYard1111().invokeRunnable(() -> ControlTestUtils.purgeAllServiceEventsAndAlarms()).throwIfError();
    Map<String, Object> map = handlerInputMap(getParam(_data.getCarryWaGkey(), WaAbortTypeEnum.ABORT_EXECUTION, new Date(), null));

    orderInitialized(map);
    orderSent(map);
    orderAccepted(map);
    containerLifted(map);
    updateCheLastKnownPos("010181");
    orderAbortedOnSetUpdatesWiPosition(map);
    assertErrorDetailsPopulated();
    // In the within-range case, no field change may exist whose EcAlarm description starts with
    // this text for CHE_REHANDLED_UNIT_WITHOUT_ALLOCATION.
    assertServiceEventCreated(EventEnum.CHE_REHANDLED_UNIT_WITHOUT_ALLOCATION, "Che rehandled a unit which did not have an allocation range in the block served by this Che", false);
  }

  /**
   * Decking outside a limited allocation range
   *
   * @throws BizViolation
   */
  public void testIntraBlockAbortOnSetDeckOutsideLimitedAllocationRange() throws BizViolation {

    BasicIntraBlockJobTestData testData = BasicIntraBlockJobTestData.getTestData();
    createTestEntities(testData, true, 20, 20);

    sessionForYard1111().invokeRunnable(() -> ControlTestUtils.purgeAllServiceEventsAndAlarms()).throwIfError();
    Map<String, Object> map = handlerInputMap(getParam(_data.getCarryWaGkey(), WaAbortTypeEnum.ABORT_EXECUTION, new Date(), null));

    orderInitialized(map);
    orderSent(map);
    orderAccepted(map);
    containerLifted(map);
    updateCheLastKnownPos("010181");
    // Re-points the carry work instruction's to-position to 010077 before the abort. With that
    // destination, the rehandle-without-allocation event is expected (true below).
    updateWorkIstructionPosition(testData, "010077");
    orderAbortedOnSetUpdatesWiPosition(map);
    assertErrorDetailsPopulated();
    assertServiceEventCreated(EventEnum.CHE_REHANDLED_UNIT_WITHOUT_ALLOCATION, "Che rehandled a unit which did not have an allocation range in the block served by this Che", true);
  }

  /**
   * Order aborted: StackOnSet
   */
  public void testInboundFromWstpAbortOnSet() throws BizViolation {
    // Requests a rebuild of the block and Che inside createTestEntities. The flag is consumed
    // there and reset to false.
    _recreateBlocks = true;
    createTestEntities(AscAbortTestData.getMoveFromWstpTestData());
    Map<String, Object> map = handlerInputMap(getParam(_data.getCarryWaGkey(), WaAbortTypeEnum.ABORT_EXECUTION, new Date(), null));

    orderInitialized(map);
    orderSent(map);
    orderAccepted(map);
    containerLifted(map);
    updateCheLastKnownPos("010031");
    orderAbortedOnSetUpdatesWiPosition(map);
    assertErrorDetailsPopulated();
  }

  /**
   * Order aborted: ProcessExceptionOnLift
   */
  public void testInboundAbortAfterLiftAtWstp() throws BizViolation {
    createTestEntities(AscAbortTestData.getMoveFromWstpTestData());
    Map<String, Object> map = handlerInputMap(getParam(_data.getCarryWaGkey(), WaAbortTypeEnum.ABORT_EXECUTION, new Date(), null));
    orderInitialized(map);
    orderSent(map);
    orderAccepted(map);
    containerLifted(map);
    updateCheLastKnownPos("010421");
    orderAbortedOnSetUpdatesWiPosition(map);
    assertErrorDetailsPopulated();
  }

  /**
   * StackOnSet -> DispatchSpecifiedStacks ->
   */
  public void testOutboundToWstpAbortOnSet() throws BizViolation {
    // Moves from stowage slot 010181.1 to the WS transfer point 010421.1. The abort on set is
    // expected to produce a new work instruction, with door direction and orientation checks
    // enabled.
    createTestEntities(AscAbortTestData.getMoveToWstpTestData());
    Map<String, Object> map = handlerInputMap(getParam(_data.getCarryWaGkey(), WaAbortTypeEnum.ABORT_EXECUTION, new Date(), null));

    orderInitialized(map);
    orderSent(map);
    orderAccepted(map);
    containerLifted(map);
    updateCheLastKnownPos("010421");
    orderAbortedOnSetCreatesNewWi(map);
    assertErrorDetailsPopulated();
  }

  /**
   * TestServiceEventAcknowledgedAbortOnSetWhenReDispatched<br>
   * An unacknowledged CHE_ORDER_ABORT event should exist after the abort on set.
   */
  public void testServiceEventAcknowledgedAbortOnSetWhenReDispatched() throws BizViolation {
    createTestEntities(AscAbortTestData.getMoveToWstpTestData());
    Map<String, Object> map = handlerInputMap(getParam(_data.getCarryWaGkey(), WaAbortTypeEnum.ABORT_EXECUTION, new Date(), null));

    orderInitialized(map);
    orderSent(map);
    orderAccepted(map);
    containerLifted(map);
    updateCheLastKnownPos("010421");

    startHibernateAtYard1111();
    // Captures the gkey of the original work instruction before the abort. Afterwards the same
    // record is hydrated by gkey in a new session and used as the related entity in the event
    // query.
    Serializable wiGkey = _data.getCarryWi().getWiGkey();
    endHibernate();

    // Does the same as orderAbortedOnSetCreatesNewWi, but called inline: it expects a new work
    // instruction, an ABST event and the direction and orientation checks.
    abortOnSet(map, true, "ABST", true);
    assertErrorDetailsPopulated();

    startHibernateAtYard1111();
    WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
    Che che = _data.getCarryChe();

    List<Event> events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(che.getEntityName(),
        che.getCheGkey(),
        wi.getEntityName(),
        wi.getPrimaryKey(),
        EventType.resolveIEventType(EventEnum.CHE_ORDER_ABORT));
    // The CHE_ORDER_ABORT service event tied to the carry Che and the original work instruction
    // must still be unacknowledged right after the abort on set.
    assertFalse(events.isEmpty());
    endHibernate();
  }

  /**
   * StackOnSet -> ProcessExceptionAndRePrompt
   */
  public void testAbortOnSetToRack() throws BizViolation {
    createTestEntities(AscAbortTestData.getMoveToWstpTestData());

    // Flags every stack of the WS transfer zone as rack, so the planned destination is a rack.
    // assertDestinationIsRack confirms this before the handlers run and again after the abort.
    setStackStatusAsRackForBlock(WS_TZ);
    assertDestinationIsRack();

    Map<String, Object> map = handlerInputMap(getParam(_data.getCarryWaGkey(), WaAbortTypeEnum.ABORT_EXECUTION, new Date(), null));

    orderInitialized(map);
    orderSent(map);
    orderAccepted(map);
    containerLifted(map);
    updateCheLastKnownPos("010421");
    orderAbortedOnSetUpdatesWiPosition(map);
    assertDestinationIsRack();
    assertErrorDetailsPopulated();
  }

  /**
   * StackOnSet -> ProcessExceptionAndRePrompt when twin TO is redecked
   */
  public void testTwinTransferOutAbortOnSetRedeckedToDiffPosition() throws BizViolation {
    // Prepares a twin load with the carry Che lift status FULL and both unit facility visits set
    // to FWD door direction. The direction assertions below rely on these values.
    BasicVesselTwinLoadJobTestData testData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
    sessionForYard1111().invokeRunnable(() -> {
      testData.reset();
      testData.getCarryChe().setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);
      testData.getUfv1().updateCurrentDoorDir(DoorDirectionEnum.FWD);
      testData.getUfv2().updateCurrentDoorDir(DoorDirectionEnum.FWD);
    }).throwIfError();
    // Every WS transfer-zone stack becomes rack, so each ASC work instruction of the twin is
    // planned to a rack.
    setStackStatusAsRackForBlock(WS_TZ);

    // Uses a one-element array so the lambda can hand the work assignment gkey back to the test
    // while the local reference stays effectively final.
    Serializable[] ascWa1Gkey = new Serializable[1];

    // These are the two WS transfer-point slots involved in the twin. They are compared against
    // the redecked to-positions after the first abort.
    String wstp1 = "010411.1";
    String wstp2 = "010431.1";

    sessionForYard1111().invokeRunnable(() -> {
      // Dispatch and initiate twin AGV -> Transfer Out 2nd step, each ASC WI is planned for rack
      testData.dispatchTwinnedCarryWi();
      testData.arriveAgvToAscToLoad();
      WorkInstruction ascWi1 = testData.ascLiftedContainer(testData.getUyv1(), testData.getFetchChe1());
      assertNotNull(ascWi1);
      ascWa1Gkey[0] = ascWi1.getWiCheWorkAssignment().getWorkassignmentGkey();
      assertEquals("Wrong Wi1 Door direction ", DoorDirectionEnum.FWD, testData.getCarryWi1().getWiDoorDirection());
      assertEquals("Wrong Wi2 Door direction ", DoorDirectionEnum.FWD, testData.getCarryWi2().getWiDoorDirection());
      assertEquals("Wrong AscWi Door direction ", DoorDirectionEnum.FWD, ascWi1.getWiDoorDirection());
      assertNull("Unexpected PosOrientation ", ascWi1.getWiToPosition().getPosOrientation());
    }).throwIfError();

    Map<String, Object> map = handlerInputMap(getParam(ascWa1Gkey[0], WaAbortTypeEnum.ABORT_EXECUTION, new Date(), null));

    // Rebuilds the live positionable cache for the current yard before aborting, as abortOnSet
    // does, so the redecking works from current positions.
    sessionForYard1111().invokeRunnable(() -> {
      Long yardKey = (Long) ContextHelper.getYardKey(ContextHelper.getThreadUserContext());
      YardTestUtils.rebuildLivePositionableCacheForYard(yardKey);
    }).throwIfError();

    // Abort; the ASC WIs are expected to be redecked to different TZ positions.
    orderAborted(map);
    // An ABST event is expected for ASC01, because the container was already lifted when the abort
    // arrived.
    assertEcEvent("ASC01", "ABST", true);

    sessionForYard1111().invokeRunnable(() -> {
      WorkInstruction ascWi1 = testData.getUfv1().getNextWorkInstruction();
      WorkInstruction ascWi2 = testData.getUfv2().getNextWorkInstruction();
      LocPosition tzPos1 = ascWi1.getWiToPosition();
      LocPosition tzPos2 = ascWi2.getWiToPosition();
      WorkAssignment ascWa = ascWi1.getWiCheWorkAssignment();
      assertNotNull("ASC should  be redispatched for laden redirect", ascWa);
      assertEquals("Wrong move purpose ", WaMovePurposeEnum.LADEN_REDIRECT, ascWa.getWorkassignmentMovePurposeEnum());
      assertEquals("Wrong WA status ", WaStatusEnum.UNKNOWN, ascWa.getWorkassignmentStatusEnum());
      // Replaces the stored gkey with the laden-redirect work assignment. The second abort below
      // targets that new assignment, not the original one.
      ascWa1Gkey[0] = ascWa.getWorkassignmentGkey();

      // The two redecked work instructions must end up at different transfer-zone positions, keep
      // FWD door direction, have no orientation, and each have a TZ_DECKING_ALT decking history
      // record at its new position.
      assertFalse("Expected different Wi toPosition for Wi1 and Wi2 ", tzPos1.equals(tzPos2));
      assertFalse("Wi1 position must be a new position ", wstp2.equals(tzPos1.getPosSlot()));
      assertFalse("Wi2 position must be a new position ", wstp1.equals(tzPos1.getPosSlot()));
      assertEquals("Wrong Wi1 Door direction ", DoorDirectionEnum.FWD ,ascWi1.getWiDoorDirection());
      assertEquals("Wrong Wi2 Door direction ", DoorDirectionEnum.FWD, ascWi2.getWiDoorDirection());
      assertNull("Unexpected PosOrientation ", ascWi1.getWiToPosition().getPosOrientation());
      assertNull("Unexpected PosOrientation ", ascWi2.getWiToPosition().getPosOrientation());
      DeckingTestUtils.assertDeckingHistoryRecordCreated(testData.getUyv1Gkey(), DeckingTypeEnum.TZ_DECKING_ALT.getKey(), tzPos1);
      DeckingTestUtils.assertDeckingHistoryRecordCreated(testData.getUyv2Gkey(), DeckingTypeEnum.TZ_DECKING_ALT.getKey(), tzPos2);
    }).throwIfError();

    // Temp block the WS TZ stacks except one and abort the redispatched WI again.
    List<Serializable> excludedStacks = new ArrayList<>();
    // Clears the impediment of the wstp2 stack and collects its bin gkey. tempBlockStacksInBlock
    // then temp-blocks every other WS transfer-zone stack before the redispatched work assignment
    // is aborted again.
    sessionForYard1111().invokeRunnable(() -> {
      LocPosition stack1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), wstp2, null, EquipBasicLengthEnum.BASIC20, true);
      excludedStacks.add(stack1.getPosBin().getAbnGkey());
      StackStatus status = YardTestUtils.findOrCreateStackStatus(stack1.getPosBin());
      StackStatusUtils.updateImpedimentStatus(status, ' ');
    }).throwIfError();
    tempBlockStacksInBlock(WS_TZ, excludedStacks, "unit test testTwinTransferOutAbortOnSetRedeckedToDiffPosition case 2");

    // executing the redispatched WI aborts again.
    map = handlerInputMap(getParam(ascWa1Gkey[0], WaAbortTypeEnum.ABORT_EXECUTION, new Date(), null));

    // Aborts the laden-redirect work assignment. A second redirect with purpose LADEN_REDIRECT and
    // status UNKNOWN must follow.
    orderAborted(map);
    assertEcEvent("ASC01", "ABST", true);

    sessionForYard1111().invokeRunnable(() -> {
      WorkInstruction ascWi1 = testData.getUfv1().getNextWorkInstruction();
      WorkInstruction ascWi2 = testData.getUfv2().getNextWorkInstruction();
      LocPosition tzPos1 = ascWi1.getWiToPosition();
      LocPosition tzPos2 = ascWi2.getWiToPosition();
      WorkAssignment ascWa = ascWi1.getWiCheWorkAssignment();
      assertNotNull("ASC should  be redispatched for laden redirect", ascWa);
      assertEquals("Wrong move purpose ", WaMovePurposeEnum.LADEN_REDIRECT, ascWa.getWorkassignmentMovePurposeEnum());
      assertEquals("Wrong WA status ", WaStatusEnum.UNKNOWN, ascWa.getWorkassignmentStatusEnum());
    }).throwIfError();

  }

  /**
   * StackOnSet -> ProcessExceptionAndRePrompt when twin TO is redecked and second one from a diff block cannot be redecked and thus its door direction
   * was not updated.
   */
  public void testTwinTransferOutAbortOnSetDidntRedeckSecondWiFromDiffBlock() throws BizViolation {
    // Uses twin data whose units come from different blocks. The four door directions set next
    // make the first carry work instruction AFT and the second FWD, as the asserts below confirm.
    BasicVesselTwinLoadJobTestData testData = BasicVesselTwinLoadJobTestData.getTwinLoadDataFromDiffBlocks();
    sessionForYard1111().invokeRunnable(() -> {
      testData.reset();
      testData.getCarryChe().setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);
      testData.updateDoorDirections(DoorDirectionEnum.FWD, DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, DoorDirectionEnum.FWD);
    }).throwIfError();

    setStackStatusAsRackForBlock(WS_TZ);

    Serializable[] ascWa1Gkey = new Serializable[1];
    // Keeps the first ASC work instruction's planned to-position, so that after the abort its slot
    // can be compared with the redecked slot.
    LocPosition[] originalPlannedPosition = new LocPosition[1];
    sessionForYard1111().invokeRunnable(() -> {
      // Dispatch and initiate twin AGV -> Transfer Out 2nd step, each ASC WI is planned for rack
      testData.dispatchFirstTwinnedCarryWi();
      testData.arriveAgvToAscToLoad();
      WorkInstruction ascWi1 = testData.ascLiftedContainer(testData.getUyv1(), testData.getFetchChe1());
      assertNotNull(ascWi1);
      originalPlannedPosition[0] = ascWi1.getWiToPosition();
      ascWa1Gkey[0] = ascWi1.getWiCheWorkAssignment().getWorkassignmentGkey();
      // The second carry work instruction's from-position must be a protected yard position,
      // meaning it was not decked to a transfer-zone position. The same must still hold after the
      // abort.
      assertTrue("Wi2 position must not be decked to a TZ pos ", testData.getCarryWi2().getWiFromPosition().isProtectedYardPosition());
      assertEquals("Wrong Wi1 Door direction ", DoorDirectionEnum.AFT, testData.getCarryWi1().getWiDoorDirection());
      assertEquals("Wrong Wi2 Door direction ", DoorDirectionEnum.FWD, testData.getCarryWi2().getWiDoorDirection());
      assertEquals("Wrong AscWi1 Door direction ", DoorDirectionEnum.FWD, ascWi1.getWiDoorDirection());
      assertNull("Unexpected PosOrientation ", ascWi1.getWiToPosition().getPosOrientation());
    }).throwIfError();

    Map<String, Object> map = handlerInputMap(getParam(ascWa1Gkey[0], WaAbortTypeEnum.ABORT_EXECUTION, new Date(), null));

    sessionForYard1111().invokeRunnable(() -> {
      Long yardKey = (Long) ContextHelper.getYardKey(ContextHelper.getThreadUserContext());
      YardTestUtils.rebuildLivePositionableCacheForYard(yardKey);
    }).throwIfError();

    orderAborted(map);
    assertEcEvent("ASC01", "ABST", true);

    sessionForYard1111().invokeRunnable(() -> {
      WorkInstruction ascWi1 = testData.getUfv1().getNextWorkInstruction();
      WorkInstruction ascWi2 = testData.getUfv2().getNextWorkInstruction();
      LocPosition tzPos1 = ascWi1.getWiToPosition();
      WorkAssignment ascWa = ascWi1.getWiCheWorkAssignment();
      assertNotNull("ASC should  be redispatched for laden redirect", ascWa);
      assertEquals("Wrong move purpose ", WaMovePurposeEnum.LADEN_REDIRECT, ascWa.getWorkassignmentMovePurposeEnum());
      assertEquals("Wrong WA status ", WaStatusEnum.UNKNOWN, ascWa.getWorkassignmentStatusEnum());
      // After the abort the first ASC work instruction must leave its original slot, keep FWD door
      // direction and get a TZ_DECKING_ALT history record. The second one is not redecked.
      assertFalse("Wi1 position must be a new position ", originalPlannedPosition[0].getPosSlot().equals(tzPos1.getPosSlot()));
      assertTrue("Wi2 position must not be decked to a TZ pos  ", testData.getCarryWi2().getWiFromPosition().isProtectedYardPosition());
      assertEquals("Wrong Wi1 Door direction ", DoorDirectionEnum.FWD, ascWi1.getWiDoorDirection());
      assertEquals("Wrong Wi2 Door direction ", DoorDirectionEnum.FWD, ascWi2.getWiDoorDirection());
      assertNull("Unexpected PosOrientation ", ascWi1.getWiToPosition().getPosOrientation());
      DeckingTestUtils.assertDeckingHistoryRecordCreated(testData.getUyv1Gkey(), DeckingTypeEnum.TZ_DECKING_ALT.getKey(), tzPos1);
    }).throwIfError();
  }

  /**
   * LoadStackOnSet -> ProcessExceptionAndRePrompt
   */
  public void testInboundFromLstpAbortOnSet() throws BizViolation {
    // Moves from stowage slot 010081.1 to LS transfer-point slot 010364.1. The abort on set is
    // expected to rework the existing work instruction.
    createTestEntities(AscAbortTestData.getMoveFromLstpTestData());
    Map<String, Object> map = handlerInputMap(getParam(_data.getCarryWaGkey(), WaAbortTypeEnum.ABORT_EXECUTION, new Date(), null));

    orderInitialized(map);
    orderSent(map);
    orderAccepted(map);
    containerLifted(map);
    updateCheLastKnownPos("010361");
    orderAbortedOnSetUpdatesWiPosition(map);
    assertErrorDetailsPopulated();
  }

  /**
   * DispatchLoadStack -> UnloadStackOnSet -> ProcessExceptionAndPrompt
   */
  public void testOutboundToLstpAbortOnSet() throws BizViolation {
    // Purges decking history before setup, so the record filtered below can only come from this
    // test's abort.
    startHibernateAtYard1111();
    // Clear the old decking history records.
    InventoryTestUtils.purgeAllDeckingHistoryRecords();
    endHibernate();

    createTestEntities(AscAbortTestData.getMoveToLstpTestData());
    Map<String, Object> map = handlerInputMap(getParam(_data.getCarryWaGkey(), WaAbortTypeEnum.ABORT_EXECUTION, new Date(), null));

    orderInitialized(map);
    orderSent(map);
    orderAccepted(map);
    containerLifted(map);
    updateCheLastKnownPos("010021");
    // Moves from LS transfer point 010364.1 to stowage 010021.1. The abort on set is expected to
    // create a new work instruction, with direction checks.
    orderAbortedOnSetCreatesNewWi(map);
    assertErrorDetailsPopulated();

    startHibernateAtYard1111();
    // Takes the first INTRABLOCK_RDCK_ASC_ABORT record for the unit yard visit. Its destination
    // name must equal the position of the unit's next work instruction, and its detail fields must
    // be complete.
    List<DeckingHistory> dhList = DeckingHistory.findDeckingHistoryForUnit(_data.getUyvGkey());
    DeckingHistory dhRecord = dhList.stream().filter(dh -> DeckingTypeEnum.INTRABLOCK_RDCK_ASC_ABORT.getKey().equals(dh.getDhDeckingType())).findFirst().orElse(null);
    assertNotNull(dhRecord);
    assertEquals(_data.getUfv().getNextWorkInstruction().getWiPosition().getPosName(), dhRecord.getDhToPosName());
    DeckingTestUtils.assertDeckingHistoryDetailsComplete(dhRecord);

  }

  /**
   * IntraBlock abort on set with N4 move completion turned on; N4 completes the WI.
   */
  public void testAbortOnSetReturnsToStackN4MoveCompletion() throws BizViolation {

    // Turns on N4 move completion and sets the default unit id before createTestEntities.
    // AscAbortTestData.getBasicData reads the default unit id when it builds the data, so the
    // order matters.
    turnOnN4MoveCompletion();
    // Modify the unit id that should participate in the test.
    BaseSingleCntrMoveTestData.setDefaultUnitId("TSST0000001");

    createTestEntities(AscAbortTestData.getIntraBlockTestData());
    Map<String, Object> map = handlerInputMap(getParam(_data.getCarryWaGkey(), WaAbortTypeEnum.ABORT_EXECUTION, new Date(), null));

    orderInitialized(map);
    orderSent(map);
    orderAccepted(map);
    containerLifted(map);
    orderAbortedOnSetUpdatesWiPosition(map);

    sessionForYard1111().invokeRunnable(() -> {
      LocPosition newWiPosition = _data.getCarryWi().getWiToPosition();
      assertNotNull(newWiPosition.getPosOrientation());
      // The redecked to-position must have an orientation and must not name the origin slot.
      assertFalse(newWiPosition.getPosName().contains(_data.getOrigin()));
    }).throwIfError();

    assertErrorDetailsPopulated();
    sessionForYard1111().invokeRunnable(() -> {
          // With N4 move completion on, recording PUT_COMPLETE for the CARRY_UNDERWAY work
          // instruction must move it all the way to COMPLETE.
          assertEquals("WI should be CARRY_UNDERWAY", WiMoveStageEnum.CARRY_UNDERWAY, _data.getCarryWi().getWiMoveStage());
          getControlManager().recordWiYardMove(_data.getCarryWi(), WiMoveStageEnum.PUT_COMPLETE, null);
          assertEquals("WI should be completed by N4", WiMoveStageEnum.COMPLETE, _data.getCarryWi().getWiMoveStage());
        }
    ).throwIfError();

    // Restores the default unit id. This runs only if every assert above passed.
    BaseSingleCntrMoveTestData.resetDefaultUnitId();
  }

  /**
   * IntraBlock rehandle FetchLoadDrop -> StackOnSet -> ProcessExceptionAndPrompt and return the unit to its origin
   */
  public void testAbortOnSetFLDReturnsToOriginPosition() throws BizViolation {

    // Uses the intra-block data, with origin 010081.1 and destination 010181.1.
    createTestEntities(AscAbortTestData.getIntraBlockTestData());
    Map<String, Object> map = handlerInputMap(getParam(_data.getCarryWaGkey(), WaAbortTypeEnum.ABORT_EXECUTION, new Date(), null));

    orderInitialized(map);
    orderSent(map);
    orderAccepted(map);
    containerLifted(map);
    updateCheLastKnownPos("010181");
    // Temp block the stowage block except 010061 and 010081.
    startHibernateAtYard1111();
    // Temp-blocks every stowage stack except 010061 and 010081, the latter holding origin
    // 010081.1. This leaves the decker only those two stacks, and the assert below expects the
    // unit to return to its origin.
    List<Serializable> excludedStacks = new ArrayList<>();
    LocPosition stack010061 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010061.1", null, EquipBasicLengthEnum.BASIC20, true);
    LocPosition stack010081 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010081.1", null, EquipBasicLengthEnum.BASIC20, true);
    excludedStacks.add(stack010061.getPosBin().getAbnGkey());
    excludedStacks.add(stack010081.getPosBin().getAbnGkey());
    endHibernate();

    tempBlockStacksInBlock(STOWAGE_BLOCK, excludedStacks, "unit test testAbortOnSetFLDReturnsToOriginPosition");

    orderAbortedOnSetUpdatesWiPosition(map);

    startHibernateAtYard1111();
    LocPosition newWiPosition = _data.getCarryWi().getWiToPosition();
    // The new to-position must name the origin and carry an orientation.
    assertTrue(newWiPosition.getPosName().contains(_data.getOrigin()));
    assertNotNull(newWiPosition.getPosOrientation());
    endHibernate();

    assertErrorDetailsPopulated();
  }

  /**
   * IntraBlock rehandle FetchLoadDrop ->TapBlock StackOnSet -> ProcessExceptionAndPrompt
   * The move is split, the redirect WI is taking the unit from 1st split
   * to the origin of the whole move. The test is to verify that redirect WI was created properly
   */
  public void testAbortOnSetFLDReturnsToOriginPositionWithSplitMove() throws BizViolation {

    _recreateBlocks = true;
    // Moves from 010181.1 to the WS transfer point after a block rebuild. A completed leg is then
    // inserted in front of it.
    createTestEntities(AscAbortTestData.getMoveToWstpTestData());
    
    // Create original dest split move, WI2->WI3->Destination
    startHibernateAtYard1111();

    // Builds an earlier, completed work instruction to 010241.1 in the same work queue, using the
    // move number before the carry work instruction. It then corrects the unit's position to that
    // stack, so the carry work instruction becomes the second leg of a split move.
    WorkQueue wq = _data.getCarryWi().getWiWorkQueue();
    LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010241.1", null, _data.getUfv().getBasicLength(), true);
    WorkInstruction newWi = WorkInstruction.createWorkInstruction(_data.getUyv(), _data.getCarryWi().calculateNewWiMoveNumberPrev(), wq, wq.getNextSequenceNbrForNewWi(), pos);
    _data.getUfv().correctPosition(pos, true);
    newWi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
    
    endHibernate();

    Map<String, Object> map = handlerInputMap(getParam(_data.getCarryWaGkey(), WaAbortTypeEnum.ABORT_EXECUTION, new Date(), null));

    orderInitialized(map);
    orderSent(map);
    orderAccepted(map);
    containerLifted(map);
    updateCheLastKnownPos("010181");
    // Temp block the stowage block except 010221 and 010241.
    startHibernateAtYard1111();
    // Leaves only stacks 010221 and 010241 unblocked. The abort on set is expected to create a
    // redirect work instruction whose destination is 010241.1.
    List<Serializable> excludedStacks = new ArrayList<>();
    LocPosition stack010061 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010221.1", null, EquipBasicLengthEnum.BASIC20, true);
    LocPosition stack010081 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010241.1", null, EquipBasicLengthEnum.BASIC20, true);
    excludedStacks.add(stack010061.getPosBin().getAbnGkey());
    excludedStacks.add(stack010081.getPosBin().getAbnGkey());
    endHibernate();

    tempBlockStacksInBlock(STOWAGE_BLOCK, excludedStacks, "unit test testAbortOnSetFLDReturnsToOriginPosition");

    orderAbortedOnSetCreatesNewWi(map);

    startHibernateAtYard1111();
    // The redirect leg is found as the work instruction just before the carry work instruction.
    // Its to-position must name 010241.1.
    WorkInstruction wiFromSpreaderToNewDest = _data.getCarryWi().getPreviousWorkInstruction();
    assertNotNull("Previous work instruction should not be null", wiFromSpreaderToNewDest);
    assertTrue(wiFromSpreaderToNewDest.getWiToPosition().getPosName().contains("010241.1"));
    endHibernate();

    assertErrorDetailsPopulated();
  }

  /**
   * TestDispatchResumedJobAfterAbortOnLift<br>
   * After <br>
   * Planned -> ProcessExceptionAndRePrompt
   * On prompt, the other job if dispatched will create a new WA.
   */
  public void testDispatchResumedJobAfterAbortOnLift() throws BizViolation {
    createTestEntities(BasicIntraBlockJobTestData.getTestData());

    Map<String, Object> map = handlerInputMap(getParam(_data.getCarryWaGkey(), WaAbortTypeEnum.ABORT_EXECUTION, new Date(), null));

    orderInitialized(map);
    orderSent(map);
    // The abort here comes after sending, with no accept step. It still expects the ABLF outcome
    // and a blocked from-position.
    orderAbortedBeforeLift(map);
    assertPosBlocked();

    // Unblocks the from-position stack and clears the work instruction's suspend state, so the job
    // can be dispatched again.
    clearTempBlockedStatus();
    resumeJob();

    startHibernateAtYard1111();
    // Dispatches an INTRASTACK assignment of the same unit yard visit to its existing to-position
    // on the carry Che. A BizViolation here fails the test with the message shown.
    CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(_data.getUyvGkey(), _data.getCarryWi().getWiToPosition());
    CheAssignment cheAssignment = new CheAssignment(_data.getCarryCheGkey(), Collections.singletonList(cheUnitAssignment), WaMovePurposeEnum.INTRASTACK);

    try {
      WorkAssignment newWa = getControlDispatcher().dispatch(cheAssignment);
      assertNotNull(newWa);
    } catch (BizViolation inBv) {
      failOnException("Dispatch failed after resuming the WI", inBv);
    }

    endHibernate();
    assertErrorDetailsPopulated();
  }

  /**
   * Planned -> ProcessExceptionAndRePrompt
   * On prompt, the other job if dispatched will create a new WA.
   * Validate that the service event is acknowledged if existing.
   */
  public void testServiceEventAckAbortOnLiftWhenJobReDispatched() throws BizViolation {
    createTestEntities(BasicIntraBlockJobTestData.getTestData());

    Map<String, Object> map = handlerInputMap(getParam(_data.getCarryWaGkey(), WaAbortTypeEnum.ABORT_EXECUTION, new Date(), null));

    orderInitialized(map);
    orderSent(map);
    orderAbortedBeforeLift(map);
    assertPosBlocked();

    startHibernateAtYard1111();
    WorkInstruction wi = _data.getCarryWi();
    Che che = _data.getCarryChe();

    List<Event> events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(che.getEntityName(),
        che.getCheGkey(),
        wi.getEntityName(),
        wi.getPrimaryKey(),
        EventType.resolveIEventType(EventEnum.CHE_ORDER_ABORT));
    assertFalse(events.isEmpty());
    // Exactly one unacknowledged CHE_ORDER_ABORT event may exist for this Che and work instruction
    // after the first abort.
    assertEquals("Incorrect Number of Service events recorded", 1, events.size());

    endHibernate();
    clearTempBlockedStatus();
    resumeJob();

    startHibernateAtYard1111();
    CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(_data.getUyvGkey(), _data.getCarryWi().getWiToPosition());
    CheAssignment cheAssignment = new CheAssignment(_data.getCarryCheGkey(), Collections.singletonList(cheUnitAssignment), WaMovePurposeEnum.INTRASTACK);
    WorkAssignment newWa = null;
    try {
      newWa = getControlDispatcher().dispatch(cheAssignment);
      assertNotNull(newWa);
    } catch (BizViolation inBv) {
      failOnException("Dispatch failed after resuming the WI", inBv);
    }
    endHibernate();

    // Checks for acknowledgement only when dispatch produced a work assignment. After re-dispatch,
    // no unacknowledged CHE_ORDER_ABORT may remain for this Che and work instruction.
    if (newWa != null) {
      startHibernateAtYard1111();
      List<Event> events1 = getServiceFinder().findUnacknowledgedEventByRelatedEntity(che.getEntityName(),
          che.getCheGkey(),
          wi.getEntityName(),
          wi.getPrimaryKey(),
          EventType.resolveIEventType(EventEnum.CHE_ORDER_ABORT));
      assertTrue(events1.isEmpty());
      endHibernate();
    }

    assertErrorDetailsPopulated();
  }

  /**
   * Planned -> FetchPickup -> AbortCheOutOfOrder -> Order Aborted
   */
  public void testAbortLadenButOutOfOrderCheOnSet() throws BizViolation {
    createTestEntities(BasicIntraBlockJobTestData.getTestData());

    Map<String, Object> map = handlerInputMap(getParam(_data.getCarryWaGkey(), WaAbortTypeEnum.ABORT_EXECUTION, new Date(), null));

    orderInitialized(map);
    orderSent(map);
    orderAccepted(map);
    containerLifted(map);

    startHibernateAtYard1111();
    // Puts the carry Che out of service after the lift and before the abort. The unit stays
    // CARRY_UNDERWAY, so assertPosBlocked checks the to-position, which must be blocked.
    _data.getCarryChe().setCheStatusEnum(CheStatusEnum.OUTOFSERVICE);
    endHibernate();

    orderAborted(map);
    assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.CARRY_UNDERWAY, WiSuspendStateEnum.NONE, CheJobStepStateEnum.IDLE);
    assertPosBlocked();
    assertErrorDetailsPopulated();
  }

  /**
   * Builds a separate block 15ASC with its own WS and LS transfer zones and two Ches. The Che
   * zones overlap in rows 8-12 of the stowage block. Each Che must resolve a block range only for
   * blocks it has a zone in; for example, the LS Che gets none for the WS transfer zone.
   */
  public void testDeckingRangeForChe() {
    startHibernateAtYard1111();
    StackBlock ascBlock = ControlTestUtils.initAscBlock("15ASC");
    StackBlock wsTz = ControlTestUtils.initWsTz(ascBlock, "15WS", null, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch);
    StackBlock lsTz = ControlTestUtils.initLsTz(ascBlock, "15LS", new WiMoveKindEnum[]{WiMoveKindEnum.Receival, WiMoveKindEnum.Delivery});
    assertNotNull(ascBlock);
    assertNotNull(wsTz);
    assertNotNull(lsTz);

    Che lsChe = ControlTestUtils.initAscChe("ASC15L", "UNASSIGNED");
    Che wsChe = ControlTestUtils.initAscChe("ASC15W", "UNASSIGNED");

    // Deletes any zones left from earlier runs, so each Che holds only the ranges created next.
    clearCheZones(lsChe);
    clearCheZones(wsChe);

    ControlTestUtils.findOrCreateCheZone(lsChe, new BlockRange(lsTz, 1, 1, 1, 5, 0, 0));
    ControlTestUtils.findOrCreateCheZone(lsChe, new BlockRange(ascBlock, 2, 12, 1, 8, 0, 0));
    ControlTestUtils.findOrCreateCheZone(wsChe, new BlockRange(ascBlock, 8, 20, 1, 8, 0, 0));
    ControlTestUtils.findOrCreateCheZone(wsChe, new BlockRange(wsTz, 21, 22, 1, 5, 0, 0));

    endHibernate();

    assertBlockRange(lsChe, lsTz, 1, 1, 1, 5, true);
    assertBlockRange(lsChe, ascBlock, 2, 12, 1, 8, true);
    assertBlockRange(lsChe, wsTz, 0, 0, 0, 0, false);

    assertBlockRange(wsChe, wsTz, 21, 22, 1, 5, true);
    assertBlockRange(wsChe, ascBlock, 8, 20, 1, 8, true);
    assertBlockRange(wsChe, lsTz, 0, 0, 0, 0, false);
  }


  /**
   * Test aborting on set twice
   *
   * @throws BizViolation
   */
  public void testDoubleAbortOnSet() throws BizViolation {
    createTestEntities(BasicIntraBlockJobTestData.getTestData());

    // Set after setup, so the flag only makes the next createTestEntities call rebuild the blocks
    // and Che.
    _recreateBlocks = true;
    Map<String, Object> map = handlerInputMap(getParam(_data.getCarryWaGkey(), WaAbortTypeEnum.ABORT_EXECUTION, new Date(), null));

    orderInitialized(map);
    orderSent(map);
    orderAccepted(map);
    containerLifted(map);
    updateCheLastKnownPos("010181");
    orderAbortedOnSetUpdatesWiPosition(map);

    // After abort. We expect a new workAssignment generated for Rehandle.
    map = handlerInputMap(getParam(_data.getCarryWaGkey(), WaAbortTypeEnum.ABORT_EXECUTION, null, null));
    assertHandlerRunsOk(new HandleAscInitializeOrder(), map);
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);

    assertHandlerRunsOk(new HandleAscOrderSent(), map);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);

    // A laden accept leaves the work instruction CARRY_UNDERWAY and moves the Che to LADENTOROW,
    // unlike the plain accept path.
    assertHandlerRunsOk(new HandleLadenAscOrderAccepted(), map);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);

    orderAbortedOnSetUpdatesWiPosition(map);
    assertErrorDetailsPopulated();
  }

  /**
   * Test for SA: Planned -> ProcessExceptionOnLift
   */
  public void testAbortOnLiftAbortTypeUnspecified() throws BizViolation {
    createTestEntities(BasicIntraBlockJobTestData.getTestData());
    // Passes a null abort type. Before a lift, the abort must still give the ABLF outcome of
    // ABORT_EXECUTION.
    Map<String, Object> map = handlerInputMap(getParam(_data.getCarryWaGkey(), null, new Date(), null));

    orderInitialized(map);
    orderSent(map);
    orderAccepted(map);

    orderAbortedBeforeLift(map);
  }

  /**
   * Test for SA: Planned->ProcessExceptionOnSet->StackOnSet
   */
  public void testAbortOnSetAbortTypeUnspecified() throws BizViolation {
    createTestEntities(BasicIntraBlockJobTestData.getTestData());
    Map<String, Object> map = handlerInputMap(getParam(_data.getCarryWaGkey(), null, new Date(), null));

    orderInitialized(map);
    orderSent(map);
    orderAccepted(map);
    containerLifted(map);
    updateCheLastKnownPos("010181");
    orderAbortedOnSetUpdatesWiPosition(map);
    assertErrorDetailsPopulated();
  }

  public void testAbortOnDirectionForContainerNotCarryUnderway() throws BizViolation {
    createTestEntities(BasicIntraBlockJobTestData.getTestData());
    // A door-direction abort before any lift must leave the work instruction PLANNED under
    // SYSTEM_BYPASS and the from-position unblocked. This differs from ABORT_EXECUTION, where the
    // position stays blocked.
    Map<String, Object> map = handlerInputMap(getParam(_data.getCarryWaGkey(), WaAbortTypeEnum.ABORT_ON_DOOR_DIRECTION, null, null));

    orderInitialized(map);
    orderSent(map);
    orderAccepted(map);
    orderAborted(map);
    assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE);
    assertPosNotBlocked();
  }


  /**
   * 1.Fetch Pickup 2. TO5: Vessel Load all pick ups wrong doordirection. 3. Expectation: Redirect to drop and retry
   *
   * @throws BizViolation
   */
  public void testAbortOnDoorDirectionForVesselLoad() throws BizViolation {
    createTestEntities(AscAbortTestData.getMoveToLstpTestData());
    Map<String, Object> map = handlerInputMap(getParam(_data.getCarryWaGkey(), WaAbortTypeEnum.ABORT_ON_DOOR_DIRECTION, new Date(), null));

    startHibernateAtYard1111();
    // Makes the carry work instruction a vessel load and keeps its original destination. After the
    // door-direction abort, that destination must not remain blocked.
    _data.getCarryWi().updateWiMoveKind(WiMoveKindEnum.VeslLoad);
    LocPosition originalDestination = _data.getCarryWi().getWiToPosition();
    endHibernate();

    orderInitialized(map);
    orderSent(map);
    orderAccepted(map);
    containerLifted(map);
    updateCheLastKnownPos("010021");
    // Expects an ABDR event and a new work instruction, without the direction and orientation
    // checks.
    orderAbortedOnDoorDirectionCreatesNewWi(map);
    assertPosNotBlocked(originalDestination);
  }

  /**
   * 1.Planned 2. gateStackOnSet: gate Receival stack on set to incorrect doordirection, 3. Expectation: Redirect to drop and retry
   *
   * @throws BizViolation
   */
  public void testAbortOnDoorDirectionForInboundMove() throws BizViolation {
    createTestEntities(AscAbortTestData.getMoveFromLstpTestData());

    startHibernateAtYard1111();
    LocPosition originalDest = _data.getCarryWi().getWiToPosition();
    endHibernate();

    Map<String, Object> map = handlerInputMap(getParam(_data.getCarryWaGkey(), WaAbortTypeEnum.ABORT_ON_DOOR_DIRECTION, new Date(), null));
    orderInitialized(map);
    orderSent(map);
    orderAccepted(map);
    containerLifted(map);
    updateCheLastKnownPos("010361");
    // Here the door-direction abort reworks the existing work instruction instead of creating a
    // new one.
    orderAbortedOnDoorDirectionUpdatesWiPosition(map);
    assertPosNotBlocked(originalDest);
  }

  /**
   * 1.Planned 2. stackOnSet, IntraBlock: Intra-block on set to incorrect doordirection, 3. Expectation: update doordirection and retry
   *
   * @throws BizViolation
   */
  public void testAbortOnDoorDirectionForIntrablockMove() throws BizViolation {

    createTestEntities(AscAbortTestData.getIntraBlockTestData());

    startHibernateAtYard1111();
    LocPosition originalDest = _data.getCarryWi().getWiToPosition();
    endHibernate();

    Map<String, Object> map = handlerInputMap(getParam(_data.getCarryWaGkey(), WaAbortTypeEnum.ABORT_ON_DOOR_DIRECTION, new Date(), null));
    orderInitialized(map);
    orderSent(map);
    orderAccepted(map);
    containerLifted(map);
    updateCheLastKnownPos("010181");
    orderAbortedOnDoorDirectionUpdatesWiPosition(map);
    assertPosNotBlocked(originalDest);
  }


  /**
   * Uses vessel-load data that is first marked as rack for all of 01WS. A work instruction to the
   * origin transfer-zone position is then created directly in the transfer queue, so the fetch
   * work instruction targets a rack.
   */
  public void testAbortOnSetWithVesselLoadTestData() throws BizViolation {
    startHibernateAtYard1111();
    BasicVesselLoadJobTestData data = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
    data.reset();
    endHibernate();
    // force a new rack alloc
    setStackStatusAsRackForBlock("01WS");
    startHibernateAtYard1111();
    LocPosition wsTpPos = LocPosition.createYardPosition(
        ContextHelper.getThreadYard(), data.getOriginTzPosition(), null, data.getUfv().getBasicLength(), true);
    // cheat WI gen
    WorkInstruction.createWorkInstructionToPosition(data.getUyv(), data.getCarryWi().calculateNewWiMoveNumberPrev(),
                                                    ControlTestUtils.findOrCreateTransferQueue(), wsTpPos);
    endHibernate();

    // continue on forced abort
    startHibernateAtYard1111();
    WorkInstruction fetchWi = data.getMoveTo1stTz();
    WorkAssignment ascWa = fetchWi.getWiCheWorkAssignment();
    assertNotNull("WorkInstruction should be dispatched to the ASC ", ascWa);
    LocPosition pos = fetchWi.getWiToPosition();
    assertTrue("Expecting the destination to be a rack ", pos.isRack());
    Long fetchWaGkey = ascWa.getWorkassignmentGkey();
    Long fetchWiGkey = fetchWi.getWiGkey();
    Long ascCheGkey = data.getFetchChe().getCheGkey();
    // Before any lift, the ASC fetch must be ACCEPTED with the work instruction CARRY_READY and
    // the Che EMPTYTOROW.
    data.assertWaWiCheStates(fetchWaGkey, fetchWiGkey, ascCheGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);
    endHibernate();
    Map<String, Object> map = handlerInputMap(getParam(fetchWaGkey, null, new Date(), null));
    assertHandlerRunsOk(new HandleAscContainerLifted(), map);
    startHibernateAtYard1111();
    data.assertWaWiCheStates(fetchWaGkey, fetchWiGkey, ascCheGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);
    endHibernate();
    // Uses an input map without an abort type. After the abort, the old work assignment must be
    // ABORTED while the work instruction stays CARRY_UNDERWAY.
    orderAborted(map);
    startHibernateAtYard1111();
    data.assertWaWiCheStates(fetchWaGkey, fetchWiGkey, ascCheGkey, WaStatusEnum.ABORTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);
    // Re-reads the fetch work instruction. It must now hang off a new UNKNOWN work assignment and
    // point at a rack position different from the original one.
    fetchWi = WorkInstruction.hydrate(fetchWiGkey);
    assertNotNull("WorkInstruction should be dispatched to the ASC", fetchWi.getWiCheWorkAssignment());
    Long newWaGkey = fetchWi.getWiCheWorkAssignment().getWorkassignmentGkey();
    data.assertWaWiCheStates(newWaGkey, fetchWiGkey, ascCheGkey, WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);
    assertFalse("Position should be a new rack position", pos.isSamePosition(fetchWi.getWiToPosition()));
    endHibernate();
  }

  /**
   * Gate delivery aborted on door direction after lift; the WI keeps its Delivery move kind
   * and the original destination is not blocked.
   *
   * @throws BizViolation
   */
  public void testAbortOnDoorDirectionForGateDelivery() throws BizViolation {
    // The finally block sets _recreateBlocks even when an assert fails, so the next test rebuilds
    // the block and Che that this gate scenario may have changed.
    try {
      startHibernateAtYard1111();
      // Places the container at truck position 1, with the fixed centre-to-chassis-back distance
      // returned below.
      TruckDeliveryWithTvAndTranTestData data = TruckDeliveryWithTvAndTranTestData.getTestDataForTruckPosition(new ITruckContainerPosition() {
        @Override
        public int getPositionOnTruck() {
          return 1;
        }

        @Override
        public long getCtrCenterToChassisBackMm() {
          return 1234L;
        }
      });
      data.reset();
      endHibernate();
      data.arriveTruckAtTp();

      startHibernateAtYard1111();
      Serializable fetchWiGkey = data.getFetchWiGkey();
      WorkInstruction fetchWi = WorkInstruction.hydrate(fetchWiGkey);
      assertNotNull("Truck visit gkey should be present", fetchWi.getWiTvGkey());

      // Assigns the unit to the fetch Che and dispatches it directly. The handlers then start at
      // order-sent, with no initialize step.
      CheAssignment cheAssignment = ControlTestUtils.tryAssignUnitToChe(data.getUyv(), data.getFetchChe());
      WorkAssignment ascWa = getControlDispatcher().dispatch(cheAssignment);
      assertNotNull("Expecting a work assignment", ascWa);
      Long fetchWaGkey = ascWa.getWorkassignmentGkey();
      LocPosition originalDestination = fetchWi.getWiToPosition();
      endHibernate();

      Map<String, Object> map = handlerInputMap(getParam(fetchWaGkey, WaAbortTypeEnum.ABORT_ON_DOOR_DIRECTION, new Date(), null));
      assertHandlerRunsOk(new HandleAscOrderSent(), map);
      startHibernateAtYard1111();
      data.assertWaWiCheStates(fetchWaGkey, (Long) fetchWiGkey, (Long) data.getFetchCheGkey(), WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
      endHibernate();
      assertHandlerRunsOk(new HandleAscOrderAccepted(), map);
      startHibernateAtYard1111();
      data.assertWaWiCheStates(fetchWaGkey, (Long) fetchWiGkey, (Long) data.getFetchCheGkey(), WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);
      endHibernate();
      assertHandlerRunsOk(new HandleAscContainerLifted(), map);
      startHibernateAtYard1111();

      data.assertWaWiCheStates(fetchWaGkey, (Long) fetchWiGkey, (Long) data.getFetchCheGkey(), WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);
      endHibernate();
      orderAborted(map);

      startHibernateAtYard1111();
      fetchWi = WorkInstruction.hydrate(fetchWiGkey);
      // After the door-direction abort, the fetch work instruction must keep move kind Delivery,
      // and its original destination must not be blocked.
      assertEquals("Deliver move should have the right move kind ", WiMoveKindEnum.Delivery, fetchWi.getWiMoveKind());
      assertPosNotBlocked(originalDestination);
      endHibernate();
    } finally {
      _recreateBlocks = true;
    }
  }

  /**
   * Test MC logs an error into the EcAlarm description when rehandle move is required.
   */
  public void testEcAlarmErrorForInboundFromWstpAbortOnSet() throws BizViolation {
    Serializable ascWaGkey = null;
    boolean isEcAlarmAsserted = false;

    _recreateBlocks = true;
    createTestEntities(AscAbortTestData.getMoveFromWstpTestData());
    Map<String, Object> map = handlerInputMap(getParam(_data.getCarryWaGkey(), WaAbortTypeEnum.ABORT_EXECUTION, new Date(), null));

    orderInitialized(map);
    orderSent(map);
    orderAccepted(map);
    containerLifted(map);
    updateCheLastKnownPos("010011");

    startHibernateAtYard1111();
    // Reads the active work assignment of the put Che before the abort. Its primary key is part of
    // the expected EcAlarm text.
    WorkAssignment ascWa = getControlFinder().findActiveWorkAssignmentForChe(_data.getPutChe());
    assertNotNull(ascWa);
    ascWaGkey = ascWa.getPrimaryKey();
    endHibernate();
    orderAbortedOnSetUpdatesWiPosition(map);
    assertErrorDetailsPopulated();

    startHibernateAtYard1111();
    Che che = _data.getCarryChe();

    EventManager eventManager = (EventManager) Roastery.getBean("eventManager");
    Event event = eventManager.getMostRecentEventByType(EventType.resolveIEventType(EventEnum.CHE_ORDER_ABORT), che);
    assertNotNull("No Event created", event);
    Set<EventFieldChange> fcs = event.getFieldChanges();
    // Builds the full expected description. For example, with ascWaGkey 57 it reads "Abort on
    // BLOCK 01ASC; For Container <unit id>; WQ:TEST; WI Seq: 1; Description: ABORTED_BY_OPERATOR:
    // Aborted By Test; WA Gkey/Number:57; Move Purpose: TRANSFER_IN".
    String expectedError = "Abort on BLOCK 01ASC; For Container " +
        _data.getUnitId() + "; WQ:TEST; WI Seq: 1; Description: " +
        "ABORTED_BY_OPERATOR" + ": " + PROBLEM_DESCRIPTION + "; WA Gkey/Number:" + ascWaGkey.toString() +
        "; Move Purpose: TRANSFER_IN";
    // Scans the event's field changes for the ECALARM_DESCRIPTION metafield. The flag ensures that
    // at least one such change existed and matched.
    for (EventFieldChange efc : fcs) {
      if (ArgoField.ECALARM_DESCRIPTION.getFieldId().equals(efc.getEvntfcMetafieldId())) {
        assertNotNull(efc.getEvntfcNewVal());
        assertEquals("EcAlarm is not correct", expectedError, efc.getEvntfcNewVal());
        isEcAlarmAsserted = true;
      }
    }

    assertTrue("EcAlarm is not asserted", isEcAlarmAsserted);
    endHibernate();
  }

  /**
   * Test Inbound unit aborted on set without allocation range.
   */
  public void testAbortedInboundMoveWithoutAllocationShouldResdispatched()
      throws BizViolation {
    //Creates inbound move from LSTP to Delivery Slot.
    createTestEntities(AscAbortTestData.getMoveFromLstpTestData());
    Map<String, Object> map = handlerInputMap(getParam(_data.getCarryWaGkey(), WaAbortTypeEnum.ABORT_EXECUTION, new Date(), null));

    orderInitialized(map);
    orderSent(map);
    orderAccepted(map);
    containerLifted(map);
    updateCheLastKnownPos("010364");

    //Drop down all allocation ranges.
    sessionForYard1111().invokeRunnable(() -> YardTestUtils.removeAllAllocationGroups()).throwIfError();

    //Abort and expect unit to be redecked to a new position.
    orderAborted(map);
    assertEcEvent("ASC01", "ABST", true);
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, WiSuspendStateEnum.NONE, CheJobStepStateEnum.IDLE);
    assertWiPositionChanged();
    sessionForYard1111().invokeRunnable(() -> {
      List<Event> events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(_data.getFetchChe().getEntityName(),
          _data.getFetchChe().getCheGkey(),
          _data.getCarryWi().getWiUfv().getEntityName(),
          _data.getCarryWi().getWiUfv().getPrimaryKey(),
          EventType.resolveIEventType(EventEnum.CHE_REHANDLED_UNIT_WITHOUT_ALLOCATION));
      assertFalse(events.isEmpty());
    }).throwIfError();
  }

  /**
   * Test ALLOW_INTRABLOCK_DECKING_USE_ALLOCATIONS is using 3.6 as deprecated version
   */
  public void testAllowIntraBlockDeckingUseAllocationsSetting() {
    // Runs the check inside a transaction for the Yard1111 user context. It asserts that the
    // deprecated version of ALLOW_INTRABLOCK_DECKING_USE_ALLOCATIONS is "3.6".
    PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
    pt.invoke(new CarinaPersistenceCallback() {
      @Override
      protected void doInTransaction() {
        String deprecatedVersion = YardConfig.ALLOW_INTRABLOCK_DECKING_USE_ALLOCATIONS.getDeprecatedVersion();
        TestCase.assertTrue(deprecatedVersion.equals("3.6"));
      }
    });
  }

  /**
   * test Inbound unit move re-dispatched to a  trip to queue/site which has a allocation inactive
   */
  public void testAbortedInboundMoveResdispatchedWithInactiveAllocationRange() throws BizViolation {
    //Creates inbound move from LSTP to Delivery Slot.
    createTestEntities(AscAbortTestData.getMoveFromLstpTestData());
    Map<String, Object> map = handlerInputMap(getParam(_data.getCarryWaGkey(), WaAbortTypeEnum.ABORT_EXECUTION, new Date(), null));

    orderInitialized(map);
    orderSent(map);
    orderAccepted(map);
    containerLifted(map);
    updateCheLastKnownPos("010364");

    //Inactivate allocation
    sessionForYard1111().invokeRunnable(() -> YardTestUtils.resetAllAllocationRangesForBlock(STOWAGE_BLOCK, false)).throwIfError();

    //Abort and expect unit to be redecked to a new position.
    orderAborted(map);
    assertEcEvent("ASC01", "ABST", true);
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, WiSuspendStateEnum.NONE, CheJobStepStateEnum.IDLE);
    assertWiPositionChanged();

    Serializable[] ascWa1Gkey = new Serializable[1];
    sessionForYard1111().invokeRunnable(() -> {
      WorkAssignment ascWa = _data.getCarryWaFromWi();
      assertNotNull("ASC should  be redispatched for laden redirect", ascWa);
      assertEquals("Wrong move purpose ", WaMovePurposeEnum.LADEN_REDIRECT, ascWa.getWorkassignmentMovePurposeEnum());
      assertEquals("Wrong WA status ", WaStatusEnum.UNKNOWN, ascWa.getWorkassignmentStatusEnum());
      ascWa1Gkey[0] = ascWa.getWorkassignmentGkey();
    }).throwIfError();

    sessionForYard1111().invokeRunnable(() -> {
      List<Event> events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(_data.getFetchChe().getEntityName(),
          _data.getFetchChe().getCheGkey(),
          _data.getCarryWi().getWiUfv().getEntityName(),
          _data.getCarryWi().getWiUfv().getPrimaryKey(),
          EventType.resolveIEventType(EventEnum.CHE_REHANDLED_UNIT_WITHOUT_ALLOCATION));
      assertFalse("Expected CHE_REHANDLED_UNIT_WITHOUT_ALLOCATION event ", events.isEmpty());
      Event theEvent = events.get(0);
      // Acknowledges the first rehandle event. After the ranges are reactivated and the unit is
      // aborted again, any unacknowledged event would have to be new, and none is expected.
      theEvent.updateEventAcknowledged("test case");
    }).throwIfError();

    sessionForYard1111().invokeRunnable(() -> {
      // In both rounds, the redecked slot must differ from the origin slot and from the work
      // instruction's own from-slot.
      Assert.assertNotEquals("Wi should not be decked back to the original from position ", _data.getOrigin(), _data.getCarryWi().getWiToPosition().getPosSlot());
      Assert.assertNotEquals("Wi from position and to position should not be same ", _data.getCarryWi().getWiFromPosition().getPosSlot(), _data.getCarryWi().getWiToPosition().getPosSlot());
    }).throwIfError();

    //Activate allocation
    sessionForYard1111().invokeRunnable(() -> YardTestUtils.resetAllAllocationRangesForBlock(STOWAGE_BLOCK, true)).throwIfError();

    //Abort the dispatched Wi
    map = handlerInputMap(getParam(ascWa1Gkey[0], WaAbortTypeEnum.ABORT_EXECUTION, new Date(), null));
    orderAborted(map);
    assertEcEvent("ASC01", "ABST", true);
    assertWiPositionChanged();

    sessionForYard1111().invokeRunnable(() -> {
      List<Event> events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(_data.getFetchChe().getEntityName(),
          _data.getFetchChe().getCheGkey(),
          _data.getCarryWi().getWiUfv().getEntityName(),
          _data.getCarryWi().getWiUfv().getPrimaryKey(),
          EventType.resolveIEventType(EventEnum.CHE_REHANDLED_UNIT_WITHOUT_ALLOCATION));
      assertTrue("Not expecting CHE_REHANDLED_UNIT_WITHOUT_ALLOCATION event ", events.isEmpty());
    }).throwIfError();

    sessionForYard1111().invokeRunnable(() -> {
      Assert.assertNotEquals("Wi should not be decked back to the original from position ", _data.getOrigin(), _data.getCarryWi().getWiToPosition().getPosSlot());
      Assert.assertNotEquals("Wi from position and to position should not be same ", _data.getCarryWi().getWiFromPosition().getPosSlot(), _data.getCarryWi().getWiToPosition().getPosSlot());
    }).throwIfError();
  }

  public void testAscOrderAbortOnSetWithInvalidMoveStage() throws BizViolation {
    createTestEntities(AscAbortTestData.getMoveToWstpTestData());

    setStackStatusAsRackForBlock(WS_TZ);
    assertDestinationIsRack();

    Map<String, Object> map = handlerInputMap(getParam(_data.getCarryWaGkey(), WaAbortTypeEnum.ABORT_EXECUTION, new Date(), null));

    orderInitialized(map);
    orderSent(map);
    orderAccepted(map);

    // Forces the work instruction to CARRY_UNDERWAY without a lift. The abort is still treated as
    // before lift (ABLF, SYSTEM_BYPASS), and the rehandle flow must not run.
    sessionForYard1111().invokeRunnable(() -> _data.getCarryWi().updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY)).throwIfError();

    orderAborted(map);
    assertEcEvent("ASC01", "ABLF", true);
    assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.CARRY_UNDERWAY, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE);
    assertErrorDetailsPopulated();

    sessionForYard1111().invokeRunnable(() -> {
      //validate that the rehandle flow was not executed
      WorkInstruction wi = _data.getCarryWi();
      assertNotNull(wi);
      assertNull("Expected the Wi Che should be null ", wi.getWiChe());

      // The three Che history indexes must be 0 and the dispatch flag false, which shows the work
      // instruction was not handed to the ASC again.
      assertEquals("Expected the Wi history FetchChe should be null  ", new Long(0L), wi.getMvhsFetchCheIndex());
      assertEquals("Expected the Wi history CarryChe should be null  ", new Long(0L), wi.getMvhsCarryCheIndex());
      assertEquals("Expected the Wi history PutChe should be null  ", new Long(0L), wi.getMvhsPutCheIndex());
      assertFalse("Wi should not be dispatched to the ASC", wi.getWiEcStateDispatch());
    }).throwIfError();

    // Simulate CM logic to recreate the Wi.
    clearTempBlockedStatus();
    resumeJob();

    // create a new Wi job
    sessionForYard1111().invokeRunnable(() -> {
      // Creates a new TRANSFER_OUT work assignment and ASC move for the same work instruction,
      // stores its gkey in _data and sets the stage back to PLANNED. The Che dispatcher then runs
      // before the states are checked.
      AscMove ascMove = AscTestUtils.createWaAndAscMove(_data.getPutChe(), WaMovePurposeEnum.TRANSFER_OUT, _data.getCarryWi(), 1L);
      assertNotNull(ascMove);

      _data.setCarryWaGkey(ascMove.getAscmoveWorkAssignmentGkey());
      _data.getCarryWi().updateWiMoveStage(WiMoveStageEnum.PLANNED);
    }).throwIfError();

    ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.NONE, CheJobStepStateEnum.IDLE);

    map = handlerInputMap(getParam(_data.getCarryWaGkey(), WaAbortTypeEnum.ABORT_EXECUTION, new Date(), null));
    orderInitialized(map);
    orderSent(map);
    orderAccepted(map);
    containerLifted(map);
    orderAbortedOnSetUpdatesWiPosition(map);
    assertErrorDetailsPopulated();
  }

  /**
   * Test the UYV gkey is propagated along the way to create the Unit Assignment.
   *
   * @throws BizViolation
   */
  public void testUyvGkeyIsPassedToCreateCheUnitAssignment() throws BizViolation {

    // Setup the test with an orphan UYV
    createTestEntities(BasicIntraBlockJobTestData.getTestData());
    // Deletes the work assignment, work instruction and unit yard visit, in that order. A fresh
    // unit yard visit is then created for the same unit facility visit.
    sessionForYard1111().invokeRunnable(() -> {
      HibernateApi.getInstance().delete(_data.getCarryWaFromWi());
      HibernateApi.getInstance().delete(_data.getCarryWi());
      HibernateApi.getInstance().delete(_data.getUyv());
    }).throwIfError();



    sessionForYard1111().invokeRunnable(() -> {
      // Create Uyv
      UnitFacilityVisit ufv = _data.getUfv();
      UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
      HibernateApi.getInstance().save(uyv);
      // The two gkeys must differ, so a mix-up between the unit facility visit gkey and the unit
      // yard visit gkey in the later unit assignment would surface.
      Assert.assertNotEquals(ufv.getUfvGkey(), uyv.getUyvGkey());

      // plan a yard move. This will set the to position.
      WorkInstruction carryWi = ControlTestUtils.planUnitYardMove(uyv, _data.getDestination());
      // Flushes the pending saves before the new gkeys are copied into _data and the work
      // instruction is dispatched.
      HibernateApi.getInstance().flush();

      // set the uyvGkey to be used
      _data.setUyvGkey(uyv.getUyvGkey());
      _data.setCarryWiGkey(carryWi.getWiGkey());
      // Clears the stored work assignment gkey before dispatch. dispatchCarryWi then yields the
      // new assignment, which is also recorded in _ascWaGkey.
      _data.setCarryWaGkey(null);

      // dispatch
      WorkAssignment wa = _data.dispatchCarryWi();
      _ascWaGkey = wa.getWorkassignmentGkey();

    }).throwIfError();


    Map<String, Object> map = handlerInputMap(getParam(_data.getCarryWaGkey(), WaAbortTypeEnum.ABORT_EXECUTION, new Date(), null));
    orderInitialized(map);
    orderSent(map);
    orderAccepted(map);
    containerLifted(map);
    updateCheLastKnownPos("010181");
    orderAbortedOnSetUpdatesWiPosition(map);
  }

  // --------------------------------------------------------------------------------------
  // --------------------------------------------------------------------------------------
  // NON-WRAPPER SECTION
  // The following tests are not a wrapper around a test that orders an ASC, thus the tests flows must interact with ASC through the test data/utilities.
  // --------------------------------------------------------------------------------------
  // --------------------------------------------------------------------------------------

  /**
   * Split move aborted on set with N4 move completion turned on; after landing, the redirect WI is COMPLETE.
   *
   * @throws BizViolation
   */
  public void testAbortSplitWiReturnsToOriginPosN4ToCompleteMove() throws BizViolation {
    // Turn on Move Completion.
    turnOnN4MoveCompletion();
    // Modify the unit id that should participate in the test.
    BaseSingleCntrMoveTestData.setDefaultUnitId("NIKI0004607");
    // Runs the split-move abort with N4 completion on. Landing the container must then leave the
    // redirect work instruction COMPLETE.
    Serializable ladenRedirectWiGkey = processAscLandAfterAbortAndAssert(true);
    sessionForYard1111().invokeRunnable(() -> {
      WorkInstruction redirectWi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, ladenRedirectWiGkey);
      assertEquals("Redirect WI stage is not complete", WiMoveStageEnum.COMPLETE, redirectWi.getWiMoveStage());
    }).throwIfError();
    // Resets move completion and the default unit id. This happens only when the assert above
    // passed.
    sessionForYard1111().invokeRunnable(() -> resetN4MoveCompletionToDefault()).throwIfError();
    // Reset to the default unit id
    BaseSingleCntrMoveTestData.resetDefaultUnitId();
  }

  /**
   * Split move aborted on set with default move completion; after landing, the redirect WI is PUT_COMPLETE.
   *
   * @throws BizViolation
   */
  public void testAbortSplitWiReturnsToOriginPosXpsToCompleteMove() throws BizViolation {
    // Resets move completion to its default first, so an earlier test that turned N4 completion on
    // cannot change the PUT_COMPLETE outcome.
    sessionForYard1111().invokeRunnable(() -> resetN4MoveCompletionToDefault()).throwIfError();
    BaseSingleCntrMoveTestData.setDefaultUnitId("NIKI0004707");
    Serializable ladenRedirectWiGkey = processAscLandAfterAbortAndAssert(false);
    sessionForYard1111().invokeRunnable(() -> {
      WorkInstruction redirectWi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, ladenRedirectWiGkey);
      assertEquals("Redirect WI stage is not complete", WiMoveStageEnum.PUT_COMPLETE, redirectWi.getWiMoveStage());
    }).throwIfError();

    BaseSingleCntrMoveTestData.resetDefaultUnitId();
  }

  /**
   * Aborts a split move on set, then lands the container with the laden redirect WI.
   *
   * @return the gkey of the redirect WI
   * @throws BizViolation
   */
  private Serializable processAscLandAfterAbortAndAssert(boolean inIsN4ToCompleteWi) throws BizViolation {
    // Builds a split move: a completed leg to 010241.1 followed by the carry work instruction to
    // the WS transfer point. It lifts, then aborts on set with only 010221 and 010241 left
    // unblocked, and lands the container with the laden-redirect work assignment. The result is
    // the gkey of the redirect work instruction, whose final stage the callers check.
    List<Serializable> excludedStacks = new ArrayList<>();
    Serializable waGkey[] = new Serializable[1];
    Serializable redirectWiGkey[] = new Serializable[1];
    _recreateBlocks = true;
    createTestEntities(AscAbortTestData.getMoveToWstpTestData());
    sessionForYard1111().invokeRunnable(() -> {
      // Create original split move, WI2->WI3->Destination
      WorkQueue wq = _data.getCarryWi().getWiWorkQueue();
      LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010241.1", null, _data.getUfv().getBasicLength(), true);
      WorkInstruction newWi = WorkInstruction.createWorkInstruction(_data.getUyv(), _data.getCarryWi().calculateNewWiMoveNumberPrev(), wq, wq.getNextSequenceNbrForNewWi(), pos);
      _data.getUfv().correctPosition(pos, true);
      newWi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
    }).throwIfError();
    // The sessionForYard1111 runnable has already finished here; this extra endHibernate runs
    // before the handlers start.
    endHibernate();

    Map<String, Object> map = handlerInputMap(getParam(_data.getCarryWaGkey(), WaAbortTypeEnum.ABORT_EXECUTION, new Date(), null));
    orderInitialized(map);
    orderSent(map);
    orderAccepted(map);
    containerLifted(map);
    updateCheLastKnownPos("010181");

    sessionForYard1111().invokeRunnable(() -> {
      LocPosition stack010061 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010221.1", null, EquipBasicLengthEnum.BASIC20, true);
      LocPosition stack010081 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010241.1", null, EquipBasicLengthEnum.BASIC20, true);
      excludedStacks.add(stack010061.getPosBin().getAbnGkey());
      excludedStacks.add(stack010081.getPosBin().getAbnGkey());
    }).throwIfError();

    tempBlockStacksInBlock(STOWAGE_BLOCK, excludedStacks, "unit test testAbortOnSetFLDReturnsToOriginPosition");
    orderAbortedOnSetCreatesNewWi(map);
    sessionForYard1111().invokeRunnable(() -> {
          WorkInstruction redirectToOriginWi = _data.getCarryWi().getPreviousWorkInstruction();
          assertNotNull("Previous work instruction should not be null", redirectToOriginWi);
          _data.setCarryWiGkey(redirectToOriginWi.getWiGkey());
          redirectWiGkey[0] = redirectToOriginWi.getPrimaryKey();
          // The redirect work instruction must flag N4 completion exactly as the caller expects,
          // and both its from-position and to-position must name 010241.1.
          assertEquals(inIsN4ToCompleteWi, redirectToOriginWi.isN4ToCompleteMove());
          assertTrue(redirectToOriginWi.getWiToPosition().getPosName().contains("010241.1"));
          assertTrue(redirectToOriginWi.getWiFromPosition().getPosName().contains("010241.1"));

          // Moves the work instruction to its from-position and marks the redirect work assignment
          // ACCEPTED. The gkeys stored in _data now point at the redirect, ready for the
          // container-landed handler.
          redirectToOriginWi.updatePosition(redirectToOriginWi.getWiFromPosition());
          WorkAssignment ladenRedirectWa = redirectToOriginWi.getWiCheWorkAssignment();
          waGkey[0] = ladenRedirectWa.getPrimaryKey();
          _data.setCarryWaGkey(waGkey[0]);
          ladenRedirectWa.setWorkassignmentStatusEnum(WaStatusEnum.ACCEPTED);
        }
    ).throwIfError();
    assertErrorDetailsPopulated();
    Map<String, Object> inMap = handlerInputMap(waGkey[0]);
    assertHandlerRunsOk(new HandleAscContainerLanded(), inMap);
    return redirectWiGkey[0];
  }

  // --------------------------------------------------------------------------------------
  // --------------------------------------------------------------------------------------
  // UTILITY SECTION
  // --------------------------------------------------------------------------------------
  // --------------------------------------------------------------------------------------

  private void clearCheZones(Che inChe) {
    // Deletes every Che zone that AscSchedulerUtils' domain query selects for the Che.
    HibernateApi.getInstance().deleteByDomainQuery(AscSchedulerUtils.createCheZoneDomainQuery(inChe));
  }

  /**
   * Adds a zone for the ASC Che over the given block range, reusing an existing matching zone
   * through findOrCreateCheZone. The method does nothing while no ASC Che has been created yet.
   */
  public void resetCheZone(String inBlockName,
                           int inFirstRowIndex, int inLastRowIndex,
                           int inFirstColIndex, int inLastColIndex,
                           int inMinTierIndex, int inMaxTierIndex) {

    if (_ascCheGkey == null) {
      return;
    }

    Che che = Che.hydrate(_ascCheGkey);
    StackBlock block = StackBlock.findStackBlock(inBlockName);
    assertNotNull(block);

    ControlTestUtils.findOrCreateCheZone(che, new BlockRange(block,
        inFirstRowIndex, inLastRowIndex,
        inFirstColIndex, inLastColIndex,
        inMinTierIndex, inMaxTierIndex));
  }

  private void assertBlockRange(Che inChe, StackBlock inStackBlock,
                                int inMinRow, int inMaxRow,
                                int inMinCol, int inMaxCol,
                                Boolean inExpectsBlockRange) {
    startHibernateAtYard1111();
    // Re-reads both entities in the new session, because the caller's instances came from a
    // session that has already closed.
    inChe = Che.hydrate(inChe.getPrimaryKey());
    inStackBlock = StackBlock.hydrate(inStackBlock.getPrimaryKey());

    // When inExpectsBlockRange is true, the range resolved for the Che must belong to the block
    // and match the expected row and column bounds. Otherwise no range may be returned.
    BlockRange range = AscSchedulerUtils.getBlockRangeAccountingForCheZone(inChe, inStackBlock);
    if (inExpectsBlockRange) {
      assertNotNull(range);
      assertEquals("Block range should match the block ", inStackBlock, range.getBrBlock());
      assertEquals("Block range's min row  ", new Integer(inMinRow), range.getBrFirstRowIndex());
      assertEquals("Block range's max row  ", new Integer(inMaxRow), range.getBrLastRowIndex());
      assertEquals("Block range's min column  ", new Integer(inMinCol), range.getBrFirstColumnIndex());
      assertEquals("Block range's max row  ", new Integer(inMaxCol), range.getBrLastColumnIndex());
    } else {
      assertNull("Block range should not exist  ", range);
    }
    endHibernate();
  }

  /**
   * Iterates over all yard stacks for the block and "tempblocks" those excluded from the input list.
   * Updates the impediment_status of the stacks an ABN row.
   *
   * @param inBlock          - block to temp block stacks on.
   * @param inExcludedStacks - for those not to be tempblocked.
   * @param inReason
   */
  private void tempBlockStacksInBlock(String inBlock, List<Serializable> inExcludedStacks, @NotNull String inReason) {

    startHibernateAtYard1111();
    StackBlock block = StackBlock.findStackBlock(ControlTestUtils.getYardBinModel(), inBlock);
    assertNotNull(block);
    // Every stack of the block whose bin gkey is absent from inExcludedStacks is marked
    // temp-blocked with the reason. An empty list blocks all stacks.
    Serializable[] yardStacks = YardStack.findAllYardStacksOwnedByBlock(block.getAbnGkey());
    for (Serializable stackGkey : yardStacks) {
      if (!inExcludedStacks.contains(stackGkey)) {
        YardStack stack = YardStack.hydrate(stackGkey);
        StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), stack, inReason);
      }
    }
    endHibernate();
  }

  /**
   * Flags every stack of the named block as rack, creating a stack status where none exists.
   */
  private void setStackStatusAsRackForBlock(String inBlock) {
    startHibernateAtYard1111();
    StackBlock block = StackBlock.findStackBlock(ControlTestUtils.getYardBinModel(), inBlock);
    assertNotNull(block);
    Serializable[] yardStacks = YardStack.findAllYardStacksOwnedByBlock(block.getAbnGkey());
    for (Serializable stackGkey : yardStacks) {
      YardStack stack = YardStack.hydrate(stackGkey);
      StackStatus stackStatus = StackStatus.findOrCreateStackStatus(stack, ContextHelper.getThreadYard());
      StackStatusUtils.updateRackStatus(stackStatus, true);
    }
    endHibernate();
  }

  /**
   * Clears the impediment on the stack of the carry work instruction's from-position. After an
   * abort before lift, that is the position assertPosBlocked found blocked.
   */
  private void clearTempBlockedStatus() {

    startHibernateAtYard1111();
    WorkInstruction wi = _data.getCarryWi();
    LocPosition pos = wi.getWiFromPosition();
    assertNotNull(pos);
    StackStatus status = YardTestUtils.findOrCreateStackStatus(pos.getPosBin());
    StackStatusUtils.updateImpedimentStatus(status, ' ');
    endHibernate();
  }


  private void assertDestinationIsRack() {
    startHibernateAtYard1111();
    LocPosition pos = _data.getCarryWi().getWiToPosition();
    assertNotNull(pos);
    assertTrue(pos.isRack());
    endHibernate();
  }

  /**
   * Each of these wrappers forwards the input map to the matching ASC handler step of the base
   * test case. Tests call them in the order initialize, send, accept, lift.
   */
  private void orderInitialized(@NotNull Map<String, Object> inInputMap) {
    ascOrderInitialized(inInputMap);
  }

  private void orderSent(@NotNull Map<String, Object> inInputMap) {
    ascOrderSent(inInputMap);
  }

  private void orderAccepted(@NotNull Map<String, Object> inInputMap) {
    ascOrderAccepted(inInputMap);
  }

  private void containerLifted(@NotNull Map<String, Object> inInputMap) {
    ascContainerLifted(inInputMap);
  }

  /**
   * Aborts and checks the outcome expected when no lift took place: an ABLF event, the work
   * assignment ABORTED, the work instruction PLANNED under SYSTEM_BYPASS and the Che IDLE.
   */
  private void orderAbortedBeforeLift(Map<String, Object> inInputMap) {
    orderAborted(inInputMap);
    assertEcEvent("ASC01", "ABLF", true);
    assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE);
  }

  /**
   * The four variants below select the expected event and outcome. Both ABST variants, and the
   * first ABDR variant, pass ABST or ABDR with or without a new work instruction; direction and
   * orientation checks are enabled only for orderAbortedOnSetCreatesNewWi.
   */
  private void orderAbortedOnSetUpdatesWiPosition(Map<String, Object> inInputMap) {
    abortOnSet(inInputMap, false, "ABST", false);
  }

  private void orderAbortedOnSetCreatesNewWi(Map<String, Object> inInputMap) {
    abortOnSet(inInputMap, true, "ABST", true);
  }

  private void orderAbortedOnDoorDirectionUpdatesWiPosition(Map<String, Object> inInputMap) {
    abortOnSet(inInputMap, false, "ABDR", false);
  }

  private void orderAbortedOnDoorDirectionCreatesNewWi(Map<String, Object> inInputMap) {
    abortOnSet(inInputMap, true, "ABDR", false);
  }

  /**
   * Clears the WI suspend state so the job can continue.
   */
  private void resumeJob() {
    // Only a work instruction whose suspend state is not NONE is logged and reset to NONE.
    // Otherwise the session opens and closes without changes.
    startHibernateAtYard1111();

    if (_data.getCarryWi().getWiSuspendState() != WiSuspendStateEnum.NONE) {
      LOGGER.debug("Resuming " + _data.getCarryWi().describeWi() + " from " + _data.getCarryWi().getWiSuspendState());
      _data.getCarryWi().updateWiSuspendState(WiSuspendStateEnum.NONE);
    }

    endHibernate();
  }

  /**
   * Common methods
   *
   * @param inInputMap
   * @param inCreatesNewWi
   * @param inEcEvent
   * @param inAssertDirectionsAndOrientations Pass 'true' when the new WI destination is guaranteed to match yard position. (Since when WI destination is not as intended, directions and orientations become difficult to calculate.)
   */
  private void abortOnSet(Map<String, Object> inInputMap, boolean inCreatesNewWi, String inEcEvent, boolean inAssertDirectionsAndOrientations) {
    // Snapshots the last work instruction's to-position, door direction and position kind before
    // the abort, because afterwards that work instruction may be replaced or repositioned.
    startHibernateAtYard1111();

    WorkInstruction oldWi = _data.getUfv().getLastWorkInstruction();
    assertNotNull(oldWi);
    LocPosition oldWiPos = oldWi.getWiToPosition();
    assertNotNull(oldWiPos);
    DoorDirectionEnum oldWiDoorDirection = oldWi.getWiDoorDirection();
    boolean oldWiPosIsProtectedYardPosition = oldWiPos.isProtectedYardPosition();

    endHibernate();

    startHibernateAtYard1111();
    Long yardKey = (Long) ContextHelper.getYardKey(ContextHelper.getThreadUserContext());
    endHibernate();

    // Rebuilds the live positionable cache for the yard read above, outside any session, before
    // the abort handler runs.
    YardTestUtils.rebuildLivePositionableCacheForYard(yardKey);

    orderAborted(inInputMap);
    assertEcEvent("ASC01", inEcEvent, true);

    // In the new-work-instruction case, the old work assignment is ABORTED and the tracked work
    // instruction is PLANNED under SYSTEM_BYPASS. The unit's next work instruction must then be
    // CARRY_UNDERWAY on an UNKNOWN work assignment for the same carry Che, bound for a protected
    // yard position.
    if (inCreatesNewWi) {
      assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE);
      startHibernateAtYard1111();
      UnitFacilityVisit ufv = _data.getUfv();
      WorkInstruction newWi = ufv.getNextWorkInstruction();
      WorkAssignment newWa = newWi.getWiCheWorkAssignment();

      LOGGER.info("New WA " + newWa.getPrimaryKey() + ", status " + newWa.getWorkassignmentStatusEnum().getName());
      LOGGER.info("New WI " + newWi.getPrimaryEqId() + ", move stage " + newWi.getWiMoveStage().getName());
      LOGGER.info("Carry CHE " + _data.getCarryChe().getCheShortName() + ", job step state " + _data.getCarryChe().getCheJobStepStateEnum().getName());

      assertEquals(_data.getCarryChe(), newWa.getWorkassignmentChe());
      assertEquals(WaStatusEnum.UNKNOWN, newWa.getWorkassignmentStatusEnum());
      assertEquals(WiMoveStageEnum.CARRY_UNDERWAY, newWi.getWiMoveStage());

      LocPosition newWiToPosition = newWi.getWiToPosition();
      assertNotNull(newWiToPosition);
      assertTrue(newWiToPosition.isProtectedYardPosition());

      if (inAssertDirectionsAndOrientations) {
        assertDirectionsAndOrientations(ufv, newWi, oldWiDoorDirection, oldWiPosIsProtectedYardPosition);
      }
      endHibernate();

    } else {
      // In the update-in-place case, the work assignment is UNKNOWN and the work instruction stays
      // CARRY_UNDERWAY with no suspend state. The to-slot must differ from the test data's
      // destination.
      assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, WiSuspendStateEnum.NONE, CheJobStepStateEnum.IDLE);
      assertWiPositionChanged();
      startHibernateAtYard1111();
      UnitFacilityVisit ufv = _data.getUfv();
      WorkInstruction changedWi = _data.getUfv().getLastWorkInstruction();
      if (inAssertDirectionsAndOrientations) {
        assertDirectionsAndOrientations(ufv, changedWi, oldWiDoorDirection, oldWiPosIsProtectedYardPosition);
      }
      endHibernate();
    }
  }

  /**
   * Compares orientation and door direction of the new WI with the unit position and the old WI
   * where both are of the same position kind.
   */
  private static void assertDirectionsAndOrientations(@NotNull UnitFacilityVisit inUfv,
                                                      @NotNull WorkInstruction inNewWi,
                                                      @NotNull DoorDirectionEnum inOldWiDoorDirection,
                                                      boolean inOldWiPosIsProtectedYardPosition) {
    LocPosition ufvPos = inUfv.getUfvLastKnownPosition();
    assertNotNull(ufvPos);
    String ufvPosOrientation = ufvPos.getPosOrientation();
    // Skips all checks when the unit's last known position has no orientation. In that case
    // neither the orientation nor the door direction is compared.
    if (ufvPosOrientation == null) {
      // If truly correct orientations are not available the comparision would be probably useless.
      return;
    }
    LocPosition newWiPos = inNewWi.getWiToPosition();
    assertNotNull(newWiPos);
    String newWiPosOrientation = newWiPos.getPosOrientation();
    assertNotNull(newWiPosOrientation);
    // Orientations are compared only when the unit position and the new to-position are both
    // protected yard positions or both not. Door directions are compared under the same rule,
    // using the old work instruction's position kind.
    if (ufvPos.isProtectedYardPosition() == newWiPos.isProtectedYardPosition()) {
      assertEquals(ufvPosOrientation, newWiPosOrientation);
    }

    DoorDirectionEnum newWiDoorDirection = inNewWi.getWiDoorDirection();
    assertNotNull(inOldWiDoorDirection);
    assertNotNull(newWiDoorDirection);
    if (inOldWiPosIsProtectedYardPosition == newWiPos.isProtectedYardPosition()) {
      assertEquals(inOldWiDoorDirection, newWiDoorDirection);
    }
  }

  private void orderAborted(@NotNull Map<String, Object> inInputMap) {
    ascOrderAborted(inInputMap);
  }

  private void assertWiPositionChanged() {
    startHibernateAtYard1111();
    // Compares the slot string from the test data's destination with the carry work instruction's
    // current to-slot.
    assertFalse("Wi position must be a new position ", _data.getDestination().equals(_data.getCarryWi().getWiToPosition().getPosSlot()));
    endHibernate();
  }

  private void updateCheLastKnownPos(String inPosition) throws BizViolation {
    updateCheLastKnownPos(inPosition, _data.getCarryCheGkey());
  }

  private void assertPosNotBlocked() {
    assertPosBlocked(false);
  }

  private void assertPosNotBlocked(LocPosition inLocPosition) {
    startHibernateAtYard1111();
    // Rebuilds the position from its parts in the current session before reading its bin. The
    // caller's instance came from an earlier, closed session.
    LocPosition pos = LocPosition.createLocPosition(inLocPosition.getPosLocType(), inLocPosition.getPosLocId(), inLocPosition.getPosLocGkey(), inLocPosition.getPosSlot(), inLocPosition.getPosOrientation());
    assertBinBlocked(pos.getPosBin(), false);
    endHibernate();
  }

  private void assertPosBlocked() {
    assertPosBlocked(true);
  }

  private void assertPosBlocked(Boolean inExpectedBlocked) {
    startHibernateAtYard1111();
    WorkInstruction wi = _data.getCarryWi();
    LocPosition pos = null;
    // A PLANNED or CARRY_READY work instruction has not been lifted, so the from-position is
    // checked. Any other stage checks the to-position.
    if (WiMoveStageEnum.PLANNED.equals(wi.getWiMoveStage()) || WiMoveStageEnum.CARRY_READY.equals(wi.getWiMoveStage())) {
      pos = wi.getWiFromPosition();
    } else {
      pos = wi.getWiToPosition();
    }
    assertNotNull(pos);
    assertBinBlocked(pos.getPosBin(), inExpectedBlocked);
    endHibernate();
  }

  private void assertErrorDetailsPopulated() {
    // Expects the error details of the dispatched work assignment to read "ABORTED_BY_OPERATOR:
    // Aborted By Test", built from the problem code and detail that getParam puts into every input
    // map.
    assertWaErrorDetails(_ascWaGkey, "ABORTED_BY_OPERATOR" + ": " + PROBLEM_DESCRIPTION);
  }

  // --------------------------------------------------------------------------------------
  // --------------------------------------------------------------------------------------
  // MEMBER DATA SECTION and SUPPORTING CLASS
  // --------------------------------------------------------------------------------------
  // --------------------------------------------------------------------------------------

  private static final Logger LOGGER = Logger.getLogger(AscAbortSaTestSuite.class);

  private static final String YARD_MODEL_CODE = "40292";
  private static final String STOWAGE_BLOCK = "01ASC";
  private static final String WS_TZ = "01WS";
  private static final String LS_TZ = "01LS";

  private static final String ASC_SHORT_NAME = "ASC01";
  /**
   * Static so that a single ASC Che, created by createTestEntities, is reused by every test
   * instance until _recreateBlocks forces a rebuild.
   */
  private static Serializable _ascCheGkey;
  /**
   * Set by createTestEntities, and reassigned where a test dispatches its own work assignment.
   * assertErrorDetailsPopulated reads it.
   */
  private Long _ascWaGkey;
  /**
   * Consumed and reset by createTestEntities. Setting it before setup rebuilds the ASC block and
   * Che for that test; setting it later affects the next setup.
   */
  private boolean _recreateBlocks;

  private static final String PROBLEM_DESCRIPTION = "Aborted By Test";
  private static final String EXPECTED_WA_ERROR_DETAILS = "ABORTED_BY_OPERATOR" + ": " + PROBLEM_DESCRIPTION;

  /**
   * Utility for test abort data
   */
  private static class AscAbortTestData {

    /**
     * Each factory below differs only in its origin and destination slots. All of them go through
     * getBasicData, so the unit id is the default unit id at the moment of the call.
     */
    static BasicIntraBlockJobTestData getIntraBlockTestData() {
      BasicIntraBlockJobTestData testData = getBasicData();
      testData.setOrigin("010081.1");
      testData.setDestination("010181.1");
      return testData;
    }

    static BasicIntraBlockJobTestData getMoveFromWstpTestData() {
      BasicIntraBlockJobTestData testData = getBasicData();
      testData.setOrigin("010421.1");
      testData.setDestination("010181.1");
      return testData;
    }

    static BasicIntraBlockJobTestData getMoveToWstpTestData() {
      BasicIntraBlockJobTestData testData = getBasicData();
      testData.setOrigin("010181.1");
      testData.setDestination("010421.1");
      return testData;
    }

    static BasicIntraBlockJobTestData getMoveFromLstpTestData() {
      BasicIntraBlockJobTestData testData = getBasicData();
      testData.setOrigin("010081.1");
      testData.setDestination("010364.1");
      return testData;
    }


    static BasicIntraBlockJobTestData getMoveToLstpTestData() {
      BasicIntraBlockJobTestData testData = getBasicData();
      testData.setOrigin("010364.1");
      testData.setDestination("010021.1");
      return testData;
    }

    /**
     * Takes the unit id from the current default, so tests that call setDefaultUnitId must do so
     * before building the data. The carry Che is named ASC01.
     */
    private static BasicIntraBlockJobTestData getBasicData() {
      BasicIntraBlockJobTestData testData = new BasicIntraBlockJobTestData();
      testData.setUnitId(BasicIntraBlockJobTestData.getDefaultUnitId());
      testData.setCarryCheName("ASC01");
      return testData;
    }

    /**
     * Builds TLS intra-block data for the ASC block and WS transfer zone, moving from 010424.1 to
     * 010184.1.
     */
    static TlsIntrablockJobTestData setUpInboundMoveFromWSTP() {
      TlsIntrablockJobTestData data = TlsIntrablockJobTestData.getTestData();
      data.setAscBlock("01ASC");
      data.setWsBlockTz("01WS");
      data.setOrigin("010424.1");
      data.setDestination("010184.1");
      return data;
    }
  }

  /**
   * Tests if an ecEvent is recorded with the fields : type,carryCheName
   *
   * @param inCheName
   * @param inEcEventType
   * @param inExists
   */
  @Override
  protected void assertEcEvent(String inCheName, String inEcEventType, boolean inExists) {
    // Opens a session around the base check. The four extra criteria are passed as null, so only
    // the Che name, event type and existence are checked.
    startHibernateAtYard1111();
    assertEcEvent(inCheName, inEcEventType, null, null, null, null, inExists);
    endHibernate();
  }

  /**
   * update workinstruction's to position
   *
   * @param inPosition
   * @throws BizViolation
   */
  private void updateWorkIstructionPosition(@NotNull BasicIntraBlockJobTestData inTestData,
                                            @NotNull String inPosition)
      throws BizViolation {
    // Builds a 20-foot yard position for the given slot, sets it as the carry work instruction's
    // position and saves the work instruction inside its own session.
    sessionForYard1111().invokeRunnable(() -> {

      LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), inPosition,
                                                       null, EquipBasicLengthEnum.BASIC20, true);
      assertNotNull(pos);
      WorkInstruction ascWi = inTestData.getCarryWi();
      assertNotNull(ascWi);
      ascWi.updateWiPosition(pos);
      HibernateApi.getInstance().save(ascWi);
    }).throwIfError();
  }

  /**
   * assert service events
   *
   * @param inEventEnum
   * @param inEventDescription
   * @param inExpectCreated
   */
  private void assertServiceEventCreated(EventEnum inEventEnum, @NotNull String inEventDescription, boolean inExpectCreated) {
    sessionForYard1111().invokeRunnable(() -> {
      EventType eventType = EventType.findEventType(inEventEnum.getId());
      assertNotNull(eventType);

      // Looks for a single EcAlarm-description field change whose new value starts with the given
      // text and whose event has the given type. The result must be present or absent according to
      // inExpectCreated.
      DomainQuery dq = QueryUtils.createDomainQuery(EventFieldChange.class.getSimpleName()).
          addDqPredicate(PredicateFactory.eq(ServicesField.EVNTFC_METAFIELD_ID, ArgoField.ECALARM_DESCRIPTION.getFieldId())).
          addDqPredicate(PredicateFactory.like(ServicesField.EVNTFC_NEW_VAL, inEventDescription + '%')).
          addDqPredicate(PredicateFactory.eq(ServicesCompoundField.EVNTFC_EVENT_TYPE, eventType.getPrimaryKey()));

      EventFieldChange eventFc = (EventFieldChange) _hibernateApi.getUniqueEntityByDomainQuery(dq);
      if (inExpectCreated) {
        assertNotNull(eventFc);
      } else {
        assertNull(eventFc);
      }
    }).throwIfError();
  }

  /**
   * Assert decking history record
   *
   * @param inTestData
   * @param inDeckingType
   */
  private void assertDeckingHistoryCreated(@NotNull BasicIntraBlockJobTestData inTestData,
                                           @NotNull DeckingTypeEnum inDeckingType) {
    // Reads the carry work instruction in a new session. It checks that a decking history record
    // of the given type exists for the unit yard visit at that work instruction's to-position.
    sessionForYard1111().invokeRunnable(() -> {
      WorkInstruction wi = inTestData.getCarryWi();
      assertNotNull(wi);
      assertNotNull(wi.getWiToPosition());
      DeckingTestUtils.assertDeckingHistoryRecordCreated(inTestData.getUyvGkey(), inDeckingType.getKey(), wi.getWiToPosition());
    }).throwIfError();
  }

  /**
   * Always sets the fixed problem code, problem detail and crane abort code. The abort type,
   * possibly null, is stored through a raw Map view. With a null inSetTime, the set-time key is
   * present with a null value.
   */
  public static Map<MetafieldId, Serializable> getParam(Serializable inWaGkey, WaAbortTypeEnum inAbortTypeEnum, Date inLiftTime, Date inSetTime) {
    Map<MetafieldId, Serializable> params = new HashMap<>();
    params.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);
    params.put(EciBizMetafield.ECI_LIFT_TIME, inLiftTime);
    params.put(EciBizMetafield.ECI_SET_TIME, inSetTime);
    params.put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "ABORTED_BY_OPERATOR");
    params.put(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, PROBLEM_DESCRIPTION);
    ((Map) params).put(EciBizMetafield.ECI_ABORT_TYPE, inAbortTypeEnum);
    params.put(EciBizMetafield.ECI_CRANE_ABORT_CODE, "999");
    return params;
  }
}
