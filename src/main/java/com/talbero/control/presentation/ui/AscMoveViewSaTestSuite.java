/*
 * Exercises the ASC move view models by building sample moves and timelines and printing their
 * Gson JSON to the log, plus one test that writes a move list to a file for debugging. Two
 * DoubleSuppliers generate fractions of a 20-minute window, a linear ramp and a quarter sine wave.
 * testRanges logs these as seconds and unit counts, and the second timeline test uses the linear
 * ramp to space move start times. createAscMove fills the fixed fields of each sample move, and
 * the shared Gson instance, with its underscore-stripping naming and compressible adapter,
 * serializes the models in each test.
 */
package com.talbero.control.presentation.ui;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.TreeRangeMap;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talbero.control.presentation.ui.view.AscMoveViewModel;
import com.talbero.control.presentation.ui.view.AscMovesTimelineViewModel;
import com.talbero.framework.presentation.ui.json.CompressibleModelTypeAdapter;
import com.talbero.framework.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.DoubleSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.DoubleStream;

import junit.framework.Assert;

import org.apache.log4j.Logger;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests for the ASC move view models and their JSON serialization.
 *
 */
public class AscMoveViewSaTestSuite {

    @Before
    public void setUp() {
    }

    /**
     * Shared by testRanges and the second timeline test: the 20-minute window is 1200 seconds, it
     * is split into 4 intervals, and fractions are multiplied by 1000 units to give unit counts.
     */
    static int NUM_UNITS = 1000;
    static int NUM_MINUTES = 20;
    static int NUM_INTERVALS = 4;

    /**
     * With N = 4 the values are sin(PI/8), sin(PI/4), sin(3PI/8) and sin(PI/2), about 0.38, 0.71,
     * 0.92 and 1.00, so the fractions rise quickly and then flatten toward 1, unlike the even
     * steps of ScaledIntervalSupplier.
     */
    static class SineWaveIntervalSupplier implements DoubleSupplier {
        private final int _numIntervals;
        private double _interval = 1;
        private double _intervalSize = 0.0;

        // Produces sin(k * (PI / 2) / N) for k = 1..N, then starts over at k = 1
        SineWaveIntervalSupplier (int inNumIntervals, int inStartInterval) {
            _numIntervals = inNumIntervals;
            // A start interval above the count makes the first call wrap straight back to k = 1,
            // while a start of 0 makes the first value sin(0) = 0.
            _interval = inStartInterval;
            _intervalSize = (Math.PI / 2) / (double)_numIntervals;
        }

        @Override
        public double getAsDouble() {
            // The check runs before the post-increment, so k = N is returned once and the next
            // call restarts at 1, giving a period of exactly N calls.
            if (_interval > _numIntervals) {
                _interval = 1;
            }
            return Math.sin(_intervalSize * _interval++);
        }
    }

    static class ScaledIntervalSupplier implements DoubleSupplier {
        private final int _numIntervals;
        private int _interval = 1;
        private final double _scale;

        // Produces k / N for k = 1..N, then starts over at k = 1; the scale is not applied
        ScaledIntervalSupplier(int inNumIntervals, double inScale) {
            _numIntervals = inNumIntervals;
            _scale = inScale; // num units/#seconds
        }

        @Override
        public double getAsDouble() {
            if (_interval > _numIntervals) {
                _interval = 1;
            }
            // With N = 4 the sequence is 0.25, 0.5, 0.75, 1.0, so the last step lands exactly on
            // the end of the window.
            return ((double) 1/ (double)_numIntervals) * _interval++;
        }
    }

