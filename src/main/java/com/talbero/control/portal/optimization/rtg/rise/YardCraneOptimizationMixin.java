/*
 * Shared test setup for yard crane optimization: it names the fixture and log levels the harness
 * needs, turns an RTG model into a problem setup wrapped in a RiseTestShell, and runs either a
 * time-limited tabu search or a full enumeration on that shell. Results can be written as an HTML
 * report under build/testresults. A shell can also be rebuilt from the serialized problem setup
 * embedded in such a report, or from that serialized string directly. The usual order is
 * createTestShell, then runSearch or runFullEnumerationSearch, then writeHtmlFile.
 */
package com.talbero.control.portal.optimization.rtg.rise;

import com.google.common.io.Files;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.RequiredFixture;
import com.talbero.argo.testharness.RequiredLogs;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.argo.testharness.toolkit.RiseFixture;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.rise.dv.YardCraneAssignAndSwapNbhdStrategy;
import com.talbero.control.portal.optimization.rtg.rise.heuristic.FullEnumerationSearch;
import com.talbero.control.portal.optimization.rtg.rise.objective.YardCraneBalancedObjective;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemSetup;
import com.talbero.control.rise.visualization.ObjectiveHierarchyChartWriter;
import com.talbero.control.rise.visualization2.YardCraneHtmlBuilder2;
import com.talbero.framework.logger.LoggerControl;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.business.OptimizationUtils;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.search.SearchResources;
import com.talbero.optimization.rise.search.counts.StopCondition;
import com.talbero.optimization.rise.search.engine.BasicSearchCommand;
import com.talbero.optimization.rise.search.engine.SearchCommand;
import com.talbero.optimization.rise.search.future.SearchResult;
import com.talbero.optimization.rise.search.heuristic.HeuristicAlgorithm;
import com.talbero.optimization.rise.search.iteration.NewHighScoreLogger;
import com.talbero.optimization.rise.tabu.StaticTabuStrategy;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.log4j.Level;

public interface YardCraneOptimizationMixin {
    @RequiredFixture
    static TestFixture requires() {
        return RiseFixture.INSTANCE;
    }

    @RequiredLogs
    static void configureLogs(LoggerControl inLogger) {
        // DEBUG covers the whole rise optimization package, while the two report writers get the
        // finer TRACE level.
        inLogger.setLevel("com.talbero.optimization.rise", Level.DEBUG);
        inLogger.setLevel(YardCraneHtmlBuilder2.class, Level.TRACE);
        inLogger.setLevel(ObjectiveHierarchyChartWriter.class, Level.TRACE);
    }

    default RiseTestShell createTestShell(IRtgModel inModel) {
        // Checks are on by default; pass false to the two-argument overload to build a shell
        // without them.
        return createTestShell(inModel, true);
    }


    default RiseTestShell createTestShell(IRtgModel inModel, boolean inChecksEnabled) {
        // The problem data is built first because the objective below is constructed from it.
        YardCraneProblemData data = createProblemData(inModel);
        // A model may supply its own objective constructor as a resource; when it has none, the
        // balanced objective's constructor is used. The raw Function cast lets the lookup result
        // be assigned to the typed variable.
        Function<YardCraneProblemData, YardCraneBalancedObjective> objectiveConstructor = (Function)inModel.findResource(IRtgModel.OBJECTIVE_CONSTRUCTOR, (Function<YardCraneProblemData, YardCraneBalancedObjective>) YardCraneBalancedObjective::new);
        YardCraneProblemSetup setup = new YardCraneProblemSetup(data, objectiveConstructor.apply(data));
        RiseTestShell shell = new RiseTestShell(setup);
        if (inChecksEnabled) {
            shell.withAllChecksEnabled();
        }
        return shell;
    }

    default YardCraneProblemData createProblemData(IRtgModel inModel) {
        // A builder is prepared for optimization before it is wrapped, so the problem data sees
        // the prepared model; other IRtgModel types are wrapped as they are.
        if (inModel instanceof RtgModelBuilder) {
            ((RtgModelBuilder)inModel).prepareForOptimization();
        }
        return new YardCraneProblemData(inModel);
    }

