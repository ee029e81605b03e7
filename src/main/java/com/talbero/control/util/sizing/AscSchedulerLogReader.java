/*
 * Parses a scheduler log file into one AscSchedulerRecord per node and thread pair. readFile first
 * reads the header legend that maps numbered file references to node names. It then scans each log
 * line, keeping only lines whose thread name starts with asc_idr_scheduler, and finally drops
 * records that never received an objective score. The header must be read before the body, because
 * each body line resolves its file reference through _fileIndexToNodeName. handleLogRecord adds
 * properties to the record that findOrCreateAscRecord finds or creates in _ascRecords.
 */
package com.talbero.control.util.sizing;

import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Reader of selected ASC software's output que generated en-masse
 * by the sizing/tuning regimens.
 *
 */
public class AscSchedulerLogReader extends AssertionCollector {

    private static final Logger LOGGER = Logger.getLogger(AscSchedulerLogReader.class);

    static {
        LOGGER.setLevel(Level.INFO);
    }

    public AscSchedulerLogReader(File inFile) {
        super();
        _file = inFile;
    }

    Collection<AscSchedulerRecord> readFile() throws Exception {
        LOGGER.info("reading file " + _file);
        // The nested try-with-resources blocks close the line reader and then the file reader on
        // every exit path.
        try (FileReader fileReader = new FileReader(_file)) {
            try (LineNumberReader lineReader = new LineNumberReader(fileReader)) {
                try {
                    readNodeInfoHeader(lineReader);
                    processLogRecords(lineReader);

                    filterIncompleteRecords();
                } catch (IOException ioError) {
                    LOGGER.error("error thrown at or around line: " + lineReader.getLineNumber());
                    throw ioError;
                }
            }
        }

        // The returned collection is the map's values view, in no particular order, not a copy.
        return _ascRecords.values();
    }

    void filterIncompleteRecords() {
        int previousSize = _ascRecords.size();
        // Removing from the values view removes the whole map entry, so filtered records are gone
        // from _ascRecords as well.
        Iterables.removeIf(_ascRecords.values(), AscSchedulerRecord.doesNotContain("OBJECTIVE_SCORE"));
        int filterCount = previousSize - _ascRecords.size();
        LOGGER.info("removed " + filterCount + " incomplete records");
    }

    void readNodeInfoHeader(LineNumberReader inReader) throws IOException {
        // get the first line and use it to check the format
        String firstLine = inReader.readLine();
        // On an empty file readLine returns null, and startsWith throws a NullPointerException
        // before the assertion runs.
        assertTrue("unepxected first line: " + firstLine, firstLine.startsWith("File Reference Legend"));


        // then read and parse the header records
        String regex = " \\(([0-9]+)\\) ([^_]+)_.*";
        Pattern p = Pattern.compile(regex);

        for (String line;  (line = inReader.readLine()) != null;) {
            if (line.isEmpty()) {
                // The first blank line ends the header and leaves the reader positioned at the log
                // body for processLogRecords.
                break; // we've read the whole header
            }
            Matcher matcher = p.matcher(line);
            if (matcher.matches()) {
                _fileIndexToNodeName.put(Integer.parseInt(matcher.group(1)), matcher.group(2));
            }
        }
        assertFalse(_fileIndexToNodeName.isEmpty());
    }

    void processLogRecords(LineNumberReader inReader) throws Exception {
        // parse the tuples (date, fileHandle, threadName, message), and drop all non-matching lines
        String regex = "(.{23}) \\(([0-9]+)\\).*?\\[(.*?)\\].*?\\) (.*)";
        Pattern p = Pattern.compile(regex);
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");

        for (String line;  (line = inReader.readLine()) != null;) {
            Matcher matcher = p.matcher(line);
            if (matcher.matches()) {
                String threadName = matcher.group(3).trim();
                if (threadName.startsWith("asc_idr_scheduler")) {
                    Date date = dateFormat.parse(matcher.group(1));
                    int fileIndex = Integer.parseInt(matcher.group(2));
                    // A file reference missing from the header legend throws a
                    // NullPointerException here and aborts the read.
                    String nodeName = Preconditions.checkNotNull(_fileIndexToNodeName.get(fileIndex));
                    String message = matcher.group(4);

                    handleLogRecord(new LogRecord(date, nodeName, threadName, message));
                }
            }
        }
    }

    void handleLogRecord(LogRecord inRecord) {
        AscSchedulerRecord r = findOrCreateAscRecord(inRecord);
        String message = inRecord._message;
        if (message.startsWith("Best objective value")) {
            // the score follows the '='
            double score = Double.parseDouble(message.substring(message.indexOf('=') + 1));
            r.setOptionalProperty("OBJECTIVE_SCORE", score);
        }

        if (message.startsWith("Extension AscidSchedulerIlogSolveStrategy Command Execution for Extension")) {
            // the run time in millis is taken from the digits of the message
            long ilogRuntimeMillis = Long.parseLong(CharMatcher.DIGIT.retainFrom(message));
            r.setOptionalProperty("ILOG_SEARCH_DURATION_MILLISECONDS", ilogRuntimeMillis);
            long ilogEndTime = inRecord._date.getTime();
            // The timestamp of the log line is taken as the end of the search; with an end of
            // 10000 ms and a runtime of 1500 ms the start is 8500 ms.
            long ilogStartTime = ilogEndTime - ilogRuntimeMillis;

            r.setOptionalProperty("ILOG_START_TIME_MILLISECONDS", ilogStartTime);
            r.setOptionalProperty("ILOG_END_TIME_MILLISECONDS", ilogEndTime);
        }

        if (message.startsWith("Extension AscidSchedulerDataProvider Command Execution for Extension")) {
            long dataProviderRuntimeMillis = Long.parseLong(CharMatcher.DIGIT.retainFrom(message));
            r.setOptionalProperty("DATA_PROVIDER_RUNTIME_MILLIS", dataProviderRuntimeMillis);
        }
    }

    /**
     * Records are keyed by getAscRecordKey, so every message from the same node and thread updates
     * one record.
     */
    AscSchedulerRecord findOrCreateAscRecord(LogRecord inRecord) {
        String key = getAscRecordKey(inRecord);
        AscSchedulerRecord r = _ascRecords.get(key);
        if (r == null) {
            r = new AscSchedulerRecord(inRecord._nodeName, inRecord._threadName);
            _ascRecords.put(key, r);
        }
        return r;
    }

    static String getAscRecordKey(LogRecord inRecord) {
        // Node "nodeA" and thread "asc_idr_scheduler-1" give the key "nodeA;asc_idr_scheduler-1".
        return inRecord._nodeName + ";" + inRecord._threadName;
    }

    @Override
    protected void handleAssertionError(AssertionError inError) {
        throw inError;
    }

    private final File _file;
    private final Map<Integer, String> _fileIndexToNodeName = new HashMap<>();
    private final Map<String, AscSchedulerRecord> _ascRecords = new HashMap<>();

    /**
     * An immutable holder for one parsed line: its timestamp, node name, thread name and message.
     */
    static class LogRecord {
        LogRecord(Date inDate, String inNodeName, String inThreadName, String inMessage) {
            _date = inDate;
            _nodeName = inNodeName;
            _threadName = inThreadName;
            _message = inMessage;
        }

        final Date _date;
        final String _nodeName;
        final String _threadName;
        final String _message;
    }
}
