/*
 * Tests that merge several in-memory log streams by record timestamp and compare the merged lines
 * with expected lists, plus two runs that merge logs from zip files under fixed local folders into
 * an output file. Each in-memory stream is built from record strings, read by a log reader that
 * yields each record's timestamp as its coalescing key, optionally wrapped in a key-range filter,
 * and then fed to a CoalescingInputStream that is read back line by line. The date-filter test
 * takes each inclusive range from timestamps in the expected list, so the expected result is
 * always a contiguous slice of that list.
 */
package com.talbero.control.util.io;

import com.google.common.base.Function;
import com.talbero.control.util.log.CoalescingLogfileInputStream;
import com.talbero.control.util.log.LogfileCoalescingByteReader;
import com.talbero.framework.util.LogUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import junit.framework.TestCase;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Generic arrays cannot be created, so the filtered-reader array is built from the raw interface
 * type.
 */
@SuppressWarnings({"rawtypes", "UnusedAssignment"})
public class CoalescingInputStreamTest extends TestCase {
    // Records from two streams must come out in ascending timestamp order, each tagged with its
    // stream name after the timestamp; the continuation line without a timestamp is expected right
    // after its parent record, carrying that parent's timestamp and tag.
    public final void testBasicCoalesceAbility() throws IOException {
        String[] testStream1Records = new String[]{
                "2013-11-13 13:46:49,951 t1.one",
                "2013-11-13 13:46:49,952 t1.two",
                "2013-11-13 13:46:51,000 t1.three",
        };
        String[] testStream2Records = new String[]{
                "2013-11-13 13:46:39,951 t2.one",
                "2013-11-13 13:46:50,000 t2.two",
                " t2.three",                    // note continuation record
                "2013-11-13 13:46:51,001 t2.four",
        };

        String[] expectedCoalescedRecords = new String[]{
                "2013-11-13 13:46:39,951 (s2) t2.one",
                "2013-11-13 13:46:49,951 (s1) t1.one",
                "2013-11-13 13:46:49,952 (s1) t1.two",
                "2013-11-13 13:46:50,000 (s2) t2.two",
                "2013-11-13 13:46:50,000 (s2) t2.three",
                "2013-11-13 13:46:51,000 (s1) t1.three",
                "2013-11-13 13:46:51,001 (s2) t2.four",
        };

        // Filters are null here, so the plain log readers are merged without filtering.
        assertCoalesceResults(getName(), expectedCoalescedRecords,

                getTestStreamInfos(null, "s1", testStream1Records),
                getTestStreamInfos(null, "s2", testStream2Records));
    }

    // Runs the same two streams through inclusive date-range filters and expects exactly the
    // records whose timestamps fall inside each range.
    public final void testDateFilteringCoalesceAbility() throws IOException, ParseException {
        String[] testStream1Records = new String[]{
                "2013-11-13 13:46:49,951 t1.one",
                "2013-11-13 13:46:49,952 t1.two",
                "2013-11-13 13:46:51,000 t1.three",
        };
        String[] testStream2Records = new String[]{
                "2013-11-13 13:46:39,951 t2.one",
                "2013-11-13 13:46:50,000 t2.two",
                "2013-11-13 13:46:51,001 t2.four",
        };

        String[] expectedCoalescedRecords = new String[]{
                "2013-11-13 13:46:39,951 (s2) t2.one",
                "2013-11-13 13:46:49,951 (s1) t1.one",
                "2013-11-13 13:46:49,952 (s1) t1.two",
                "2013-11-13 13:46:50,000 (s2) t2.two",
                "2013-11-13 13:46:51,000 (s1) t1.three",
                "2013-11-13 13:46:51,001 (s2) t2.four",
        };

        assertCoalescedResultsDateFilteredSubset(null, null, expectedCoalescedRecords, testStream1Records, testStream2Records);
        // Indexes 0 and 5 cover the first and last timestamps, so all six records must still come
        // out.
        assertCoalescedResultsDateFilteredSubset(0, expectedCoalescedRecords.length - 1, expectedCoalescedRecords, testStream1Records, testStream2Records);
        // An open start up to index 4 (13:46:51,000) keeps five records and drops t2.four at
        // 13:46:51,001, so the upper bound is inclusive and nothing past it passes.
        assertCoalescedResultsDateFilteredSubset(null, expectedCoalescedRecords.length - 2, expectedCoalescedRecords, testStream1Records, testStream2Records);
        // Starting at index 2 (13:46:49,952) with no end drops only the first two records.
        assertCoalescedResultsDateFilteredSubset(2, null, expectedCoalescedRecords, testStream1Records, testStream2Records);

        // Shrinks the range from both ends: with six records i runs 0 to 3, giving (0,5), (1,4),
        // (2,3) and finally (3,2), where the start timestamp is later than the end, so no record
        // passes and the expected slice is empty.
        for (int i = 0; i <= (expectedCoalescedRecords.length/2); ++i) {
            assertCoalescedResultsDateFilteredSubset(i, expectedCoalescedRecords.length-1 - i,
                    expectedCoalescedRecords, testStream1Records, testStream2Records);
        }
    }

