/*
 * Exports every move story held by the controller's StoryManager to a CSV file, one line per story
 * after a fixed header. write prints the header from getHeader, has writeStory append each story's
 * fields, then checks the PrintWriter for errors before the try block closes it. writeStory must
 * append values in exactly the column order getHeader names, so adding or moving a column means
 * changing both methods together.
 */
package com.talbero.control.timelines.report;

import com.google.common.base.Joiner;
import com.google.common.collect.Range;
import com.talbero.control.timelines.Timelines;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.model.IDelayCollection;
import com.talbero.control.timelines.story.IMoveStory;
import com.talbero.control.timelines.story.Note;
import com.talbero.control.timelines.story.NoteType;
import com.talbero.control.timelines.story.StoryManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;

import org.apache.log4j.Level;

public class MoveStoryCsvWriter {

    /**
     * Separates fields, and is also the character swapped for ';' inside free text so that a label
     * or message cannot split a row.
     */
    private static final char DELIMITER = ',';
    private final TimelineController _controller;
    private final File _outFile;

    public MoveStoryCsvWriter(TimelineController inController, File inOutFile) {
        _controller = inController;
        _outFile = inOutFile;
    }

    /**
     * PrintWriter swallows IOExceptions, so checkError, which also flushes, is the only way to
     * learn that a write failed; this turns that flag into an exception.
     */
    private void checkPrintWriter(PrintWriter inPw) throws IOException {
        if (inPw.checkError()) {
            throw new IOException("print writer reports error");
        }
    }

    public void write() throws IOException {
        // FileWriter replaces any existing file at this path.
        try(FileWriter fw = new FileWriter(_outFile); PrintWriter pw = new PrintWriter(fw)) {
            pw.println(getHeader());
            for (IMoveStory s : _controller.getInstance(StoryManager.class).getAllStories()) {
                writeStory(s, pw);
            }
            // Runs inside the try so that buffered output is flushed and checked before close,
            // whose own errors PrintWriter would hide.
            checkPrintWriter(pw);
        }
    }

    private void writeStory(IMoveStory inStory, PrintWriter inPw) {
        inPw.append(inStory.getVessel()).append(DELIMITER);
        inPw.append(inStory.getQc()).append(DELIMITER);
        inPw.append(inStory.getStoryType().name()).append(DELIMITER);
        // label may contain commas; replace them with semicolons
        inPw.append(inStory.getLabel().replace(DELIMITER, ';')).append(DELIMITER);
        // Objects.toString writes the text null when there is no hash code.
        inPw.append(Objects.toString(inStory.getStoryHashCode())).append(DELIMITER);
        inPw.append(Integer.toString(inStory.getUnitCount())).append(DELIMITER);
        inPw.append(inStory.getQcLiftMode().name()).append(DELIMITER);
        // add units
        inStory.getUnitIds().stream().limit(4).forEach(s -> inPw.append(s).append(DELIMITER));
        // pad in the missing units
        for (int i = inStory.getUnitCount(); i < 4; i++) {
            // Fills the unit columns up to four: with 2 units, two ids and two empty fields are
            // written; with 4 or more, the stream stops at four ids and this loop adds nothing.
            inPw.append(DELIMITER);
        }
        // start/end story
        inPw.append(inStory.getStartTime().toString()).append(DELIMITER);
        inPw.append(inStory.getEndTime().toString()).append(DELIMITER);
        IDelayCollection qcDelays = inStory.getQcDelays();
        if (!qcDelays.isEmpty()) {
            inPw.append(Boolean.TRUE.toString()).append(DELIMITER);
            inPw.append(Integer.toString(qcDelays.size())).append(DELIMITER);
            // The millisecond total is cast to int before the integer division, which truncates:
            // 2500 ms becomes 2.
            inPw.append(Integer.toString((int)inStory.getQcDelaysTotalMillis()/1000)).append(DELIMITER);
            inPw.append(Integer.toString(getRangeSeconds(qcDelays.getDelayRange()))).append(DELIMITER);
            inPw.append(qcDelays.getDelayStart().toString()).append(DELIMITER);
            // Only the cause note of the single largest delay fills the two cause columns.
            Note largestDelayCause = inStory.getQcDelays().getLargestDelay().getCause();
            inPw.append(largestDelayCause.getType().name()).append(DELIMITER);
            // replace any commas in the message and append DELIMITER
            inPw.append(largestDelayCause.getMessage().replace(DELIMITER, ';')).append(DELIMITER);

        } else {
            // Without delays, the seven delay columns still get values so that the later columns
            // stay aligned.
            inPw.append(Boolean.FALSE.toString()).append(DELIMITER);
            inPw.append('0').append(DELIMITER);
            inPw.append('0').append(DELIMITER);
            inPw.append('0').append(DELIMITER);
            // Writer.append with a null CharSequence writes the four characters null, so this
            // column holds that text.
            inPw.append(null).append(DELIMITER); // qc_delay_start
            inPw.append("no delay").append(DELIMITER);
            inPw.append("no delay").append(DELIMITER);
        }

        Collection<NoteType> notes = inStory.getNoteTypes();
        // Keeps only note types whose default level is WARN or higher, joined with ';' so they
        // stay in one field.
        String warningNotes = Joiner.on(';').join(
                notes.stream().filter(n -> n.getDefaultLevel().isGreaterOrEqual(Level.WARN)).map(Enum::name).iterator());
        String allNotes = Joiner.on(';').join(notes.stream().map(Enum::name).iterator());
        inPw.append(warningNotes).append(DELIMITER);
        inPw.append(allNotes).append(DELIMITER);
        inPw.println();
    }

    /**
     * Converts the range's duration from Timelines to whole seconds with the same int cast and
     * truncating division as the delay total.
     */
    private int getRangeSeconds(Range<Date> inRange) {
        return (int)Timelines.getDurationMillis(inRange)/1000;
    }

    private String getHeader() {
        // Twenty-two column names, whose order must match the appends in writeStory.
        return "vessel" + DELIMITER
                + "qc" + DELIMITER
                + "story_type" + DELIMITER
                + "story_label" + DELIMITER
                + "hashcode" + DELIMITER
                + "unit_count" + DELIMITER
                + "lift_mode" + DELIMITER
                + "u1" + DELIMITER
                + "u2" + DELIMITER
                + "u3" + DELIMITER
                + "u4" + DELIMITER
                + "story_start" + DELIMITER
                + "story_end" + DELIMITER
                + "has_delay" + DELIMITER
                + "delay_count" + DELIMITER
                + "delay_dur_seconds" + DELIMITER
                + "delay_range_seconds" + DELIMITER
                + "qc_delay_start" + DELIMITER
                + "most_likely_cause_type" + DELIMITER
                + "most_likely_cause_message" + DELIMITER
                + "warning_notes" + DELIMITER
                + "all_notes";
    }
}
