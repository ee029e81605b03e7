/*
 * Writes a CSV file: a header line, then one line for each distinct AGV wait interval key in the
 * multimap. Each line has seven fields describing the AGV interval. When the key has ASC
 * intervals, four more fields summarise them: the ASC of the first interval, the distinct
 * unit/purpose labels, whether the combined ASC span lies inside the AGV interval, and the overlap
 * in seconds.
 */
package com.talbero.control.timelines.report;

import com.google.common.collect.Multimap;
import com.talbero.control.timelines.model.IInterval;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class AgvWaitForNonproductiveMoveCsvWriter {
    private static final String DELIMITER = ",";
    /**
     * The pattern yields 19-character timestamps in the default time zone.
     */
    protected final DateFormat _dateFormat19 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    protected Multimap<IInterval, IInterval> _agvWaitForNonproductiveIntervals;

    public AgvWaitForNonproductiveMoveCsvWriter(Multimap<IInterval, IInterval> inAgvWaitForNonproductiveIntervals) {
        _agvWaitForNonproductiveIntervals = inAgvWaitForNonproductiveIntervals;
    }

    public void write(File inFile) throws IOException {
        try (FileWriter fw = new FileWriter(inFile);
             PrintWriter pw = new PrintWriter(fw)) {

            pw.append(getHeader());

            // A line break is written before each record rather than after it, so the header stays
            // on the first line and the file has no trailing newline.
            _agvWaitForNonproductiveIntervals.keySet().forEach(agvInterval -> {
                pw.println();
                pw.append(getAgvWaitInterval(agvInterval));
                pw.append(getAscIntervals(agvInterval, _agvWaitForNonproductiveIntervals.get(agvInterval)));
            });

        }
    }

    protected String getAscIntervals(IInterval inAgvInterval, Collection<IInterval> inAscIntervals) {
        // With no ASC intervals the record stops after the End column, leaving the last four
        // header columns empty.
        if (inAscIntervals.isEmpty()) {
            return "";
        } else {
            // The ASC name comes from the first interval only. start and end begin from that
            // interval and are widened in the loop to the earliest start and latest end.
            IInterval first = inAscIntervals.iterator().next();
            String asc = first.getStartEvent().getEventChe();
            Date start = first.getStartTime();
            Date end = first.getEndTime();
            Set<String> nonproductiveMoves = new HashSet<>();
            for (IInterval interval : inAscIntervals) {
                // Commas in the unit ID become underscores so the field does not split the CSV.
                // The HashSet removes duplicate unit_purpose labels, and its iteration order is
                // unspecified.
                nonproductiveMoves.add(interval.getStartEvent().getEventUnitId().replace(',', '_') + '_' + interval.getStartEvent().getWaMovePurpose().getName());

                if (interval.getStartTime().before(start)) {
                    start = interval.getStartTime();
                }
                if (interval.getEndTime().after(end)) {
                    end = interval.getEndTime();
                }
            }
            StringBuilder nonproductiveMovesStr = new StringBuilder();

            // Every label is followed by ';', so the field ends with a trailing semicolon.
            nonproductiveMoves.forEach(move -> nonproductiveMovesStr.append(move + ';'));
            // True only when the combined ASC span lies within the AGV interval, with both ends
            // inclusive.
            boolean included = end.getTime() <= inAgvInterval.getEndTime().getTime() && start.getTime() >= inAgvInterval.getStartTime().getTime();
            // Example: an AGV interval at 0–300 s and an ASC span at 180–420 s give (300 − 180) =
            // 120. A span that does not overlap gives a negative gap.
            long overlapping = (Math.min(end.getTime(), inAgvInterval.getEndTime().getTime()) - Math.max(start.getTime(), inAgvInterval.getStartTime().getTime())) / 1000l;

            return DELIMITER + asc + DELIMITER + nonproductiveMovesStr.toString() + DELIMITER + included + DELIMITER + overlapping;
        }
    }

    protected String getAgvWaitInterval(IInterval inAgvInterval) {
        // The duration is truncated to whole seconds, and commas in the unit ID become
        // underscores, as in the ASC field.
        return inAgvInterval.getStartEvent().getEventChe() + DELIMITER +
              inAgvInterval.getIntervalType().name() + DELIMITER +
              inAgvInterval.getStartEvent().getEventMoveKind() + DELIMITER +
              inAgvInterval.getStartEvent().getEventUnitId().replace(',', '_') + DELIMITER +
              inAgvInterval.getDurationMillis() / 1000 + DELIMITER +
              _dateFormat19.format(inAgvInterval.getStartTime()) + DELIMITER +
              _dateFormat19.format(inAgvInterval.getEndTime());
    }
    /**
     * Eleven columns. The last four are filled only by getAscIntervals.
     */
    protected String getHeader() {
        return "AGV" + DELIMITER +
              "IntervalType" + DELIMITER +
              "MoveKind" + DELIMITER +
              "Container" + DELIMITER +
              "Duration" + DELIMITER +
              "Start" + DELIMITER +
              "End" + DELIMITER +
              "ASC" + DELIMITER +
              "NonproductiveMoves" + DELIMITER +
              "Included" + DELIMITER +
              "OverlappingDuration";
    }
}
