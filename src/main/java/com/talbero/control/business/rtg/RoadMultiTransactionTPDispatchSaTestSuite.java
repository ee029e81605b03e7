package com.talbero.control.business.rtg;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.builder.RtgModelWriter;
import com.talbero.control.business.rtg.harness.RtgDispatcherResults;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.road.business.model.TruckTransaction;

import java.io.Serializable;

import org.junit.Before;
import org.junit.Test;

/**
 * To unit test & verify dispatch requests for multiple truck transactions when the RTG sequencer
 * TZ arrival is set to the transfer point.
 */

public class RoadMultiTransactionTPDispatchSaTestSuite extends BaseN4Test implements RtgMixin {
  /**
   * Every test in this suite runs with the sequencer's TZ arrival set to TRANSFER_POINT. The move
   * and dispatch counts asserted below are expected under that setting.
   */
  @Before
  public void setUp() {
    ConfigModel configModel = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_POINT");
    // The config is written before any test model, so every sequencer run in a test reads it.
    harness().writeModels(configModel);
  }

  /**
   * Only the sequencer output is checked here, and the dispatcher never runs. The truck is in
   * transit rather than arrived, and the lane B delivery reuses it, so one truck holds a
   * transaction in each lane.
   */
  @Test
  public void testReceiveAndDeliverDifferentBlocks() {
    RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
    builderA.createCrane().coveringEntireLane();
    // move1 is kept only so its truck can be handed to the lane B delivery.
    IRtgMove move1 = builderA.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builderA.coordinate("A1", 1, 1, 1))
        .withTruckInTransit();
    RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
    builderB.createCrane().coveringEntireLane();
    builderB.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builderB.coordinate("BB", 1, 1, 1))
        .withTruck(move1.getTruck());
    // Both lanes are written before either lane is sequenced. Each sequencer run is then scoped to
    // one lane by its name.
    harness().writeModel(builderA);
    harness().writeModel(builderB);
    // Validate the sequenced moves
    RtgSequencerResults resultsA = runRtgSequencer(builderA.getLaneName());
    RtgSequencerResults resultsB = runRtgSequencer(builderB.getLaneName());
    // Each lane's results cover only its own moves: the receival in lane A and the delivery in
    // lane B.
    resultsA.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);
    resultsB.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);
  }
  //Twin receivals in lane A and twin deliveries in lane B for the same truck.
  @Test
  public void testFourTransactionsDifferentLanes() {
    // No move is kept in a variable here. Lane B reads the shared truck back through
    // builderA.move(0).
    RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
    builderA.createCrane().coveringEntireLane();
    builderA.createInboundMove().withMoveKind(WiMoveKindEnum.Receival)
        .to(builderA.coordinate("A1", 1, 1, 1))
        .withTruckInTransit();
    // The twin is placed at 1,2,1 next to the first receival at 1,1,1, and it is counted as a move
    // of its own.
    builderA.createTwinCarryWithPrevious()
        .to(builderA.coordinate("A1", 1, 2, 1));

    RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
    builderB.createCrane().coveringEntireLane();
    builderB.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builderB.coordinate("BB", 1, 1, 1))
        .withTruck(builderA.move(0).getTruck());
    // The twin delivery at 1,2,1 brings lane B's TRANSFER_OUT count to 2.
    builderB.createTwinCarryWithPrevious()
        .from(builderB.coordinate("BB", 1, 2, 1));
    harness().writeModel(builderA);
    harness().writeModel(builderB);
    // Validate the sequenced moves
    RtgSequencerResults resultsA = runRtgSequencer(builderA.getLaneName());
    RtgSequencerResults resultsB = runRtgSequencer(builderB.getLaneName());

    // 2 = receival + twin in lane A. Lane B likewise expects delivery + twin = 2.
    resultsA.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_IN);
    resultsB.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT);
  }
  //Testing Inbound moves for different crane lanes, dispatches and valid repositioning of the second inbound move.
  @Test
  public void testInboundMovesDifferentLanes() {
    RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
    builderA.createCrane().coveringEntireLane();
    // Only this move has its truck placed, at T1 in lane A. move2 in lane B shares the truck but
    // gets a position only through moveOtrToTPPosition below.
    IRtgMove move1 = builderA.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builderA.coordinate("A1", 1, 1, 1))
        .withTruckArrivedAt(builderA.coordinate("T1", 1, 1, 1));

    RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
    builderB.createCrane().coveringEntireLane();
    IRtgMove move2 = builderB.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builderB.coordinate("BB", 1, 1, 1))
        .withTruck(move1.getTruck());
    harness().writeModel(builderA);
    harness().writeModel(builderB);
    // Validate the sequenced moves
    RtgSequencerResults sequencerResultsA = runRtgSequencer(builderA.getLaneName());
    RtgSequencerResults sequencerResultsB = runRtgSequencer(builderB.getLaneName());

    sequencerResultsA.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);
    sequencerResultsB.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);

    // Create RTG Dispatcher to process move dispatches
    RtgDispatcherResults dispatchResults = runRtgDispatcher();
    // 2 requests, one per lane, but both moves belong to one truck and only one request is
    // expected to succeed.
    dispatchResults.assertDispatchRequestCount(2);
    dispatchResults.assertDispatchRequestSuccessCount(1);
    IDispatchRequest first = dispatchResults.getFirstSuccessfulDispatchRequest();

    // The first move is completed before the truck is moved. The next dispatch round then sees
    // only move2 as open work for that truck.
    completeDispatchedMove(first);

    // The order is: complete the move, move the truck, rerun the sequencer, dispatch. Only lane B
    // is rerun because move2 is the lane B move.
    moveOtrToTPPosition(move2);
    // MLO is only set on the next Rtg Sequencer run
    sequencerResultsB = runRtgSequencer(builderB.getLaneName());
    sequencerResultsB.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);

    // The second round serves move2, again with exactly one success.
    dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);
  }
  //Same as above case but with an additional outbound move in the second lane.
  @Test
  public void testInboundMovesDifferentLanesWithSameBlockOutboundMove() {
    RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
    builderA.createCrane().coveringEntireLane();
    IRtgMove move1 = builderA.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builderA.coordinate("A1", 1, 1, 1))
        .withTruckArrivedAt(builderA.coordinate("T1", 1, 1, 1));

    RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
    builderB.createCrane().coveringEntireLane();
    IRtgMove move2 = builderB.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builderB.coordinate("BB", 1, 1, 1))
        .withTruck(move1.getTruck());
    // This delivery shares the truck as well, which gives three requests on the first dispatcher
    // run.
    builderB.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builderB.coordinate("BB", 1, 2, 1))
        .withTruck(move1.getTruck());
    harness().writeModel(builderA);
    harness().writeModel(builderB);
    // Validate the sequenced moves
    RtgSequencerResults sequencerResultsA = runRtgSequencer(builderA.getLaneName());
    RtgSequencerResults sequencerResultsB = runRtgSequencer(builderB.getLaneName());

    sequencerResultsA.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);
    sequencerResultsB.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);
    sequencerResultsB.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);

    // Create RTG Dispatcher to process move dispatches
    RtgDispatcherResults dispatchResults = runRtgDispatcher();
    // 3 = lane A receival + lane B receival + lane B delivery. Only one of them is expected to
    // succeed.
    dispatchResults.assertDispatchRequestCount(3);
    dispatchResults.assertDispatchRequestSuccessCount(1);
    IDispatchRequest first = dispatchResults.getFirstSuccessfulDispatchRequest();

    completeDispatchedMove(first);
    moveOtrToTPPosition(move2);
    sequencerResultsB = runRtgSequencer(builderB.getLaneName()); // MLO is only set on the next Rtg Sequencer run
    dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);

    // The delivery at BB 1,2,1 has the same first index as move2's target at BB 1,1,1. It is
    // dispatched next with no truck move and no sequencer rerun.
    IDispatchRequest next = dispatchResults.getFirstSuccessfulDispatchRequest();
    completeDispatchedMove(next);

    dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);
  }
  //Two inbound moves in the same lane for the same truck to different rows of the same yard-block.
  @Test
  public void testTwoInboundMovesToDifferentRow() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    IRtgMove move1 = builder.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builder.coordinate("A1", 1, 1, 1))
        .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
    // Row 5 against move1's row 1. move2 is only dispatched after the truck is moved to its
    // transfer point.
    IRtgMove move2 = builder.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builder.coordinate("A1", 5, 1, 1))
        .withTruck(move1.getTruck()); //Two moves to separate rows to same block
    harness().writeModel(builder);
    //Validate sequencer moves before dispatching
    RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
    results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_IN);
    // Dispatcher will dispatch first inbound move and the second will be in RTG_DISPATCH_TRUCK_OUT_OF_PEN dummy status
    RtgDispatcherResults dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);

    IDispatchRequest first = dispatchResults.getFirstSuccessfulDispatchRequest();
    completeDispatchedMove(first);
    // This must follow completeDispatchedMove and precede the sequencer rerun, so that the rerun
    // sees the truck at move2's position.
    moveOtrToTPPosition(move2);
    // MLO is only set on the next Rtg Sequencer run
    runRtgSequencer(builder.getLaneName());
    dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);
  }
  //Two inbound moves to the same yard-block and row and one outbound move from the same yard-block and row.
  @Test
  public void testTwoInboundSameRowAndOneOutboundSameRow() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    IRtgMove move1 = builder.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builder.coordinate("A1", 1, 1, 1))
        .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
    // All three moves in this test share row 1 and differ only in the second index. The truck is
    // never moved and the sequencer is never rerun.
    builder.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builder.coordinate("A1", 1, 2, 1))
        .withTruck(move1.getTruck());
    builder.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builder.coordinate("A1", 1, 3, 1))
        .withTruck(move1.getTruck());
    harness().writeModel(builder);
    //Validate sequencer moves before dispatching
    RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
    results.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);
    results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_IN);
    // Dispatcher will dispatch first inbound move and the second will be in RTG_DISPATCH_TRUCK_OUT_OF_PEN dummy status
    RtgDispatcherResults dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);
    IDispatchRequest first = dispatchResults.getFirstSuccessfulDispatchRequest();

    // No moveOtrToTPPosition between rounds: each of the three dispatches is served where the
    // truck arrived.
    completeDispatchedMove(first);
    //Dispatcher will dispatch the second inbound move
    dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);
    IDispatchRequest second = dispatchResults.getFirstSuccessfulDispatchRequest();

    completeDispatchedMove(second);
    //Dispatcher will dispatch the outbound move
    dispatchResults = runRtgDispatcher();
    // Third round: the delivery from 1,3,1 comes after both receivals.
    dispatchResults.assertDispatchRequestSuccessCount(1);
  }
  // Two inbound moves to different rows and one outbound move from the row of the second inbound move.
  @Test
  public void testTwoInboundDifferentRowAndOutboundSameRow() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    IRtgMove move1 = builder.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builder.coordinate("A1", 1, 1, 1))
        .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
    IRtgMove move2 = builder.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builder.coordinate("A1", 5, 1, 1))
        .withTruck(move1.getTruck());
    // The delivery is in row 5, the same row as move2. After the truck is moved for move2, the
    // delivery needs no further move.
    builder.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builder.coordinate("A1", 5, 2, 1)) //Outbound move from same row of second inbound
        .withTruck(move1.getTruck());
    harness().writeModel(builder);
    //Validate sequencer moves before dispatching
    RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
    results.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);
    results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_IN);

    //Dispatcher will dispatch first inbound move and the second will be in RTG_DISPATCH_TRUCK_OUT_OF_PEN dummy status
    RtgDispatcherResults dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);

    IDispatchRequest first = dispatchResults.getFirstSuccessfulDispatchRequest();
    completeDispatchedMove(first);
    // move2 is in row 5 and move1 is in row 1, so the truck has to be moved before the second
    // dispatch.
    moveOtrToTPPosition(move2);
    runRtgSequencer(builder.getLaneName());
    dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);
    IDispatchRequest next = dispatchResults.getFirstSuccessfulDispatchRequest();

    // The truck is not moved again. The outbound at 5,2,1 is dispatched from move2's position.
    completeDispatchedMove(next);
    dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);
  }
  //Testing the RTG Dispatch processing for Inbound and outbound moves from two different lanes
  @Test
  public void testInboundMovesDifferentLanesAndOutboundMoveDifferentRow() {
    RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
    builderA.createCrane().coveringEntireLane();
    IRtgMove move1 = builderA.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builderA.coordinate("A1", 1, 1, 1))
        .withTruckArrivedAt(builderA.coordinate("T1", 1, 1, 1));

    RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
    builderB.createCrane().coveringEntireLane();
    IRtgMove move2 = builderB.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builderB.coordinate("BB", 1, 1, 1))
        .withTruck(move1.getTruck());
    // The delivery is in BB row 2 and move2 is in row 1. Unlike the same-row case, the delivery
    // needs its own truck move and lane B rerun.
    IRtgMove move3 = builderB.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builderB.coordinate("BB", 2, 1, 1))
        .withTruck(move1.getTruck());
    harness().writeModel(builderA);
    harness().writeModel(builderB);
    // Validate the sequencer moves
    RtgSequencerResults resultsA = runRtgSequencer(builderA.getLaneName());
    RtgSequencerResults resultsB = runRtgSequencer(builderB.getLaneName());

    resultsA.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);
    resultsB.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);
    resultsB.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);

    // Create RTG Dispatcher to process move dispatches
    RtgDispatcherResults dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);
    IDispatchRequest first = dispatchResults.getFirstSuccessfulDispatchRequest();

    completeDispatchedMove(first);
    // The truck goes from lane A's T1 to lane B for move2. Lane B is the lane that is rerun.
    moveOtrToTPPosition(move2);
    runRtgSequencer(builderB.getLaneName()); // MLO is only set on the next Rtg Sequencer run

    dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);
    IDispatchRequest next = dispatchResults.getFirstSuccessfulDispatchRequest();

    completeDispatchedMove(next);
    // The truck is moved a second time within lane B, this time to move3's row.
    moveOtrToTPPosition(move3);
    runRtgSequencer(builderB.getLaneName()); // MLO is only set on the next Rtg Sequencer run

    dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);
  }
  //Two inbound moves to different rows and one outbound move from another row, all in one lane
  @Test
  public void testTwoInboundMoveDifferentRowAndOneOutboundMoveDifferentRow() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    IRtgMove move1 = builder.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builder.coordinate("A1", 1, 1, 1))
        .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
    // Rows 1, 2 and 3 in one block. After the first dispatch, each move needs the truck moved and
    // the sequencer rerun.
    IRtgMove move2 = builder.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builder.coordinate("A1", 2, 1, 1))
        .withTruck(move1.getTruck());
    IRtgMove move3 = builder.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builder.coordinate("A1", 3, 1, 1))
        .withTruck(move1.getTruck());
    harness().writeModel(builder);
    //Validate sequencer moves before dispatching
    RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
    results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_IN);
    results.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);
    // Dispatcher will dispatch first inbound move and the second will be in RTG_DISPATCH_TRUCK_OUT_OF_PEN dummy status
    RtgDispatcherResults dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);
    IDispatchRequest first = dispatchResults.getFirstSuccessfulDispatchRequest();
    completeDispatchedMove(first);
    // First of two repositionings, for the receival in row 2.
    moveOtrToTPPosition(move2);
    // MLO is only set on the next Rtg Sequencer run
    runRtgSequencer(builder.getLaneName());
    dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);
    IDispatchRequest next = dispatchResults.getFirstSuccessfulDispatchRequest();
    completeDispatchedMove(next);
    // Second repositioning, for the delivery in row 3.
    moveOtrToTPPosition(move3);
    runRtgSequencer(builder.getLaneName()); // MLO is only set on the next Rtg Sequencer run
    dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);
  }
  //Outbound moves for two different lanes. Both lanes will have Delivery move from yard-block to truck.
  @Test
  public void testTwoOutboundMovesDifferentLanes() {
    RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
    builderA.createCrane().coveringEntireLane();
    IRtgMove move1 = builderA.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builderA.coordinate("A1", 1, 1, 1))
        .withTruckArrivedAt(builderA.coordinate("T1", 1, 1, 1));

    RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
    builderB.createCrane().coveringEntireLane();
    // move2 shares the truck that arrived at T1 in lane A. Its only position in lane B comes from
    // moveOtrToTPPosition below.
    IRtgMove move2 = builderB.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builderB.coordinate("BB", 1, 1, 1))
        .withTruck(move1.getTruck());
    harness().writeModel(builderA);
    harness().writeModel(builderB);
    // Validate the sequencer moves
    RtgSequencerResults resultsA = runRtgSequencer(builderA.getLaneName());
    RtgSequencerResults resultsB = runRtgSequencer(builderB.getLaneName());
    resultsA.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);
    resultsB.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);

    // Create RTG Dispatcher to process move dispatches
    RtgDispatcherResults dispatchResults = runRtgDispatcher();
    // Two deliveries in two lanes for one truck, and only one is expected to succeed per run.
    dispatchResults.assertDispatchRequestSuccessCount(1);
    IDispatchRequest first = dispatchResults.getFirstSuccessfulDispatchRequest();

    completeDispatchedMove(first);
    // Lane B is rerun because move2, the lane B delivery, is the move the truck was sent to.
    moveOtrToTPPosition(move2);
    runRtgSequencer(builderB.getLaneName());

    dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);
  }
  //One inbound and one outbound move in each of two different lanes
  @Test
  public void testInboundAndOutboundMovesDifferentLanes() {
    RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
    builderA.createCrane().coveringEntireLane();
    IRtgMove move1 = builderA.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builderA.coordinate("A1", 1, 1, 1))
        .withTruckArrivedAt(builderA.coordinate("T1", 1, 1, 1));

    RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
    builderB.createCrane().coveringEntireLane();
    IRtgMove move2 = builderB.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builderB.coordinate("BB", 1, 1, 1))
        .withTruck(move1.getTruck());
    // This delivery is created in builderA after move1, so builderA.move(1) below refers to it. In
    // the same way, builderB.move(0) is move2 and builderB.move(1) is move4.
    IRtgMove move3 = builderA.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builderA.coordinate("A1", 2, 1, 1))
        .withTruck(move1.getTruck());
    IRtgMove move4 = builderB.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builderB.coordinate("BB", 2, 1, 1))
        .withTruck(move1.getTruck());
    harness().writeModel(builderA);
    harness().writeModel(builderB);

    // This runs after writeModel, because the transaction gkeys are read from resources recorded
    // on the written moves. It runs before sequencing, so the sequencer sees these sequence
    // numbers.
    session().openAndRun(() -> {
      TruckTransaction tranA2 = (TruckTransaction) getEntity(TruckTransaction.class,
          (Serializable) builderA.move(0).findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
      // The sequence numbers alternate between lanes: A receival 0, B receival 1, A delivery 2, B
      // delivery 3. This is the order move1, move2, move3, move4 that the dispatch rounds below
      // follow.
      tranA2.setTranSeqNbr(0);

      tranA2 = (TruckTransaction) getEntity(TruckTransaction.class,
          (Serializable) builderA.move(1).findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
      // builderA.move(1) is move3, the lane A delivery. Sequence 2 puts it third, after lane B's
      // receival.
      tranA2.setTranSeqNbr(2);

      TruckTransaction tranB2 = (TruckTransaction) getEntity(TruckTransaction.class,
          (Serializable) builderB.move(0).findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
      // builderB.move(0) is move2, the lane B receival. Sequence 1 puts it second.
      tranB2.setTranSeqNbr(1);

      tranB2 = (TruckTransaction) getEntity(TruckTransaction.class,
          (Serializable) builderB.move(1).findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
      // builderB.move(1) is move4, the lane B delivery. Sequence 3 puts it last.
      tranB2.setTranSeqNbr(3);
    });
    //Validate sequencer moves before dispatch
    RtgSequencerResults sequencerResultsA = runRtgSequencer(builderA.getLaneName());
    RtgSequencerResults sequencerResultsB = runRtgSequencer(builderB.getLaneName());

    sequencerResultsA.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);
    sequencerResultsA.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT); // Prepositioning crane work
    sequencerResultsB.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);
    sequencerResultsB.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT); // Prepositioning crane work

    RtgDispatcherResults dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);

    IDispatchRequest first = dispatchResults.getFirstSuccessfulDispatchRequest();
    completeDispatchedMove(first);
    // Second by sequence number, so the truck is moved to lane B for move2 and lane B is rerun.
    moveOtrToTPPosition(move2);
    runRtgSequencer(builderB.getLaneName()); // MLO is only set on the next Rtg Sequencer run

    dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);

    IDispatchRequest second = dispatchResults.getFirstSuccessfulDispatchRequest();
    completeDispatchedMove(second);
    // The third move is in lane A, so the truck goes back and lane A is rerun, not lane B.
    moveOtrToTPPosition(move3);
    runRtgSequencer(builderA.getLaneName());

    dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);

    IDispatchRequest third = dispatchResults.getFirstSuccessfulDispatchRequest();
    completeDispatchedMove(third);
    // The last move is in lane B again, so lane B is rerun.
    moveOtrToTPPosition(move4);
    runRtgSequencer(builderB.getLaneName());

    dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);
  }
  //Two outbound moves
  @Test
  public void testTwoOutboundMovesDifferentRow() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    IRtgMove move1 = builder.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builder.coordinate("A1", 1, 1, 1))
        .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
    // Row 2 against move1's row 1. The second delivery waits until the truck is moved.
    IRtgMove move2 = builder.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builder.coordinate("A1", 2, 1, 1))
        .withTruck(move1.getTruck());
    harness().writeModel(builder);
    // Run Rtg Sequencer to create transfer moves
    RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
    results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT); // No prepositioning out-bound move

    // Run RTG dispatch processor to create dummy status for out of crane scope move
    RtgDispatcherResults dispatchResults = runRtgDispatcher();      // RTG_DISPATCH_TRUCK_OUT_OF_PEN for second OF move
    dispatchResults.assertDispatchRequestSuccessCount(1);
    IDispatchRequest first = dispatchResults.getFirstSuccessfulDispatchRequest();

    completeDispatchedMove(first);
    // This must come after the first move is completed and before the rerun that picks up the new
    // truck position.
    moveOtrToTPPosition(move2);
    runRtgSequencer(builder.getLaneName()); // MLO is only set on the next Rtg Sequencer run

    dispatchResults = runRtgDispatcher();           // Dispatch second OF move
    dispatchResults.assertDispatchRequestSuccessCount(1);
  }
  //One inbound move and two outbound moves, one from the inbound move's row and one from another row.
  @Test
  public void testOutboundMovesDifferentRowAndOneInboundMove() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    IRtgMove move1 = builder.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builder.coordinate("A1", 1, 1, 1))
        .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
    // This delivery is in row 1 like the receival, so it is served second without moving the
    // truck.
    builder.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builder.coordinate("A1", 1, 2, 1)) //Outbound move from same row as inbound move
        .withTruck(move1.getTruck());
    // Only this move is in another row. It is the only one that needs the truck moved.
    IRtgMove move3 = builder.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builder.coordinate("A1", 2, 1, 1)) //Outbound move from different row than inbound
        .withTruck(move1.getTruck());
    harness().writeModel(builder);
    // Run Rtg Sequencer to create transfer moves
    RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
    results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT); // No prepositioning out-bound move
    results.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);

    // Run RTG dispatch processor to create dummy status for out of crane scope move
    RtgDispatcherResults dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);
    IDispatchRequest first = dispatchResults.getFirstSuccessfulDispatchRequest();
    completeDispatchedMove(first);

    // No truck move and no rerun before this round: the same-row delivery is served where the
    // truck already is.
    dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);

    IDispatchRequest second = dispatchResults.getFirstSuccessfulDispatchRequest();
    completeDispatchedMove(second);

    // Only now is the truck sent to row 2, for the last move.
    moveOtrToTPPosition(move3);
    runRtgSequencer(builder.getLaneName()); // MLO is only set on the next Rtg Sequencer run

    dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);
  }
  //Two inbound moves different rows then two outbound moves different rows [two separate boxes]
  @Test
  public void testTwoOutboundAndTwoInboundMovesForDifferentRow() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    IRtgMove move1 = builder.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builder.coordinate("A1", 1, 1, 1))
        .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
    IRtgMove move2 = builder.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builder.coordinate("A1", 2, 1, 1))
        .withTruck(move1.getTruck());
    // The deliveries mirror the receivals: 1,2,1 is in move1's row and 2,2,1 is in move2's row.
    IRtgMove move3 = builder.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builder.coordinate("A1", 1, 2, 1)) //Outbound move from same row as first inbound move
        .withTruck(move1.getTruck());
    builder.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builder.coordinate("A1", 2, 2, 1)) //Outbound move from same row as second inbound move
        .withTruck(move1.getTruck());
    harness().writeModel(builder);
    RtgSequencerResults results = runRtgSequencer(builder.getLaneName()); //Sequencer moves before dispatch
    results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT); // No prepositioning move for Oubound
    results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_IN); // No prepositioning move for Inbound

    RtgDispatcherResults dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);
    IDispatchRequest first = dispatchResults.getFirstSuccessfulDispatchRequest();

    completeDispatchedMove(first);
    // move2 is in row 2, so the truck is moved before the second dispatch.
    moveOtrToTPPosition(move2);

    runRtgSequencer(builder.getLaneName()); // MLO is only set on the next Rtg Sequencer run

    dispatchResults = runRtgDispatcher(); // Dispatch second OF move
    dispatchResults.assertDispatchRequestSuccessCount(1);
    IDispatchRequest second = dispatchResults.getFirstSuccessfulDispatchRequest();
    completeDispatchedMove(second);
    // The sequencer is rerun without moving the truck. The third dispatch is served from row 2,
    // where move2 left the truck, so the delivery at 2,2,1 goes before move3.
    runRtgSequencer(builder.getLaneName()); // MLO is only set on the next Rtg Sequencer run

    dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);
    IDispatchRequest third = dispatchResults.getFirstSuccessfulDispatchRequest();
    completeDispatchedMove(third);
    // move3 is in row 1, so it is reached last, after the truck is moved back to the first
    // receival's row.
    moveOtrToTPPosition(move3);

    runRtgSequencer(builder.getLaneName()); // MLO is only set on the next Rtg Sequencer run
    dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);
  }
  //Two inbound moves to same row and two outbound moves from different rows.
  @Test
  public void testTwoInboundMovesToSameRowAndTwoOutboundMoveDifferentRow() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    IRtgMove move1 = builder.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builder.coordinate("A1", 1, 1, 1))
        .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
    builder.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builder.coordinate("A1", 1, 2, 1))
        .withTruck(move1.getTruck());
    //Two outbound moves
    builder.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builder.coordinate("A1", 1, 3, 1))
        .withTruck(move1.getTruck());
    // Only move4 is outside row 1. The other three moves are served without moving the truck.
    IRtgMove move4 = builder.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builder.coordinate("A1", 2, 1, 1))
        .withTruck(move1.getTruck());
    harness().writeModel(builder);

    RtgSequencerResults results = runRtgSequencer(builder.getLaneName()); //Validate sequencer moves
    results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT); // No prepositioning crane work
    results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_IN);

    RtgDispatcherResults dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);

    IDispatchRequest first = dispatchResults.getFirstSuccessfulDispatchRequest();
    completeDispatchedMove(first);

    // The sequencer is rerun here even though the truck was not moved.
    runRtgSequencer(builder.getLaneName()); // MLO is only set on the next Rtg Sequencer run
    dispatchResults = runRtgDispatcher();

    dispatchResults.assertDispatchRequestSuccessCount(1);
    IDispatchRequest second = dispatchResults.getFirstSuccessfulDispatchRequest();
    completeDispatchedMove(second);

    runRtgSequencer(builder.getLaneName());
    dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);

    IDispatchRequest third = dispatchResults.getFirstSuccessfulDispatchRequest();
    completeDispatchedMove(third);
    // The truck is moved only for the last move, the delivery in row 2.
    moveOtrToTPPosition(move4);

    runRtgSequencer(builder.getLaneName()); // MLO is only set on the next Rtg Sequencer run
    dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);
  }
  //Two inbound and two outbound moves from all different rows from same yard-block
  @Test
  public void testTwoOutboundAndTwoInboundMovesAllFromDifferentRow() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    IRtgMove move1 = builder.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builder.coordinate("A1", 1, 1, 1))
        .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
    // Rows 1, 3, 5 and 7: every move after the first needs the truck moved and the sequencer
    // rerun.
    IRtgMove move2 = builder.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builder.coordinate("A1", 3, 1, 1))
        .withTruck(move1.getTruck());
    //Two different outbound moves
    IRtgMove move3 = builder.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builder.coordinate("A1", 5, 1, 1))
        .withTruck(move1.getTruck());
    IRtgMove move4 = builder.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builder.coordinate("A1", 7, 1, 1))
        .withTruck(move1.getTruck());
    harness().writeModel(builder);
    //Validate the sequenced moves
    RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
    results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT); // No prepositioning crane work
    results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_IN);

    RtgDispatcherResults dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);
    IDispatchRequest first = dispatchResults.getFirstSuccessfulDispatchRequest();

    completeDispatchedMove(first);

    // First of three repositionings, to row 3.
    moveOtrToTPPosition(move2);
    runRtgSequencer(builder.getLaneName()); // MLO is only set on the next Rtg Sequencer run
    dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);

    IDispatchRequest second = dispatchResults.getFirstSuccessfulDispatchRequest();
    completeDispatchedMove(second);

    // Second repositioning, to row 5.
    moveOtrToTPPosition(move3);
    runRtgSequencer(builder.getLaneName()); // MLO is only set on the next Rtg Sequencer run
    dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);
    IDispatchRequest third = dispatchResults.getFirstSuccessfulDispatchRequest();
    completeDispatchedMove(third);
    // Third repositioning, to row 7.
    moveOtrToTPPosition(move4);
    runRtgSequencer(builder.getLaneName()); // MLO is only set on the next Rtg Sequencer run

    dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);
  }
  //Inbound moves in two lanes and two outbound moves from different rows in lane B
  @Test
  public void testTwoOutboundDifferentRowAndTwoInboundInDifferentlanes() {
    RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
    builderA.createCrane().coveringEntireLane();
    IRtgMove move1 = builderA.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builderA.coordinate("A1", 1, 1, 1))
        .withTruckArrivedAt(builderA.coordinate("T1", 1, 1, 1));

    RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
    builderB.createCrane().coveringEntireLane();
    IRtgMove move2 = builderB.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builderB.coordinate("BB", 1, 1, 1))
        .withTruck(move1.getTruck());
    // The two lane B deliveries are in rows 3 and 4 and move2 is in row 1. After the first
    // dispatch, every move needs its own truck move.
    IRtgMove move3 = builderB.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builderB.coordinate("BB", 3, 1, 1))
        .withTruck(move1.getTruck());
    IRtgMove move4 = builderB.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builderB.coordinate("BB", 4, 1, 1))
        .withTruck(move1.getTruck());
    harness().writeModel(builderA);
    harness().writeModel(builderB);

    RtgSequencerResults resultsA = runRtgSequencer(builderA.getLaneName()); //Sequenced moves before dispatch
    RtgSequencerResults resultsB = runRtgSequencer(builderB.getLaneName());

    resultsA.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);
    resultsA.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);
    resultsB.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT); // No prepositioning crane work

    RtgDispatcherResults dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);
    IDispatchRequest first = dispatchResults.getFirstSuccessfulDispatchRequest();
    completeDispatchedMove(first);

    // The truck crosses from lane A to lane B for move2.
    moveOtrToTPPosition(move2);
    runRtgSequencer(builderB.getLaneName()); // MLO is only set on the next Rtg Sequencer run

    dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);
    IDispatchRequest second = dispatchResults.getFirstSuccessfulDispatchRequest();
    completeDispatchedMove(second);

    // The truck is moved within lane B from row 1 to row 3.
    moveOtrToTPPosition(move3);
    runRtgSequencer(builderB.getLaneName()); // MLO is only set on the next Rtg Sequencer run

    dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);
    IDispatchRequest third = dispatchResults.getFirstSuccessfulDispatchRequest();
    completeDispatchedMove(third);
    // The truck is moved within lane B from row 3 to row 4 for the last delivery.
    moveOtrToTPPosition(move4);
    runRtgSequencer(builderB.getLaneName()); // MLO is only set on the next Rtg Sequencer run

    dispatchResults = runRtgDispatcher(); //Dispatch fourth OF move
    dispatchResults.assertDispatchRequestSuccessCount(1);
  }
  //Inbound moves in two lanes, 2 outbound moves from the same row in lane B
  @Test
  public void testTwoInboundMovesDifferentLanesAndTwoOutboundMovesSameRow() {

    RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
    builderA.createCrane().coveringEntireLane();
    IRtgMove move1 = builderA.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builderA.coordinate("A1", 1, 1, 1))
        .withTruckArrivedAt(builderA.coordinate("T1", 1, 1, 1));

    RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
    builderB.createCrane().coveringEntireLane();
    IRtgMove move2 = builderB.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builderB.coordinate("BB", 1, 1, 1))
        .withTruck(move1.getTruck());
    IRtgMove move3 = builderB.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builderB.coordinate("BB", 3, 1, 1))
        .withTruck(move1.getTruck());
    // This delivery is in row 3 like move3, so after the truck is moved for move3 it needs no
    // further move.
    builderB.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builderB.coordinate("BB", 3, 2, 1))
        .withTruck(move1.getTruck());
    harness().writeModel(builderA);
    harness().writeModel(builderB);
    RtgSequencerResults resultsA = runRtgSequencer(builderA.getLaneName()); //Validate sequenced moves before dispatch
    RtgSequencerResults resultsB = runRtgSequencer(builderB.getLaneName());

    resultsA.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);
    resultsB.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);
    resultsB.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT); // No prepositioning crane work

    RtgDispatcherResults dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);

    IDispatchRequest first = dispatchResults.getFirstSuccessfulDispatchRequest();
    completeDispatchedMove(first);

    // The truck crosses from lane A to lane B for move2.
    moveOtrToTPPosition(move2);
    runRtgSequencer(builderB.getLaneName()); // MLO is only set on the next Rtg Sequencer run

    dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);
    IDispatchRequest second = dispatchResults.getFirstSuccessfulDispatchRequest();
    completeDispatchedMove(second);

    // From BB row 1 to row 3 for the first delivery.
    moveOtrToTPPosition(move3);
    runRtgSequencer(builderB.getLaneName()); // MLO is only set on the next Rtg Sequencer run

    dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);
    IDispatchRequest third = dispatchResults.getFirstSuccessfulDispatchRequest();
    completeDispatchedMove(third);
    // No truck move and no rerun: the second delivery is in the same row 3 as move3.
    dispatchResults = runRtgDispatcher(); //Dispatch fourth OF move
    dispatchResults.assertDispatchRequestSuccessCount(1);
  }
  //2 inbound moves to different rows, 2 outbound moves from the row of the second inbound move
  @Test
  public void testTwoInboundDifferentRowAndTwoOutboundSameRow() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    IRtgMove move1 = builder.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builder.coordinate("A1", 1, 1, 1))
        .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
    // Row 2. Both deliveries below are also in row 2, so only this receival needs the truck moved.
    IRtgMove move2 = builder.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builder.coordinate("A1", 2, 1, 1))
        .withTruck(move1.getTruck());
    //Two outbound moves from the same row as the second inbound move
    builder.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builder.coordinate("A1", 2, 2, 1))
        .withTruck(move1.getTruck());
    builder.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builder.coordinate("A1", 2, 3, 1))
        .withTruck(move1.getTruck());
    harness().writeModel(builder);
    // Validate the sequencer moves
    RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
    results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT); // No prepositioning crane work
    results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_IN);

    RtgDispatcherResults dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);
    IDispatchRequest first = dispatchResults.getFirstSuccessfulDispatchRequest();
    completeDispatchedMove(first);

    // The single repositioning in this test. The three moves left are all in row 2.
    moveOtrToTPPosition(move2);
    runRtgSequencer(builder.getLaneName()); // MLO is only set on the next Rtg Sequencer run
    dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);

    IDispatchRequest second = dispatchResults.getFirstSuccessfulDispatchRequest();
    completeDispatchedMove(second);
    // Served from row 2 without moving the truck or rerunning the sequencer.
    dispatchResults = runRtgDispatcher(); //Dispatch third OF move
    dispatchResults.assertDispatchRequestSuccessCount(1);
    IDispatchRequest third = dispatchResults.getFirstSuccessfulDispatchRequest();
    completeDispatchedMove(third);
    dispatchResults = runRtgDispatcher(); //Dispatch fourth OF move
    dispatchResults.assertDispatchRequestSuccessCount(1);
  }
  //2 inbound moves to same row, 2 outbound moves to same row
  @Test
  public void testTwoInboundMovesSameRowAndTwoOutboundMovesSameRow() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    IRtgMove move1 = builder.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builder.coordinate("A1", 1, 1, 1))
        .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
    // This receival is in row 1 like move1 and is served second without moving the truck.
    builder.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builder.coordinate("A1", 1, 2, 1))
        .withTruck(move1.getTruck());
    //Two outbound moves
    IRtgMove move3 = builder.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builder.coordinate("A1", 2, 1, 1))
        .withTruck(move1.getTruck());
    builder.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builder.coordinate("A1", 2, 2, 1))
        .withTruck(move1.getTruck());
    harness().writeModel(builder);

    RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
    results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT); // prepositioning crane work
    results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_IN);

    RtgDispatcherResults dispatchResults = runRtgDispatcher();

    dispatchResults.assertDispatchRequestSuccessCount(1);
    IDispatchRequest first = dispatchResults.getFirstSuccessfulDispatchRequest();
    completeDispatchedMove(first);

    // Second receival in row 1, with no truck move.
    dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);

    IDispatchRequest second = dispatchResults.getFirstSuccessfulDispatchRequest();
    completeDispatchedMove(second);

    // The deliveries are in row 2, so the truck is moved once, to move3's transfer point.
    moveOtrToTPPosition(move3);
    runRtgSequencer(builder.getLaneName()); // MLO is only set on the next Rtg Sequencer run
    dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);

    IDispatchRequest third = dispatchResults.getFirstSuccessfulDispatchRequest();
    completeDispatchedMove(third);
    // The last delivery is in row 2 like move3, so the truck is not moved again.
    dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);
  }
  //One inbound move and two outbound moves from the same row
  @Test
  public void testOneInboundAndTwoOutboundMovesSameRow() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    IRtgMove move1 = builder.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builder.coordinate("A1", 1, 1, 1))
        .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
    IRtgMove move2 = builder.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builder.coordinate("A1", 2, 1, 1))
        .withTruck(move1.getTruck());
    // This delivery is in row 2 like move2, so it is served last without a further truck move.
    builder.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builder.coordinate("A1", 2, 2, 1))
        .withTruck(move1.getTruck());
    harness().writeModel(builder);
    RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
    results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT); // prepositioning crane work
    results.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);

    RtgDispatcherResults dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);
    IDispatchRequest first = dispatchResults.getFirstSuccessfulDispatchRequest();

    completeDispatchedMove(first);
    // move2 is in row 2 and the receival is in row 1, so the truck is moved once here.
    moveOtrToTPPosition(move2);
    runRtgSequencer(builder.getLaneName()); // MLO is only set on the next Rtg Sequencer run
    dispatchResults = runRtgDispatcher();
    dispatchResults.assertDispatchRequestSuccessCount(1);

    IDispatchRequest second = dispatchResults.getFirstSuccessfulDispatchRequest();
    completeDispatchedMove(second);
    dispatchResults = runRtgDispatcher(); // Dispatch third OF move
    dispatchResults.assertDispatchRequestSuccessCount(1);
  }
  //Two inbound moves to same row, one outbound move from a different row
  @Test
  public void testTwoInboundSameRowAndOneOutBoundDifferentRow() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    IRtgMove move1 = builder.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builder.coordinate("A1", 1, 1, 1))
        .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
    // This receival is in row 1 like move1, so the first two dispatches need no truck move.
    builder.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builder.coordinate("A1", 1, 2, 1))
        .withTruck(move1.getTruck());
    IRtgMove move3 = builder.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builder.coordinate("A1", 2, 1, 1))
        .withTruck(move1.getTruck());
    harness().writeModel(builder);
    // Validate the sequenced moves
    RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
    results.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT); // prepositioning crane work
    results.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_IN);

    RtgDispatcherResults dispatchResults = runRtgDispatcher(); // dispatch first OF move
    dispatchResults.assertDispatchRequestSuccessCount(1);
    IDispatchRequest first = dispatchResults.getFirstSuccessfulDispatchRequest();

    completeDispatchedMove(first);
    // Second receival, still in row 1, with no repositioning or rerun.
    dispatchResults = runRtgDispatcher();  // dispatch second OF move
    dispatchResults.assertDispatchRequestSuccessCount(1);
    IDispatchRequest second = dispatchResults.getFirstSuccessfulDispatchRequest();
    completeDispatchedMove(second);
    // Only the delivery in row 2 needs the truck moved.
    moveOtrToTPPosition(move3);
    runRtgSequencer(builder.getLaneName()); // MLO is only set on the next Rtg Sequencer run
    dispatchResults = runRtgDispatcher(); // dispatch third OF move
    dispatchResults.assertDispatchRequestSuccessCount(1);
  }
  //One inbound move and one outbound move from a different row
  @Test
  public void testOneInboundAndOneOutboundDifferentRow() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    IRtgMove move1 = builder.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builder.coordinate("A1", 1, 1, 1))
        .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
    // Row 5 against the receival's row 1, so the delivery waits for the truck to be moved.
    IRtgMove move2 = builder.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builder.coordinate("A1", 5, 1, 1))
        .withTruck(move1.getTruck());
    harness().writeModel(builder);
    //Validate the sequenced moves
    RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
    results.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT); // prepositioning crane work
    results.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);

    RtgDispatcherResults dispatchResults = runRtgDispatcher(); // dispatch first OF move
    dispatchResults.assertDispatchRequestSuccessCount(1);
    IDispatchRequest first = dispatchResults.getFirstSuccessfulDispatchRequest();

    completeDispatchedMove(first);
    // One repositioning is enough: the delivery is the only other move.
    moveOtrToTPPosition(move2);
    runRtgSequencer(builder.getLaneName()); // MLO is only set on the next Rtg Sequencer run
    dispatchResults = runRtgDispatcher(); // dispatch second OF move
    dispatchResults.assertDispatchRequestSuccessCount(1);
  }
  //One inbound move and one outbound move in lane A, and one outbound move in lane B
  @Test
  public void testOneInboundAndTwoOutboundInDifferentLanes() {
    RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
    builderA.createCrane().coveringEntireLane();
    IRtgMove move1 = builderA.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builderA.coordinate("A1", 1, 1, 1))
        .withTruckArrivedAt(builderA.coordinate("T1", 1, 1, 1));
    IRtgMove move2 = builderA.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builderA.coordinate("A1", 5, 1, 1))
        .withTruck(move1.getTruck());

    RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
    builderB.createCrane().coveringEntireLane();
    // move3 is in lane B and shares the truck that arrived in lane A. It is dispatched last, after
    // both lane A moves.
    IRtgMove move3 = builderB.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builderB.coordinate("BB", 3, 1, 1))
        .withTruck(move1.getTruck());

    harness().writeModel(builderA);
    harness().writeModel(builderB);

    RtgSequencerResults resultsA = runRtgSequencer(builderA.getLaneName());
    RtgSequencerResults resultsB = runRtgSequencer(builderB.getLaneName());
    resultsA.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT); // No prepositioning crane work
    resultsA.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);
    resultsB.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT); // No prepositioning crane work

    RtgDispatcherResults dispatchResults = runRtgDispatcher(); //Dispatch for OF 1
    dispatchResults.assertDispatchRequestSuccessCount(1);
    IDispatchRequest first = dispatchResults.getFirstSuccessfulDispatchRequest();

    completeDispatchedMove(first);

    // The truck stays in lane A for move2, and lane A is the lane rerun.
    moveOtrToTPPosition(move2);
    runRtgSequencer(builderA.getLaneName()); // MLO is only set on the next Rtg Sequencer run
    dispatchResults = runRtgDispatcher(); // Dispatch for OF 2
    dispatchResults.assertDispatchRequestSuccessCount(1);
    IDispatchRequest second = dispatchResults.getFirstSuccessfulDispatchRequest();

    completeDispatchedMove(second);
    // The truck crosses to lane B for move3, and lane B is the lane rerun.
    moveOtrToTPPosition(move3);
    runRtgSequencer(builderB.getLaneName()); // MLO is only set on the next Rtg Sequencer run

    dispatchResults = runRtgDispatcher(); //Dispatch for OF 3
    dispatchResults.assertDispatchRequestSuccessCount(1);
  }
  //Two inbound moves to same row, two outbound moves from different yard-blocks of different lanes
  @Test
  public void testTwoInboundSameRowAndTwoOutboundDifferentLanes() {
    RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
    builderA.createCrane().coveringEntireLane();
    IRtgMove move1 = builderA.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builderA.coordinate("A1", 1, 1, 1))
        .withTruckArrivedAt(builderA.coordinate("T1", 1, 1, 1));
    // This receival is in row 1 like move1. The second dispatch below needs no truck move.
    builderA.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builderA.coordinate("A1", 1, 2, 1))
        .withTruck(move1.getTruck());
    IRtgMove move3 = builderA.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builderA.coordinate("A1", 5, 1, 1))
        .withTruck(move1.getTruck());

    RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
    builderB.createCrane().coveringEntireLane();
    IRtgMove move4 = builderB.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builderB.coordinate("BB", 3, 1, 1))
        .withTruck(move1.getTruck());

    harness().writeModel(builderA);
    harness().writeModel(builderB);

    RtgSequencerResults resultsA = runRtgSequencer(builderA.getLaneName());
    RtgSequencerResults resultsB = runRtgSequencer(builderB.getLaneName());
    resultsA.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT); // Prepositioning crane work
    resultsA.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_IN);
    resultsB.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT); // No prepositioning crane work

    RtgDispatcherResults dispatchResults = runRtgDispatcher(); //Dispatch for OF 1
    dispatchResults.assertDispatchRequestSuccessCount(1);
    IDispatchRequest first = dispatchResults.getFirstSuccessfulDispatchRequest();

    completeDispatchedMove(first);
    // No repositioning before this round: the second receival is served from row 1.
    dispatchResults = runRtgDispatcher(); //Dispatch OF 2
    dispatchResults.assertDispatchRequestSuccessCount(1);
    IDispatchRequest second = dispatchResults.getFirstSuccessfulDispatchRequest();

    completeDispatchedMove(second);
    // The lane A delivery is in row 5, so the truck is moved and lane A is rerun.
    moveOtrToTPPosition(move3);
    runRtgSequencer(builderA.getLaneName());
    dispatchResults = runRtgDispatcher(); //Dispatch for OF 3
    dispatchResults.assertDispatchRequestSuccessCount(1);
    IDispatchRequest third = dispatchResults.getFirstSuccessfulDispatchRequest();

    completeDispatchedMove(third);
    // The last delivery is in lane B, so the truck crosses lanes and lane B is rerun.
    moveOtrToTPPosition(move4);
    runRtgSequencer(builderB.getLaneName());
    dispatchResults = runRtgDispatcher(); //Dispatch for OF 4
    dispatchResults.assertDispatchRequestSuccessCount(1);
  }
  //Two inbound moves to different rows and one outbound move in lane A, one outbound move in lane B.
  @Test
  public void testInboundDifferentRowAndTwoOutboundDifferentLanes() {
    RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
    builderA.createCrane().coveringEntireLane();
    IRtgMove move1 = builderA.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builderA.coordinate("A1", 1, 1, 1))
        .withTruckArrivedAt(builderA.coordinate("T1", 1, 1, 1));
    // Row 2 against move1's row 1. After the first dispatch, every move here needs the truck
    // moved.
    IRtgMove move2 = builderA.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .to(builderA.coordinate("A1", 2, 1, 1))
        .withTruck(move1.getTruck());
    IRtgMove move3 = builderA.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builderA.coordinate("A1", 5, 1, 1))
        .withTruck(move1.getTruck());

    RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
    builderB.createCrane().coveringEntireLane();
    IRtgMove move4 = builderB.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(builderB.coordinate("BB", 3, 1, 1))
        .withTruck(move1.getTruck());

    harness().writeModel(builderA);
    harness().writeModel(builderB);
    RtgSequencerResults resultsA = runRtgSequencer(builderA.getLaneName());
    RtgSequencerResults resultsB = runRtgSequencer(builderB.getLaneName());
    resultsA.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT); // Prepositioning crane work
    resultsA.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_IN);
    resultsB.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT); // No Prepositioning crane work

    RtgDispatcherResults dispatchResults = runRtgDispatcher(); // Dispatch OF 1
    dispatchResults.assertDispatchRequestSuccessCount(1);
    IDispatchRequest first = dispatchResults.getFirstSuccessfulDispatchRequest();

    completeDispatchedMove(first);
    // From row 1 to row 2 within lane A.
    moveOtrToTPPosition(move2);
    runRtgSequencer(builderA.getLaneName()); // MLO is only set on the next Rtg Sequencer run
    dispatchResults = runRtgDispatcher(); // Dispatch OF 2
    dispatchResults.assertDispatchRequestSuccessCount(1);
    IDispatchRequest second = dispatchResults.getFirstSuccessfulDispatchRequest();

    completeDispatchedMove(second);
    // From row 2 to row 5 within lane A.
    moveOtrToTPPosition(move3);
    runRtgSequencer(builderA.getLaneName()); // MLO is only set on the next Rtg Sequencer run
    dispatchResults = runRtgDispatcher();   // Dispatch OF 3
    dispatchResults.assertDispatchRequestSuccessCount(1);
    IDispatchRequest third = dispatchResults.getFirstSuccessfulDispatchRequest();

    completeDispatchedMove(third);
    // Across to lane B for the last delivery. Only lane B is rerun.
    moveOtrToTPPosition(move4);
    runRtgSequencer(builderB.getLaneName()); // MLO is only set on the next Rtg Sequencer run
    dispatchResults = runRtgDispatcher();   // Dispatch OF 4
    dispatchResults.assertDispatchRequestSuccessCount(1);
  }
}
