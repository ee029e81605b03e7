/*
 * Lists the load sequence of the one crane given at construction. The QcLoadSequenceAnalyzer
 * obtained from the controller supplies one SequenceHolder per row. Each row starts with the
 * actual sequence number and lift time, followed by eight cells derived from the holder's move
 * story. Every add helper writes exactly one cell whether or not a story or its EMT data exists,
 * so each row keeps the ten cells declared in addColumns.
 */
package com.talbero.control.timelines.report;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.talbero.control.timelines.analysis.QcLoadSequenceAnalyzer;
import com.talbero.control.timelines.analysis.SequenceHolder;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.story.IMoveStory;
import com.talbero.control.timelines.story.NoteType;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class QcSequenceTableWriter extends AbstractGoogleTableWriter {

    /**
     * Formats EMT times as 24-hour hours and minutes, such as 14:05, in the JVM's default time
     * zone.
     */
    private final SimpleDateFormat _wiEmtFormat = new SimpleDateFormat("HH:mm");

    private final TimelineController _controller;
    private final String _qcName;

    public QcSequenceTableWriter(TimelineController inController, String inQcName) {
        _controller = inController;
        _qcName = inQcName;
    }

    @Override
    protected void addColumns() {
        addNumberColumn("actual seq");
        addDateTimeColumn("main crane<BR>lift time");
        addStringColumn("vessel");
        addStringColumn("work queue");
        addStringColumn("containers");
        addNumberColumn("delay (s)");
        addStringColumn("possible out<BR>of sequence");
        addStringColumn("emt on<BR>first event");
        addStringColumn("emt on<BR>last event");
        addNumberColumn("emt drift<BR>ratio");
    }

    @Override
    protected void addData() {
        // The analyzer is looked up from the controller on each addData call rather than held in a
        // field.
        QcLoadSequenceAnalyzer sequenceAnalyzer = _controller.getInstance(QcLoadSequenceAnalyzer.class);
        List<SequenceHolder> list = sequenceAnalyzer.getLoadSequence(_qcName);

        for (SequenceHolder h : list) {
            rowStart();

            addNumberCellInt(h.getActualSequence());
            addDateCell(h.getDate());

            addVessel(h);
            addWorkQueue(h);
            addContainers(h);
            addDelay(h);
            addEmtsTooEarly(h);
            addFirstEmt(h);
            addLastEmt(h);
            addDrift(h);
            rowEnd();
        }
    }

    protected void addVessel(SequenceHolder inHolder) {
        IMoveStory story = inHolder.getStory();
        // A missing story or vessel still writes an empty cell, so the following columns do not
        // shift.
        if(story!=null && story.getVessel()!=null) {
            addStringCell(story.getVessel());
        } else {
            addEmptyStringCell();
        }
    }

    /**
     * Writes a placeholder so the work queue column still receives a cell.
     */
    protected void addWorkQueue(SequenceHolder inHolder) {
        //TODO Get Work Queue if salient
        addEmptyStringCell();
    }

    /**
     * Without a story, the holder's message fills the containers column instead of a link.
     */
    protected void addContainers(SequenceHolder inHolder) {
        IMoveStory story = inHolder.getStory();
        if (story != null) {
            createHyperlinkCell(story);
        } else {
            addStringCell(inHolder.getMessage());
        }
    }

    /**
     * Writes a single-quoted anchor to "stories/<label>.html" whose text is the unit list, then
     * moves to the next cell.
     */
    protected void createHyperlinkCell(IMoveStory inMoveStory) {
        _stringBuilder.append('\'');
        _stringBuilder.append("<a href=\"stories/");
        _stringBuilder.append(inMoveStory.getLabel());
        _stringBuilder.append(".html\">");
        appendUnitString(inMoveStory);
        _stringBuilder.append("</a>'");
        nextCell();
    }

    /**
     * Joins at most the first four unit ids with commas and appends the total when there are more.
     * For example, six units give "u1,u2,u3,u4 (6 units)".
     */
    protected void appendUnitString(IMoveStory inMoveStory) {
        Collection<String> units = inMoveStory.getUnitIds();
        Joiner.on(',').appendTo(_stringBuilder, Iterables.limit(inMoveStory.getUnitIds(), 4));
        if (units.size() > 4) {
            _stringBuilder.append(" (").append(units.size()).append(" units)");
        }
    }

    /**
     * Drift defaults to 0 and prints with two decimals, so a missing story or missing EMT data
     * shows as 0.00.
     */
    protected void addDrift(SequenceHolder inHolder) {
        float drift = 0;
        IMoveStory story = inHolder.getStory();
        if (story != null && story.getEmtData() != null) {
            drift = (float)story.getEmtData().getDrift();
        }
        addNumberCellWithFormat(drift, "%.2f");
    }

    protected void addDelay(SequenceHolder inHolder) {
        int delay=0;
        IMoveStory story = inHolder.getStory();
        if(story != null && story.hasQcDelay()) {
            // Total delay milliseconds are truncated to whole seconds and cast to int. For
            // example, 4999 ms becomes 4.
            delay = (int) TimeUnit.MILLISECONDS.toSeconds(story.getQcDelaysTotalMillis());
        }
        addNumberCellInt(delay);
    }

    protected void addEmtsTooEarly(SequenceHolder inHolder) {
        boolean tooEarly = false;
        IMoveStory story = inHolder.getStory();
        if(story != null) {
            // The "possible out of sequence" cell reads "yes" only when the story carries a
            // LOAD_EMTS_TOO_FAR_IN_FUTURE note. It stays empty otherwise, including when there is
            // no story.
            tooEarly = story.hasNoteType(NoteType.LOAD_EMTS_TOO_FAR_IN_FUTURE);
        }
        addStringCell(tooEarly ? "yes" : "");
    }

    protected void addFirstEmt(SequenceHolder inHolder) {
        IMoveStory story = inHolder.getStory();
        // Both the story and its EMT data must be present before the first EMT time is formatted.
        if (story != null && story.getEmtData() != null) {
            addStringCell(_wiEmtFormat.format(story.getEmtData().getFirstEmt()));
        } else {
            addEmptyStringCell();
        }
    }

    protected void addLastEmt(SequenceHolder inHolder) {
        IMoveStory story = inHolder.getStory();
        // Uses the same null checks as addFirstEmt, so the two EMT columns are blank together.
        if (story != null && story.getEmtData() != null)
            addStringCell(_wiEmtFormat.format(story.getEmtData().getLastEmt()));
        else
            addEmptyStringCell();
    }

}
