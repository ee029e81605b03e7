/*
 * Shared fixture for tests in which an AGV carries containers laden from the 88 ASC block to the
 * 99 ASC block. setUp lays out the three ASC blocks, their cranes and straddle transfer zones once
 * per instance, then purges the test units, moves and AHTs and resets the container orientations
 * before every test. The delivery helpers replay the AGV and ASC task events in operational order
 * across several committed sessions: AGV travel to ASC88, pickup, ASC88 transfer, laden dispatch,
 * retargeting of the move, optional ASC99 assignment, and arrival at the drop. Gkeys are carried
 * between sessions and objects are rehydrated in each one.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This base TestCase contains some common useful methods for testing use-cases involving AGV.
 */
public abstract class BaseAgvLadenToAscTaskHandlerTestCase extends BaseMockEciControlTestCase {


  // The yard layout is only initialized once across all tests
  private boolean _yardLayoutInitialised;

  /**
   * Carry position and door direction for the first and second twin. setupAgvToDeliverTwins reads
   * these when it creates the yard-put EC events, and setUp resets them every test.
   */
  private CarryPositionEnum _carryPositionEnum1;
  private DoorDirectionEnum _doorDirectionEnum1;
  private CarryPositionEnum _carryPositionEnum2;
  private DoorDirectionEnum _doorDirectionEnum2;

  /**
   * Crane gkeys: ASC88 is the fetch crane at the origin block and ASC99 the put crane at the
   * destination. The ASC77 crane key is not kept.
   */
  protected Serializable _asc88Gkey;
  protected Serializable _asc99Gkey;
  /**
   * Abstract bin gkeys of the 99 and 77 WS straddle blocks, kept for subclasses. No 88WS key is
   * stored.
   */
  protected Serializable _ws99BlockGkey;
  protected Serializable _ws77BlockGkey;

  protected static final String ASC_77 = "ASC77";
  protected static final String ASC_88 = "ASC88";
  protected static final String ASC_99 = "ASC99";

  // ASC block names
  protected static final String BLOCK_99 = "99ASC";
  protected static final String BLOCK_88 = "88ASC";
  protected static final String BLOCK_77 = "77ASC";

  // WS block names
  protected static final String WS_99 = "99WS";
  protected static final String WS_88 = "88WS";
  protected static final String WS_77 = "77WS";

  /**
   * Unit ids that purgeData removes before each test, so a test can recreate them without clashing
   * with leftovers.
   */
  protected static final String TEST1230741 = "TEST1230741";
  protected static final String TEST1230742 = "TEST1230742";
  protected static final String TEST1230743 = "TEST1230743";

  // Rack yard block
  protected static final boolean RACK = true;
  // Direct interchange bays
  protected static final boolean DIRECT_INTERCHANGE = false;
  /**
   * Readable values for the inArriveAgvAtDestination argument of setupAgvToDeliverSingle.
   */
  protected static final boolean ARRIVE_AGV_AT_DESTINATION = true;
  protected static final boolean AGV_ENROUTE_TO_DESTINATION = false;


  public BaseAgvLadenToAscTaskHandlerTestCase(String inS) {
    super(inS);
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // The flag is set only at the end of setupBlocksAndChe, so if layout throws partway, the next
    // setUp on this instance tries again.
    if (!_yardLayoutInitialised) {
      // Yard blocks and cranes won't change between tests, so only needs to be initialized once
      setupBlocksAndChe();
    }
    // Purge test units, moves and AHTs before each test
    purgeData();
    // Defaults: first twin aft with door forward, second twin forward with door forward. A
    // subclass can override these by calling initUnitOrientationOnAgv after super.setUp().
    initUnitOrientationOnAgv(CarryPositionEnum.AFT, DoorDirectionEnum.FWD, CarryPositionEnum.FWD, DoorDirectionEnum.FWD);
  }

  @Override
  protected void tearDown() throws Exception {
    super.tearDown();
  }

