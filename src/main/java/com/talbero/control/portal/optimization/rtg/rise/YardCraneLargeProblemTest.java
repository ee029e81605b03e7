/*
 * Builds synthetic yard-crane problems of fixed size and runs a one-second tabu search over each
 * through a RiseTestShell. Each create method places cranes that cover the whole lane at fixed
 * stacks. It then generates groups of five outbound moves per row and slot, with estimated move
 * times drawn from a seeded Random, so every run builds the same problem. The tests hand a builder
 * to createTestShell and then call runSearch, which this class overrides. The two largest tests
 * also write an HTML visualization of the result and open it on the desktop.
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
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.search.SearchResources;
import com.talbero.optimization.rise.search.counts.StopCondition;
import com.talbero.optimization.rise.search.engine.BasicSearchCommand;
import com.talbero.optimization.rise.search.engine.SearchCommand;
import com.talbero.optimization.rise.search.future.SearchResult;
import com.talbero.optimization.rise.search.tabu.SingleThreadedFastEvaluator;
import com.talbero.optimization.rise.tabu.StaticTabuStrategy;

import java.awt.Desktop;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Each local test name gives move count by crane count: 100 moves with 10 cranes, 100 with 5, and
 * 50 with 5; the 30x3 case comes from YardCraneOptimizationConsistencyCheckSaTestSuite.
 */
public class YardCraneLargeProblemTest extends BaseN4Test implements YardCraneOptimizationMixin {

    @Test
    public void test100By10() throws Exception {
        // With assertions enabled (-ea), this line throws AssertionError carrying the message, and
        // the test stops before building anything. With assertions disabled the statement is
        // skipped, so each test here only runs its search under a JVM started without -ea.
        assert false : "disable assertions for this test";
        final RtgModelBuilder builder = create100x10();
        final RiseTestShell shell = createTestShell(builder);
        // The search result is kept so writeHtmlFile can render it; the Desktop.open call after it
        // needs a desktop session, and in a headless JVM Desktop.getDesktop throws
        // HeadlessException.
        SearchResult searchResult = runSearch(shell);

        // Open the visualization
        Desktop.getDesktop().open(writeHtmlFile(shell, searchResult));
    }

    @Test
    public void test100By5() throws Exception {
        assert false : "disable assertions for this test";
        final RtgModelBuilder builder = create100x5();
        final RiseTestShell shell = createTestShell(builder);
        SearchResult searchResult = runSearch(shell);

        // Open the visualization
        Desktop.getDesktop().open(writeHtmlFile(shell, searchResult));
    }

    @Test
    public void test50By5() {
        assert false : "disable assertions for this test";
        final RtgModelBuilder builder = create50x5();
        final RiseTestShell shell = createTestShell(builder);
        // Unlike the two 100-move tests, this one discards the result and opens no visualization.
        runSearch(shell);
    }

    @Test
    public void test30By3() {
        assert false : "disable assertions for this test";
        // This case reuses the static 30x3 builder from
        // YardCraneOptimizationConsistencyCheckSaTestSuite instead of a local create method.
        final RtgModelBuilder builder = YardCraneOptimizationConsistencyCheckSaTestSuite.create30x3();
        final RiseTestShell shell = createTestShell(builder);
        runSearch(shell);
    }

