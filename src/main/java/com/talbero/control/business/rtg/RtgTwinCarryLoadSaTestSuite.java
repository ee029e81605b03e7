package com.talbero.control.business.rtg;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgDispatcherResults;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.reader.IRtgDataProviderComponent;
import com.talbero.control.business.rtg.reader.RtgTerminalTruckSeqComponent;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;

import org.junit.Assert;
import org.junit.Test;

/**
 * RTG twin carry load tests end-to-end through the sequencer and dispatcher.
 *
 */
public class RtgTwinCarryLoadSaTestSuite extends BaseN4Test implements  RtgMixin {

  /**
   * Use a single block A1 of lane A. The lead load container sits on top of its twin in the
   * same stack, so both moves are sequenced as transfers without a rehandle.
   */
  @Test
  public void testLoadContainersInSameStackNoRehandle() {

    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();

    // {T1}{BB1}[SC3]
    builder.createOutboundMove()
            .withMoveKind(WiMoveKindEnum.VeslLoad)
            // use tier 2 to position the lead container on top
            .from(builder.coordinate("A1", 1, 1, 2))
            .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));

    // {T1}{BB1}[SC1]
    builder.createTwinCarryWithPrevious()
            .from(builder.coordinate("A1", 1, 1, 1));

    harness().writeModel(builder); // Apply the model

    updateTrkEcParameters("0", "2");

    runRtgSequencer(builder.getLaneName())
            .assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT)
            .assertMoveCount(0, WaMovePurposeEnum.REHANDLE);

    // Dispatch the first move
    IDispatchRequest dispatchRequest = runRtgDispatcher()
            .assertOneDispatchSuccess();

    completeDispatchedMove(dispatchRequest);

    // The second move dispatches from the first sequence without another sequencer run.
    runRtgDispatcher().assertDispatchSuccess(1);
  }


  /**
   * The lead container is below its twin, so one transfer and one rehandle are expected, and the
   * rehandle must go first.
   */
  @Test
  public void testLoadContainersInSameStackWithRehandle() {

    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();

    // {T1}{BB1}[SC3]
    builder.createOutboundMove()
            .withMoveKind(WiMoveKindEnum.VeslLoad)
            // use tier 1 to position the lead container below its twin
            .from(builder.coordinate("A1", 1, 1, 1))
            .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));

    // {T1}{BB1}[SC1]
    builder.createTwinCarryWithPrevious()
            .from(builder.coordinate("A1", 1, 1, 2));

    harness().writeModel(builder); // Apply the model

    updateTrkEcParameters("0", "2");


    // Only one transfer is sequenced here, and the other move is counted as the rehandle.
    runRtgSequencer(builder.getLaneName())
            .assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT)
            .assertMoveCount(1, WaMovePurposeEnum.REHANDLE);

    RtgDispatcherResults dispatchResults = runRtgDispatcher();

    // dispatch rehandle and complete it
    dispatchResults.assertOneDispatchSuccess(WaMovePurposeEnum.REHANDLE);

    // Complete the dispatched rehandle
    completeDispatchedMove(dispatchResults.getOnlyDispatchRequest());

    // dispatch 1st
    IDispatchRequest dispatch = runRtgDispatcher().getOnlySuccessfulDispatchRequest();

    // After the rehandle, the next dispatch must be a transfer and not another rehandle.
    Assert.assertEquals(WaMovePurposeEnum.TRANSFER_OUT, dispatch.getWaMovePurpose());

    // complete 1st
    completeDispatchedMove(dispatch);


    // Run the sequence again and check for the second move
    runRtgSequencer(builder.getLaneName())
            .assertMoveCount(1)
            .assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);

    // Dispatch the second move
    runRtgDispatcher().assertOneDispatchSuccess(WaMovePurposeEnum.TRANSFER_OUT);
  }

  /**
   * When the preceding move is excluded, its twin is excluded as well.
   */
  @Test
  public void testTwinLoadPrecedenceWhenPrecedingMoveExcluded() {
    // Both containers are on tier 1 in separate rows, so neither blocks the other.
    RtgModelBuilder builder = twinLoadWithTruckArrived();
    harness().writeModel(builder);

    // Only the lead move's gkey is excluded.
    IRtgDataProviderComponent excludeComponent = new ExcludeMovesComponent(builder.move(0).getUfvGkey());

    RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
    // The exclusion component must run before RtgTerminalTruckSeqComponent to take effect before
    // it.
    configProvider.insertComponentBefore(RtgTerminalTruckSeqComponent.class, excludeComponent);

    RtgSequencerResults results = runRtgSequencer(builder.getLaneName(), configProvider);

    // Two moves end up excluded although only the lead was named, so excluding the lead drops its
    // twin too.
    results.assertCandidateMoveCount(2, IRtgCandidateMove.State.EXCLUDED);
  }

  /**
   * When the associated move is excluded, it should not be sequenced.
   */
  @Test
  public void testTwinLoadPrecedenceWhenFollowingMoveExcluded() {
    RtgModelBuilder builder = twinLoadWithTruckArrived();
    harness().writeModel(builder);

    IRtgDataProviderComponent excludeComponent = new ExcludeMovesComponent(builder.move(1).getUfvGkey());

    RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
    configProvider.insertComponentBefore(RtgTerminalTruckSeqComponent.class, excludeComponent);

    RtgSequencerResults results = runRtgSequencer(builder.getLaneName(), configProvider);

    // Excluding the follower leaves the lead sequenced, so the exclusion does not spread backward.
    results.assertMoveCount(1);
    results.assertCandidateMoveCount(1, IRtgCandidateMove.State.EXCLUDED);
  }


  /**
   * Create a twin carry model where the truck is present.
   *
   * @return RtgModelBuilder
   */
  final RtgModelBuilder twinLoadWithTruckArrived() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();

    // {T1}{BB1}[SC3]
    builder.createOutboundMove()
            .withMoveKind(WiMoveKindEnum.VeslLoad)
            .from(builder.coordinate("A1", 1, 1, 1))
            .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
    // {T1}{BB1}[SC1]
    builder.createTwinCarryWithPrevious()
            .from(builder.coordinate("A1", 1, 2, 1));
    // The builder is returned unwritten, so callers must write the model before sequencing.
    return builder;
  }
}