  private void setupBlocksAndChe() throws BizViolation {
    changeModelForYard1111("1230743");

    startHibernateAtYard1111();
    // Each ASC block gets its crane first, because its straddle transfer zone is then tied to that
    // crane.
    Che che88 = ControlTestUtils.initAscBlockAndChe(BLOCK_88, null, null, ASC_88);
    _asc88Gkey = che88.getPrimaryKey();
    Che che99 = ControlTestUtils.initAscBlockAndChe(BLOCK_99, null, null, ASC_99);
    _asc99Gkey = che99.getPrimaryKey();
    Che che77 = ControlTestUtils.initAscBlockAndChe(BLOCK_77, null, null, ASC_77);

    // Transfer zones are set up as straddle blocks
    ControlTestUtils.setupWsTzAsStraddle(BLOCK_88, WS_88, che88);

    StackBlock wsBlock99 = ControlTestUtils.setupWsTzAsStraddle(BLOCK_99, WS_99, che99);
    _ws99BlockGkey = wsBlock99.getAbnGkey();

    StackBlock wsBlock77 = ControlTestUtils.setupWsTzAsStraddle(BLOCK_77, WS_77, che77);
    _ws77BlockGkey = wsBlock77.getAbnGkey();

    // The yard is laid out only after all blocks and transfer zones exist, all within one session.
    ControlTestUtils.layoutYard();

    endHibernate();

    _yardLayoutInitialised = true;
  }

  private void purgeData() {
    // Everything is purged in a single session, so the purge is committed before the test creates
    // its own data.
    startHibernateAtYard1111();
    ControlTestUtils.purgeUnit(TEST1230741);
    ControlTestUtils.purgeUnit(TEST1230742);
    ControlTestUtils.purgeUnit(TEST1230743);
    ControlTestUtils.purgeMovesAndHistory();
    ControlTestUtils.purgeAllAhts();
    endHibernate();
  }

  protected void occupyRackWithContainerAtWs99(Serializable inRackBinGkey, boolean inCompleteTransfer) throws BizViolation {
    // --------------------------------------------------------------
    // Plan the test container
    // --------------------------------------------------------------
    // Create a plan to move the test container from ws99 to 88
    startHibernateAtYard1111();
    AbstractBin rackBin = YardStack.hydrate(inRackBinGkey);
    // Creates TEST1230743 in block 99 and plans its yard move to block 88. A transfer plan
    // targeting the rack bin at tier 1 is then derived from that move.
    WorkInstruction wi45G1TransferWi_99_to_88 = planYardMove(TEST1230743, "2000", "990361.1", "880361.1");
    LocPosition rackPosition = LocPosition.createYardPosition(getYrd1111(), rackBin, "", EquipBasicLengthEnum.BASIC20, 1L);
    // Create plan to transfer the container from ws99 to rack
    WorkInstruction wiRackYardMove = TransferZoneWorkInstructionProvider.createTransferPlanForWi(wi45G1TransferWi_99_to_88, ControlTestUtils.findOrCreateTransferQueue(), rackPosition, true);
    // The plan is committed before the ASC events run, and the next session rehydrates the
    // transfer WI by its key.
    endHibernate();
    // --------------------------------------------------------------
    // Move the test container
    // --------------------------------------------------------------

    startHibernateAtYard1111();
    Che asc = Che.hydrate(_asc99Gkey);
    // With inCompleteTransfer false, ASC99 only lifts the container, leaving the rack transfer in
    // progress.
    completeAscTransfer(asc, WorkInstruction.hydrate(wiRackYardMove.getPrimaryKey()), inCompleteTransfer);
    endHibernate();
  }

  protected WorkInstruction planYardMove(String inUnitId, String inEqTypeId, String inOrigin, String inDestination) throws BizViolation {
    UnitYardVisit uyv = ControlTestUtils.createUnitInYard(inUnitId, inEqTypeId, inOrigin);
    return ControlTestUtils.planUnitYardMove(uyv, inDestination);
  }

