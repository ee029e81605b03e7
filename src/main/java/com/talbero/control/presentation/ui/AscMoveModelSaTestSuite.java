/*
 * Builds ASC move view models with fixed values and timestamps derived from the current time,
 * serializes them with the Gson set up in _gson, and either logs the JSON or writes it to
 * dart/test/asc.json. testRanges logs how the two DoubleSupplier classes split a twenty-minute
 * window of 1200 seconds and 1000 units into four steps. The second timeline test uses the linear
 * supplier to space its moves in time, while the other tests take their moves from createAscMove.
 * Both timeline tests wrap the moves in an AscMovesTimelineModel before serializing.
 */
package com.talbero.control.presentation.ui;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.TreeRangeMap;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talbero.control.presentation.ui.view.AscMoveModel;
import com.talbero.control.presentation.ui.view.AscMovesTimelineModel;
import com.talbero.framework.presentation.ui.json.CompressibleModelTypeAdapter;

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
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.DoubleSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

import junit.framework.Assert;

import org.apache.log4j.Logger;
import org.junit.Before;
import org.junit.Test;

import static com.talbero.framework.util.LogUtils.forceLogAtInfo;

public class AscMoveModelSaTestSuite {

	/**
	 * With 20 minutes the window is 1200 seconds, and NUM_UNITS over that gives the logged scale
	 * 1000 / 1200 = 0.83.
	 */
	static int NUM_UNITS = 1000;
	static int NUM_MINUTES = 20;
	/**
	 * Both suppliers cycle through this many steps before wrapping back to the first.
	 */
	static int NUM_INTERVALS = 4;

	/**
	 * Yields sin(k * (pi/2) / n) for k from the start step up to n and then wraps to k = 1, so
	 * values rise from near 0 to exactly 1; for n = 4 starting at 1 they are 0.38, 0.71, 0.92,
	 * 1.00, then 0.38 again.
	 */
	static class SineWaveIntervalSupplier implements DoubleSupplier {

		private final int _numIntervals;
		/**
		 * The constructor overwrites this with the start step; getAsDouble resets it to 1.0 only
		 * after it passes _numIntervals.
		 */
		private double _interval = 1.0;
		private double _intervalSize;

		SineWaveIntervalSupplier(int inNumIntervals, int inStartInverval) {
			_numIntervals = inNumIntervals;
			_interval = inStartInverval;
			// A quarter sine period split into n equal angles, so step n lands on sin(pi/2) = 1.
			_intervalSize = (Math.PI /2.0) / _numIntervals;
		}

		@Override
		public double getAsDouble() {
			// The wrap is checked before use, so a start step above n yields step 1 first.
			if (_interval > _numIntervals) {
				_interval = 1.0;
			}
			// Post-increment: the current step is used, then advanced for the next call.
			return Math.sin(_intervalSize * (_interval ++));
		}
	}

	/**
	 * Yields the linear fractions k / n for k = 1..n and then wraps, so with n = 4 the values are
	 * 0.25, 0.50, 0.75, 1.00, repeating.
	 */
	static class ScaledIntervalSupplier implements DoubleSupplier {

		private final int _numIntervals;
		private int _interval = 1;
		private final double _scale;

		ScaledIntervalSupplier(int inNumIntervals, double inScale) {
			_numIntervals = inNumIntervals;
			_scale = inScale;
		}

		@Override
		public double getAsDouble() {
			if (_interval > _numIntervals) {
				_interval = 1;
			}
			// Taking 1.0 / n first keeps the arithmetic in floating point, where an int-only k / n
			// would give 0 for every step below n.
			return (1.0 / _numIntervals) * _interval ++;
		}
	}