    // Merges the logs from one zip file and writes the merged bytes to an output file named after
    // the test; beyond requiring at least one stream, nothing about the content is asserted.
    public final void testProduceAndConsumeSingleLogZipfile() throws IOException {
        String outputLogFilename = String.format("c:/temp/131119-%s.log", getName());
        Path basePath = Paths.get("c:/temp");
        // A Path with a single name is itself an Iterable<Path> whose only element is that name,
        // so it serves as a one-file sequence.
        Iterable<Path> zipfilePath = Paths.get("131118-test.zip");

        try (OutputStream outputStream = new FileOutputStream(outputLogFilename)) {
            assertCanCoalesceMultiZipfileLogInputStream(outputStream, basePath, zipfilePath);
        }
    }

    public final void testProduceAndConsumeMultipleLogZipfilesUsingGlob() throws IOException {
        String outputLogFilename = String.format("c:/temp/131121-%s.log", getName());
        Path basePath = Paths.get("C:\\temp\\131121-3clab");
        // Zip files matching the glob are resolved relative to the base folder, so several logs
        // are merged in one run.
        Iterable<Path> zipfilePathSequence = FileGlobResolver.resolveRelativeFilesystemGlobPaths(basePath, "2K8R2-3CAE3*.zip");

        try (OutputStream outputStream = new FileOutputStream(outputLogFilename)) {
            assertCanCoalesceMultiZipfileLogInputStream(outputStream, basePath, zipfilePathSequence);
        }
    }

    // Builds a date filter from the timestamps of the expected records at the given indexes,
    // applies it to every input stream and checks the output against the matching inclusive slice
    // of the expected list; a null index leaves that end open.
    private void assertCoalescedResultsDateFilteredSubset(@Nullable Integer inStartIndex,
                                                          @Nullable Integer inEndIndex,
                                                          @NotNull String[] inExpectedFullResultRecords,
                                                          @NotNull String[] ... inTestStreamRecordsArray)
            throws ParseException, IOException {

        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");

        Date startDate;
        String startDateFormatted;
        int expectedResultRecordFromIndex;

        if (inStartIndex == null) {
            expectedResultRecordFromIndex = 0;
            startDate = null;
            startDateFormatted = null;
        } else {
            expectedResultRecordFromIndex = inStartIndex;
            // DateFormat.parse reads only the leading timestamp and ignores the rest of the
            // record, so an expected line yields its own date.
            startDate = simpleDateFormat.parse(inExpectedFullResultRecords[expectedResultRecordFromIndex]);
            // Formatted only for the test-case description written to the log.
            startDateFormatted = simpleDateFormat.format(startDate);
        }

        Date endDate;
        String endDateFormatted;
        int expectedResultRecordToIndex;

        if (inEndIndex == null) {
            expectedResultRecordToIndex = inExpectedFullResultRecords.length;
            endDate = null;
            endDateFormatted = null;
        } else {
            endDate = simpleDateFormat.parse(inExpectedFullResultRecords[inEndIndex]);
            // The filter's upper bound is inclusive while copyOfRange's end is exclusive, hence
            // the plus one: end index 4 gives the slice 0 up to 5 exclusive.
            expectedResultRecordToIndex = inEndIndex + 1;
            endDateFormatted = simpleDateFormat.format(endDate);
        }

        // One filter instance is shared by all wrappers; it holds only its two final bounds, so
        // every stream is filtered by the same range.
        Function<Date, Boolean> dateFilter = new CoalescingKeyRangeFilterFunction<>(startDate, endDate);
        ICoalescingByteReader<Date>[] coalescingByteReaders = new ICoalescingByteReader[inTestStreamRecordsArray.length];
        for (int i = 0; i < coalescingByteReaders.length; ++i) {
            // Streams are named s1, s2 and so on by position, matching the tags in the expected
            // records.
            coalescingByteReaders[i] = getTestStreamInfos(dateFilter,
                    String.format("s%s", i + 1),
                    inTestStreamRecordsArray[i]);
        }

        assertCoalesceResults(
                String.format("%s(%s, %s) => (%s - %s)",
                        getName(),
                        inStartIndex,
                        inEndIndex,
                        startDateFormatted,
                        endDateFormatted),
                Arrays.copyOfRange(inExpectedFullResultRecords, expectedResultRecordFromIndex, expectedResultRecordToIndex),
                coalescingByteReaders);

    }

