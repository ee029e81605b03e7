/*
 * Lists the move stories with the largest total QC delay. All stories from the StoryManager are
 * filtered by a predicate, which defaults to having a QC delay. They are then sorted by total
 * delay descending and capped at the row limit. Each remaining story becomes one row: crane,
 * vessel, move type, lift mode, delay count and duration, delay start, a container link, the
 * largest delay's cause, and warnings. withStoryPredicate replaces the filter and only affects
 * output written after it is called.
 */
package com.talbero.control.timelines.report;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.model.IDelayCollection;
import com.talbero.control.timelines.story.IMoveStory;
import com.talbero.control.timelines.story.Note;
import com.talbero.control.timelines.story.NoteType;
import com.talbero.control.timelines.story.StoryManager;
import com.talbero.control.timelines.story.StoryType;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.log4j.Level;

public class QcTopDelayTableWriter extends AbstractGoogleTableWriter {

    /**
     * Maps story types to their move-type label; any other story type gets null from get.
     */
    protected final static Map<StoryType, String> QC_MOVE_TYPES = ImmutableMap.<StoryType, String>builder()
            .put(StoryType.VESSEL_DSCH, "discharge")
            .put(StoryType.VESSEL_LOAD, "load")
            .build();

    private final TimelineController _controller;
    private final StoryManager _storyManager;
    private final int _rowLimit;
    /**
     * Not final, because withStoryPredicate can replace it after construction.
     */
    private Predicate<IMoveStory> _storyPredicate;

    public QcTopDelayTableWriter(TimelineController inController, int inRowLimit) {
        _storyPredicate = IMoveStory::hasQcDelay;
        _controller = inController;
        _storyManager = inController.getInstance(StoryManager.class);
        _rowLimit = inRowLimit;
    }

    @Override
    protected void addColumns() {
        addStringColumn("crane");
        addStringColumn("vessel");
        addStringColumn("move type");
        addStringColumn("lift mode");
        addNumberColumn("delays");
        addNumberColumn("duration");
        addDateTimeColumn("delay start");
        addStringColumn("container(s)");
        addStringColumn("largest delay cause");
        addStringColumn("warnings");
    }

    @Override
    protected void addData() {
        Collection<IMoveStory> stories = _storyManager.getAllStories();
        // Sorting happens before limit, so the written rows are the N largest delay totals. For
        // example, with a limit of 10 and 50 matching stories, the 10 longest are written, longest
        // first. forEachOrdered keeps that order in the output.
        stories.stream()
                .filter(_storyPredicate)
                .sorted(Comparator.comparingLong(IMoveStory::getQcDelaysTotalMillis).reversed())
                .limit(_rowLimit)
                .forEachOrdered(this::addStory);
    }

    /**
     * Returns this so the predicate can be set right after construction in one expression.
     */
    public QcTopDelayTableWriter withStoryPredicate(Predicate<IMoveStory> inPredicate) {
        _storyPredicate = inPredicate;
        return this;
    }

    protected void addStory(IMoveStory inStory) {

        rowStart();

        // A null crane or vessel shows as "unknown" instead of an empty cell.
        String qc = MoreObjects.firstNonNull(inStory.getQc(), "unknown");
        addStringCell(qc);

        String vessel = MoreObjects.firstNonNull(inStory.getVessel(), "unknown");
        addStringCell(vessel);
        addStringCell(QC_MOVE_TYPES.get(inStory.getStoryType()));
        addStringCell(inStory.getQcLiftMode().pretty());

        IDelayCollection qcDelays = inStory.getQcDelays();
        addNumberCellInt(qcDelays.size());
        // Total delay milliseconds are converted with toSeconds and shown in "%ds" form.
        addNumberCellWithFormat(toSeconds(qcDelays.getDelayTotalDurationMillis()), "%ds");

        addDateCell(qcDelays.getDelayStart());
        createHyperlinkCell(inStory);
        addMostLikelyCause(inStory);
        addWarnings(inStory);

        rowEnd();
    }

    protected void addMostLikelyCause(IMoveStory inMoveStory) {
        // Takes the cause note of the single largest delay. Its message is wrapped with width 60
        // and "<BR>" as the line break.
        Note mostLikelyCause = inMoveStory.getQcDelays().getLargestDelay().getCause();
        addStringCell(wrapText(mostLikelyCause.getMessage(), 60, "<BR>"));
    }

    /**
     * Builds one quoted cell in two passes. The first pass lists the names of note types whose
     * default level is WARN or higher, except ANALYSIS_ERROR. The second pass lists each
     * ANALYSIS_ERROR note's message, wrapped at 45. Every entry ends with "<BR>", and a story with
     * neither kind of note gets an empty quoted cell.
     */
    protected void addWarnings(IMoveStory inMoveStory) {

        _stringBuilder.append('\'');
        for (NoteType t : inMoveStory.getNoteTypes()) {
            if (t.getDefaultLevel().isGreaterOrEqual(Level.WARN) && t != NoteType.ANALYSIS_ERROR) {
                _stringBuilder.append(t.name()).append("<BR>");
            }
        }

        for (Note n : inMoveStory.getNotes()) {
            if (n.getType() == NoteType.ANALYSIS_ERROR) {
                _stringBuilder.append(wrapText(n.getMessage(), 45, "<BR>")).append("<BR>");
            }
        }

        _stringBuilder.append('\'');
        nextCell();
    }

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
     * Shows up to four comma-joined unit ids and appends "(n units)" when there are more than
     * four.
     */
    protected void appendUnitString(IMoveStory inMoveStory) {
        Collection<String> units = inMoveStory.getUnitIds();
        Joiner.on(',').appendTo(_stringBuilder, Iterables.limit(inMoveStory.getUnitIds(), 4));
        if (units.size() > 4) {
            _stringBuilder.append(" (").append(units.size()).append(" units)");
        }
    }

}