    default File writeHtmlFile(RiseTestShell inShell, SearchResult inSearchResult) {
        // An empty suffix names the file after the current test alone.
        return writeHtmlFileSuffix(inShell, inSearchResult, "");
    }

    default File writeHtmlFileSuffix(RiseTestShell inShell, SearchResult inSearchResult, String inSuffix) {
        File outputDir = new File("build/testresults");
        // For example, a test named foo with suffix _final writes
        // build/testresults/foo_final.html, relative to the working directory.
        final String filename = BaseN4Test.getTestName() + inSuffix + ".html";
        File targetFile = new File(outputDir, filename);
        try {
            new YardCraneHtmlBuilder2(inShell, inSearchResult).write(targetFile);
            return targetFile;
        } catch (IOException e) {
            // Wrapped as unchecked so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    default SearchResult runSearch(RiseTestShell inShell) {
        return runSearch(inShell, "yardCraneBalancedObjective");
    }

    default SearchResult runSearch(RiseTestShell inShell, String inObjectiveName) {
        YardCraneProblemData problemData = (YardCraneProblemData)inShell.getProblemData();
        DecisionState decisionState = inShell.createDefaultDecisionState();
        // The search stops once its runtime passes 1.5 seconds.
        StopCondition stopCondition = StopCondition.when(StopCondition.runtimeExceeds(1500, TimeUnit.MILLISECONDS));
        SearchCommand command = new BasicSearchCommand("tabu search", inObjectiveName);
        command.with(TypedKey.forClass(NewHighScoreLogger.class), new NewHighScoreLogger());
        // Tabu tenure is the job count divided by 3 with integer division, capped at 3: 6 jobs
        // give 2, 20 jobs give 3, and fewer than 3 jobs give 0.
        command.with(SearchResources.TABU_STRATEGY, new StaticTabuStrategy(Math.min(3, problemData.getJobCount() / 3)));
        command.with(SearchResources.NBHD_STRATEGY, new YardCraneAssignAndSwapNbhdStrategy());
        // The search starts from the shell's default decision state.
        command.withStartOption(decisionState);
        command.withStopCondition(stopCondition);
        return inShell.execute(command);
    }

    default SearchResult runFullEnumerationSearch(RiseTestShell inShell) {
        // This enumerates with the balanced objective; unlike runSearch, it sets no stop condition
        // or start option.
        SearchCommand sc = new BasicSearchCommand("heuristic search", "yardCraneBalancedObjective").with(HeuristicAlgorithm.KEY, new FullEnumerationSearch());
        return inShell.execute(sc);
    }
    default RiseTestShell createTestShell(File inHtmlFile) {
        try {
            // The report is read with the platform default charset.
            String fileContents = Files.asCharSource(inHtmlFile, Charset.defaultCharset()).read();
            // The payload is read from 40 characters past the start of the marker text up to the
            // next carriage return. A report with no carriage return after that point makes
            // substring throw.
            int start = fileContents.indexOf("<p>Serialized ProblemSetup<br>") + 40;
            int end = fileContents.indexOf('\r', start);
            String serialized = fileContents.substring(start, end);
            return createTestShell(serialized);
        } catch (IOException e) {
            // Read failures become AssertionError, so the calling test fails.
            throw new AssertionError(e);
        }
    }

    default RiseTestShell createTestShell(String inString) {
        try {
            // This decodes and decompresses the string back into a problem setup; a stream holding
            // another type fails the cast with ClassCastException.
            YardCraneProblemSetup setup = (YardCraneProblemSetup)OptimizationUtils.deserializeFromCompressedAndEncodedString(inString);
            return new RiseTestShell(setup);
        } catch (ClassNotFoundException | IOException e) {
            // Both checked failures are turned into AssertionError, failing the test.
            throw new AssertionError(e);
        }
    }
}
