/*
 * When initialised as a timeline component, writes story_delays.csv into the controller's output
 * directory: a header line, then one line of ten comma-separated fields per QC delay of every
 * story held by the StoryManager. Stories without delays add no lines. A write failure, including
 * one that PrintWriter only records internally, surfaces as an IOException that init rethrows
 * unchecked.
 */
package com.talbero.control.timelines.report;

import com.google.common.base.CharMatcher;
import com.talbero.control.timelines.control.AbstractTimelineComponent;
import com.talbero.control.timelines.model.IDelay;
import com.talbero.control.timelines.story.IMoveStory;
import com.talbero.control.timelines.story.StoryManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * writes out a csv with one row for each qc delay of each story. Can be imported into a spreadsheet.
 */
public class StoryDelayCsvWriter extends AbstractTimelineComponent {
    static final char DELIMITER = ',';
    static final CharMatcher DELIMITER_MATCHER = CharMatcher.is(DELIMITER);

    @Override
    protected void init() {
        try {
            writeFile();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    protected void writeFile() throws IOException {
        StoryManager storyManager = _controller.getInstance(StoryManager.class);

        File targetFile = getTargetFile();

        // Both writers are closed on exit; FileWriter encodes with the platform default charset.
        try (FileWriter fw = new FileWriter(targetFile); PrintWriter pw = new PrintWriter(fw)) {
            pw.println(getHeader());

            for (IMoveStory story : storyManager.getAllStories()) {
                for (IDelay delay : story.getQcDelays()) {
                    writeSingleDelay(pw, story, delay);
                }
            }

            // PrintWriter never throws on write errors, so checkError, which also flushes, is the
            // only way to detect a failed write; it runs before the writers close.
            checkPrintWriter(pw);
        }
    }

    /**
     * The test suite also calls this to locate the written file.
     */
    protected File getTargetFile() {
        File outputDir = _controller.getOutputDir();
        return new File(outputDir, "story_delays.csv");
    }

    /**
     * Fields must stay in the order of getHeader. Only the final message field has commas
     * stripped; the other values are appended unchanged.
     */
    private void writeSingleDelay(PrintWriter inPw, IMoveStory inStory, IDelay inDelay) {
        inPw.append(inStory.getLabel()).append(DELIMITER);
        inPw.append(inStory.getStoryType().name()).append(DELIMITER);
        inPw.append(inStory.getQc()).append(DELIMITER);
        inPw.append(inStory.getVessel()).append(DELIMITER);
        inPw.append(inStory.getQcLiftMode().name()).append(DELIMITER);

        inPw.append(Long.toString(inDelay.getDurationMillis())).append(DELIMITER);
        inPw.append(inDelay.getStartTime().toString()).append(DELIMITER);
        inPw.append(inDelay.getIntervalType().name()).append(DELIMITER);
        inPw.append(inDelay.getCause().getType().name()).append(DELIMITER);
        inPw.append(removeDelimiter(inDelay.getCause().getType().getDefaultMessage()));
        inPw.println();
    }

    /**
     * Removes every comma, e.g. "late, no truck" becomes "late no truck".
     */
    private String removeDelimiter(String inString) {
        return DELIMITER_MATCHER.removeFrom(inString);
    }

    private void checkPrintWriter(PrintWriter inPw) throws IOException {
        if (inPw.checkError()) {
            throw new IOException("print writer reports error");
        }
    }

    /**
     * Ten column names joined by nine delimiters, the same count each data line has when none of
     * its fields contains a comma.
     */
    private String getHeader() {
        return
                "story" + DELIMITER +
                        "story_type" + DELIMITER +
                        "story_qc" + DELIMITER +
                        "story_vessel" + DELIMITER +
                        "lift_mode" + DELIMITER +
                        "delay_duration_ms" + DELIMITER +
                        "delay_start" + DELIMITER +
                        "delay_type" + DELIMITER +
                        "delay_cause" + DELIMITER +
                        "delay_message";
    }

}