	@Test
	public void testRanges() {

		TreeRangeMap<Integer, Integer> rangeMap = TreeRangeMap.create();

		Instant now = Instant.now();
		Instant end = now.plus(Duration.ofMinutes(NUM_MINUTES));
		// Always 1200 for NUM_MINUTES = 20, because the end is derived from the same instant.
		long numSeconds = ChronoUnit.SECONDS.between(now, end);

		forceLogAtInfo(LOGGER, String.format("      now: %s", DATE_FORMATTER.format(Date.from(now))));
		forceLogAtInfo(LOGGER, String.format("      end: %s", DATE_FORMATTER.format(Date.from(end))));
		forceLogAtInfo(LOGGER, String.format("  # units: %d", NUM_UNITS));
		forceLogAtInfo(LOGGER, String.format("# Seconds: %d", numSeconds));

		double scale = NUM_UNITS / (double) numSeconds;
		forceLogAtInfo(LOGGER, String.format("    Scale: %.2f", scale));

		forceLogAtInfo(LOGGER, "*[linear] iteration:seconds:units");
		// An AtomicInteger gives the lambda a mutable row counter, since captured locals must be
		// effectively final; it is set back to 1 before the sine run.
		AtomicInteger i = new AtomicInteger(1);
		// Linear rows run from 01 : 300.00 : 250.00 to 04 : 1200.00 : 1000.00, each fraction times
		// 1200 seconds and 1000 units.
		DoubleStream
				.generate(new ScaledIntervalSupplier(NUM_INTERVALS, scale))
				.limit(NUM_INTERVALS)
				.forEach((item) -> forceLogAtInfo(LOGGER, String.format("%02d : %.2f : %.2f", i.getAndIncrement(), item * numSeconds, item * NUM_UNITS)));

		forceLogAtInfo(LOGGER, "*[sin] iteration:seconds:units");
		i.set(1);
		// Sine rows start at 459.22 seconds and 382.68 units (sin(pi/8) = 0.3827) and reach
		// 1200.00 : 1000.00 at step 4.
		DoubleStream
				.generate(new SineWaveIntervalSupplier(NUM_INTERVALS, 1))
				.limit(NUM_INTERVALS)
				.forEach((item) -> forceLogAtInfo(LOGGER, String.format("%02d : %.2f : %.2f", i.getAndIncrement(), item * numSeconds, item * NUM_UNITS)));

		forceLogAtInfo(LOGGER, "*");
	}

	protected static final Logger LOGGER = Logger.getLogger(AscMoveModelSaTestSuite.class);

	/**
	 * Produces strings such as 2016-01-25T13:44:15-0800 in the JVM default time zone, and is
	 * shared by every test and by createAscMove.
	 */
	private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", new Locale("en", "US"));

	/**
	 * Registers CompressibleModelTypeAdapter for AscMoveModel values, and for fields serialized by
	 * reflection drops one leading underscore, so _gkey becomes gkey while a name without one is
	 * kept as is.
	 */
	private final Gson _gson = new GsonBuilder()
			.registerTypeAdapter(AscMoveModel.class, new CompressibleModelTypeAdapter())
			.setFieldNamingStrategy(new FieldNamingStrategy() {
				// One Matcher is reused and reset for each field name; the optional underscore
				// makes the pattern match any name, so replaceFirst always returns group 1.
				private final Matcher _underscoreFieldMatcher = Pattern.compile("^_?(.*)$").matcher("");

				@Override
				public String translateName(final Field inField) {
					return _underscoreFieldMatcher.reset(inField.getName()).replaceFirst("$1");
				}
			}).create();

	@Before
	public void setUp() {
	}

	@Test
	public void createTestJsonFile() {
		// Resolved against the working directory; if dart/test is missing the FileOutputStream
		// constructor throws, and the error is only logged, so the test still passes.
		String fn = "dart/test/asc.json";
		try (PrintWriter writer = new PrintWriter(new FileOutputStream(new File(fn)))) {
			ArrayList<AscMoveModel> ascMoves = new ArrayList<>();
			final Date beginning = new Date();
			// 16 blocks M0001..M0016 with 3 moves each give 48 moves, and the move ids 1..3 repeat
			// in every block.
			IntStream.rangeClosed(1, 16).forEach(j -> {
				AscMoveModel ascMove;

				// Each block restarts from beginning plus 2 minutes and each move adds 6, so in
				// every block moves start at +2, +8 and +14 minutes.
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(beginning);
				calendar.add(Calendar.MINUTE, 2);

				for (int i = 1 ; i <= 3; i++) {

					ascMove = createAscMove(new Long(i), calendar.getTime(), 2, String.format("M%04d", j));
					Assert.assertNotNull(ascMove);
					ascMoves.add(ascMove);

					calendar.add(Calendar.MINUTE, 6);
				}

			});
			writer.println(_gson.toJson(ascMoves));
			writer.flush();

		} catch (IOException e) {
			LOGGER.error(String.format("Could not write to file '%s': %s", fn, e.getMessage()));
		}
	}

	@Test
	public void testPrintSerializedJSONForOneAscMoveView() {
		AscMoveModel ascMove = createAscMove(10L, new Date(), 5, "M0014");
		Assert.assertNotNull(ascMove);
		forceLogAtInfo(LOGGER, _gson.toJson(ascMove));
	}

