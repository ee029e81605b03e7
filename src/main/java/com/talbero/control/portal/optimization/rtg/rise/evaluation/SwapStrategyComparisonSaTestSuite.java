/*
 * Runs the same yard crane scenarios through two searches and requires the second to score no
 * higher than the first. Each test builds a model with RtgModelBuilder (cranes with start stacks
 * or ranges, and intrastack, inbound or outbound moves with precedence, priority or truck flags),
 * wraps it in a RiseTestShell, and hands assertImprovement a baseline callable for
 * runAssignmentSearch and a callable for the mixin's runSearch. assertImprovement runs the
 * baseline, clears the objective's stored state, runs the second search on the same shell, logs
 * the edit distance between the two best solutions and compares their best scores.
 */
package com.talbero.control.portal.optimization.rtg.rise.evaluation;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.rise.YardCraneOptimizationMixin;
import com.talbero.control.portal.optimization.rtg.rise.dv.YardCraneAssignNbhdStrategy;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.search.SearchResources;
import com.talbero.optimization.rise.search.counts.StopCondition;
import com.talbero.optimization.rise.search.engine.BasicSearchCommand;
import com.talbero.optimization.rise.search.engine.SearchCommand;
import com.talbero.optimization.rise.search.future.SearchResult;
import com.talbero.optimization.rise.search.iteration.NewHighScoreLogger;
import com.talbero.optimization.rise.tabu.StaticTabuStrategy;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * This set of tests were created to help confirm improvements to the CraneAssignmentDv search algorithm.
 */
public class SwapStrategyComparisonSaTestSuite extends BaseN4Test implements YardCraneOptimizationMixin {

  @Before
  public void configureLogs() {
    // Debug output from the search package shows search progress alongside the edit distance
    // logged in assertImprovement.
    _loggers.setLevel("com.talbero.optimization.rise", Level.DEBUG);
  }