    /**
     *  Tests the ranges iterator.
     */
    @Test
    public void testRanges() {
        TreeRangeMap.create();

        final Instant now = Instant.now();
        Instant end = now.plus(Duration.ofMinutes(NUM_MINUTES));
        // A 20-minute gap gives 1200 seconds.
        long numSeconds = ChronoUnit.SECONDS.between(now, end);

        Date nowDate = Date.from(now);
        Date endDate = Date.from(end);

        LogUtils.forceLogAtInfo(LOGGER,String.format("      now: %s",
                                                     DATE_FORMATTER.format(nowDate)));
        LogUtils.forceLogAtInfo(LOGGER,String.format("      end: %s",
                                                     DATE_FORMATTER.format(endDate)));
        LogUtils.forceLogAtInfo(LOGGER,String.format("  # units: %d",
                                                     NUM_UNITS));
        LogUtils.forceLogAtInfo(LOGGER,String.format("# Seconds: %d",
                                                     numSeconds));
        // 1000 units over 1200 seconds logs as 0.83 units per second.
        double scale = (double)NUM_UNITS / numSeconds;
        LogUtils.forceLogAtInfo(LOGGER,String.format("    Scale: %.2f",
                                                     scale));
        LogUtils.forceLogAtInfo(LOGGER,"*[linear] iteration:seconds:units");
        // The counter is an AtomicInteger because the lambda can capture only effectively final
        // locals but must still advance the iteration number. The linear listing is 01 : 300.00 :
        // 250.00 through 04 : 1200.00 : 1000.00, and limit is needed because DoubleStream.generate
        // is infinite.
        AtomicInteger i = new AtomicInteger(1);
        // java.util.stream.DoubleStream
        DoubleStream.generate(new ScaledIntervalSupplier(NUM_INTERVALS,
                                                         scale))
                .limit(NUM_INTERVALS)
                // lambda argument is a DoubleConsumer
                .forEach(item -> LogUtils.forceLogAtInfo(LOGGER,
                                                         String.format("%02d : %.2f : %.2f",
                                                                       i.getAndIncrement(),
                                                                       item * numSeconds,
                                                                       item * NUM_UNITS)));

        // Sin function takes radians
        LogUtils.forceLogAtInfo(LOGGER,"*[sin] iteration:seconds:units");
        // Resetting the same counter makes the sine listing number its lines from 01 again.
        i.set(1);
        // Expected lines are about 01 : 459.22 : 382.68, 02 : 848.53 : 707.11, 03 : 1108.66 :
        // 923.88 and 04 : 1200.00 : 1000.00.
        DoubleStream.generate(new SineWaveIntervalSupplier(NUM_INTERVALS, 1))
                .limit(NUM_INTERVALS)
                .forEach(item -> LogUtils.forceLogAtInfo(LOGGER,
                                                         String.format("%02d : %.2f : %.2f",
                                                                       i.getAndIncrement(),
                                                                       item * numSeconds,
                                                                       item * NUM_UNITS)));
        LogUtils.forceLogAtInfo(LOGGER,"*");

    }

    protected final static Logger LOGGER = Logger.getLogger(AscMoveViewSaTestSuite.class);

    /**
     * Formats instants to whole seconds with a numeric zone offset. The locale is pinned to US
     * English so the text does not vary with the machine's default locale.
     */
    private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", new Locale("en", "US"));

    /**
     * AscMoveViewModel values are written through CompressibleModelTypeAdapter, while other types,
     * such as the timeline model and lists, go through Gson's reflection with the naming strategy
     * below.
     */
    private final Gson _gson = new GsonBuilder()
            .registerTypeAdapter(AscMoveViewModel.class, new CompressibleModelTypeAdapter())
            .setFieldNamingStrategy(new FieldNamingStrategy() {
                // strips a leading underscore from field names
                private final Matcher _underscoreFieldMatcher = Pattern.compile("^_?(.*)$")
                        .matcher("");

                @Override
                public String translateName(Field inField) {
                    // The pattern matches any name, so replaceFirst keeps everything after at most
                    // one leading underscore: "_blockName" becomes "blockName" and "id" stays
                    // "id". The one matcher is reset per field, not rebuilt.
                    return _underscoreFieldMatcher
                            .reset(inField.getName())
                            .replaceFirst("$1");
                }
            })
            .create();

    /**
     * Create a Debugging JSON file
     */
    @Test
    public void createTestJsonFile() {
        String fn = "dart/test/asc.json";
        // The path is relative to the working directory. If dart/test does not exist, the
        // FileOutputStream constructor throws FileNotFoundException, which the IOException handler
        // logs, so the test still passes. Try-with-resources closes the writer either way.
        try (PrintWriter writer = new PrintWriter(new FileOutputStream(new File(fn)))) {
            List<AscMoveViewModel> ascMoves = new ArrayList<>();

            Date beginning = new Date();
            // For each of the 16 blocks, the calendar restarts at the beginning plus two minutes.
            // Its three moves, with ids 1 to 3, then start at +2, +8 and +14 minutes, giving 48
            // moves whose ids repeat across blocks.
            for (int j = 1; j <= 16; ++j) {
                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(beginning);
                calendar.add(Calendar.MINUTE, 2);
                for (int i = 1; i <= 3; ++i) {
                    // For example, j = 7 gives block name "M0007".
                    AscMoveViewModel ascMove = createAscMove(new Long(i), calendar.getTime(), 2, String.format("M%04d", j));
                    Assert.assertNotNull(ascMove);
                    ascMoves.add(ascMove);

                    calendar.add(Calendar.MINUTE, 6);
                }
            }
            // The whole list is written as a single JSON array on one line.
            writer.println(_gson.toJson(ascMoves));
            writer.flush();
        } catch (IOException ioException) {
            LOGGER.error(String.format("Could not write to file '%s': %s", fn, ioException.getMessage()));
        }

    }

    /**
     * Test serialized JSON.
     */
    @Test
    public void testPrintSerializedJSONForOneAscMoveView() {
        // Set-up
        AscMoveViewModel ascMoveViewModel = createAscMove(new Long(10), new Date(), 5, "M0014");
        Assert.assertNotNull(ascMoveViewModel);

        // Output is only logged, so the test checks nothing but that construction and
        // serialization succeed.
        LogUtils.forceLogAtInfo(LOGGER, _gson.toJson(ascMoveViewModel));
    }

