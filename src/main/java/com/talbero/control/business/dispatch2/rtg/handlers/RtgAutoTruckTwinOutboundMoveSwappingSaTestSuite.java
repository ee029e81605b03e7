package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.atoms.CheSwapStatusEnum;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.yard.testharness.YardModel;

import org.apache.log4j.Level;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * Specific case of swapping twin truck outbound moves in RTG automated yards.
 * <p>
 * Test scenarios covered:
 * <ul>
 *   <li><b>Success scenarios:</b> the truck already at the transfer point takes over the twin moves of the truck
 *   still in transit</li>
 *   <li><b>Not success scenarios:</b> no swap happens when slots on carriage, rows or blocks do not match</li>
 * </ul>
 */
@RunWith(Parameterized.class)
public class RtgAutoTruckTwinOutboundMoveSwappingSaTestSuite extends BaseRtgAutoTruckSwapTestCase {

  /**
   * A builder already present in _modelBuilder is kept. Only a null field causes the three-block
   * lane A layout to be created, so rows, moves and the crane are added to whichever builder is
   * current.
   */
  @Before
  public void setup() {
    if (_modelBuilder == null) {
      _modelBuilder = RtgModelFactory.newBuilderForLaneAWithThreeBlocks();
    }
    YardModel yardModel = _modelBuilder.yard();
    // Rows 1 to 10 of T1 and T2 allow the parameterized _wiMoveKind. The twin setups below use
    // rows 1 and 3, so both fall inside this range.
    yardModel.withMoveKindAllowed(yardModel.rows("T1", 1, 10), new WiMoveKindEnum[]{_wiMoveKind});
    yardModel.withMoveKindAllowed(yardModel.rows("T2", 1, 10), new WiMoveKindEnum[]{_wiMoveKind});
    yardModel.useUniqueBinCodeForThisTestSuite();
    // One crane covers the entire lane, so rows 1 and 3 in either block are served by the same
    // RTG.
    _modelBuilder.createCrane().coveringEntireLane();
  }

  /**
   * These levels keep the dispatch, swap and handler decisions in the log, so a failed swap
   * assertion can be traced.
   */
  @Before
  public void configureLoggers() {
    _loggers.setLevel("com.talbero.control.business.dispatchRequest", Level.DEBUG);
    _loggers.setLevel("com.talbero.control.business.swap.itvatyc", Level.ALL);
    _loggers.setLevel("com.talbero.control.business.dispatch2.rtg.handlers", Level.DEBUG);
  }

  // ==================== Success Scenarios: Swap SHOULD Occur ====================