    // Drains a CoalescingInputStream over the given readers through a line reader and asserts the
    // lines equal the expected array in order; the description only labels the debug log output.
    @SafeVarargs
    private static void assertCoalesceResults(@NotNull String inTestCaseDescription,
                                              @NotNull String[] inExpectedResultRecords,
                                              @NotNull ICoalescingByteReader<Date>... inCoalescingByteReaders)
            throws IOException {
        Collection<String> actualCoalescedResults = new ArrayList<>(32);

        try (InputStream coalescedInputStream = new CoalescingInputStream<>(inCoalescingByteReaders)) {
            // InputStreamReader decodes with the platform default charset, the same one getBytes
            // uses when the test streams are built.
            try (Reader coalescedReader = new InputStreamReader(coalescedInputStream)) {
                try (BufferedReader coalescedBufferedReader = new BufferedReader(coalescedReader)) {
                    String line;
                    // readLine strips the line terminator, so each entry is one merged record
                    // without its newline.
                    while ((line = coalescedBufferedReader.readLine()) != null) {
                        actualCoalescedResults.add(line);
                    }
                }
            }
        }

        List<String> expectedCoalescedResults = Arrays.asList(inExpectedResultRecords);

        LogUtils.forceLogAtDebug(LOGGER, String.format("testCaseDescription(%s)", inTestCaseDescription));
        LogUtils.forceLogAtDebug(LOGGER, String.format("-> expectedCoalescedResults(%s)", expectedCoalescedResults));
        LogUtils.forceLogAtDebug(LOGGER, String.format("->   actualCoalescedResults(%s)", actualCoalescedResults));
        assertEquals(expectedCoalescedResults, actualCoalescedResults);
    }

    // Gets the named streams for the zip files, merges them into the output, and closes every
    // stream in the finally block even when merging or its assertion fails.
    private static void assertCanCoalesceMultiZipfileLogInputStream(@NotNull OutputStream inOutOutputStream,
                                                                    @NotNull Path inBasePath,
                                                                    @NotNull Iterable<Path> inZipfileRelativePathSequence)
            throws IOException {

        IConcurrentInputStreamAccessor
                accessor = new MultiZipfileConcurrentInputStreamAccessor(inBasePath, inZipfileRelativePathSequence);
        NamedInputStream[] streams = accessor.getConcurrentInputStreams();

        try {
            assertCanCoalesceLogfileInputStream(inOutOutputStream, streams);
        } finally {
            for (Closeable stream : streams) {
                stream.close();
            }
        }
    }

    private static void assertCanCoalesceLogfileInputStream(@NotNull OutputStream inOutOutputStream,
                                                            @NotNull NamedInputStream ... inNamedInputStreams)
            throws IOException {
        assertTrue(inNamedInputStreams.length > 0);
        LogUtils.forceLogAtInfo(LOGGER, String.format("retrieved(%s)", Arrays.asList(inNamedInputStreams)));

        try (InputStream coalescedLogfileInputStream = new CoalescingLogfileInputStream(
                null,
                LOGFILE_TIMESTAMP_FORMATSTRING,
                inNamedInputStreams)) {
            byte[] buffer = new byte[READ_BUFFER_SIZE];
            int len;
            // Only -1 ends the loop; a shorter count is a partial chunk and is written as it is.
            while ((len = coalescedLogfileInputStream.read(buffer)) != -1) {
                inOutOutputStream.write(buffer, 0, len);
            }
        }
    }

    // Builds one in-memory log stream from the records and returns it as is, or wrapped so that
    // records whose timestamp fails the filter are skipped.
    @NotNull
    private static ICoalescingByteReader<Date> getTestStreamInfos(@Nullable Function<Date, Boolean> inDateFilter,
                                                                  @NotNull String inStreamName,
                                                                  @NotNull String ... inTestStreamRecords) {
        // The last record gets a newline too, so it ends the same way as the others.
        String testStreamRecordsString = StringUtils.join(inTestStreamRecords, '\n') + '\n';
        InputStream inputStream = new ByteArrayInputStream(testStreamRecordsString.getBytes());
        ICoalescingByteReader<Date> logfileCoalescingByteReader = new LogfileCoalescingByteReader(inputStream,
                LOGFILE_TIMESTAMP_FORMATSTRING, inStreamName);

        if (inDateFilter == null) {
            return logfileCoalescingByteReader;
        }

        // The wrapper drops a rejected record by reading its bytes until the inner reader returns
        // a negative value, then asks for the next key.
        return new CoalescingByteReaderFilterWrapper<>(logfileCoalescingByteReader, inDateFilter);
    }

    private static final Logger LOGGER = Logger.getLogger(CoalescingInputStreamTest.class);
    // Must match the timestamp prefix of every record; the date-filter helper parses expected
    // records with the same pattern.
    private static final String LOGFILE_TIMESTAMP_FORMATSTRING = "yyyy-MM-dd HH:mm:ss,SSS";

    private static final int READ_BUFFER_SIZE = 1024;
}
