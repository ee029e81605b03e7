/*
 * Runs the RTG sequencer on a two-block yard split into an "Auto" and a "Manned" crane pool,
 * stamps each run with its own problem solution gkey, then checks which gkey each persisted
 * RtgMove of the lane carries. Each test builds the model with newBuilderForDualLane, writes it
 * through the harness, rebuilds and freezes the live data cache, and then starts the runs through
 * runSequencerWithPSGkey. That helper invalidates and rebuilds the cache, puts the lane name and
 * gkey into a solve context from createRtgSequencerSolveContext, and blocks until the solve
 * finishes. The first test runs the two pools one after the other; the second runs them side by
 * side, five times over.
 */
package com.talbero.control.business.rtg;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Futures;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.ControlField;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.portal.optimization.rtg.config.IRtgSequencerConfigProvider;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.optimization.portal.solver.IProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.junit.Assert;
import org.junit.Test;

/**
 *
 * Integration level tests
 */
public class RtgSequencerSplitSolutionSaTestSuite extends BaseN4Test implements RtgMixin {



  /*
   * Auto planner only:
   *  - a manned WI exists in the model but not in the solution
   * Manned planner only:
   *  - an auto WI exists in the model but not in the solution
   * Both:
   *  - manned and auto WIs exist in the model and in the solution
   * The auto/manned WIs must be correctly copied into the mixed solution
   */
  @Test
  public void testSequentialSplitSequencing() {
    // The two gkeys only need to differ; the assertions tell the runs apart by counting moves
    // stamped with each.
    Long autoSolutionGkey = 1000L;
    Long mannedSolutionGkey = 123456L;

    RtgModelBuilder builder = newBuilderForDualLane();

    // one each, should sort in A1 (block 0), and A2 (block 1)
    builder.createCrane().coveringEntireBlock("A1").withProperty(RtgModelBuilder.RTG_CHE_POOL_NAME, "Auto");
    // The pool names set on the cranes match the names added to each config's getChePoolNames, so
    // each run sees only its own crane.
    builder.createCrane().coveringEntireBlock("A2").withProperty(RtgModelBuilder.RTG_CHE_POOL_NAME, "Manned");

    // one each in each block
    builder.createOutboundMove()
           .from(builder.coordinate("A1", 1, 1, 1))
           .to(builder.coordinate("T1", 1, 1, 1))
           .withTruckInTransit();
    // This move has no destination coordinate, yet the assertions still expect it to be stamped by
    // the manned run.
    builder.createOutboundMove()
           // No destination coordinate
           .from(builder.coordinate("A2", 1, 1, 1))
           .withTruckInTransit();
    harness().writeModel(builder);

    // The cache is rebuilt and frozen only after writeModel, so it holds the cranes and moves just
    // written.
    rebuildLiveDataCache();
    setLiveDataCacheFrozen();

    // Run Auto
    RtgSequencerTestConfigProvider autoConfig = RtgTestUtils.getRtgSequencerConfigForTests();
    autoConfig.setMixedSequencingEnabled(true);
    autoConfig.setIsWiQueryRestrictedByCheZone(true);
    autoConfig.getChePoolNames().add("Auto");
    // The auto run uses the standard test config, while the manned run below uses the single-WI
    // test config.
    runSequencerWithPSGkey(builder.getLaneName(), autoConfig, autoSolutionGkey);

    // Run Manned
    RtgSequencerTestConfigProvider mannedConfig = RtgTestUtils.getRtgSequencerSingleWiConfigForTests();
    mannedConfig.setMixedSequencingEnabled(true);
    mannedConfig.setIsWiQueryRestrictedByCheZone(true);
    mannedConfig.getChePoolNames().add("Manned");
    runSequencerWithPSGkey(builder.getLaneName(), mannedConfig, mannedSolutionGkey);

    // Both runs have returned by this point, so the query sees what each one wrote: 2 moves on the
    // lane, one stamped with each gkey.
    session().openAndRun(() -> {
      DomainQuery dq = QueryUtils.createDomainQuery("RtgMove")
          .addDqPredicate(PredicateFactory.eq(ControlField.RTGMOVE_LANE_NAME, builder.getRtgLane().getGroupName()));

      List<RtgMove> testMoves = getHibernateApi().findEntitiesByDomainQuery(dq);
      Assert.assertEquals(2, testMoves.size());

      // Verify one in each
      Assert.assertEquals(1, testMoves.stream().filter(move -> autoSolutionGkey.equals(move.getRtgmoveProblemSolutionGkey())).count());
      Assert.assertEquals(1, testMoves.stream().filter(move -> mannedSolutionGkey.equals(move.getRtgmoveProblemSolutionGkey())).count());
    });

  }