  /**
   * SCENARIO: RTG: RE twin loading from same row and one move to carriage.
   * EXPECTED: truckNow swap truckLater's twins outbound move.
   * <p>
   * Initial State:
   * - truckNow, at site
   * - truckLater, at TP
   * <p>
   * 1. truckNow/truckLater[ROW 1]
   * 2. truckLater/truckNow[ROW 1]
   * <p>
   * Move sequence:
   * truckNow.1st[ROW 1]
   * -truckLater
   * truckNow.2nd[ROW 1]
   */
  @Test
  public void testSwapTwinsWithSameSlotOnCarriageFromSameRow() {
    // Both moves of the in-transit truck are written as RTG move entities because their gkeys are
    // needed later to reorder the sequence. The last two arguments are the carriage slots: "1","3"
    // here, and the no-swap tests reverse them.
    RtgModelBuilder.RtgMoveBuilder twin1Move1 = setupTwinsWithTruckInTransitFromRows(1, 1, "1", "3").writeRtgMoveEntity();// twin1Load1
    RtgModelBuilder.RtgMoveBuilder twin1Move2 = _modelBuilder.lastMove().writeRtgMoveEntity();// twin1Load2
    RtgModelBuilder.RtgMoveBuilder twin2Move1 = setupTwinsWithTruckAtTpFromRows(1, 1, "1", "3");// twin2Load1
    // truckLater, the truck at the TP, is the expected swap candidate. The asserts below check
    // that it ends up carrying twin1's work instructions.
    _candidateTruck = twin2Move1.getTruck();// truckLater

    // Models must be written before the WA status updates, which work on the persisted carry WA
    // gkeys.
    harness().writeModels(getDefaultConfig(), new N4SetupModel[]{_modelBuilder});
    updateWaStatus(twin1Move1.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
    updateWaStatus(twin2Move1.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
    updateTwinsItvWiDispatchOrder();

    // Exactly one successful request is expected, and it is for twin1's first container. By the
    // time it is returned, the two trucks must already have exchanged their carry WIs and a
    // COMPLETE swap record must exist.
    IDispatchRequest dispatchRequest1 = runRtgDispatcher().getOnlySuccessfulDispatchRequest();
    Assert.assertEquals(twin1Move1.getUfvGkey(), dispatchRequest1.getUfvGkey());
    assertWiCarryChe(twin1Move1.getCarryWiGkey(), _candidateTruck.getTruckName());
    assertWiCarryChe(twin1Move2.getCarryWiGkey(), _candidateTruck.getTruckName());
    // The swap is a full exchange: truckLater's own first move passes to the truck originally
    // holding twin1.
    assertWiCarryChe(twin2Move1.getCarryWiGkey(), twin1Move1.getTruckName());
    assertCheSwapRecordStatus(twin1Move1.getCarryWiGkey(), CheSwapStatusEnum.COMPLETE);

    execute(dispatchRequest1.getWaGkey()).complete();
    // Sequences 0 and 1 make twin1's second container the next move for the RTG after the first
    // completes.
    updateRtgMoveSequence(twin1Move1.getRtgMoveGkey(), 0L);
    updateRtgMoveSequence(twin1Move2.getRtgMoveGkey(), 1L);

    IDispatchRequest dispatchRequest2 = runRtgDispatcher().getOnlySuccessfulDispatchRequest();
    Assert.assertEquals(twin1Move2.getUfvGkey(), dispatchRequest2.getUfvGkey());
    assertWiCarryChe(twin1Move2.getCarryWiGkey(), _candidateTruck.getTruckName());

    execute(dispatchRequest2.getWaGkey()).complete();
    // twin2Move1's truck key is truckLater. After the swap it holds both of twin1's containers, so
    // the laden dispatch is expected for it.
    completeItvWaUsingAhtTask(twin2Move1.getCarryWaGKey());
    assertLadenItvDispatchSuccessful(twin2Move1.getTruckGKey());
  }

  /**
   * SCENARIO: RTG: RE twin loading from two different blocks in the same lane
   * and one move to carriage (slotA) (Diff Rows One move to slotA [RS 1]).
   * EXPECTED: truckNow swap truckLater's twins outbound move: 2nd Move truckNow assigned next to first complete.
   * <p>
   * Initial State:
   * - truckNow, at site
   * - truckLater, at TP
   * <p>
   * 1. truckNow/truckLater[ROW 1/3]
   * 2. truckLater/truckNow[ROW 1/3]
   * <p>
   * Move sequence:
   * truckNow.1st[ROW 1]
   * -truckLater
   * truckNow.2nd[ROW 3]
   */
  @Test
  public void testSwapTwinsWithSameSlotOnCarriageFromDiffBlocks1313() {
    RtgModelBuilder.RtgMoveBuilder twin1Move1 = setupTwinsWithTruckInTransitFromRows(1, 3, "1", "3").writeRtgMoveEntity();// twin1Load1
    RtgModelBuilder.RtgMoveBuilder twin1Move2 = _modelBuilder.lastMove().writeRtgMoveEntity();// twin1Load2
    RtgModelBuilder.RtgMoveBuilder twin2Move1 = setupTwinsWithTruckAtTpFromDiffBlocks(1, 3, "1", "3");// twin2Load1
    RtgModelBuilder.RtgMoveBuilder twin2Move2 = _modelBuilder.lastMove();// twin2Load2
    _candidateTruck = twin2Move1.getTruck();// truckLater

    harness().writeModels(getDefaultConfig(), new N4SetupModel[]{_modelBuilder});
    updateWaStatus(twin1Move1.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
    updateWaStatus(twin2Move1.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
    updateTwinsItvWiDispatchOrder();
    // Undispatching both second moves leaves only the first moves for the first dispatch run.
    // Their truck is therefore checked as intended CHE, not carry CHE.
    undispatchCarryWi(twin1Move2.getCarryWiGkey());
    undispatchCarryWi(twin2Move2.getCarryWiGkey());

    IDispatchRequest dispatchRequest1 = runRtgDispatcher().getOnlySuccessfulDispatchRequest();
    Assert.assertEquals(twin1Move1.getUfvGkey(), dispatchRequest1.getUfvGkey());
    assertWiCarryChe(twin1Move1.getCarryWiGkey(), _candidateTruck.getTruckName());
    assertIntendedChe(twin1Move2.getCarryWiGkey(), _candidateTruck.getTruckName());
    assertWiCarryChe(twin2Move1.getCarryWiGkey(), twin1Move1.getTruckName());
    assertIntendedChe(twin2Move2.getCarryWiGkey(), twin1Move1.getTruckName());
    assertCheSwapRecordStatus(twin1Move1.getCarryWiGkey(), CheSwapStatusEnum.COMPLETE);

    execute(dispatchRequest1.getWaGkey()).complete();
    completeItvWaUsingAhtTask(twin2Move1.getCarryWaGKey());
    // The returned WA gkey is the candidate truck's next leg. It is accepted, then completed,
    // further down.
    Long itvWaGkey2 = assertLadenItvDispatchSuccessful(twin2Move1.getTruckGKey());
    assertWiCarryChe(twin1Move2.getCarryWiGkey(), _candidateTruck.getTruckName());
    //   wait for move 1 of truck 2 to complete
    updateWaStatus(itvWaGkey2, WaStatusEnum.ACCEPTED);
    // Until the truck is placed at the second move's transfer zone, every dispatch attempt must
    // fail.
    runRtgDispatcher().assertAllFailed();
    //   assign twin 2 move 2 - next to move 1 - 2nd move of truck 1
    updateItvPosition(twin2Move1.getTruckGKey(), twin1Move2.getTransferZoneCoordinate());

    // Here the resequencing happens after the failed run. The different-rows variant does it
    // before completing the first move, and both orders must lead to the same second dispatch.
    updateRtgMoveSequence(twin1Move1.getRtgMoveGkey(), 0L);
    updateRtgMoveSequence(twin1Move2.getRtgMoveGkey(), 1L);
    IDispatchRequest dispatchRequest2 = runRtgDispatcher().getOnlySuccessfulDispatchRequest();
    Assert.assertEquals(twin1Move2.getUfvGkey(), dispatchRequest2.getUfvGkey());
    assertWiCarryChe(twin1Move2.getCarryWiGkey(), _candidateTruck.getTruckName());

    execute(dispatchRequest2.getWaGkey()).complete();
    // The leg completed now is the WA returned by the laden dispatch, not the original carry WA.
    completeItvWaUsingAhtTask(itvWaGkey2);
    assertLadenItvDispatchSuccessful(twin2Move1.getTruckGKey());
  }

  /**
   * SCENARIO: RTG: RE twin loading from two different rows in the same lane
   * and one move to carriage (slotA) (Diff Rows One move to slotA [RS 1/3]).
   * EXPECTED: truckNow swap truckLater's twins outbound move: 2nd Move truckNow assigned next to first complete.
   * <p>
   * Initial State:
   * - truckNow, at site
   * - truckLater, at TP
   * <p>
   * 1. truckNow/truckLater[ROW 1/3]
   * 2. truckLater/truckNow[ROW 1/3]
   * <p>
   * Move sequence:
   * truckNow.1st[ROW 1]
   * -truckLater
   * truckNow.2nd[ROW 3]
   */
  @Test
  public void testSwapTwinsWithSameSlotOnCarriageFromDiffRows1313() {
    RtgModelBuilder.RtgMoveBuilder twin1Move1 = setupTwinsWithTruckInTransitFromRows(1, 3, "1", "3").writeRtgMoveEntity();// twin1Load1
    RtgModelBuilder.RtgMoveBuilder twin1Move2 = _modelBuilder.lastMove().writeRtgMoveEntity();// twin1Load2
    RtgModelBuilder.RtgMoveBuilder twin2Move1 = setupTwinsWithTruckAtTpFromRows(1, 3, "1", "3");// twin2Load1
    RtgModelBuilder.RtgMoveBuilder twin2Move2 = _modelBuilder.lastMove();// twin2Load2
    _candidateTruck = twin2Move1.getTruck();// truckLater

    harness().writeModels(getDefaultConfig(), new N4SetupModel[]{_modelBuilder});
    updateWaStatus(twin1Move1.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
    updateWaStatus(twin2Move1.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
    updateTwinsItvWiDispatchOrder();
    undispatchCarryWi(twin1Move2.getCarryWiGkey());
    undispatchCarryWi(twin2Move2.getCarryWiGkey());

    IDispatchRequest dispatchRequest1 = runRtgDispatcher().getOnlySuccessfulDispatchRequest();
    Assert.assertEquals(twin1Move1.getUfvGkey(), dispatchRequest1.getUfvGkey());
    assertWiCarryChe(twin1Move1.getCarryWiGkey(), _candidateTruck.getTruckName());
    assertIntendedChe(twin1Move2.getCarryWiGkey(), _candidateTruck.getTruckName());
    assertWiCarryChe(twin2Move1.getCarryWiGkey(), twin1Move1.getTruckName());
    assertIntendedChe(twin2Move2.getCarryWiGkey(), twin1Move1.getTruckName());
    assertCheSwapRecordStatus(twin1Move1.getCarryWiGkey(), CheSwapStatusEnum.COMPLETE);

    // Reordering before the first completion must not change which container the second dispatch
    // picks.
    updateRtgMoveSequence(twin1Move1.getRtgMoveGkey(), 0L);
    updateRtgMoveSequence(twin1Move2.getRtgMoveGkey(), 1L);
    execute(dispatchRequest1.getWaGkey()).complete();
    completeItvWaUsingAhtTask(twin2Move1.getCarryWaGKey());
    Long itvWaGkey2 = assertLadenItvDispatchSuccessful(twin2Move1.getTruckGKey());
    assertWiCarryChe(twin1Move2.getCarryWiGkey(), _candidateTruck.getTruckName());
    //   waiting for move 1 of truck 2 to complete
    updateWaStatus(itvWaGkey2, WaStatusEnum.ACCEPTED);
    runRtgDispatcher().assertAllFailed();
    //   assigning twin 2 move 2 - next to move 1 - 2nd move of truck 1
    updateItvPosition(twin2Move1.getTruckGKey(), twin1Move2.getTransferZoneCoordinate());

    IDispatchRequest dispatchRequest2 = runRtgDispatcher().getOnlySuccessfulDispatchRequest();
    Assert.assertEquals(twin1Move2.getUfvGkey(), dispatchRequest2.getUfvGkey());
    assertWiCarryChe(twin1Move2.getCarryWiGkey(), _candidateTruck.getTruckName());

    execute(dispatchRequest2.getWaGkey()).complete();
    completeItvWaUsingAhtTask(itvWaGkey2);
    assertLadenItvDispatchSuccessful(twin2Move1.getTruckGKey());
  }

  // ==================== Not Success Scenarios: Swap Should Not Occur ====================

  /**
   * SCENARIO: RTG: RE twin loading, truckNow from rows 1/3 and truckLater from row 1, same slots on carriage.
   * EXPECTED: fail truckLater swap -no more moves.
   * <p>
   * Initial State:
   * - truckNow, at site
   * - truckLater, at arrived
   */
  @Test
  public void testNoTwinsSwapWithSameSlotOnCarriageFromDiffRows1311() {
    // The truck at the TP loads both twins from row 1, while the in-transit truck needs rows 1 and
    // 3. The rows differ, so no swap may be offered.
    RtgModelBuilder.RtgMoveBuilder twin1Move1 = setupTwinsWithTruckInTransitFromRows(1, 3, "1", "3").writeRtgMoveEntity();// twin1Load1
    RtgModelBuilder.RtgMoveBuilder twin1Move2 = _modelBuilder.lastMove();// twin1Load2
    RtgModelBuilder.RtgMoveBuilder twin2Move1 = setupTwinsWithTruckAtTpFromRows(1, 1, "1", "3");// twin2Load1

    harness().writeModels(getDefaultConfig(), new N4SetupModel[]{_modelBuilder});
    updateWaStatus(twin1Move1.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
    updateWaStatus(twin2Move1.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
    updateTwinsItvWiDispatchOrder();
    // Only the in-transit truck's second move is undispatched; the other truck's second move keeps
    // its dispatch.
    undispatchCarryWi(twin1Move2.getCarryWiGkey());

    // This key means the in-transit truck is not close enough and no other truck was found. Any
    // accepted swap would turn this run into a success and fail the test.
    runRtgDispatcher().assertFailure(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND);
  }

  /**
   * SCENARIO: RTG: RE twin loading from same row with swapped slots on carriage.
   * EXPECTED: fail truckLater swap -no more moves.
   * <p>
   * Initial State:
   * - truckNow, at site
   * - truckLater, at arrived
   */
  @Test
  public void testNoTwinsSwapWithDiffSlotOnCarriageFromSameRow() {
    RtgModelBuilder.RtgMoveBuilder twin1Move1 = setupTwinsWithTruckInTransitFromRows(1, 1, "1", "3").writeRtgMoveEntity();// twin1Load1
    // Rows match the first success scenario and only the carriage slots are reversed ("3","1").
    // That difference alone must block the swap.
    RtgModelBuilder.RtgMoveBuilder twin2Move1 = setupTwinsWithTruckAtTpFromRows(1, 1, "3", "1");// twin2Load1

    harness().writeModels(getDefaultConfig(), new N4SetupModel[]{_modelBuilder});
    updateWaStatus(twin1Move1.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
    updateWaStatus(twin2Move1.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
    updateTwinsItvWiDispatchOrder();

    runRtgDispatcher().assertFailure(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND);
  }

  /**
   * SCENARIO: RTG: Auto truck loading, truckNow from row 1 and truckLater from two different blocks (rows 1/3),
   * same slots on carriage.
   * EXPECTED: fail truckLater swap -no more moves.
   * <p>
   * Initial State:
   * - truckNow, at site
   * - truckLater, at arrived
   */
  @Test
  public void testNoTwinsSwapWithSameSlotOnCarriageFromDiffBlocks1113() {
    RtgModelBuilder.RtgMoveBuilder twin1Move1 = setupTwinsWithTruckInTransitFromRows(1, 1, "1", "3").writeRtgMoveEntity();// twin1Load1
    // The TP truck's twins come from two blocks, but the in-transit truck's twins come from row 1
    // of one block.
    RtgModelBuilder.RtgMoveBuilder twin2Move1 = setupTwinsWithTruckAtTpFromDiffBlocks(1, 3, "1", "3");// twin2Load1
    RtgModelBuilder.RtgMoveBuilder twin2Move2 = _modelBuilder.lastMove();// twin2Load2

    harness().writeModels(getDefaultConfig(), new N4SetupModel[]{_modelBuilder});
    updateWaStatus(twin1Move1.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
    updateWaStatus(twin2Move1.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
    updateTwinsItvWiDispatchOrder();
    undispatchCarryWi(twin2Move2.getCarryWiGkey());

    runRtgDispatcher().assertFailure(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND);
  }

  /**
   * SCENARIO: RTG: Auto truck loading, truckNow from row 1 and truckLater from two different blocks (rows 1/3),
   * swapped slots on carriage.
   * EXPECTED: fail truckLater swap -no more moves.
   * <p>
   * Initial State:
   * - truckNow, at site
   * - truckLater, at arrived
   */
  @Test
  public void testNoTwinsSwapWithDiffSlotOnCarriageFromDiffBlocks1113() {
    RtgModelBuilder.RtgMoveBuilder twin1Move1 = setupTwinsWithTruckInTransitFromRows(1, 1, "1", "3").writeRtgMoveEntity();// twin1Load1
    // Block mismatch and reversed carriage slots are combined here; either one alone already
    // blocks the swap in the neighbouring tests.
    RtgModelBuilder.RtgMoveBuilder twin2Move1 = setupTwinsWithTruckAtTpFromDiffBlocks(1, 3, "3", "1");// twin2Load1
    RtgModelBuilder.RtgMoveBuilder twin2Move2 = _modelBuilder.lastMove();// twin2Load2

    harness().writeModels(getDefaultConfig(), new N4SetupModel[]{_modelBuilder});
    updateWaStatus(twin1Move1.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
    updateWaStatus(twin2Move1.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
    updateTwinsItvWiDispatchOrder();
    undispatchCarryWi(twin2Move2.getCarryWiGkey());

    runRtgDispatcher().assertFailure(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND);
  }

  /**
   * SCENARIO: RTG: RE twin loading, truckNow from rows 1/3 and truckLater from two different blocks (row 1),
   * swapped slots on carriage.
   * EXPECTED: fail truckLater swap -no more moves.
   * <p>
   * Initial State:
   * - truckNow, at site
   * - truckLater, at arrived
   */
  @Test
  public void testNoTwinsSwapWithDiffSlotOnCarriageFromDiffBlocks1311() {
    RtgModelBuilder.RtgMoveBuilder twin1Move1 = setupTwinsWithTruckInTransitFromRows(1, 3, "1", "3").writeRtgMoveEntity();// twin1Load1
    RtgModelBuilder.RtgMoveBuilder twin1Move2 = _modelBuilder.lastMove();// twin1Load2
    // Rows 1/3 against rows 1/1 across two blocks, with reversed slots.
    RtgModelBuilder.RtgMoveBuilder twin2Move1 = setupTwinsWithTruckAtTpFromDiffBlocks(1, 1, "3", "1");// twin2Load1
    RtgModelBuilder.RtgMoveBuilder twin2Move2 = _modelBuilder.lastMove();// twin2Load2

    harness().writeModels(getDefaultConfig(), new N4SetupModel[]{_modelBuilder});
    updateWaStatus(twin1Move1.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
    updateWaStatus(twin2Move1.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
    updateTwinsItvWiDispatchOrder();
    undispatchCarryWi(twin1Move2.getCarryWiGkey());
    undispatchCarryWi(twin2Move2.getCarryWiGkey());

    runRtgDispatcher().assertFailure(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND);
  }

  /**
   * SCENARIO: RTG: RE twin loading, truckNow from row 1 and truckLater from rows 1/3,
   * swapped slots on carriage.
   * EXPECTED: fail truckLater swap -no more moves.
   * <p>
   * Initial State:
   * - truckNow, at site
   * - truckLater, at arrived
   */
  @Test
  public void testNoTwinsSwapWithDiffSlotOnCarriageFromDiffRows1113() {
    RtgModelBuilder.RtgMoveBuilder twin1Move1 = setupTwinsWithTruckInTransitFromRows(1, 1, "1", "3").writeRtgMoveEntity();// twin1Load1
    RtgModelBuilder.RtgMoveBuilder twin1Move2 = _modelBuilder.lastMove();// twin1Load2
    // Rows 1/1 against rows 1/3, with reversed slots.
    RtgModelBuilder.RtgMoveBuilder twin2Move1 = setupTwinsWithTruckAtTpFromRows(1, 3, "3", "1");// twin2Load1
    RtgModelBuilder.RtgMoveBuilder twin2Move2 = _modelBuilder.lastMove();// twin2Load2

    harness().writeModels(getDefaultConfig(), new N4SetupModel[]{_modelBuilder});
    updateWaStatus(twin1Move1.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
    updateWaStatus(twin2Move1.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
    updateTwinsItvWiDispatchOrder();
    undispatchCarryWi(twin1Move2.getCarryWiGkey());
    undispatchCarryWi(twin2Move2.getCarryWiGkey());

    runRtgDispatcher().assertFailure(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND);
  }

  /**
   * SCENARIO: RTG: Auto truck loading, truckNow from row 1 and truckLater from rows 1/3,
   * same slots on carriage.
   * EXPECTED: fail truckLater swap -no more moves.
   * <p>
   * Initial State:
   * - truckNow, at site
   * - truckLater, at arrived
   */
  @Test
  public void testNoTwinsSwapWithSameSlotOnCarriageFromDiffRows1113() {
    RtgModelBuilder.RtgMoveBuilder twin1Move1 = setupTwinsWithTruckInTransitFromRows(1, 1, "1", "3").writeRtgMoveEntity();// twin1Load1
    RtgModelBuilder.RtgMoveBuilder twin1Move2 = _modelBuilder.lastMove();// twin1Load2
    // Only the rows differ here; the carriage slots are the same.
    RtgModelBuilder.RtgMoveBuilder twin2Move1 = setupTwinsWithTruckAtTpFromRows(1, 3, "1", "3");// twin2Load1
    _modelBuilder.lastMove();

    harness().writeModels(getDefaultConfig(), new N4SetupModel[]{_modelBuilder});
    updateWaStatus(twin1Move1.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
    updateWaStatus(twin2Move1.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
    updateTwinsItvWiDispatchOrder();
    undispatchCarryWi(twin1Move2.getCarryWiGkey());

    runRtgDispatcher().assertFailure(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND);
  }

  /**
   * SCENARIO: RTG: RE twin loading, both trucks from rows 1/3, swapped slots on carriage.
   * EXPECTED: fail truckLater swap -no more moves.
   * <p>
   * Initial State:
   * - truckNow, at site
   * - truckLater, at arrived
   */
  @Test
  public void testNoTwinsSwapWithDiffSlotOnCarriageFromDiffRows1313() {
    RtgModelBuilder.RtgMoveBuilder twin1Move1 = setupTwinsWithTruckInTransitFromRows(1, 3, "1", "3").writeRtgMoveEntity();// twin1Load1
    RtgModelBuilder.RtgMoveBuilder twin1Move2 = _modelBuilder.lastMove();// twin1Load2
    // Rows match the rows 1/3 success scenario; only the slot order differs.
    RtgModelBuilder.RtgMoveBuilder twin2Move1 = setupTwinsWithTruckAtTpFromRows(1, 3, "3", "1");// twin2Load1
    _modelBuilder.lastMove();

    harness().writeModels(getDefaultConfig(), new N4SetupModel[]{_modelBuilder});
    updateWaStatus(twin1Move1.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
    updateWaStatus(twin2Move1.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
    updateTwinsItvWiDispatchOrder();
    undispatchCarryWi(twin1Move2.getCarryWiGkey());

    runRtgDispatcher().assertFailure(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND);
  }

  /**
   * SCENARIO: RTG: Auto truck at TP loading twins from rows 1/3, truck in transit loading twins from row 3.
   * EXPECTED: no swap; the truck at TP carries both of its own twin moves.
   * <p>
   * Initial State:
   * - truck 1, at TP
   * - truck 2, in transit
   */
  @Test
  public void testNoTwinsSwapWithSameSlotOnCarriageFromDiffRows1333() {
    // The roles are reversed here: the truck at the TP owns the first pair. It should dispatch its
    // own moves, so no swap record is expected.
    RtgModelBuilder.RtgMoveBuilder rmb1 = setupTwinsWithTruckAtTpFromRows(1, 3, "1", "3").writeRtgMoveEntity();
    RtgModelBuilder.RtgMoveBuilder rmb2 = _modelBuilder.lastMove().writeRtgMoveEntity();//second twin move of truck 1
    // The in-transit truck's twins both come from row 3, which differs from the TP truck's rows
    // 1/3.
    RtgModelBuilder.RtgMoveBuilder rmb3 = setupTwinsWithTruckInTransitFromRows(3, 3, "1", "3");//move for twin 1 of truck2
    harness().writeModels(getDefaultConfig(), new N4SetupModel[]{_modelBuilder});
    updateWaStatus(rmb1.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
    updateWaStatus(rmb3.getCarryWaGKey(), WaStatusEnum.ACCEPTED);
    updateTwinsItvWiDispatchOrder();
    // Only truck 1's second move is undispatched, so the first run can only pick rmb1.
    undispatchCarryWi(rmb2.getCarryWiGkey());

    IDispatchRequest dispatchRequest1 = runRtgDispatcher().getOnlySuccessfulDispatchRequest();
    Assert.assertEquals(rmb1.getUfvGkey(), dispatchRequest1.getUfvGkey());
    assertWiCarryChe(rmb1.getCarryWiGkey(), rmb1.getTruckName());
    assertWiCarryChe(rmb3.getCarryWiGkey(), rmb3.getTruckName());
    // No swap record may exist even though another truck with twins is in transit.
    assertNoCheSwapRecord(rmb1.getCarryWiGkey());

    updateRtgMoveSequence(rmb1.getRtgMoveGkey(), 0L);
    updateRtgMoveSequence(rmb2.getRtgMoveGkey(), 1L);
    execute(dispatchRequest1.getWaGkey()).complete();
    completeItvWaUsingAhtTask(rmb1.getCarryWaGKey());
    Long itvWaGkey2 = assertLadenItvDispatchSuccessful(rmb1.getTruckGKey());
    // After the first leg, both of truck 1's twin WIs must still be carried by truck 1.
    assertWiCarryChe(rmb1.getCarryWiGkey(), rmb1.getTruckName());
    assertWiCarryChe(rmb2.getCarryWiGkey(), rmb1.getTruckName());
    updateWaStatus(itvWaGkey2, WaStatusEnum.ACCEPTED);
    runRtgDispatcher().assertAllFailed();
    //  move truck 1 to the transfer zone of its second move
    updateItvPosition(rmb1.getTruckGKey(), rmb2.getTransferZoneCoordinate());
    IDispatchRequest dispatchRequest2 = runRtgDispatcher().getOnlySuccessfulDispatchRequest();
    Assert.assertEquals(rmb2.getUfvGkey(), dispatchRequest2.getUfvGkey());
    assertWiCarryChe(rmb2.getCarryWiGkey(), rmb1.getTruckName());
    assertNoCheSwapRecord(rmb2.getCarryWiGkey());

    execute(dispatchRequest2.getWaGkey()).complete();
    completeItvWaUsingAhtTask(itvWaGkey2);
    // rmb2 comes from truck 1's twin setup, so this checks the laden dispatch of truck 1 after
    // both of its own containers are loaded.
    assertLadenItvDispatchSuccessful(rmb2.getTruckGKey());
  }
}