  protected void setupAgvToDeliverSingle(Serializable inIbMoveGkey, Long inDestTpBinGkey, boolean inDispatchAscAtDest, boolean inArriveAgvAtDestination) throws BizViolation {
    // Holders carry gkeys out of the lambdas, because local variables captured by a lambda must be
    // effectively final. Each invokeRunnable is its own session, and throwIfError surfaces any
    // failure.
    AtomicLong agvGkey = new AtomicLong();
    sessionForYard1111().invokeRunnable(() -> {
      AgvTasks agvTasks = (AgvTasks) Roastery.getBean("agvTasks");
      // Create AGV24 and position it at the 88WS transfer zone
      Che agv = ControlTestUtils.initAgvChe("AGV24");
      agvGkey.set(agv.getCheGkey());
      // AGV24 is marked with FULL lift status and placed at the 88WS transfer zone before it is
      // given its receive assignment.
      agv.setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);
      AgvTestUtils.positionAhtAtTz(agv, WS_88);
    }).throwIfError();

    sessionForYard1111().invokeRunnable(() -> {
      AgvTasks agvTasks = (AgvTasks) Roastery.getBean("agvTasks");
      WorkInstruction interBlockMove = WorkInstruction.hydrate(inIbMoveGkey);
      Che agv = Che.hydrate(agvGkey.get());

      // The AGV receives the inter-block move. The container is fetched by ASC88 completing the
      // move's previous WI, and only after that landing is the AGV reported loaded.
      WorkAssignment receiveWa = ControlTestUtils.findOrCreateWorkAssignment(agv, interBlockMove, WaMovePurposeEnum.ITV_RECEIVE);
      arriveAgvAtAscToCollect(receiveWa);
      completeAscTransfer(Che.hydrate(_asc88Gkey), interBlockMove.getPreviousWorkInstruction(), true);
      agvTasks.processAhtLoadedAtAsc(receiveWa, new Date());
    }).throwIfError();

    AtomicLong deliverWaGkey = new AtomicLong();
    sessionForYard1111().invokeRunnable(() -> {
      Che agv = Che.hydrate(agvGkey.get());
      // After the load is committed, the dispatcher must produce a laden delivery assignment for
      // the AGV. Its gkey is kept for the arrival step.
      WorkAssignment itvDeliverWa = getControlDispatcher().attemptLadenItvDispatch(agv);
      assertNotNull(itvDeliverWa);
      deliverWaGkey.set(itvDeliverWa.getWorkassignmentGkey());
    }).throwIfError();

    sessionForYard1111().invokeRunnable(() -> {
      // AGV will travel with ITV back to destination
      WorkInstruction interBlockMove = WorkInstruction.hydrate(inIbMoveGkey);
      // Note: a fixed EquipBasicLengthEnum.BASIC40 length is used for the destination position
      updateWiPosition(interBlockMove, YardStack.hydrate(inDestTpBinGkey), EquipBasicLengthEnum.BASIC40);
      if (inDispatchAscAtDest) {
        Che putChe = Che.hydrate(_asc99Gkey);
        ControlTestUtils.findOrCreateWorkAssignment(putChe, interBlockMove.getNextWorkInstruction(), WaMovePurposeEnum.TRANSFER_IN);
      }
    }).throwIfError();

