/*
 * Appends rows of duration statistics to a single CSV file, one row per group of intervals. The
 * first writer opened by createFileWriter truncates the file and writes the header. Each later
 * call to appendIntervals reopens the file in append mode, so rows from many calls build up.
 * appendTimelines groups each timeline's included intervals by label and writes one row per
 * timeline and label, using the timeline label as the category.
 */
package com.talbero.control.timelines.report;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.talbero.control.timelines.Timelines;
import com.talbero.control.timelines.analysis.IntervalStatistics;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.model.ITimeline;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class that can write interval statistics to a file. One row will be written
 * per timeline and interval label.
 *
 */
public class IntervalStatisticsCsvWriter {


	private final File _outFile;
	/**
	 * compareAndSet on this flag lets exactly one call per instance perform the
	 * truncate-and-header step.
	 */
	AtomicBoolean _headerWritten = new AtomicBoolean();

	public IntervalStatisticsCsvWriter(final File inOutFile) {
		this._outFile = inOutFile;
	}



	private void checkPrintWriter(final PrintWriter inPw) throws IOException {
		if (inPw.checkError()) {
			throw new IOException("print writer reports error");
		}
	}

	/**
	 * Returns an append-mode writer that the caller owns and must close, as appendIntervals does
	 * with try-with-resources.
	 */
	private FileWriter createFileWriter() throws IOException {
		if (_headerWritten.compareAndSet(false, true)) {
			// first time, dont append
			try (FileWriter fw = new FileWriter(_outFile);
				 PrintWriter pw = new PrintWriter(fw)) {
				writeHeader(pw);
				checkPrintWriter(pw);
			}
		}
		return new FileWriter(_outFile, true);
	}

	public void appendTimelines(final Iterable<ITimeline> inTimelines) throws IOException {
		appendTimelines(inTimelines, Predicates.alwaysTrue());
	}

	public void appendTimelines(final Iterable<ITimeline> inTimelines,
			final Predicate<IInterval> inIncludeIntervals) throws IOException {
		for (final ITimeline t : inTimelines) {
			final Iterable<IInterval> myIntervals = Iterables.filter(t, inIncludeIntervals);
			// The labels come from a TreeSet, so each timeline's rows appear in label order. Each
			// label pass filters the already-filtered intervals a second time.
			for (final String myLabel : getLabels(myIntervals)) {
				appendIntervals(t.getLabel(), myLabel,
						Iterables.filter(myIntervals, Timelines.predIntervalLabelMatches(myLabel)));
			}
		}
	}

	public void appendIntervals(final String inCategory, final String inSubcategory,
			final Iterable<IInterval> inIntervals) throws IOException {
		try (FileWriter fw = createFileWriter();
			 PrintWriter pw = new PrintWriter(fw)) {
			pw.append(inCategory).append(',').append(inSubcategory);
			final IntervalStatistics statistics = new IntervalStatistics()
					.compute(inIntervals);
			writeStats(pw, statistics);
			checkPrintWriter(pw);
		}
	}

	private void writeHeader(final PrintWriter inPw) {
		inPw.println("category,subcategory,intervalCount,totalDuration,averageDuration,min,max,10percent,25percent,median,75percent,90percent,95percent,avgLessThan5Min,avgLessThan90percent");
	}

	private void writeStats(final PrintWriter inPw, final IntervalStatistics inStatistics) {
		// The 90th percentile is cut to a whole number once. That value fills the 90percent column
		// and also sets the threshold for the last column; for example, 1234.7 becomes 1234 in
		// both places.
		final long p90 = (long) inStatistics.getPercentile(90);
		inPw.append(',').print(inStatistics.getIntervalCount());
		inPw.append(',').print(inStatistics.getTotalDuration());
		inPw.append(',').print(inStatistics.getAverageDuration());
		inPw.append(',').print(inStatistics.getMinimumDuration());
		inPw.append(',').print(inStatistics.getMaximumDuration());
		inPw.append(',').print(inStatistics.getPercentile(10));
		inPw.append(',').print(inStatistics.getPercentile(25));
		inPw.append(',').print(inStatistics.getPercentile(50));
		inPw.append(',').print(inStatistics.getPercentile(75));
		inPw.append(',').print(p90);
		inPw.append(',').print(inStatistics.getPercentile(95));
		inPw.append(',').print(
				inStatistics.getAverageDuration(Timelines.predIntervalDurationLessThan(5L, TimeUnit.MINUTES)));
		// Averages only the intervals shorter than p90 milliseconds, using the same value printed
		// in the 90percent column.
		inPw.append(',').print(
				inStatistics.getAverageDuration(Timelines.predIntervalDurationLessThan(p90, TimeUnit.MILLISECONDS)));
		inPw.println();
	}

	private Set<String> getLabels(final Iterable<IInterval> inIntervals) {
		// Collects the distinct interval labels in natural string order. A timeline with no
		// included intervals yields no labels, and so writes no row.
		return Sets.newTreeSet(Iterables.transform(inIntervals, Timelines.funcIntervalLabel()));
	}
}