    RtgModelBuilder create100x10() {
        // Each builder seeds its own Random with 1234, so the drawn times repeat across runs.
        // Because the loops draw in the same order, create100x5 assigns the very same times as
        // this method, and create50x5 gets the first 50 of them.
        final Random random = new Random(1234L);

        final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

        // Ten cranes, each covering the whole lane, start at stacks 1, 2, 4, 7 and 10: five under
        // A1 and five under A2.
        builder.createCrane()
               .coveringEntireLane()
               .withLastKnownPosition(builder.stack("A1", 1, 1));

        builder.createCrane()
               .coveringEntireLane()
               .withLastKnownPosition(builder.stack("A1", 2, 1));

        builder.createCrane()
               .coveringEntireLane()
               .withLastKnownPosition(builder.stack("A1", 4, 1));

        builder.createCrane()
               .coveringEntireLane()
               .withLastKnownPosition(builder.stack("A1", 7, 1));

        builder.createCrane()
               .coveringEntireLane()
               .withLastKnownPosition(builder.stack("A1", 10, 1));

        builder.createCrane()
               .coveringEntireLane()
               .withLastKnownPosition(builder.stack("A2", 1, 1));

        builder.createCrane()
               .coveringEntireLane()
               .withLastKnownPosition(builder.stack("A2", 2, 1));

        builder.createCrane()
               .coveringEntireLane()
               .withLastKnownPosition(builder.stack("A2", 4, 1));

        builder.createCrane()
               .coveringEntireLane()
               .withLastKnownPosition(builder.stack("A2", 7, 1));

        builder.createCrane()
               .coveringEntireLane()
               .withLastKnownPosition(builder.stack("A2", 10, 1));

        // Four values of i times five rows give 20 iterations of five moves each, which is the 100
        // moves this problem is named for.
        for (int i = 1; i <= 4; i++) {
            for (int row : new int[]{1, 4, 6, 8, 10}) {
                // Moves A and B both go from the same A1 row and slot to the same T1 target and
                // differ only in the last coordinate argument: 1 for A and 2 for B.
                final IRtgMove moveA = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad)
                                              .from(builder.coordinate("A1", row, i, 1))
                                              .to(builder.coordinate("T1", row, 1, 1));

                final IRtgMove moveB = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad)
                                              .from(builder.coordinate("A1", row, i, 2))
                                              .to(builder.coordinate("T1", row, 1, 1));
                // STACKED_ON_TOP links B, whose last coordinate is 2, with A at 1 in the same
                // slot; it is the only precedence added, so moves C, D and E have none among
                // themselves.
                builder.addPrecedence(moveB, moveA, "STACKED_ON_TOP");

                // Moves C, D and E share the same A2 source and T2 target and differ only in move
                // kind: VeslLoad, Delivery and YardMove.
                final IRtgMove moveC = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad)
                                              .from(builder.coordinate("A2", row, i, 1))
                                              .to(builder.coordinate("T2", row, 1, 1));