	@Test
	public void testPrintSerializedJSONForAscMovesTimelineView2() {

		Instant now = Instant.now();
		Instant end = now.plus(Duration.ofMinutes(NUM_MINUTES));
		long numSeconds = ChronoUnit.SECONDS.between(now, end);
		ArrayList<String> blockNames = new ArrayList<>(1);
		blockNames.add(0, "M0001");
		ArrayList<String> selectedMoveKinds = new ArrayList<>(1);
		selectedMoveKinds.add("LOAD");
		ArrayList<AscMoveModel> ascMoves = new ArrayList<>();

		AtomicInteger i = new AtomicInteger(1);
		// Four moves in block M0001, undocked at now plus round(k/4 * 1200) seconds: +300, +600,
		// +900 and +1200.
		DoubleStream
				.generate(new ScaledIntervalSupplier(NUM_INTERVALS, 1.0))
				.limit(NUM_INTERVALS)
				.forEach((item) -> {
					Instant instant = now.plusSeconds(Math.round(item * numSeconds));
					// Undock and dock share the instant and redock is two minutes later; the id is
					// read before getAndIncrement below, so move ids 1..4 match the logged row
					// numbers.
					ascMoves.add(new AscMoveModel(new Long(i.longValue()), "M0001",	// Block Name
							"AS141",																		// Crane Name
							"CAXU7245061",																// Container
							60337L,																		// Container GKey
							DATE_FORMATTER.format(Date.from(instant)),									// Undock
							"M014B07.A",																// From Block
							null,																		// From Transport
							"W014A03.A",																// To Block
							1L, 																		// Yard Digger GKey
							1L, 																		// Yard Batch GKey
							DATE_FORMATTER.format(Date.from(instant)),									// Dock
							DATE_FORMATTER.format(Date.from(instant.plus(Duration.ofMinutes(2)))),		// Redock
							"LOAD",																		// Move Kind
							"QC109",																	// To Transport
							9L, 																		// To Transport GKey
							false,																		// Skip Carrier Movement
							10L,																		// Seq GKey
							11L,																		// Qwpt GKey
							12L,																		// Qwi GKey
							false));																	// Allow Holds

					forceLogAtInfo(LOGGER, String.format("%02d : %.2f : %.2f", i.getAndIncrement(), item * numSeconds, item * NUM_UNITS));
				});

		// Only LOAD is passed as the selected move kind, which every move built above carries.
		AscMovesTimelineModel v = AscMovesTimelineModel.create(1200, 1200, 10, 1, 40, ascMoves, ImmutableList.of(), selectedMoveKinds, blockNames);
		Assert.assertNotNull(v);
		forceLogAtInfo(LOGGER, _gson.toJson(v));
	}

	@Test
	public void testPrintSerializedJSONForAscMovesTimelineView() {
		ArrayList<AscMoveModel> ascMoves = new ArrayList<>();
		final Date beginning = new Date();
		final ArrayList<String> blockNames = new ArrayList<>(16);
		IntStream.rangeClosed(1, 16).forEach(j -> {
			AscMoveModel ascMove;

			// Inserting at j - 1 works because rangeClosed runs in order, so the index always
			// equals the current size; a gap would throw IndexOutOfBoundsException.
			blockNames.add(j - 1, String.format("M%04d", j));

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(beginning);
			calendar.add(Calendar.MINUTE, 2);

			for (int i = 1 ; i <= 3; i++) {

				ascMove = createAscMove(new Long(i), calendar.getTime(), 2, String.format("M%04d", j));
				Assert.assertNotNull(ascMove);
				ascMoves.add(ascMove);

				calendar.add(Calendar.MINUTE, 6);
			}
		});
		// Passes an empty move-kind selection, unlike the single LOAD selection in the second
		// timeline test.
		AscMovesTimelineModel v = AscMovesTimelineModel.create(1200, 1200, 10, 16, 40, ascMoves, ImmutableList.of(), ImmutableList.of(), blockNames);
		Assert.assertNotNull(v);
		forceLogAtInfo(LOGGER, _gson.toJson(v));
	}

	/**
	 * Undock and dock both equal inStartDate and redock is always five minutes later; every other
	 * field is a fixed sample value.
	 */
	private static AscMoveModel createAscMove(Long inId, Date inStartDate, int inDurationMinutes, String inBlockname) {
		String now = DATE_FORMATTER.format(inStartDate);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(inStartDate);
		calendar.add(Calendar.MINUTE, 5);
		String fiveMinutesFromNow = DATE_FORMATTER.format(calendar.getTime());
		return new AscMoveModel(inId, inBlockname,
				"AS141",																		// Crane Name
				"CAXU7245061",																// Container
				60337L,																		// Container GKey
				now,									// Undock
				"M014B07.A",																// From Block
				null,																		// From Transport
				"W014A03.A",																// To Block
				1L, 																		// Yard Digger GKey
				1L, 																		// Yard Batch GKey
				now,									// Dock
				fiveMinutesFromNow,		// Redock
				"LOAD",																		// Move Kind
				"QC109",																	// To Transport
				9L, 																		// To Transport GKey
				false,																		// Skip Carrier Movement
				10L,																		// Seq GKey
				11L,																		// Qwpt GKey
				12L,																		// Qwi GKey
				false);
	}
}
