/*
 * Runs the same yard crane search over a grid of crane counts, job counts and random seeds, and
 * collects the best scores in one CSV file. JUnit makes one instance per parameter row. The
 * class-level setup deletes the CSV once, and the per-test setup seeds the Random, raises the
 * optimizer log level and builds a lane with that many cranes and random outbound moves. The test
 * then creates the shell, runs a 40,000-iteration search and appends a CSV row. The header is
 * written first if the file is absent. Finally the test writes an HTML report named after the test
 * and opens it in the desktop viewer.
 */
package com.talbero.control.portal.optimization.rtg.rise;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.rise.dv.YardCraneAssignNbhdStrategy;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.control.rise.visualization2.YardCraneHtmlBuilder2;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.objective.Objective;
import com.talbero.optimization.rise.objective.ObjectiveFields;
import com.talbero.optimization.rise.objective.ObjectiveScore;
import com.talbero.optimization.rise.search.SearchResources;
import com.talbero.optimization.rise.search.counts.StopCondition;
import com.talbero.optimization.rise.search.engine.BasicSearchCommand;
import com.talbero.optimization.rise.search.engine.SearchCommand;
import com.talbero.optimization.rise.search.engine.SearchEngine;
import com.talbero.optimization.rise.search.future.SearchResult;
import com.talbero.optimization.rise.search.iteration.IterationTextFileWriter;
import com.talbero.optimization.rise.search.iteration.NewHighScoreLogger;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.IBlockRange;

import java.awt.Desktop;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.stream.IntStream;

