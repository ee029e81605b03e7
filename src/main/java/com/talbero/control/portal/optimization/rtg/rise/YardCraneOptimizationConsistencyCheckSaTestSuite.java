/*
 * Builds a fixed-seed yard crane model and runs a tabu search on it with all consistency checks
 * switched on. The test method builds the model through create30x3 and turns it into a shell with
 * the mixin's builder overload. It then calls withAllChecksEnabled and hands the shell to
 * runSearch. That method assembles one search command from the shell's problem data and default
 * decision state. The createTestShell override routes the mixin's model-based factory through
 * CHECKS_ENABLED, so shells created from a model also get the checks flag.
 */
package com.talbero.control.portal.optimization.rtg.rise;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.rise.dv.YardCraneAssignAndSwapNbhdStrategy;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.search.SearchResources;
import com.talbero.optimization.rise.search.counts.StopCondition;
import com.talbero.optimization.rise.search.engine.BasicSearchCommand;
import com.talbero.optimization.rise.search.engine.SearchCommand;
import com.talbero.optimization.rise.search.engine.SearchEngine;
import com.talbero.optimization.rise.search.future.SearchResult;
import com.talbero.optimization.rise.search.iteration.IterationTextFileWriter;
import com.talbero.optimization.rise.search.iteration.NewHighScoreLogger;
import com.talbero.optimization.rise.search.tabu.MultiThreadedFastEvaluator;
import com.talbero.optimization.rise.tabu.StaticTabuStrategy;

import java.nio.file.Paths;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class YardCraneOptimizationConsistencyCheckSaTestSuite extends BaseN4Test
        implements YardCraneOptimizationMixin {



    /**
     * Passed as the second argument of the two-argument createTestShell by the override below, so
     * every shell built from a model in this class receives true.
     */
    static final boolean CHECKS_ENABLED = true;

    // todo also write a false positive case and assert expected score!
    /*
     * Create a model with 5 cranes covering the entire lane and 30 outbound moves,
     * then run the search with all consistency checks enabled.
     */
    @Test
    public void test30By3() {
        final RtgModelBuilder builder = create30x3();
        final RiseTestShell shell = createTestShell(builder).withAllChecksEnabled();

        runSearch(shell);
    }

    public static RtgModelBuilder create30x3() {
        // The fixed seed makes the estimated move times the same on every run, so a failing
        // consistency check can be reproduced exactly.
        final Random random = new Random(1234L);

        final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

        // Five cranes all span the whole lane and start at different stacks: two in A1 and three
        // in A2.
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 4, 1));
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A2", 1, 1));
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A2", 4, 1));
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A2", 10, 1));

        // Two bays times five rows gives 10 iterations, and each adds three moves, for the 30
        // moves in total.
        for (int bay : new int[]{1, 3}) {
            for (int row : new int[]{1, 4, 6, 8, 10}) {
                // moveA and moveB start at the same block, row and bay and differ only in the last
                // coordinate argument. Both go to the same T1 coordinate.
                final IRtgMove moveA = builder.createOutboundMove()
                                              .withMoveKind(WiMoveKindEnum.VeslLoad)
                                              .from(builder.coordinate("A1", row, bay, 1))
                                              .to(builder.coordinate("T1", row, 1, 1));
                final IRtgMove moveB = builder.createOutboundMove()
                                              .withMoveKind(WiMoveKindEnum.VeslLoad)
                                              .from(builder.coordinate("A1", row, bay, 2))
                                              .to(builder.coordinate("T1", row, 1, 1));

                // The pair is linked by a precedence labelled STACKED_ON_TOP, with moveB passed
                // first. The third move in each iteration gets no precedence.
                builder.addPrecedence(moveB, moveA, "STACKED_ON_TOP");

                // A yard move from A2 to T2 in the same row and bay.
                final IRtgMove moveC = builder.createOutboundMove()
                                              .withMoveKind(WiMoveKindEnum.YardMove)
                                              .from(builder.coordinate("A2", row, bay, 1))
                                              .to(builder.coordinate("T2", row, 1, 1));

                // One hour is 3,600,000 ms, which fits in an int. nextInt therefore yields times
                // from 0 to 3,599,999 ms.
                final int emtBound = (int) TimeUnit.HOURS.toMillis(1L);
                // Times are drawn in the order A, B, C on each iteration. Reordering these calls
                // or adding another draw changes every later time for the same seed.
                moveA.setEstimatedMoveTime((long) random.nextInt(emtBound));
                moveB.setEstimatedMoveTime((long) random.nextInt(emtBound));
                moveC.setEstimatedMoveTime((long) random.nextInt(emtBound));

            }
        }

        return builder;
    }

    /**
     * Starts from the shell's default decision state and stops once the runtime exceeds two
     * minutes. Results and iteration output go under the relative directory mySearch.
     */
    @Override
    public SearchResult runSearch(final RiseTestShell inShell) {
        final YardCraneProblemData problemData = (YardCraneProblemData) inShell.getProblemData();
        final DecisionState decisionState = inShell.createDefaultDecisionState();

        final StopCondition stopCondition =
                StopCondition.when(
                                     StopCondition.runtimeExceeds(2L, TimeUnit.MINUTES)
                             );

        final SearchCommand command = new BasicSearchCommand("tabu search", "yardCraneBalancedObjective");
        command.with(SearchEngine.SEARCH_ENGINE_DIR, Paths.get("mySearch"));
        command.with(TypedKey.forClass(IterationTextFileWriter.class), new IterationTextFileWriter());
        command.with(TypedKey.forClass(NewHighScoreLogger.class), new NewHighScoreLogger());
        command.with(SearchResources.NBHD_EVALUATOR, new MultiThreadedFastEvaluator());
        // The tenure is half the job count, using integer division. For example, a job count of 30
        // gives 15 and a job count of 31 also gives 15.
        command.with(SearchResources.TABU_STRATEGY, new StaticTabuStrategy(problemData.getJobCount() / 2)); // some low number
        command.with(SearchResources.NBHD_STRATEGY, new YardCraneAssignAndSwapNbhdStrategy());
        command.withStartOption(decisionState);
        command.withStopCondition(stopCondition);

        return inShell.execute(command);

    }

    /**
     * Sends the mixin's one-argument factory to the two-argument form with CHECKS_ENABLED.
     */
    @Override
    public RiseTestShell createTestShell(final IRtgModel inModel) {
        return createTestShell(inModel, CHECKS_ENABLED);
    }

}