                final IRtgMove moveD = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery)
                                              .from(builder.coordinate("A2", row, i, 1))
                                              .to(builder.coordinate("T2", row, 1, 1));

                final IRtgMove moveE = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.YardMove)
                                              .from(builder.coordinate("A2", row, i, 1))
                                              .to(builder.coordinate("T2", row, 1, 1));

                // One hour is 3,600,000 ms, which fits in an int, so nextInt draws each estimated
                // move time from 0 to 3,599,999 ms, that is, anywhere under one hour.
                int emtBound = (int)TimeUnit.HOURS.toMillis(1);
                moveA.setEstimatedMoveTime((long) random.nextInt(emtBound));
                moveB.setEstimatedMoveTime((long) random.nextInt(emtBound));
                moveC.setEstimatedMoveTime((long) random.nextInt(emtBound));
                moveD.setEstimatedMoveTime((long) random.nextInt(emtBound));
                moveE.setEstimatedMoveTime((long) random.nextInt(emtBound));
            }
        }
        return builder;
    }

    RtgModelBuilder create100x5() {
        final Random random = new Random(1234L);

        final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

        // Five cranes: two under A1 at stacks 1 and 4, and three under A2 at stacks 1, 4 and 10;
        // the move generation below matches create100x10.
        builder.createCrane()
               .coveringEntireLane()
               .withLastKnownPosition(builder.stack("A1", 1, 1));

        builder.createCrane()
               .coveringEntireLane()
               .withLastKnownPosition(builder.stack("A1", 4, 1));

        builder.createCrane()
               .coveringEntireLane()
               .withLastKnownPosition(builder.stack("A2", 1, 1));

        builder.createCrane()
               .coveringEntireLane()
               .withLastKnownPosition(builder.stack("A2", 4, 1));

        builder.createCrane()
               .coveringEntireLane()
               .withLastKnownPosition(builder.stack("A2", 10, 1));

        for (int i = 1; i <= 4; i++) {
            for (int row : new int[]{1, 4, 6, 8, 10}) {
                final IRtgMove moveA = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad)
                                              .from(builder.coordinate("A1", row, i, 1))
                                              .to(builder.coordinate("T1", row, 1, 1));

                final IRtgMove moveB = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad)
                                              .from(builder.coordinate("A1", row, i, 2))
                                              .to(builder.coordinate("T1", row, 1, 1));
                builder.addPrecedence(moveB, moveA, "STACKED_ON_TOP");

                final IRtgMove moveC = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad)
                                              .from(builder.coordinate("A2", row, i, 1))
                                              .to(builder.coordinate("T2", row, 1, 1));

                final IRtgMove moveD = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery)
                                              .from(builder.coordinate("A2", row, i, 1))
                                              .to(builder.coordinate("T2", row, 1, 1));

                final IRtgMove moveE = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.YardMove)
                                              .from(builder.coordinate("A2", row, i, 1))
                                              .to(builder.coordinate("T2", row, 1, 1));

                int emtBound = (int)TimeUnit.HOURS.toMillis(1);
                moveA.setEstimatedMoveTime((long) random.nextInt(emtBound));
                moveB.setEstimatedMoveTime((long) random.nextInt(emtBound));
                moveC.setEstimatedMoveTime((long) random.nextInt(emtBound));
                moveD.setEstimatedMoveTime((long) random.nextInt(emtBound));
                moveE.setEstimatedMoveTime((long) random.nextInt(emtBound));
            }
        }
        return builder;
    }

    RtgModelBuilder create50x5() {
        final Random random = new Random(1234L);

        final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

        builder.createCrane()
               .coveringEntireLane()
               .withLastKnownPosition(builder.stack("A1", 1, 1));

        builder.createCrane()
               .coveringEntireLane()
               .withLastKnownPosition(builder.stack("A1", 4, 1));

        builder.createCrane()
               .coveringEntireLane()
               .withLastKnownPosition(builder.stack("A2", 1, 1));

        builder.createCrane()
               .coveringEntireLane()
               .withLastKnownPosition(builder.stack("A2", 4, 1));

        builder.createCrane()
               .coveringEntireLane()
               .withLastKnownPosition(builder.stack("A2", 10, 1));

        // Only i = 1 and 2 run here, so 10 iterations of five moves give 50 moves; the cranes are
        // the same five as in create100x5.
        for (int i = 1; i <= 2; i++) {
            for (int row : new int[]{1, 4, 6, 8, 10}) {
                final IRtgMove moveA = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad)
                                              .from(builder.coordinate("A1", row, i, 1))
                                              .to(builder.coordinate("T1", row, 1, 1));

                final IRtgMove moveB = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad)
                                              .from(builder.coordinate("A1", row, i, 2))
                                              .to(builder.coordinate("T1", row, 1, 1));
                builder.addPrecedence(moveB, moveA, "STACKED_ON_TOP");

                final IRtgMove moveC = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.VeslLoad)
                                              .from(builder.coordinate("A2", row, i, 1))
                                              .to(builder.coordinate("T2", row, 1, 1));

                final IRtgMove moveD = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery)
                                              .from(builder.coordinate("A2", row, i, 1))
                                              .to(builder.coordinate("T2", row, 1, 1));

                final IRtgMove moveE = builder.createOutboundMove().withMoveKind(WiMoveKindEnum.YardMove)
                                              .from(builder.coordinate("A2", row, i, 1))
                                              .to(builder.coordinate("T2", row, 1, 1));

                int emtBound = (int)TimeUnit.HOURS.toMillis(1);
                moveA.setEstimatedMoveTime((long) random.nextInt(emtBound));
                moveB.setEstimatedMoveTime((long) random.nextInt(emtBound));
                moveC.setEstimatedMoveTime((long) random.nextInt(emtBound));
                moveD.setEstimatedMoveTime((long) random.nextInt(emtBound));
                moveE.setEstimatedMoveTime((long) random.nextInt(emtBound));
            }
        }
        return builder;
    }

    @Override
    public SearchResult runSearch(final RiseTestShell inShell) {
        // The cast assumes the shell's problem data is a YardCraneProblemData; any other type
        // throws ClassCastException here.
        final YardCraneProblemData problemData = (YardCraneProblemData) inShell.getProblemData();
        final DecisionState decisionState = inShell.createDefaultDecisionState();
        // The only stop condition given is a runtime above one second, whatever the problem size.
        StopCondition stopCondition = StopCondition.when(StopCondition.runtimeExceeds(1, TimeUnit.SECONDS));
        SearchCommand command = new BasicSearchCommand("tabu search", "yardCraneBalancedObjective");
        // The search starts from the shell's default decision state.
        command.withStartOption(decisionState);
        command.withStopCondition(stopCondition);
        command.with(SearchResources.NBHD_EVALUATOR, new SingleThreadedFastEvaluator());
        // The static tabu strategy gets min(3, jobCount / 3) with integer division: 100 jobs give
        // 33, capped to 3; 7 jobs give 2; fewer than 3 jobs give 0.
        command.with(SearchResources.TABU_STRATEGY, new StaticTabuStrategy(Math.min(3, problemData.getJobCount() / 3)));
        command.with(SearchResources.NBHD_STRATEGY, new YardCraneAssignAndSwapNbhdStrategy());
        return inShell.execute(command);
    }

    @Override
    public RiseTestShell createTestShell(IRtgModel inModel) {
        // Passes false as the second argument to the two-argument createTestShell, which this
        // single-argument form defers to.
        return createTestShell(inModel, false);
    }
}