    @Test
    public void testPrintSerializedJSONForAscMovesTimelineView2() {
        final Instant now = Instant.now();
        Instant end = now.plus(Duration.ofMinutes(NUM_MINUTES));
        long numSeconds = ChronoUnit.SECONDS.between(now, end);

        // Only block "M0001" is named, which matches the block of every move built below.
        List<String> blockNames = new ArrayList<>(1);
        blockNames.add(0, "M0001");

        List<String> selectedMoveKinds = new ArrayList<>(1);
        selectedMoveKinds.add("LOAD");
        List<AscMoveViewModel> ascMoves = new ArrayList<>();

        AtomicInteger i = new AtomicInteger(1);
        DoubleStream.generate(new ScaledIntervalSupplier(NUM_INTERVALS,
                                                         1))
                .limit(NUM_INTERVALS)
                .forEach(item -> {
                    // With fractions 0.25 to 1.0 over 1200 seconds, starts fall at now plus 300,
                    // 600, 900 and 1200 seconds, rounded to whole seconds.
                    Instant instant = now.plusSeconds((Math.round(item * numSeconds)));
                    // The id is read before the logging call's getAndIncrement, so move ids 1 to 4
                    // match the logged iteration numbers. Each move ends two minutes after it
                    // starts and has the kind "LOAD", which is also the one selected move kind.
                    ascMoves.add(new AscMoveViewModel(new Long(i.longValue()),
                                                       "M0001",
                                                       "AS141",
                                                       "CAXU7245061",
                                                       60337l,
                                                       DATE_FORMATTER.format(Date.from(instant)),
                                                       "M014B07.A",
                                                       null,
                                                       "W014A03.A",
                                                       1l,
                                                       1l,
                                                       DATE_FORMATTER.format(Date.from(instant)),
                                                       DATE_FORMATTER.format(Date.from(instant.plus(Duration.ofMinutes(2)))),
                                                       // Move kind
                                                       "LOAD",
                                                       "QC109",
                                                       9l,
                                                       false,
                                                       10l,
                                                       11l,
                                                       12l,
                                                       false));
                    LogUtils.forceLogAtInfo(LOGGER,
                                            String.format("%02d : %.2f : %.2f",
                                                          i.getAndIncrement(),
                                                          item * numSeconds,
                                                          item * NUM_UNITS));
        });

        // The fourth argument equals the number of block names in both timeline tests: 1 here and
        // 16 below.
        final AscMovesTimelineViewModel v =  AscMovesTimelineViewModel.create(
                1200,
                1200,
                10,
                1,
                40,
                ascMoves,
                ImmutableList.of(),
                selectedMoveKinds,
                blockNames);
        Assert.assertNotNull(v);

        LogUtils.forceLogAtInfo(LOGGER, _gson.toJson(v));
    }

    /**
     * Test serialized JSON.
     */
    @Test
    public void testPrintSerializedJSONForAscMovesTimelineView() {

        // Set-up: 16 blocks with 3 moves each

        List<AscMoveViewModel> ascMoves = new ArrayList<>();

        Date beginning = new Date();
        List<String> blockNames = new ArrayList<>(16);
        for (int j = 1; j <= 16; ++j) {
            // Inserting at index j - 1 into the growing list appends, giving "M0001" to "M0016" in
            // order.
            blockNames.add(j - 1, String.format("M%04d", j));
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(beginning);
            calendar.add(Calendar.MINUTE, 2);
            for (int i = 1; i <= 3; ++i) {
                AscMoveViewModel ascMove = createAscMove(new Long(i), calendar.getTime(), 2, String.format("M%04d", j));
                Assert.assertNotNull(ascMove);
                ascMoves.add(ascMove);

                calendar.add(Calendar.MINUTE, 6);
            }
        }

        // Both lists that were "LOAD" and the empty list in the previous test are empty here.
        final AscMovesTimelineViewModel v =  AscMovesTimelineViewModel.create(
                1200,
                1200,
                10,
                16,
                40,
                ascMoves,
                ImmutableList.of(),
                ImmutableList.of(),
                blockNames);
        Assert.assertNotNull(v);

        LogUtils.forceLogAtInfo(LOGGER, _gson.toJson(v));
    }

    private static AscMoveViewModel createAscMove(final Long inId,
                                                  final Date inStartDate,
                                                  final int inDurationMinutes,
                                                  final String inBlockname) {
        final String now = DATE_FORMATTER.format(inStartDate);
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(inStartDate);
        // Only the id, block name and times vary between sample moves. Both time fields take the
        // formatted start, and the end string is always five minutes after the start.
        calendar.add(Calendar.MINUTE, 5);
        final String fiveMinutesFromNow = DATE_FORMATTER.format(calendar.getTime());
        return new AscMoveViewModel(inId,
                                    inBlockname,
                                    "AS141",
                                    "CAXU7245061",
                                    60337l,
                                    now,
                                   "M014B07.A",
                                   null,
                                   "W014A03.A",
                                   1l,
                                   1l,
                                    now,
                                    fiveMinutesFromNow,
                                    // Move kind
                                    "LOAD",
                                    "QC109",
                                    9l,
                                    false,
                                    10l,
                                    11l,
                                    12l,
                                    false);
    }

}
