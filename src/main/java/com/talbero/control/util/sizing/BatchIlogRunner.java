/*
 * Runs a Groovy-defined solver task once per OPL ".dat" file in a directory and writes the
 * outcomes to a CSV summary. main fixes the call order: parseArgs sets both directories,
 * loadGroovyClass sets the class that later steps create and call by reflection, and the directory
 * checks and cleanup come before any task is created. Each task gets a copy of GLOBAL_PARAMS plus
 * its own data-file path, runs on a single worker thread, and is paired by index with its future's
 * score. processResults then reads "// KEY=value" lines back from each data file and writes one
 * CSV row per successful task.
 */
package com.talbero.control.util.sizing;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.io.Files;
import com.google.common.io.PatternFilenameFilter;
import com.talbero.argo.business.event.groovy.GroovyClassCache;
import com.talbero.framework.util.io.ResourceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class BatchIlogRunner {
    /**
     * A first command-line argument replaces this default in parseArgs.
     */
    private static File OPL_DIRECTORY = new File("C:\\myOpls"); // adjust for your situation
    /**
     * Null until parseArgs runs; it is then the "out" child of OPL_DIRECTORY, wiped and recreated
     * by cleanOplOutDirectory, and it receives summary.csv.
     */
    private static File OUT_DIRECTORY;

    public static final String PARAM_OPL_DATA_FILE = "PARAM_OPL_DATA_FILE";
    public static final String PARAM_ILOG_THREADS = "PARAM_ILOG_THREADS";
    public static final String PARAM_ILOG_SEARCH_TIME_SECONDS = "PARAM_ILOG_SEARCH_TIME_SECONDS";
    /**
     * createCallable copies these shared defaults into each task's own HashMap, so tasks never
     * share or alter this immutable map.
     */
    public static final Map<String, Object> GLOBAL_PARAMS = new ImmutableMap.Builder()
            .put(PARAM_ILOG_THREADS, 4)
            .put(PARAM_ILOG_SEARCH_TIME_SECONDS, 360)
            .build();

    private static final Logger LOGGER = Logger.getLogger(BatchIlogRunner.class);
    private static final String GROOVY_CALLABLE_PATH = "testdata/groovy/asc/IlogCpCallable.groovy";
    /**
     * Set by loadGroovyClass; createCallable and executeAndWait both dereference it, so it must be
     * loaded before either runs.
     */
    private static Class<? extends Callable<Double>> GROOVY_CALLABLE_CLASS;

    static {
        BasicConfigurator.configure();

        LOGGER.setLevel(Level.DEBUG);
    }


    public static void main(String[] inArgs) throws Exception {
        parseArgs(inArgs);
        loadGroovyClass();

        checkOplDirectory();
        cleanOplOutDirectory();

        List<Callable<Double>> tasks = createCallables();
        List<IlogResults> results = executeAndWait(tasks);
        processResults(results);
    }

    static void parseArgs(String[] inArgs) {
        LOGGER.info("arguments: " + Arrays.toString(inArgs));
        if (inArgs.length > 0) {
            OPL_DIRECTORY = new File(inArgs[0]);
        }
        // this will be created when we run the program
        OUT_DIRECTORY = new File(OPL_DIRECTORY, "out");
    }

    static void cleanOplOutDirectory() throws Exception {
        if (OUT_DIRECTORY.isDirectory()) {
            FileUtils.deleteDirectory(OUT_DIRECTORY);
        }
        // If a plain file named "out" exists, it is not deleted, mkdir returns false and
        // checkState throws.
        Preconditions.checkState(OUT_DIRECTORY.mkdir(), "could not create directory " + OUT_DIRECTORY);
    }


    static void processResults(List<IlogResults> inResults) throws Exception {
        for (IlogResults r : inResults) {
            List<String> lines = Files.readLines(r.getOplDataFile(), Charset.defaultCharset());
            // Keeps only lines starting with '/', such as the "// KEY=value" trailer lines that
            // LogParserMain.appendPropertiesToOplFile writes.
            Iterables.removeIf(lines, Predicates.not(Predicates.containsPattern("^/"))); // remove all non comment lines
            for (String myLine : lines) {
                // Removing every space and slash turns "// N_JOBS=12" into "N_JOBS=12", so the key
                // is N_JOBS and the value 12; spaces inside values go too, and only the text
                // before a second '=' is kept as the value.
                myLine = CharMatcher.anyOf(" /").removeFrom(myLine);
                String[] split = myLine.split("=");
                r._outputFields.put(split[0], split[1]);
            }

            // Put after the file fields, so it replaces any same-named key read from the file.
            r._outputFields.put("BEST_KNOWN_OBJECTIVE_SCORE", Double.toString(r._bestKnownScore));
        }

        // dump to a CSV file

        File summaryFile = new File(OUT_DIRECTORY, "summary.csv");
        PrintWriter pw = new PrintWriter(new FileOutputStream(summaryFile));
        try {
            // Rows below use the same names in the same order, with a comma after every value, so
            // each row has one trailing empty column and absent values print as "null".
            Joiner.on(',').appendTo(pw, AscSchedulerRecord.EXPORTED_PROPERTIES);
            pw.println();

            for (IlogResults r : inResults) {
                for (String s : AscSchedulerRecord.EXPORTED_PROPERTIES) {
                    pw.append(Objects.toString(r._outputFields.get(s)));
                    pw.append(',');
                }
                pw.println();
            }

        } finally {
            pw.close();
        }
    }

    static List<IlogResults> executeAndWait(List<Callable<Double>> inTasks) throws Exception {
        LOGGER.info("submitting " + inTasks.size() + " with an ILOG search runtime of: " + GLOBAL_PARAMS.get(PARAM_ILOG_SEARCH_TIME_SECONDS));
        // invokeAll blocks until every task has finished and returns futures in task order, which
        // lets index i pair each task with its own future.
        ExecutorService executorService = Executors.newSingleThreadExecutor(); // no parallelism of tasks
        try {
            List<Future<Double>> futures = executorService.invokeAll(inTasks);
            List<IlogResults> results = new ArrayList<IlogResults>(inTasks.size());

            for (int i = 0; i < inTasks.size(); i++) {
                Callable<Double> task = inTasks.get(i);
                Future<Double> future = futures.get(i);
                try {
                    Double objectiveScore = future.get();
                    // Read by reflection after the run, so the result holds whatever map the task
                    // reports, including its data-file path.
                    Map<String, Object> parameters = (Map<String, Object>)GROOVY_CALLABLE_CLASS.getMethod("getParameters").invoke(task);
                    results.add(new IlogResults(parameters, objectiveScore));
                } catch (ExecutionException e) {
                    LOGGER.error("ilog task reports error", e.getCause());
                }
            }

            return results;
        } finally {
            executorService.shutdown();
        }
    }

    static class IlogResults {
        final Map<String, Object> _parameters;
        final double _bestKnownScore;

        final Map<String, Object> _outputFields = new HashMap<String, Object>();
        IlogResults(Map<String, Object> inParameters, double inBestKnownScore) {
            _parameters = inParameters;
            _bestKnownScore = inBestKnownScore;
        }

        File getOplDataFile() {
            return new File((String)_parameters.get(PARAM_OPL_DATA_FILE));
        }
    }

    @SuppressWarnings({"unchecked", "GrMethodMayBeStatic"})
    static void loadGroovyClass() throws Exception {
        LOGGER.info("loading groovy class at: " + GROOVY_CALLABLE_PATH);

        URL url = ResourceUtils.loadResource(GROOVY_CALLABLE_PATH).getURL();
        // Compiles the resource text into a class, which must also offer setParameters(Map) and
        // getParameters(), since both are called by reflection.
        GROOVY_CALLABLE_CLASS = (Class<? extends Callable<Double>>)new GroovyClassCache().getGroovyClass(IOUtils.toString(url));

        LOGGER.info("loaded class: " + GROOVY_CALLABLE_CLASS);
    }

    static void checkOplDirectory() {
        Preconditions.checkState(OPL_DIRECTORY.isDirectory(), "cannot locate directory: " + OPL_DIRECTORY);

        // The filter matches whole names ending in ".dat", case-sensitively; at least one such
        // file must exist.
        Preconditions.checkState(OPL_DIRECTORY.listFiles(new PatternFilenameFilter(".*\\.dat")).length > 0, "no files located in " + OPL_DIRECTORY);
    }

    static List<Callable<Double>> createCallables() throws Exception {
        // Files come in whatever order listFiles returns, which the platform does not fix, and
        // that order carries through to the CSV rows.
        File[] files = OPL_DIRECTORY.listFiles(new PatternFilenameFilter(".*\\.dat"));
        List<Callable<Double>> list = new ArrayList<Callable<Double>>(files.length);
        for (File f : files) {
            list.add(createCallable(f));
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    static Callable<Double> createCallable(File inOplDatFile) throws Exception {
        LOGGER.info("creating callable for: " + inOplDatFile);

        Map<String, Object> params = new HashMap<String, Object>(GLOBAL_PARAMS);
        params.put(PARAM_OPL_DATA_FILE, inOplDatFile.getAbsolutePath());
        // Needs an accessible no-argument constructor on the Groovy class.
        Callable<Double> c = GROOVY_CALLABLE_CLASS.newInstance();

        GROOVY_CALLABLE_CLASS.getMethod("setParameters", Map.class).invoke(c, params);
        return c;
    }
}
