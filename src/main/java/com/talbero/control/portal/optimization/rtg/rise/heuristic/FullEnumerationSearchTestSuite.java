/*
 * Checks FullEnumerationSearch end to end on small lane A yard crane models. Each test declares
 * cranes and intrastack moves with RtgModelBuilder, wraps them in a RiseTestShell, runs a
 * BasicSearchCommand that pairs the "yardCraneBalancedObjective" objective with the heuristic, and
 * reads the highest assigned time slot from the best solution's YardCraneResults. Because the
 * search visits every reachable assignment state, the asserted slot is the optimum for that model
 * rather than one of many heuristic outcomes. After the assertion each test writes an HTML report
 * of the run and opens it.
 */
package com.talbero.control.portal.optimization.rtg.rise.heuristic;

import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.rise.YardCraneOptimizationMixin;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneResults;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.search.engine.BasicSearchCommand;
import com.talbero.optimization.rise.search.engine.SearchCommand;
import com.talbero.optimization.rise.search.future.SearchResult;
import com.talbero.optimization.rise.search.heuristic.HeuristicAlgorithm;

import java.awt.Desktop;
import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for validating the {@link FullEnumerationSearch} Heuristic.  This quite simply runs several inputs and checks
 * that the enumeration is optimal
 */

public class FullEnumerationSearchTestSuite implements YardCraneOptimizationMixin {

    /**
     * Smallest case, with one crane and one job, where the only acceptable result has its highest
     * assigned time slot at 0.
     */
    @Test
    public void testOneMove() throws IOException {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));

        builder.createIntrastackMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("A1", 1, 2, 1));

        RiseTestShell shell = createTestShell(builder);

        // The command supplies a fresh FullEnumerationSearch under HeuristicAlgorithm.KEY in every
        // test; a new instance matters because its explored-state map is an instance field and
        // would otherwise still hold the states visited by an earlier run.
        SearchCommand sc = new BasicSearchCommand("heuristic search", "yardCraneBalancedObjective")
                .with(HeuristicAlgorithm.KEY, new FullEnumerationSearch());

        SearchResult searchResult = shell.execute(sc);
        YardCraneResults results = (YardCraneResults) searchResult.getBestSolution().getResults();
        Assert.assertEquals(0, results.getMaxAssignedTimeSlot());
        // Desktop.open hands the written HTML file to the platform's default viewer so the
        // schedule can be inspected by eye; it plays no part in the check.
        Desktop.getDesktop().open(writeHtmlFile(shell, searchResult));
    }

    /**
     * Four jobs for a single crane, and the assertion expects the highest assigned slot to be 3.
     */
    @Test
    public void testDescendingMoves() throws IOException {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 10, 1));

        builder.createIntrastackMove().from(builder.coordinate("A1", 9, 1, 1)).to(builder.coordinate("A1", 9, 2, 1));
        builder.createIntrastackMove().from(builder.coordinate("A1", 7, 1, 1)).to(builder.coordinate("A1", 7, 2, 1));
        builder.createIntrastackMove().from(builder.coordinate("A1", 6, 1, 1)).to(builder.coordinate("A1", 6, 2, 1));
        builder.createIntrastackMove().from(builder.coordinate("A1", 4, 1, 1)).to(builder.coordinate("A1", 4, 2, 1));

        RiseTestShell shell = createTestShell(builder);

        SearchCommand sc = new BasicSearchCommand("heuristic search", "yardCraneBalancedObjective")
                .with(HeuristicAlgorithm.KEY, new FullEnumerationSearch());

        SearchResult searchResult = shell.execute(sc);
        YardCraneResults results = (YardCraneResults) searchResult.getBestSolution().getResults();
        Assert.assertEquals(3, results.getMaxAssignedTimeSlot());
        Desktop.getDesktop().open(writeHtmlFile(shell, searchResult));
    }

    /**
     * Two cranes and seven jobs, where the enumeration must find an assignment whose highest slot
     * is 3.
     */
    @Test
    public void testManyMoves() throws IOException {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 5, 1));

        builder.createIntrastackMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("A1", 1, 2, 1));
        builder.createIntrastackMove().from(builder.coordinate("A1", 3, 1, 1)).to(builder.coordinate("A1", 3, 2, 2));
        builder.createIntrastackMove().from(builder.coordinate("A1", 4, 1, 2)).to(builder.coordinate("A1", 4, 2, 1));
        builder.createIntrastackMove().from(builder.coordinate("A1", 5, 1, 2)).to(builder.coordinate("A1", 5, 2, 1));

        builder.createIntrastackMove().from(builder.coordinate("A1", 7, 1, 2)).to(builder.coordinate("A1", 7, 2, 1));
        builder.createIntrastackMove().from(builder.coordinate("A1", 7, 1, 2)).to(builder.coordinate("A1", 7, 2, 1));
        builder.createIntrastackMove().from(builder.coordinate("A1", 8, 1, 2)).to(builder.coordinate("A1", 8, 2, 1));

        RiseTestShell shell = createTestShell(builder);

        SearchCommand sc = new BasicSearchCommand("heuristic search", "yardCraneBalancedObjective")
                .with(HeuristicAlgorithm.KEY, new FullEnumerationSearch());

        SearchResult searchResult = shell.execute(sc);
        YardCraneResults results = (YardCraneResults) searchResult.getBestSolution().getResults();
        Assert.assertEquals(3, results.getMaxAssignedTimeSlot());
        Desktop.getDesktop().open(writeHtmlFile(shell, searchResult));
    }

    /**
     * Every test here goes through the mixin's two-argument createTestShell with false as the
     * second argument.
     */
    @Override
    public RiseTestShell createTestShell(IRtgModel inModel) {
        return createTestShell(inModel, false);
    }
}