    // When this is false, the AGV stays en route with its delivery assignment dispatched.
    if (inArriveAgvAtDestination) {
      sessionForYard1111().invokeRunnable(() -> {
        // AGV will travel with ITV back to destination
        WorkInstruction interBlockMove = WorkInstruction.hydrate(inIbMoveGkey);
        // The arrival position is the move's to-position as updated above.
        arriveAgvAtAscToDrop(WorkAssignment.hydrate(deliverWaGkey.get()), new EciPosition(getTestUserContextAtYrd1111(), interBlockMove.getWiToPosition()));
      }).throwIfError();
    }
  }

  /**
   * Twin version of the single delivery using AGV27, driven with explicit start and end session
   * calls. The plans are twinned in their own session, and each later session rehydrates move1,
   * move2 and the AGV by key.
   */
  protected void setupAgvToDeliverTwins(Serializable inInterBlockMoveKey1, Serializable inInterBlockMoveKey2, Serializable inTp1BinGkey, Serializable inTp2BinGkey, boolean inDispatchAscAtDest) throws BizViolation {
    startHibernateAtYard1111();
    AgvTasks agvTasks = (AgvTasks) Roastery.getBean("agvTasks");
    // Create AGV27 and position it at the 88WS transfer zone
    Che agvKrk = ControlTestUtils.initAgvChe("AGV27");
    agvKrk.setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);
    AgvTestUtils.positionAhtAtTz(agvKrk, WS_88);
    WorkInstruction move1 = WorkInstruction.hydrate(inInterBlockMoveKey1);
    WorkInstruction move2 = WorkInstruction.hydrate(inInterBlockMoveKey2);
    ControlTestUtils.twinUpPlans(move1, move2);
    endHibernate();
    startHibernateAtYard1111();
    move1 = WorkInstruction.hydrate(inInterBlockMoveKey1);
    move2 = WorkInstruction.hydrate(inInterBlockMoveKey2);
    agvKrk = Che.hydrate(agvKrk.getPrimaryKey());
    Che fetchChe = Che.hydrate(_asc88Gkey);
    // A single receive assignment is created from move1 and covers the twinned pair. ASC88 then
    // completes both previous WIs before the load event.
    WorkAssignment receiveWa = ControlTestUtils.findOrCreateWorkAssignmentForTwinnedWi(agvKrk, move1);
    arriveAgvAtAscToCollect(receiveWa);
    completeAscTransfer(fetchChe, move1.getPreviousWorkInstruction(), true);
    completeAscTransfer(fetchChe, move2.getPreviousWorkInstruction(), true);
    agvTasks.processAhtLoadedAtAsc(receiveWa, new Date());
    // Orientation EC events for each unit, using the fields set by initUnitOrientationOnAgv.
    ControlTestUtils.createEcEventForYardPutToAgv(agvKrk, move1.getPrimaryEqId(), _carryPositionEnum1, _doorDirectionEnum1);
    ControlTestUtils.createEcEventForYardPutToAgv(agvKrk, move2.getPrimaryEqId(), _carryPositionEnum2, _doorDirectionEnum2);
    endHibernate();

    startHibernateAtYard1111();
    agvKrk = Che.hydrate(agvKrk.getPrimaryKey());
    WorkAssignment itvDeliverWa = getControlDispatcher().attemptLadenItvDispatch(agvKrk);
    assertNotNull(itvDeliverWa);
    endHibernate();

    // AGV will travel with ITV back to destination
    startHibernateAtYard1111();
    // Note: a fixed EquipBasicLengthEnum.BASIC20 length is used for the destination positions
    YardStack tp1 = YardStack.hydrate(inTp1BinGkey);
    move1 = WorkInstruction.hydrate(inInterBlockMoveKey1);
    // Both twins are retargeted with a 20-foot length, unlike the 40-foot length used for the
    // single.
    updateWiPosition(move1, tp1, EquipBasicLengthEnum.BASIC20);
    move2 = WorkInstruction.hydrate(inInterBlockMoveKey2);
    YardStack tp2 = YardStack.hydrate(inTp2BinGkey);
    updateWiPosition(move2, tp2, EquipBasicLengthEnum.BASIC20);
    if (inDispatchAscAtDest) {
      Che putChe = Che.hydrate(_asc99Gkey);
      // Only move1's next WI gets an ASC99 TRANSFER_IN assignment.
      ControlTestUtils.findOrCreateWorkAssignment(putChe, move1.getNextWorkInstruction(), WaMovePurposeEnum.TRANSFER_IN);
    }
    endHibernate();

    startHibernateAtYard1111();
    move1 = WorkInstruction.hydrate(inInterBlockMoveKey1);
    // Arrival is unconditional here, and it happens at move1's to-position.
    arriveAgvAtAscToDrop(WorkAssignment.hydrate(itvDeliverWa.getPrimaryKey()), new EciPosition(getTestUserContextAtYrd1111(), move1.getWiToPosition()));
    endHibernate();
  }

  protected void updateWiPosition(WorkInstruction inWi, AbstractBin inBin, EquipBasicLengthEnum inLengthEnum) {
    // A null bin leaves the WI unchanged. Otherwise the WI moves to tier 1 of the bin with the
    // given length.
    if (inBin != null) {
      LocPosition position = LocPosition.createYardPosition(getYrd1111(), inBin, "", inLengthEnum, 1L);
      // Move WI to the new position
      inWi.updatePosition(position);
    }
  }

  private static void arriveAgvAtAscToDrop(WorkAssignment inDeliverWa, EciPosition inArrivalPos) throws BizViolation {
    AgvTasks agvTasks = (AgvTasks) Roastery.getBean("agvTasks");
    // Travel, exit from origin, then arrival at the ASC to unload. The events are issued in the
    // order a real drive reports them, on the same delivery assignment.
    agvTasks.processAhtTravelToAscToUnload(inDeliverWa, new Date());
    agvTasks.processAhtExitedOrigin(inDeliverWa, new Date());
    agvTasks.processAhtAtAscToUnload(inDeliverWa, inArrivalPos, new Date(), null, null, null, null);
  }

  protected void arriveAgvAtAscToCollect(WorkAssignment inReceiveWa) throws BizViolation {
    AgvTasks agvTasks = (AgvTasks) Roastery.getBean("agvTasks");
    // The same three-step order as the drop, on the receive assignment, ending with arrival at the
    // ASC to load.
    agvTasks.processAhtTravelToAscToLoad(inReceiveWa, new Date());
    agvTasks.processAhtExitedOrigin(inReceiveWa, new Date());
    agvTasks.processAhtAtAscToLoad(inReceiveWa, null, new Date());
  }

  protected void completeAscTransfer(Che inAsc, WorkInstruction inTransferWi, boolean inCompleteTransfer) throws BizViolation {
    AscTasks ascTasks = (AscTasks) Roastery.getBean("ascTasks");
    // Finds or creates the crane's TRANSFER_OUT assignment for the WI, and always reports the
    // lift.
    WorkAssignment ascObWa = ControlTestUtils.findOrCreateWorkAssignment(inAsc, inTransferWi, WaMovePurposeEnum.TRANSFER_OUT);
    ascTasks.processAscContainerLifted(ascObWa, null, null, new Date());
    if (inCompleteTransfer) {
      // Only a full transfer goes on to laden at the TZ, landing and order completion. Otherwise
      // the container stays lifted.
      ascTasks.processAscAtTzLaden(ascObWa, new Date());
      ascTasks.processAscContainerLanded(ascObWa, null, new Date());
      ascTasks.processAscOrderCompleted(ascObWa, new Date());
    }
  }

  protected void initUnitOrientationOnAgv(CarryPositionEnum inCarryPosition1, DoorDirectionEnum inDoorDirection1, CarryPositionEnum inCarryPosition2, DoorDirectionEnum inDoorDirection2) {
    // Stored values are read only by setupAgvToDeliverTwins.
    _carryPositionEnum1 = inCarryPosition1;
    _doorDirectionEnum1 = inDoorDirection1;
    _carryPositionEnum2 = inCarryPosition2;
    _doorDirectionEnum2 = inDoorDirection2;
  }
}
