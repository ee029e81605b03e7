/*
 * Turns one experiment's scheduler log into per-record metrics: records read by
 * AscSchedulerLogReader pass through a fixed chain of steps in main that filter, annotate and
 * export them. The steps share the record collection and each record's optional properties, so
 * their order matters: computeThreadActivity drops records lacking a start or end, leaving later
 * steps only complete records; findSourceAndTargetOplFiles sets SOURCE_OPL_FILE and
 * TARGET_OPL_FILE, which the next three steps read; and copyOplFiles must come before
 * appendPropertiesToOplFile, which appends to the copy. Output goes to thread-usage CSVs and
 * summary.csv under EXP_DIR and to annotated OPL copies under OPL_OUT.
 */
package com.talbero.control.util.sizing;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;
import com.google.common.collect.Range;
import com.google.common.io.Files;
import com.talbero.control.util.TimeSeriesIntegrator;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LogParserMain extends AssertionCollector {
    private static final Logger LOGGER = Logger.getLogger(LogParserMain.class);

    // mandatory
    private static final String EXPERIMENT_NAME = "TERMINAL_EXPERIMENT_2_20140714";

    // mandatory
    private static final int EXPERIMENT_ILOG_N_THREADS = 4;

    // mandatory
    private static final int EXPERIMENT_CPU_COUNT = 8;

    // mandatory
    private static final long EXPERIMENT_ILOG_SEARCH_LIMIT = TimeUnit.SECONDS.toMillis(60);

    /**
     * All four paths are fixed in the static block; OPL_OUT lies inside OPL_DIR and is deleted and
     * recreated on every run by cleanOplOutDirectory.
     */
    private static final File EXP_DIR;
    private static final File LOG_FILE;
    private static final File OPL_DIR;
    private static final File OPL_OUT;

    static {
        LOGGER.setLevel(Level.INFO);
        EXP_DIR = new File("C:\\Users\\analyst\\Profiling\\Terminal 20140714 experiment 2");
        LOG_FILE = new File("C:\\Users\\analyst\\Profiling\\Terminal 20140714 experiment 2\\logs\\coalesced_20140714T1315.log");
        OPL_DIR = new File("C:\\Users\\analyst\\Profiling\\Terminal 20140714 experiment 2\\oplfiles");
        OPL_OUT = new File("C:\\Users\\analyst\\Profiling\\Terminal 20140714 experiment 2\\oplfiles\\modified"); // create here
    }


    public static void main(String[] inArgs) throws Exception {
        AscSchedulerLogReader reader = new AscSchedulerLogReader(LOG_FILE);
        Collection<AscSchedulerRecord> records = reader.readFile();
        LOGGER.info("discovered " + records.size() + " records");
        for (AscSchedulerRecord r : records) {
            LOGGER.info(r);
        }

        // Runs before any step writes target files, so each run starts from an empty OPL_OUT.
        cleanOplOutDirectory();

        filterOutFirstFewSeconds(records);
        populateExperimentFields(records);
        computeThreadActivity(records);
        findSourceAndTargetOplFiles(records);
        enrichRecordsFromOplFiles(records);
        copyOplFiles(records);
        appendPropertiesToOplFile(records);
        writeSummaryFile(records);
    }

    static void cleanOplOutDirectory() throws Exception {
        if (OPL_OUT.isDirectory()) {
            FileUtils.deleteDirectory(OPL_OUT);
        }
        Preconditions.checkState(OPL_OUT.mkdir(), "could not create directory " + OPL_OUT);
    }

    /**
     * Drops records whose ILOG start is within EXPERIMENT_ILOG_SEARCH_LIMIT of the earliest start.
     * With the earliest at 1000 ms, anything starting before 61000 ms goes, always including the
     * earliest record. Records without a start are kept here for computeThreadActivity to drop.
     * A collection with no start at all makes min throw.
     */
    static void filterOutFirstFewSeconds(Collection<AscSchedulerRecord> inRecords) {
        int prevoiusSize = inRecords.size();
        Iterable<Long> startTimes = Iterables.transform(inRecords, AscSchedulerRecord.asFunction("ILOG_START_TIME_MILLISECONDS"));
        Long earliest = Ordering.natural().min(Iterables.filter(startTimes, Predicates.notNull()));
        Range<Long> rangeToDiscard = Range.lessThan(earliest + EXPERIMENT_ILOG_SEARCH_LIMIT);
        // Removing through the transformed view deletes the matching records from inRecords
        // itself, which must therefore allow removal.
        Iterables.removeIf(startTimes, Predicates.and(Predicates.notNull(), rangeToDiscard));
        LOGGER.info("filtered out the first " + EXPERIMENT_ILOG_SEARCH_LIMIT + "ms of data, removed " + (prevoiusSize - inRecords.size()) + " records");
    }

    static void populateExperimentFields(Collection<AscSchedulerRecord> inRecords) {
        for (AscSchedulerRecord r : inRecords) {
            r.setOptionalProperty("ILOG_SEARCH_LIMIT_MILLIS", EXPERIMENT_ILOG_SEARCH_LIMIT);
            r.setOptionalProperty("ILOG_N_THREADS", EXPERIMENT_ILOG_N_THREADS);
            r.setOptionalProperty("N_PROCESSORS", EXPERIMENT_CPU_COUNT);
            r.setOptionalProperty("EXPERIMENT_NAME", EXPERIMENT_NAME);
        }
    }

    static void computeThreadActivity(Collection<AscSchedulerRecord> inRecords) throws IOException {
        Map<String, TimeSeriesIntegrator> integrators = new HashMap<String, TimeSeriesIntegrator>();
        // Sized at two per record, matching the one increment and one decrement each record can
        // add below.
        TimeSeriesIntegrator clusterIntegrator = new TimeSeriesIntegrator(2 * inRecords.size());
        // Stored in the same map as the per-node integrators so it also gets a diagnostic file,
        // though records are integrated only against their own node's integrator.
        integrators.put("wholeCluster", clusterIntegrator);

        // one integrator per node in addition to the whole cluster
        for (AscSchedulerRecord r : inRecords) {
            if (!integrators.containsKey(r._nodeName)) {
                integrators.put(r._nodeName, new TimeSeriesIntegrator(2 * inRecords.size()));
            }
        }

        for (Iterator<AscSchedulerRecord> it = inRecords.iterator(); it.hasNext();) {
            AscSchedulerRecord r = it.next();
            TimeSeriesIntegrator i = integrators.get(r._nodeName);

            Long ilogStartTime = r.getIlogStartTime();
            Long ilogEndTime = r.getIlogEndTime();
            if (ilogStartTime != null) {
                // Each search adds EXPERIMENT_ILOG_N_THREADS (4) at its start and removes 4 at its
                // end, in both the cluster and node series, so a level of 8 means two searches
                // overlap at that time.
                clusterIntegrator.incrementValue(EXPERIMENT_ILOG_N_THREADS, ilogStartTime);
                i.incrementValue(EXPERIMENT_ILOG_N_THREADS, ilogStartTime);

                if (ilogEndTime != null) {
                    clusterIntegrator.decrementValue(EXPERIMENT_ILOG_N_THREADS, ilogEndTime);
                    i.decrementValue(EXPERIMENT_ILOG_N_THREADS, ilogEndTime);

                } else {
                    LOGGER.warn("filtering record because it does not contain ILOG_END_TIME_MILLISECONDS " + r);
                    // Removing through the iterator is what allows records to be dropped while the
                    // loop walks the collection.
                    it.remove();
                }
            } else {
                LOGGER.warn("filtering record because it does not contain ILOG_START_TIME_MILLISECONDS " + r);
                it.remove();
            }
        }

        // setup ranges used for integration later; OTHER_ILOG_THREAD_MILLIS

        Range<Double> exceedingThreadCount = Range.greaterThan(Double.valueOf(EXPERIMENT_ILOG_N_THREADS));
        // A record's own search contributes exactly 4 on its node, so the level there exceeds 4
        // only while another search overlaps it, and exceeds 8 only when search threads outnumber
        // EXPERIMENT_CPU_COUNT.
        Range<Double> exceedingCpuCount = Range.greaterThan(Double.valueOf(EXPERIMENT_CPU_COUNT));

        for (AscSchedulerRecord r : inRecords) {
            TimeSeriesIntegrator i = integrators.get(r._nodeName);
            // integrate receives the record's own start and end and one range; its result is cast
            // to long, dropping any fraction, and both properties come from the node integrator,
            // not the cluster one.
            r.setOptionalProperty("OTHER_ILOG_THREAD_MILLIS", (long)i.integrate(r.getIlogStartTime(), r.getIlogEndTime(), exceedingThreadCount));
            r.setOptionalProperty("OTHER_ILOG_THREAD_MS_EXCEEDING_CPU_COUNT", (long)i.integrate(r.getIlogStartTime(), r.getIlogEndTime(), exceedingCpuCount));
        }

        // write diagnostic files

        for (Map.Entry<String, TimeSeriesIntegrator> entry : integrators.entrySet()) {
            // One file per map key, so each node and "wholeCluster" get their own series of
            // search-thread levels.
            File f = new File(EXP_DIR, entry.getKey() + "-search-thread-usage.csv");
            PrintWriter pw = new PrintWriter(f);
            try {
                pw.println("time,searchThreadCount");
                for (Map.Entry<Long, Double> point : entry.getValue().getTimeSeries().entrySet()) {
                    pw.append(point.getKey().toString()).append(',').append(point.getValue().toString());
                    pw.println();
                }
            } finally {
                pw.close();
            }
        }
    }

    static void findSourceAndTargetOplFiles(Collection<AscSchedulerRecord> inRecords) {
        for (AscSchedulerRecord r : inRecords) {
            // Each record's input folder OPL_DIR/<node>/<thread> must exist and hold exactly one
            // file, which is taken as that record's OPL data.
            File oplDir = new File(OPL_DIR, r._nodeName + "/" + r._threadName);
            Preconditions.checkState(oplDir.isDirectory(), "can't find directory: " + oplDir);

            File[] files = oplDir.listFiles();
            Preconditions.checkState(files.length == 1, "expected only one file inside this folder " + oplDir);
            File sourceFile = files[0];
            // Later steps write only to the copy under OPL_OUT; checkState throws if the flag
            // cannot be set.
            Preconditions.checkState(sourceFile.setReadOnly(), "unable to set file read only" + sourceFile);
            // No separator comes before "opl.dat", so node n1 and thread t2 give "n1-t2opl.dat".
            File targetFile = new File(OPL_OUT, r._nodeName + "-" + r._threadName + "opl.dat");

            r.setOptionalProperty("SOURCE_OPL_FILE", sourceFile);
            r.setOptionalProperty("TARGET_OPL_FILE", targetFile);
        }
    }

    static void copyOplFiles(Collection<AscSchedulerRecord> inRecords) throws IOException {
        for (AscSchedulerRecord r : inRecords) {
            // The copy replaces any existing target, which is why the appended lines must be
            // written after this step.
            Files.copy((File)r.getOptionalProperty("SOURCE_OPL_FILE"), (File)r.getOptionalProperty("TARGET_OPL_FILE"));
        }
    }

    static void enrichRecordsFromOplFiles(Collection<AscSchedulerRecord> inRecords) throws IOException {
        for (AscSchedulerRecord r : inRecords) {
            File sourceOpl = (File)r.getOptionalProperty("SOURCE_OPL_FILE");
            // After brackets, braces, quotes and line breaks go, entries are ';'-separated "name =
            // value" pairs. The separator must be exactly " = ", and a duplicate name throws.
            String oplString = CharMatcher.anyOf("[]{}\r\n\"").removeFrom(Files.toString(sourceOpl, Charset.defaultCharset()));
            Map<String, String> map = Splitter.on(';').omitEmptyStrings().withKeyValueSeparator(" = ").split(oplString);
            // uCranes and uJobs must be present and numeric; a missing key passes null to
            // parseInt, which throws NumberFormatException.
            int nCranes = Integer.parseInt(map.get("uCranes"));
            int nJobs = Integer.parseInt(map.get("uJobs"));
            r.setOptionalProperty("N_CRANES", nCranes);
            r.setOptionalProperty("N_JOBS", nJobs);

            int jobsForEitherCrane = 0;
            int jobsOnlyForCraneOne = 0;
            int jobsOnlyForCraneTwo = 0;
            // The array text is read as whitespace-separated integers in row order, nCranes rows
            // of nJobs each, so it must hold at least nCranes * nJobs numbers or strIt.next
            // throws.
            Iterator<String> strIt = Splitter.on(CharMatcher.WHITESPACE).omitEmptyStrings().split(map.get("crane_feasible_job_array")).iterator();
            int[][] feasible = new int[nCranes][nJobs];
            for (int i = 0; i < nCranes; i++) {
                for (int j = 0; j < nJobs; j++) {
                    feasible[i][j] = Integer.parseInt(strIt.next());
                }
            }
            // Only rows 0 and 1 are compared, so fewer than two cranes fails on feasible[1]. With
            // 2 cranes, 3 jobs and "1 1 1 0 0 1", the rows are [1,1,1] and [0,0,1]: job 2 suits
            // either crane and jobs 0 and 1 only crane one, giving 1, 2 and 0 for the three
            // properties below; jobs feasible for neither are counted nowhere.
            for (int j = 0; j < nJobs; j++) {
                if (feasible[0][j] > 0 && feasible[1][j] > 0) jobsForEitherCrane++;
                if (feasible[0][j] > 0 && feasible[1][j] == 0) jobsOnlyForCraneOne++;
                if (feasible[0][j] == 0 && feasible[1][j] > 0) jobsOnlyForCraneTwo++;
            }
            // assert nCranes == 2
            r.setOptionalProperty("JOBS_AVAILABLE_FOR_EITHER_CRANE", jobsForEitherCrane);
            r.setOptionalProperty("CRANE_WITH_MORE_EXCLUSIVE_JOBS", Math.max(jobsOnlyForCraneOne, jobsOnlyForCraneTwo));
            r.setOptionalProperty("CRANE_WITH_FEWER_EXCLUSIVE_JOBS", Math.min(jobsOnlyForCraneOne, jobsOnlyForCraneTwo));
        }
    }

    static void appendPropertiesToOplFile(Collection<AscSchedulerRecord> inRecords) throws IOException {
        for (AscSchedulerRecord r : inRecords) {
            File targetFile = (File)r.getOptionalProperty("TARGET_OPL_FILE");
            // The true flag opens the copy for appending, so the copied OPL content stays and the
            // new lines follow it.
            try (FileWriter fileWriter = new FileWriter(targetFile, true);
                 BufferedWriter buffWriter = new BufferedWriter(fileWriter)) {

                for (String key : AscSchedulerRecord.EXPORTED_PROPERTIES) {
                    Object value = r.getOptionalProperty(key);
                    // Each line reads "// KEY=value", with "null" for an unset property;
                    // BatchIlogRunner.processResults later parses these comment lines back into
                    // fields.
                    buffWriter.append("// ").append(key).append('=').append(Objects.toString(value)).append('\n');
                }
            }
        }
    }

    /**
     * @param inRecords to write out
     * @throws IOException
     */
    static void writeSummaryFile(Collection<AscSchedulerRecord> inRecords) throws IOException {
        // Same layout as BatchIlogRunner's summary: a header of EXPORTED_PROPERTIES, then one row
        // per remaining record with a comma after every value and "null" for unset ones; an
        // existing file is overwritten.
        File summaryFile = new File(EXP_DIR, "summary.csv");
        PrintWriter pw = new PrintWriter(new FileOutputStream(summaryFile));
        try {
            Joiner.on(',').appendTo(pw, AscSchedulerRecord.EXPORTED_PROPERTIES);
            pw.println();

            for (AscSchedulerRecord r : inRecords) {
                for (String s : AscSchedulerRecord.EXPORTED_PROPERTIES) {
                    pw.append(Objects.toString(r.getOptionalProperty(s)));
                    pw.append(',');
                }
                pw.println();
            }
        } finally {
            pw.close();
        }
    }
}
