/*
 * Writes interval CSV files into a given directory, one file per crane family. writeIntervals
 * picks the timeline types for each file. write opens that file, prints a header line, then has
 * writeInterval emit one row per interval of every matching timeline from the timeline manager.
 * Each row holds the timeline, the interval's type, its start and duration, and four fields each
 * for its start and end event, which appendEvent fills. After writing, the print writer's error
 * flag is checked, because PrintWriter itself never throws IOException.
 */
package com.talbero.control.timelines.report;

import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;
import com.talbero.control.timelines.control.ITimelineManager;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.model.ITimeline;
import com.talbero.control.timelines.model.TimelineType;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class IntervalCsvWriter {

	private static final char DELIMITER = ',';
	private static final CharMatcher DELIMITER_MATCHER = CharMatcher.is(DELIMITER);
	private final File _outDir;
	private final ITimelineManager _timelineManager;

	/**
	 * Construct a new interval writer.
	 *
	 * @param inOutDir            the directory where files will be written.
	 * @param inTimelineManager   the source of the timelines to write.
	 */
	public IntervalCsvWriter(final File inOutDir, final ITimelineManager inTimelineManager) {
		this._outDir = inOutDir;
		this._timelineManager = inTimelineManager;
	}

	/**
	 * Each call overwrites its file. The first type is passed apart from the varargs, so ofType
	 * always gets at least one type.
	 */
	public void writeIntervals() throws IOException {
		write(new File(_outDir, "agv_intervals.csv"), TimelineType.AGV, TimelineType.AGV_STATUS);
		write(new File(_outDir, "asc_intervals.csv"), TimelineType.ASC, TimelineType.ASC_FULL_MOVES);
		write(new File(_outDir, "qc_intervals.csv"), TimelineType.QC_MAIN_CRANE, TimelineType.QC_PORTAL_CRANE,
				TimelineType.QC_MAIN_DELAY, TimelineType.QC_PORTAL_DELAY, TimelineType.QC_MAIN_FULL_CYCLES,
				TimelineType.QC_PORTAL_FULL_CYCLES);
	}

	private void write(final File inFile, final TimelineType inType, final TimelineType... inOtherTypes)
			throws IOException {
		try (FileWriter fw = new FileWriter(inFile);
			 PrintWriter pw = new PrintWriter(fw)) {
			pw.append(getHeader());

			for (final ITimeline t : _timelineManager.ofType(inType, inOtherTypes)) {
				writeInterval(t, pw);
			}
			checkPrintWriter(pw);
		}
	}

	private void writeInterval(final ITimeline inTimeline, final PrintWriter inPw) {
		for (final IInterval i : inTimeline) {
			// The line break comes before each row, not after it. The header therefore needs none,
			// and the file ends without a trailing newline.
			inPw.println();
			inPw.print(inTimeline.getLabel());
			inPw.print(DELIMITER);
			inPw.print(inTimeline.getTimelineType().name());
			inPw.print(DELIMITER);
			inPw.print(i.getIntervalType().name());
			inPw.print(DELIMITER);
			inPw.print(i.getStartTime());
			inPw.print(DELIMITER);
			inPw.print(i.getDurationMillis());
			inPw.print(DELIMITER);
			appendEvent(inPw, i.getStartEvent());
			appendEvent(inPw, i.getEndEvent());
		}

	}

	/**
	 * Both branches emit exactly four delimiters, which keeps the columns aligned when an interval
	 * has no event. Every field, the last one included, is followed by a delimiter, so each row
	 * ends with a comma.
	 */
	private void appendEvent(final PrintWriter inPw, final IEvent inEvent) {
		if (inEvent == null) {
			for (int i = 0; i < 4; i++) {
				inPw.append(DELIMITER);
			}
		} else {
			inPw.print(inEvent.getEventCode());
			inPw.print(DELIMITER);
			inPw.print(inEvent.getEventChe());
			inPw.print(DELIMITER);
			// Commas inside a unit ID become semicolons, so the ID stays one field; for example
			// "A,B" is written as "A;B".
			inPw.print(replaceDelimiter(inEvent.getEventUnitId()));
			inPw.print(DELIMITER);
			inPw.print(Strings.nullToEmpty(inEvent.getEventLocSlot()));
			inPw.print(DELIMITER);
		}
	}

	private static String replaceDelimiter(final String inString) {
		if (inString == null) {
			return null;
		}
		return DELIMITER_MATCHER.replaceFrom(inString, ';');
	}

	private void checkPrintWriter(final PrintWriter inPw) throws IOException {
		if (inPw.checkError()) {
			throw new IOException("print writer reports error");
		}
	}

	private String getHeader() {
		return "timeline_label, timline_type, interval_type,interval_start,interval_duration (milliseconds),"
				+ "start_event_code,start_event_che,start_event_unit,start_event_loc,"
				+ "end_event_code,end_event_che,end_event_unit,end_event_loc";
	}
}