import org.apache.log4j.Level;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class YardCraneOptimizationHackathonTest extends BaseN4Test
        implements YardCraneOptimizationMixin {

    /* Parameterize over the number of cranes and jobs.  Also parameterize over random seeds */

    @Parameterized.Parameter(value = 0)
    public int _nCranes;

    @Parameterized.Parameter(value = 1)
    public int _nMoves;

    @Parameterized.Parameter(value = 2)
    public int _randomSeed;

    /**
     * Separates the CSV fields. Test names are rewritten at the append step because the
     * parameterized name itself contains commas.
     */
    static char DELIMITER = ',';

    Random _random;
    RtgModelBuilder _modelBuilder;
    RiseTestShell _testShell;

    /**
     * Relative to the working directory. It is deleted once per class run, so rows from all
     * parameter sets of one run accumulate in it.
     */
    static final Path OUTPUT_PATH = Paths.get("testHackathon.csv");

    @Rule
    public final TestName _testName = new TestName();

    /**
     * For example, the first row produces a name containing "cranes=3,jobs=20,random=0".
     */
    @Parameterized.Parameters(name = "cranes={0},jobs={1},random={2}")
    public static Collection<Object[]> data() {

        int[] cranesToTry = {3, 4, 5, 6, 7, 8, 9, 10};
        int[] jobsToTry = {20};
        int[] seedsToTry = {0};

        // 8 crane counts × 1 job count × 1 seed gives 8 rows, each holding crane count, job count
        // and seed, in the order the Parameter indices expect.
        Object[][] trials = new Object[cranesToTry.length * jobsToTry.length * seedsToTry.length][3];

        int rowCounter = 0;
        // The crane count is the outermost loop, so the rows and runs are ordered by crane count
        // and then by job count and seed.
        for (int crane : cranesToTry) {
            for (int job : jobsToTry) {
                for (int seed : seedsToTry) {
                    trials[rowCounter][0] = crane;
                    trials[rowCounter][1] = job;
                    trials[rowCounter][2] = seed;
                    rowCounter++;
                }
            }
        }

        return Arrays.asList(trials);
    }

    @BeforeClass
    public static void clearOutputFile() throws IOException {
        Files.deleteIfExists(OUTPUT_PATH);
    }

    @Before
    public void createRandom() {
        // A fresh Random per test from the same seed means each crane count draws the same
        // sequence of random numbers for its moves.
        _random = new Random(_randomSeed);
    }

    @Before
    public void configureLogs() {
        _loggers.setLevel("com.talbero.optimization.rise", Level.DEBUG);
    }

    @Before
    public void buildModel() {
        _modelBuilder = RtgModelFactory.newBuilderForLaneA();

        // All cranes start at the same stack, A1 1 1.
        for (int i=0; i < _nCranes; i++) {
            _modelBuilder.createCrane()
                         .coveringEntireLane()
                         .withLastKnownPosition(_modelBuilder.stack("A1", 1, 1));
        }

        // Each of the _nMoves moves takes two draws from _random, one for the block and one for
        // the row.
        IntStream.range(0, _nMoves)
                 .forEach(index -> addRandomMove(_modelBuilder));
    }

    @Test
    public void testHackathon() throws Exception {

        // _testShell must be assigned before the CSV is written, because the header and the field
        // values both read the objective from it.
        _testShell = createTestShell(_modelBuilder);

        SearchResult result = runExtendedSearch(_testShell);

        appendResultsToOutputFile(result);

        // Desktop.getDesktop throws on a headless machine. That happens after the CSV row has
        // already been appended.
        Desktop.getDesktop().open(writeHtmlFile(_testShell, result));
    }

    @Override
    public RiseTestShell createTestShell(final IRtgModel inModel) {
        return createTestShell(inModel, false);
    }

    /**
     * The report is named after the full parameterized method name and placed in
     * build/testresults. The IOException is wrapped so this method declares no checked exception.
     */
    @Override
    public File writeHtmlFile(final RiseTestShell inShell, final com.talbero.optimization.rise.search.future.SearchResult inSearchResult) {

        File outputDir = new File("build/testresults");

        String filename = _testName.getMethodName() + ".html";
        File targetFile = new File(outputDir, filename);

        try {
            new YardCraneHtmlBuilder2(inShell, inSearchResult).write(targetFile);
            return targetFile;
        } catch (IOException eIo) {
            throw new UncheckedIOException(eIo);
        }
    }

    /**
     * One row holds the test name, nJobs, nCranes, the best score and then each objective field.
     * This matches the header's column order.
     */
    void appendResultsToOutputFile(final SearchResult inResult) throws IOException {
        ObjectiveScore score = inResult.getBestScore();
        writeHeaderIfNecessary();

        try (BufferedWriter buffered = Files.newBufferedWriter(OUTPUT_PATH, StandardOpenOption.APPEND);
            PrintWriter pw = new PrintWriter(buffered)){

            // Commas in the parameterized test name become ':' so the name stays a single CSV
            // column.
            pw.append(_testName.getMethodName().replace(',', ':')).append(DELIMITER);
            pw.append(Integer.toString(_nMoves)).append(DELIMITER);
            pw.append(Integer.toString(_nCranes)).append(DELIMITER);

            appendObjectiveFields(pw, score);

            pw.println();
        }
    }

    /**
     * The values follow the same key order as the header, because both iterate getKeys of the same
     * objective. The raw TypedKey cast lets getFieldValue accept a wildcard key.
     */
    protected void appendObjectiveFields(final PrintWriter inPrintWriter, final ObjectiveScore inScore) {
        Objective objective = _testShell.getOnlyObjective();
        ObjectiveFields fields = objective.getFields();
        Iterable<TypedKey<?>> keys = fields.getKeys();

        inPrintWriter.print(inScore.getScore());
        inPrintWriter.print(DELIMITER);
        // transform is lazy, so each field value is computed only when Joiner iterates it.
        Iterable<Object> values = Iterables.transform(keys, key -> fields.getFieldValue(((TypedKey) key), inScore));
        try {
            Joiner.on(DELIMITER).appendTo(inPrintWriter, values);

        } catch (IOException ioException) {
            throw new UncheckedIOException(ioException);
        }
    }

    /**
     * The header is written only when the file is absent. After the class-level delete, that is
     * the first parameter run.
     */
    void writeHeaderIfNecessary() throws IOException {
        if (Files.exists(OUTPUT_PATH)) {
            return;
        }

        Objective objective = _testShell.getOnlyObjective();
        ObjectiveFields fields = objective.getFields();
        Iterable<TypedKey<?>> keys = fields.getKeys();

        // Without options, newBufferedWriter creates the file or truncates an existing one.
        try (BufferedWriter buffered = Files.newBufferedWriter(OUTPUT_PATH);
                PrintWriter pw = new PrintWriter(buffered)) {
            pw.append("dataset").append(DELIMITER);
            pw.append("nJobs").append(DELIMITER);
            pw.append("nCranes").append(DELIMITER);

            pw.append("score").append(DELIMITER);

            Joiner.on(DELIMITER).appendTo(pw, Iterables.transform(keys, key -> key.getName()));

            pw.println();
        }

    }

    /**
     * Stops after exactly 40,000 iterations rather than after a time limit, and uses the
     * assign-only neighborhood strategy.
     */
    SearchResult runExtendedSearch(final RiseTestShell inShell) {
        final YardCraneProblemData problemData = (YardCraneProblemData) inShell.getProblemData();
        final DecisionState decisionState = inShell.createDefaultDecisionState();

        final StopCondition stopCondition = StopCondition.when(StopCondition.afterIterations(40_000L));

        final SearchCommand command = new BasicSearchCommand("tabu search", "yardCraneBalancedObjective");
        command.with(SearchEngine.SEARCH_ENGINE_DIR, Paths.get("mySearch"));
        command.with(TypedKey.forClass(NewHighScoreLogger.class), new NewHighScoreLogger());
        command.with(TypedKey.forClass(IterationTextFileWriter.class), new IterationTextFileWriter());
        command.with(SearchResources.NBHD_STRATEGY, new YardCraneAssignNbhdStrategy());
        command.withStartOption(decisionState);
        command.withStopCondition(stopCondition);

        return inShell.execute(command);
    }

    /**
     * Crane i starts at A1 with second argument i + 1. For example, three cranes get 1, 2 and 3.
     */
    void addCranes(final RtgModelBuilder inModelBuilder) {
        for (int i=0; i < _nCranes; i++) {
            inModelBuilder.createCrane()
                    .coveringEntireLane()
                    .withLastKnownPosition(inModelBuilder.stack("A1", i + 1, 1));
        }
    }

    /**
     * A stowage block is chosen uniformly, then a row within it. The move goes from that row to
     * the same row of the block's transfer zone, with the other two coordinates fixed at 1.
     */
    void addRandomMove(final RtgModelBuilder inBuilder) {
        List<IBlock> stowageBlocks = Lists.newArrayList(inBuilder.getRtgLane().getStowageBlocks());
        IBlock stowageBlock = stowageBlocks.get(_random.nextInt(stowageBlocks.size()));
        int row = getRandomRow(stowageBlock);

        // getOnlyElement throws if the block has no transfer zone or more than one.
        IBlock tzBlock = Iterables.getOnlyElement(inBuilder.getRtgLane().getTransferZones(stowageBlock));

        inBuilder.createOutboundMove()
                .from(inBuilder.coordinate(stowageBlock.getBlockName(), row, 1, 1))
                .to(inBuilder.coordinate(tzBlock.getBlockName(), row, 1, 1));
    }

    int getRandomRow(final IBlockRange inRange) {
        // The result is uniform over the inclusive index range. For example, first 1 and last 10
        // gives nextInt(10) + 1, which is 1 to 10.
        return _random.nextInt(inRange.getLastBayIndex() - inRange.getFirstBayIndex() + 1) + inRange.getFirstBayIndex();
    }
}