  /**
   * Same split as the sequential test, but the two pools are sequenced at once on separate threads
   * to check that neither run overwrites the other's moves.
   */
  @Test
  public void testConcurrentSplitSequencing() throws Exception {
    Long autoSolutionGkey = 1000L;
    Long mannedSolutionGkey = 123456L;

    RtgModelBuilder builder = newBuilderForDualLane();

    // one crane in each block
    builder.createCrane().coveringEntireBlock("A1").withProperty(RtgModelBuilder.RTG_CHE_POOL_NAME, "Auto");
    builder.createCrane().coveringEntireBlock("A2").withProperty(RtgModelBuilder.RTG_CHE_POOL_NAME, "Manned");

    // one each in each block, one other in A1
    builder.createOutboundMove()
           .from(builder.coordinate("A1", 1, 1, 1))
           .to(builder.coordinate("T1", 1, 1, 1))
           .withTruckInTransit();
    builder.createOutboundMove()
           .from(builder.coordinate("A1", 2, 1, 1))
           .to(builder.coordinate("T1", 2, 1, 1))
           .withTruckInTransit();
    builder.createOutboundMove()
           // No destination coordinate
           .from(builder.coordinate("A2", 1, 1, 1))
           .withTruckInTransit();
    harness().writeModel(builder);

    rebuildLiveDataCache();
    setLiveDataCacheFrozen();

    // Run Auto
    RtgSequencerTestConfigProvider autoConfig = RtgTestUtils.getRtgSequencerConfigForTests();
    autoConfig.setMixedSequencingEnabled(true);
    autoConfig.setIsWiQueryRestrictedByCheZone(true);
    autoConfig.getChePoolNames().add("Auto");
    Callable<RtgSequencerResults> runA =
        () -> runSequencerWithPSGkey(builder.getLaneName(), autoConfig, autoSolutionGkey);

    // Run Manned
    RtgSequencerTestConfigProvider mannedConfig = RtgTestUtils.getRtgSequencerSingleWiConfigForTests();
    mannedConfig.setMixedSequencingEnabled(true);
    mannedConfig.setIsWiQueryRestrictedByCheZone(true);
    mannedConfig.getChePoolNames().add("Manned");
    // The literal 123456L equals mannedSolutionGkey, which the assertions below count against.
    Callable<RtgSequencerResults> runB = () -> runSequencerWithPSGkey(builder.getLaneName(), mannedConfig, 123456L);

    ExecutorService executor = Executors.newFixedThreadPool(2);
    try {
      // Each of the five rounds reruns both pools on the same data; invokeAll waits for both
      // callables to finish before the query runs.
      for (int i = 0; i < 5; ++i) {
        executor.invokeAll(Arrays.asList(runA, runB));

        session().openAndRun(() -> {
          DomainQuery dq = QueryUtils.createDomainQuery("RtgMove")
              .addDqPredicate(PredicateFactory.eq(ControlField.RTGMOVE_LANE_NAME, builder.getRtgLane().getGroupName()));

          List<RtgMove> testMoves = getHibernateApi().findEntitiesByDomainQuery(dq);
          // Expected split: the two A1 moves carry the auto gkey and the single A2 move carries
          // the manned gkey, for 3 in total.
          Assert.assertEquals(3, testMoves.size());

          // Verify the moves of each solution
          Assert.assertEquals(2, testMoves.stream().filter(move -> autoSolutionGkey.equals(move.getRtgmoveProblemSolutionGkey())).count());
          Assert.assertEquals(1, testMoves.stream().filter(move -> mannedSolutionGkey.equals(move.getRtgmoveProblemSolutionGkey())).count());
        });
      }
    } finally {
      // Shutting down in finally stops the pool's two threads even when an assertion inside the
      // loop fails.
      executor.shutdown();
    }

  }

  /**
   * Unlike the default-strategy suite, no solve strategy path is set here; the gkey reaches the
   * solver through the "ProblemSolutionGkey" context property, and Futures.getUnchecked blocks
   * until the solve status event arrives.
   */
  protected RtgSequencerResults runSequencerWithPSGkey(String inLaneName, IRtgSequencerConfigProvider inConfigProvider, Long inPSGkey) {
    invalidateLiveDataCache();
    rebuildLiveDataCache();

    RtgSequencerSolveContext solveContext = createRtgSequencerSolveContext(inLaneName);
    solveContext.setProperty("ProblemSolutionGkey", inPSGkey);
    final IProblemSolverClient client =
        RtgTestUtils.buildRtgSequencer().setConfigProvider(inConfigProvider)
                           .setUserContext(harness().getUserForYard())
                           .setSolveContext(solveContext)
                           .buildClientAndStart();
    final ISolveStatusEvent solveStatusEvent = (ISolveStatusEvent) Futures.getUnchecked(client);
    return new RtgSequencerResults(solveStatusEvent, client.getProblemSolver());
  }

  protected RtgSequencerSolveContext createRtgSequencerSolveContext(final String inLaneName) {
    // A null, empty or whitespace-only lane name fails here with IllegalArgumentException before
    // any context is built.
    Preconditions.checkArgument(StringUtils.isNotBlank(inLaneName), "invalid lane name: " + inLaneName);
    final RtgSequencerSolveContext solveContext = new RtgSequencerSolveContext();
    solveContext.setProperty(RtgSequencerSolveContext.LANE_NAME, inLaneName);
    return solveContext;
  }

  /**
   * Builds the yard from two mixed transtainer blocks (A1 and A2) with bin model code "RTG_SPLIT",
   * which the tests place one crane in each of.
   */
  protected static RtgModelBuilder newBuilderForDualLane() {

    YardModel yardModel = YardModelFactory.twoMixedTranstainerBlocks();
    yardModel.setBinModelCode("RTG_SPLIT");
    return new RtgModelBuilder(yardModel);
  }
}