  @Test
  public void testTwoCranesTakeClosestMove() {
    // Each crane starts at the same stack that one of the two moves starts from, so every crane
    // has a move right beside it.
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1,1));
    builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 5,1));
    builder.createIntrastackMove().from(builder.coordinate("A1", 1,1,1))
                                  .to(builder.coordinate("A1", 1,2,1));
    builder.createIntrastackMove().from(builder.coordinate("A1", 5,1,1))
                                  .to(builder.coordinate("A1", 5,2,1));

    RiseTestShell shell = createTestShell(builder);

    // Both lambdas capture the same shell, so both searches work on identical problem data;
    // nothing runs until assertImprovement calls them in order.
    Callable<SearchResult> baseSearch = () -> runAssignmentSearch(shell);
    Callable<SearchResult> improvedSearch = () -> runSearch(shell);

    assertImprovement(shell, baseSearch, improvedSearch);
  }

  @Test
  public void testPrecedence() {
    RtgModelBuilder builder = RtgModelFactory.createInboundMoves(4);
    builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));

    // The precedence links move 1 and move 0, so of the four inbound moves only some sequences are
    // valid.
    builder.addPrecedence(builder.move(1), builder.move(0));

    RiseTestShell shell = createTestShell(builder);

    Callable<SearchResult> baseSearch = () -> runAssignmentSearch(shell);
    Callable<SearchResult> improvedSearch = () -> runSearch(shell);

    assertImprovement(shell, baseSearch, improvedSearch);
  }

  @Test
  public void testEmtSort() {
    RtgModelBuilder builder = RtgModelFactory.createOutboundMoves(4);
    // The factory's first crane is repositioned and a second crane is added in another block, next
    // to the fifth outbound move created below.
    builder.crane(0).withLastKnownPosition(builder.stack("A1", 1,1));
    builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A2", 1, 1));

    builder.createOutboundMove().from(builder.stack("A2", 1, 1)).to(builder.stack("T2", 1, 1)).
            withTruckArrivedAt(builder.stack("T2", 1, 1));

    // Indices 0 to 4 cover the four factory moves plus the one added above; times of 1 to 5
    // minutes (60000 to 300000 ms) differ per move, so the order they are worked in changes the
    // score.
    builder.move(0).setEstimatedMoveTime(TimeUnit.MINUTES.toMillis(1));
    builder.move(1).setEstimatedMoveTime(TimeUnit.MINUTES.toMillis(2));
    builder.move(2).setEstimatedMoveTime(TimeUnit.MINUTES.toMillis(3));
    builder.move(3).setEstimatedMoveTime(TimeUnit.MINUTES.toMillis(4));
    builder.move(4).setEstimatedMoveTime(TimeUnit.MINUTES.toMillis(5));



    // Every move, including the one added after the factory call, is given the same move kind.
    builder.moveStream().forEach( m -> m.setWiMoveKind(WiMoveKindEnum.VeslLoad));


    RiseTestShell shell = createTestShell(builder);

    Callable<SearchResult> baseSearch = () -> runAssignmentSearch(shell);
    Callable<SearchResult> improvedSearch = () -> runSearch(shell);

    assertImprovement(shell, baseSearch, improvedSearch);


  }

  @Test
  public void testCraneDistributionAcrossBlocks() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));
    builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 2, 1));

    // Loop values 2 to 5 give four moves in A1 and four in A2, eight in all, while both cranes
    // start in A1.
    for (int i = 2; i < 6; i++) {
      builder.createIntrastackMove().from(builder.coordinate("A1",i, 1,1))
              .to(builder.coordinate("A1",i,2,1));

      builder.createIntrastackMove().from(builder.coordinate("A2", i, 1, 1))
              .to(builder.coordinate("A2", i, 2, 1));
    }

    RiseTestShell shell = createTestShell(builder);

    Callable<SearchResult> baseSearch = () -> runAssignmentSearch(shell);
    Callable<SearchResult> improvedSearch = () -> runSearch(shell);

    assertImprovement(shell, baseSearch, improvedSearch);
  }

  @Test
  public void testCraneDistributionThreeCranes() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));
    builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 2, 1));
    builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 3, 1));

    // Values 2 to 6 give five moves in A1, and the next loop adds four in A2, nine in all for
    // three cranes.
    for (int i = 2; i < 7; i++) {
      builder.createIntrastackMove().from(builder.coordinate("A1", i, 1, 1))
              .to(builder.coordinate("A1", i, 2, 1));
    }

    for (int i = 2; i < 6; i++) {
      builder.createIntrastackMove().from(builder.coordinate("A2", i, 1, 1))
              .to(builder.coordinate("A2", i, 2, 1));
    }

    RiseTestShell shell = createTestShell(builder);

    Callable<SearchResult> baseSearch = () -> runAssignmentSearch(shell);
    Callable<SearchResult> improvedSearch = () -> runSearch(shell);

    assertImprovement(shell, baseSearch, improvedSearch);
  }

  @Test
  public void testCheRangeIsObserved() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

    IRtgCrane crane0 = builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1));
    // The two range calls overlap on values 4 to 6; the first move ends at 3, inside only crane0's
    // range, and the second ends at 8, inside only crane1's range.
    crane0.getCheRanges().add(builder.rows("A1",1,6));

    IRtgCrane crane1 = builder.createCrane().withLastKnownPosition(builder.stack("A1", 7, 1));
    crane1.getCheRanges().add(builder.rows("A1",4,10));


    builder.createIntrastackMove().from(builder.coordinate("A1", 5, 1,1))
                                  .to(builder.coordinate("A1", 3,1,1));

    builder.createIntrastackMove().from(builder.coordinate("A1", 5, 2,1))
                                  .to(builder.coordinate("A1", 8,1,1));


    RiseTestShell shell = createTestShell(builder);

    Callable<SearchResult> baseSearch = () -> runAssignmentSearch(shell);
    Callable<SearchResult> improvedSearch = () -> runSearch(shell);

    assertImprovement(shell, baseSearch, improvedSearch);

  }

  @Test
  public void testManyCranesInOneBlock() throws Exception {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

    // Five cranes share one block but there is only a single move, so all but one crane stay idle.
    for (int i = 1; i <= 5; i++) {
      builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", i, 1));
    }

    builder.createIntrastackMove().from(builder.coordinate("A1", 2, 1,1))
                                  .to(builder.coordinate("A1", 6, 1,1));


    RiseTestShell shell = createTestShell(builder);

    Callable<SearchResult> baseSearch = () -> runAssignmentSearch(shell);
    Callable<SearchResult> improvedSearch = () -> runSearch(shell);

    assertImprovement(shell, baseSearch, improvedSearch);
  }

  @Test
  public void testCurrentMovesWithPhysicalInterference() throws Exception {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

    builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));
    builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 10, 1));

    builder.createIntrastackMove().from(builder.coordinate("A1", 5, 2, 1))
                                  .to(builder.coordinate("A1", 7, 2, 1));

    // Both cranes already have a current move, and the two paths run toward each other (1 to 6 and
    // 10 to 4), crossing the pending move from 5 to 7.
    builder.createIntrastackMove().from(builder.coordinate("A1", 1, 1, 1))
                                  .to(builder.coordinate("A1", 6, 1,1))
                                  .asCurrentMoveForCrane(builder.crane(0));


    builder.createIntrastackMove().from(builder.coordinate("A1", 10, 1, 1))
                                  .to(builder.coordinate("A1", 4, 1, 1))
                                  .asCurrentMoveForCrane(builder.crane(1));

    RiseTestShell shell = createTestShell(builder);

    Callable<SearchResult> baseSearch = () -> runAssignmentSearch(shell);
    Callable<SearchResult> improvedSearch = () -> runSearch(shell);

    assertImprovement(shell, baseSearch, improvedSearch);
  }

  @Test
  public void testTruckReadyForTransfer() throws Exception {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

    builder.createCrane().coveringEntireBlock("A1").withLastKnownPosition(builder.stack("A1", 1, 1));

    IRtgMove firstMove = builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1))
            .to(builder.coordinate("T1", 1, 1,1)).withTruckArrivedAt(builder.stack("T1", 1, 1));

    // Only the first move is flagged ready for transfer, so the two outbound moves differ in that
    // flag and in truck position.
    firstMove.setTruckReadyForTransfer(true);

    IRtgMove secondMove = builder.createOutboundMove().from(builder.coordinate("A1", 1, 2, 1))
            .to(builder.coordinate("T1", 1, 1,1)).withTruckArrivedAt(builder.stack("T1", 10,1));

    secondMove.setTruckReadyForTransfer(false);

    // Shuffling means the result cannot rest on the order the moves were created in.
    builder.shuffleMovesList();

    RiseTestShell shell = createTestShell(builder);

    Callable<SearchResult> baseSearch = () -> runAssignmentSearch(shell);
    Callable<SearchResult> improvedSearch = () -> runSearch(shell);

    assertImprovement(shell, baseSearch, improvedSearch);
  }

  @Test
  public void testPriorityFetch() throws Exception {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

    builder.createCrane().coveringEntireBlock("A1").withLastKnownPosition(builder.stack("A1", 1, 1));

    // The two outbound moves share source, target and truck position and differ only in the
    // priority mark.
    builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1))
            .to(builder.coordinate("T1", 1, 1,1)).withTruckArrivedAt(builder.stack("T1", 1, 1)).withMarkedForPriority();

    builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1))
            .to(builder.coordinate("T1", 1, 1,1)).withTruckArrivedAt(builder.stack("T1", 1, 1));

    builder.shuffleMovesList();

    RiseTestShell shell = createTestShell(builder);

    Callable<SearchResult> baseSearch = () -> runAssignmentSearch(shell);
    Callable<SearchResult> improvedSearch = () -> runSearch(shell);

    assertImprovement(shell, baseSearch, improvedSearch);
  }


  /**
   * Runs the baseline search and then the second search on one shell and checks the second's best
   * score does not exceed the baseline's.
   */
  protected void assertImprovement(RiseTestShell inShell, Callable<SearchResult> inBaseSearch, Callable<SearchResult> inImprovedSearch) {
    SearchResult baseResult;
    SearchResult improvedResult;
    try {
      // The baseline must run first, because its stored objective state is cleared before the
      // second search.
      baseResult = inBaseSearch.call();

      // We'll clear out the existing objective so that the next search
      // has a clean slate
      inShell.getOnlyObjective().getStorage().clearAll();

      improvedResult = inImprovedSearch.call();
    } catch (Exception e) {
      // Any exception from either search fails the test; the return is needed because the compiler
      // cannot tell that Assert.fail always throws, and without it the result variables would not
      // be definitely assigned.
      Assert.fail("Exception running search: " + e);
      return;
    }

    // The edit distance adds up per-crane Levenshtein distances between the two best schedules and
    // is only logged; it takes part in no assertion.
    LOGGER.debug("Edit distance between base and improved search: " + SolutionComparision.findEditDistance(baseResult.getBestSolution(), improvedResult.getBestSolution()));

    // This Java assert statement is evaluated only when the JVM runs with assertions enabled;
    // without them the score comparison is skipped.
    assert (improvedResult.getBestScore().getScore() <= baseResult.getBestScore().getScore());
  }


  /**
   * Creates and runs a tabu search driven by YardCraneAssignNbhdStrategy, used as the baseline for comparison.
   */
  private static SearchResult runAssignmentSearch(RiseTestShell inShell) {
    YardCraneProblemData problemData = (YardCraneProblemData) inShell.getProblemData();

    // The search starts from the shell's default decision state, so each run begins from the same
    // starting point.
    DecisionState decisionState = inShell.createDefaultDecisionState();

    // Stops the tabu search once its runtime passes 1500 ms; the strategy can also stop it earlier
    // when every candidate move is tabu.
    StopCondition stopCondition = StopCondition.when(StopCondition.runtimeExceeds(1500L, TimeUnit.MILLISECONDS));

    SearchCommand command = new BasicSearchCommand("tabu search", "yardCraneBalancedObjective");
    // The high score logger is registered under a key made from its own class.
    command.with(TypedKey.forClass(NewHighScoreLogger.class), new NewHighScoreLogger());
    command.with(SearchResources.TABU_STRATEGY, new StaticTabuStrategy());
    // A new strategy instance per run means its neighborhoods and problem data are set up again
    // from this command's context.
    command.with(SearchResources.NBHD_STRATEGY, new YardCraneAssignNbhdStrategy());

    command.withStartOption(decisionState);
    command.withStopCondition(stopCondition);

    return inShell.execute(command);
  }

  private static final Logger LOGGER = Logger.getLogger(SwapStrategyComparisonSaTestSuite.class);
}
