/*
 * Runs the RTG sequencer for lanes A and B at the same time on two threads, many rounds in a row,
 * and checks that each lane gets the same result in every round. Each test writes both lane
 * models, rebuilds the live data cache and freezes it, then submits both runs together. Results
 * are read by position: lane A at index 0 and lane B at index 1, matching the order given to
 * invokeAll.
 */
package com.talbero.control.business.rtg;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class RtgSequencerConcurrencySaTestSuite extends BaseN4Test implements RtgMixin {

  @Test
  public void testYardStowValidation() throws InterruptedException, ExecutionException {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

    ICoordinate tzPoint = builder.coordinate("T1", 1, 1, 1);
    builder.createCrane().coveringEntireBlock("A1");
    builder.createInboundMove()
        .from(tzPoint)
        .to(builder.coordinate("A1", 1, 1, 1))
        .withTruckArrivedAt(tzPoint)
        .assignTo(builder.lastCrane());

    harness().writeModel(builder);

    // With every stack in A1 blocked, lane A's inbound move has nowhere to go, so lane A is
    // expected to sequence no moves.
    session().openAndRun(() -> RtgTestUtils.tempBlockAllStacksInBlock(builder.getRtgLane().findBlockByName("A1")));

    RtgModelBuilder laneBBuilder = RtgModelFactory.newBuilderForLaneB();

    ICoordinate laneBTzPoint = laneBBuilder.coordinate("BT", 1, 1, 1);
    laneBBuilder.createCrane().coveringEntireBlock("BB");
    laneBBuilder.createInboundMove()
        .from(laneBTzPoint)
        .to(laneBBuilder.coordinate("BB", 1, 1, 1))
        .withTruckArrivedAt(laneBTzPoint)
        .assignTo(laneBBuilder.lastCrane());

    harness().writeModel(laneBBuilder);

    session().openAndRun(() -> {
      IBlock block = laneBBuilder.getRtgLane().findBlockByName("BB");
      // Blocks stacks in BB within a range given by the end coordinate of lane B's first move, yet
      // lane B is still expected to sequence that move.
      RtgTestUtils.tempBlockStacksInBlockRange(block.getBlockGkey(), laneBBuilder.move(0).getEndCoordinate());
    });

    // The rebuild comes after all model writes and stack blocks so that the cache holds them; the
    // cache is frozen before either thread starts.
    rebuildLiveDataCache();
    setLiveDataCacheFrozen();

    Callable<RtgSequencerResults> runA = () -> runRtgSequencer("A");
    Callable<RtgSequencerResults> runB = () -> runRtgSequencer("B");

    // Two threads, so the A and B runs of a round execute at the same time.
    ExecutorService executor = Executors.newFixedThreadPool(2);

    try {
      for (int i = 0; i < 50; i++) {
        // invokeAll waits for both runs and returns futures in list order; get rethrows any
        // failure in a run as an ExecutionException.
        List<Future<RtgSequencerResults>> futures = executor.invokeAll(Arrays.asList(runA, runB));
        futures.get(0).get().assertMoveCount(0);
        futures.get(1).get().assertMoveCount(1);
      }

    } finally {
      // The shutdown runs even when an assertion fails, so the pool threads are stopped either
      // way.
      executor.shutdown();
    }
  }

  @Test
  public void testDeckerWithDifferentOutboundModes() throws InterruptedException, ExecutionException {
    // build A model with 2 moves
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireBlock("A1");
    builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1))
        .to(builder.coordinate("T1", 1, 1, 1))
        .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
    // The second lane A move is a vessel load from A1 (1,1,2) with no destination and no truck.
    builder.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.VeslLoad)
        .from(builder.coordinate("A1", 1, 1, 2));

    harness().writeModel(builder);

    // build B model with 2 moves
    RtgModelBuilder laneBBuilder = RtgModelFactory.newBuilderForLaneB();
    laneBBuilder.createCrane().coveringEntireBlock("BB");
    laneBBuilder.createOutboundMove().from(laneBBuilder.coordinate("BB", 1, 1, 1))
        .to(laneBBuilder.coordinate("BT", 1, 1, 1))
        .withTruckArrivedAt(laneBBuilder.coordinate("BT", 1, 1, 1));

    // Lane B's second move is a Delivery where lane A's was a VeslLoad, so the two lanes run with
    // different outbound modes.
    laneBBuilder.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(laneBBuilder.coordinate("BB", 1, 1, 2));

    harness().writeModel(laneBBuilder);

    rebuildLiveDataCache();
    setLiveDataCacheFrozen();

    // run A with 2 moves, Expect 1 rehandle
    // run B with 2 moves, expect 1 rehandle
    Callable<RtgSequencerResults> runA = () -> runRtgSequencer("A");
    Callable<RtgSequencerResults> runB = () -> runRtgSequencer("B");

    ExecutorService executor = Executors.newFixedThreadPool(2);

    try {
      for (int i = 0; i < 10; i++) {
        List<Future<RtgSequencerResults>> futures = executor.invokeAll(Arrays.asList(runA, runB));
        // The chained checks require two sequenced moves in total, one of which has purpose
        // REHANDLE.
        futures.get(0).get().assertMoveCount(2).assertMoveCount(1, WaMovePurposeEnum.REHANDLE);
        futures.get(1).get().assertMoveCount(2).assertMoveCount(1, WaMovePurposeEnum.REHANDLE);
      }
    } finally {
      executor.shutdown();
    }

  }

}
