/*
 * Tests that when two containers move as a twin carry in an RTG lane, the sequencer orders the
 * lead move before its twin and the dispatcher sends only the lead until it is completed. Each
 * builder method lays out a lead move plus a twin move, writes them with a config that sets
 * transfer-zone arrival, and returns the builder. The moves run either into the yard (discharge)
 * or out to the transfer zone (load), in one block with a bay offset or across two blocks.
 * twinMoveSequentialOrder gets one of these models through a Supplier, sequences it, dispatches
 * and completes the lead, then sequences and dispatches again. It expects the twin to dispatch or
 * not according to a flag.
 */
package com.talbero.control.business.rtg;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgDispatcherResults;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;

import java.util.List;
import java.util.function.Supplier;

import org.junit.Assert;
import org.junit.Test;

public class RtgTwinCarryInboundSaTestSuite extends BaseN4Test implements  RtgMixin {

  /**
   * Yard block and transfer-zone block used by the single-block layouts; the two-block layouts
   * name their blocks directly.
   */
  private final String _yardBlock = "BB";
  private final String _yardTransferZoneBlock = "BT";
  /**
   * Bay of the lead move in every layout; the twin's bay is this plus the offset passed in.
   */
  private final int _yardBlockBay = 5;

  /**
   * Passed as inSecondMoveFailsToDispatch, so false makes twinMoveSequentialOrder expect the
   * twin's dispatch to succeed.
   */
  private final boolean _secondMoveDispatches = false;
  /**
   * Passed as inSecondMoveFailsToDispatch, so true makes twinMoveSequentialOrder expect the twin's
   * dispatch to fail.
   */
  private final boolean _secondMoveDoesNotDispatch = true;

  // importing and exporting for twin
  private final boolean _isInbound = true;
  /**
   * Passed as inIsInbound, where false selects TRANSFER_OUT as the purpose both sequenced moves
   * must have.
   */
  private final boolean _isOutbound = false;


  /**
   * Lead goes to BB bay 5 with the truck in BT, and the twin goes to bay 5 plus the offset in the
   * next row; an offset of -4 gives bay 1 and 5 gives bay 10.
   */
  private RtgModelBuilder createSmallInboundTranstanerBlock(int inBayOffsetFromPrevious) {

    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneB();

    builder.createCrane().coveringEntireLane();

    /* {AB1}[SA1] */
    builder.createInboundMove()
            .withMoveKind(WiMoveKindEnum.VeslDisch)
            .withSlotOnCarriage("1")
            .to(builder.coordinate(_yardBlock, _yardBlockBay, 1, 1))
            .withTruckInTz(builder.findBlockByName(_yardTransferZoneBlock));

    /* {AB2}[SA3] */
    builder.createTwinCarryWithPrevious()
            .withSlotOnCarriage("3")
            .to(builder.coordinate(_yardBlock, _yardBlockBay + inBayOffsetFromPrevious, 2, 1));

    // The model and this config are written together before the builder is returned, so the first
    // sequencer run already sees both.
    ConfigModel configModel = new ConfigModel()
            .withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL,
                    "TRANSFER_ZONE");
    harness().writeModels(configModel, builder);
    return builder;
  }

  /**
   * Mirror of the inbound layout: each move goes from BB to BT at its own bay, so with an offset
   * of 1 the twin runs from bay 6 to bay 6.
   */
  private RtgModelBuilder createSmallOutboundTranstanerBlock(int inBayOffsetFromPrevious) {

    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneB();

    builder.createCrane().coveringEntireLane();

    /*  Truck   Tgkey   PTID
        {AB1}[SA1]      {BT1}[SA1] */
    builder.createOutboundMove()
            .withMoveKind(WiMoveKindEnum.VeslLoad)
            .from(builder.coordinate(_yardBlock, _yardBlockBay, 1, 1))
            .to(builder.coordinate(_yardTransferZoneBlock, _yardBlockBay, 1, 1))
            .withTruckInTz(builder.findBlockByName(_yardTransferZoneBlock));

    /* start position is {PTID | slot on chasis | Tgkey | truckId}: {AB2|1|2|}[SA3] */
    builder.createTwinCarryWithPrevious()
            .from(builder.coordinate(_yardBlock, _yardBlockBay + inBayOffsetFromPrevious, 2, 1))
            .to(builder.coordinate(_yardTransferZoneBlock, _yardBlockBay + inBayOffsetFromPrevious, 1, 1));

    ConfigModel configModel = new ConfigModel()
            .withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL,
                    "TRANSFER_ZONE");
    harness().writeModels(configModel, builder);
    return builder;
  }


  /**
   * Transtainers on different blocks.
   *
   * @return RtgModelBuilder
   */
  private RtgModelBuilder createInbound2TranstanerBlocks() {

    // Lane A layout where the lead goes to block A1 and the twin to A2 at the same bay; with the
    // moves in different blocks, the test expects the twin not to dispatch.
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

    builder.createCrane().coveringEntireLane();

    /* {AB1}[SA1] */
    builder.createInboundMove()
            .withMoveKind(WiMoveKindEnum.VeslDisch)
            .withSlotOnCarriage("1")
            .to(builder.coordinate("A1", _yardBlockBay, 1, 1))
            .withTruckInTz(builder.findBlockByName("T1"));

    /* {AB2}[SA3] */
    builder.createTwinCarryWithPrevious()
            .withSlotOnCarriage("3")
            .to(builder.coordinate("A2", _yardBlockBay, 2, 1));

    ConfigModel configModel = new ConfigModel()
            .withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL,
                    "TRANSFER_ZONE");
    harness().writeModels(configModel, builder);
    return builder;
  }

  /**
   * Outbound counterpart of the two-block layout, loading from A1 to T1 and from A2 to T2.
   */
  private RtgModelBuilder createOutbound2TranstanerBlocks() {

    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

    builder.createCrane().coveringEntireLane();

    /* Truck   Tgkey   PTID
      {AB1}[SA1]      {BT1}[SA1] */
    builder.createOutboundMove()
            .withMoveKind(WiMoveKindEnum.VeslLoad)
            .from(builder.coordinate("A1", _yardBlockBay, 1, 1))
            .to(builder.coordinate("T1", _yardBlockBay, 1, 1))
            .withTruckInTz(builder.findBlockByName("T1"));

    /* {AB2}[SA3] */
    builder.createTwinCarryWithPrevious()
            .withMoveKind(WiMoveKindEnum.VeslLoad)
            .from(builder.coordinate("A2", _yardBlockBay, 2, 1))
            .to(builder.coordinate("T2", _yardBlockBay, 1, 1));

    ConfigModel configModel = new ConfigModel()
            .withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL,
                    "TRANSFER_ZONE");

    harness().writeModels(configModel, builder);
    return builder;
  }


  /**
   * Builds a fresh provider on every call with the Ascdrt parameter set to 0; both sequencer runs
   * in twinMoveSequentialOrder use it.
   */
  private RtgSequencerTestConfigProvider getConfigProvider() {
    RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
    configProvider.setAscdrtParameter(0);
    return configProvider;
  }



  /**
   * The supplier is called inside this method, so the model is written by the same test that then
   * runs the sequencer and dispatcher on it.
   */
  private void twinMoveSequentialOrder(Supplier<RtgModelBuilder> inModelBuilderSupplier, boolean inSecondMoveFailsToDispatch, boolean inIsInbound) {
    boolean runSequencerTwice = true;
    int moveOffsetIfNotRunningTwice = 0;

    RtgModelBuilder modelBuilder = inModelBuilderSupplier.get();

    updateTrkEcParameters("0", "2");

    // Both moves must be sequenced with the purpose that matches direction, TRANSFER_IN for
    // inbound and TRANSFER_OUT for outbound.
    RtgSequencerResults resultsEmpty = runRtgSequencer(modelBuilder.getLaneName(), getConfigProvider())
            .assertMoveCount(2, inIsInbound ? WaMovePurposeEnum.TRANSFER_IN : WaMovePurposeEnum.TRANSFER_OUT);

    Long containerID1 = modelBuilder.move(0).getUfvGkey();
    Long containerID2 = modelBuilder.move(1).getUfvGkey();

    // Move 0 (the lead) must get sequence 1 and move 1 (the twin) sequence 2, matched by container
    // id.
    for (int idx = 0; idx < 2; idx++) {
      Assert.assertEquals("unexpected sequence", idx + 1,
              resultsEmpty.getMoveForContainer(modelBuilder.move(idx).getContainerId()).getAssignment().getSequence());
    }

    // The first dispatch should be for the first container

    RtgDispatcherResults rtgDispatcherResultsBothMoves = runRtgDispatcher();
    // Exactly one request is expected, carrying the lead's gkey, so the twin is not sent in the
    // same pass.
    List<IDispatchRequest> dispatchRequests = rtgDispatcherResultsBothMoves.assertDispatchSuccess(0).getDispatchRequests();

    Assert.assertEquals(1, dispatchRequests.size());
    Long ufvGKey = dispatchRequests.get(0).getUfvGkey();

    // First container should be the first dispatch
    Assert.assertEquals(containerID1, ufvGKey);

    // now lets complete the first and dispatch 2nd move


    completeDispatchedMove(rtgDispatcherResultsBothMoves.getOnlyDispatchRequest());

    // After the lead is completed, the sequencer runs again so that the twin alone is sequenced
    // before the second dispatch.
    runRtgSequencer(modelBuilder.getLaneName(), getConfigProvider());



    RtgDispatcherResults rtgDispatcherSecondMove = runRtgDispatcher();


    // The flag picks which outcome is asserted; in both cases exactly one request must come back,
    // and it must carry the twin's gkey.
    List<IDispatchRequest> dispatchRequestsSecondMove = inSecondMoveFailsToDispatch ?
            rtgDispatcherSecondMove.assertDispatchFailure(0).getDispatchRequests()
            :
            rtgDispatcherSecondMove.assertDispatchSuccess(0).getDispatchRequests();
    Assert.assertEquals(1, dispatchRequestsSecondMove.size());
    Long ufvGKey1 = dispatchRequestsSecondMove.get(0).getUfvGkey();
    Assert.assertEquals(containerID2, ufvGKey1);


  }


  /**
   * Twin inbound moves into the same block, the second one offset by the given number of bays.
   */
  private void runInboundToSameBlock(int inRowOffsetBetweenJobs) {
    // The anonymous Supplier defers building until twinMoveSequentialOrder calls get, passing the
    // bay offset through unchanged.
    twinMoveSequentialOrder(new Supplier<RtgModelBuilder>() {
      @Override
      public RtgModelBuilder get() {
        return createSmallInboundTranstanerBlock(inRowOffsetBetweenJobs);
      }
    }, _secondMoveDispatches, _isInbound);
  }


  private void runOutboundToSameBlock(int inRowOffsetBetweenJobs) {
    twinMoveSequentialOrder(new Supplier<RtgModelBuilder>() {
      @Override
      public RtgModelBuilder get() {
        return createSmallOutboundTranstanerBlock(inRowOffsetBetweenJobs);
      }
    }, _secondMoveDispatches, _isOutbound);
  }


  /**
   * The five inbound same-block tests differ only in the twin's bay offset from bay 5 (0, 1, -1,
   * 5, -4), and all expect the twin to dispatch.
   */
  @Test
  public void testTwinInboundToSameStackSequentialOrder() {
    runInboundToSameBlock(0);
  }

  @Test
  public void testTwinInboundToAdjacentOffsetSequentialOrder() {

    runInboundToSameBlock(1);
  }


  @Test
  public void testTwinInboundToNegativeAdjacentOffsetStackSequentialOrder() {
    runInboundToSameBlock(-1);
  }

  @Test
  public void testTwinInboundToOffsetStackSequentialOrder() {
    runInboundToSameBlock(5);
  }

  @Test
  public void testTwinInboundToOffsetNegativeStackSequentialOrder() {
    runInboundToSameBlock(-4);
  }

  // Export tests

  @Test
  public void testTwinOutboundToSameStackSequentialOrder() {
    // The outbound same-block tests use the same five offsets on both source and target bays, and
    // all expect the twin to dispatch.
    runOutboundToSameBlock(0);
  }

  @Test
  public void testTwinOutboundToAdjacentOffsetStackSequentialOrder() {

    runOutboundToSameBlock(1);
  }


  @Test
  public void testTwinOutboundToNegativeAdjacentOffsetStackSequentialOrder() {
    runOutboundToSameBlock(-1);
  }

  @Test
  public void testTwinOutboundToOffsetStackSequentialOrder() {
    runOutboundToSameBlock(5);
  }

  @Test
  public void testTwinOutboundToOffsetNegativeStackSequentialOrder() {
    runOutboundToSameBlock(-4);
  }



  // Test where each move has a different block.

  @Test
  public void testTwinInboundToDifferentBlocks() {
    // With the lead in A1 and the twin in A2, the twin's dispatch after the lead completes is
    // expected to fail.
    twinMoveSequentialOrder(new Supplier<RtgModelBuilder>() {
      @Override
      public RtgModelBuilder get() {
        return createInbound2TranstanerBlocks();
      }
    }, _secondMoveDoesNotDispatch, _isInbound);
  }

  @Test
  public void testTwinOutboundToDifferentBlocks() {
    // Outbound two-block case: the twin loads from A2 to T2, and its dispatch is again expected to
    // fail.
    twinMoveSequentialOrder(new Supplier<RtgModelBuilder>() {
      @Override
      public RtgModelBuilder get() {
        return createOutbound2TranstanerBlocks();
      }
    }, _secondMoveDoesNotDispatch, _isOutbound);
  }

}
