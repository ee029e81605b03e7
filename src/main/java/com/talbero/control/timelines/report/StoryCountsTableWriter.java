/*
 * Builds a Google table with one row per QC, story type and lift mode, giving story counts and QC
 * delay figures. Callers set the stories, and optionally the leading qc link column, before
 * writing; addColumns and addData then fill the inherited builder. addData groups stories by QC
 * name, filterToRow narrows each group to one of eight fixed load or discharge and lift-mode
 * combinations, and addRow computes the figures for that combination. A combination with no
 * stories produces no row.
 */
package com.talbero.control.timelines.report;

import com.google.common.base.Preconditions;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.model.LiftMode;
import com.talbero.control.timelines.story.IMoveStory;
import com.talbero.control.timelines.story.StoryType;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class StoryCountsTableWriter extends AbstractGoogleTableWriter {

    private final TimelineController _controller;
    /**
     * When true, addColumns adds a leading qc column and addRow writes a link cell for it; both
     * read this one flag, so cells stay aligned with columns.
     */
    private boolean _showQcColumn;
    /**
     * Null until setStories is called; addData rejects a null value with a NullPointerException
     * before anything reads it.
     */
    private Collection<IMoveStory> _stories;

    public StoryCountsTableWriter(TimelineController inController) {
        _controller = inController;
    }

    public void setShowQcColumn(boolean inShowQcColumn) {
        _showQcColumn = inShowQcColumn;
    }

    public void setStories(Collection<IMoveStory> inStories) {
        _stories = inStories;
    }

    @Override
    protected void addColumns() {
        if (_showQcColumn) {
            addStringColumn("qc");
        }
        addStringColumn("story type");
        addStringColumn("lift mode");
        addNumberColumn("story count");
        addNumberColumn("stories with delays");
        addNumberColumn("delay percentage");
        addNumberColumn("total delay (s)");
        addNumberColumn("average delay (s)");
    }

    /**
     * Collects the distinct non-null QC names in sorted order, so rows come out grouped by QC
     * alphabetically and a story whose QC is null appears in no row.
     */
    protected SortedSet<String> getQcNames() {
        SortedSet<String> qcNames = new TreeSet<>();
        _stories.stream()
                .map(IMoveStory::getQc)
                .filter(Objects::nonNull)
                .forEach(qcNames::add);
        return qcNames;
    }

    @Override
    protected void addData() {
        Preconditions.checkNotNull(_stories, "must set stories before writing chart");
        Set<String> qcNames = getQcNames();
        for (String qc : qcNames) {
            // Narrows all stories to this QC once, so the eight filterToRow calls below each scan
            // only this QC's stories.
            List<IMoveStory> qcStories = _stories.stream()
                    .filter(s -> qc.equals(s.getQc()))
                    .collect(Collectors.toList());
            // Load combinations come first, then discharge, each in SINGLE, TWIN, TANDEM, QUAD
            // order; a story with any other type or lift mode is counted in no row.
            filterToRow(qc, StoryType.VESSEL_LOAD, LiftMode.SINGLE, qcStories);
            filterToRow(qc, StoryType.VESSEL_LOAD, LiftMode.TWIN, qcStories);
            filterToRow(qc, StoryType.VESSEL_LOAD, LiftMode.TANDEM, qcStories);
            filterToRow(qc, StoryType.VESSEL_LOAD, LiftMode.QUAD, qcStories);

            filterToRow(qc, StoryType.VESSEL_DSCH, LiftMode.SINGLE, qcStories);
            filterToRow(qc, StoryType.VESSEL_DSCH, LiftMode.TWIN, qcStories);
            filterToRow(qc, StoryType.VESSEL_DSCH, LiftMode.TANDEM, qcStories);
            filterToRow(qc, StoryType.VESSEL_DSCH, LiftMode.QUAD, qcStories);
        }

    }

    protected void filterToRow(String inQc, StoryType inStoryType, LiftMode inLiftMode, List<IMoveStory> inStories) {
        List<IMoveStory> filtered = inStories.stream()
                .filter(s -> inStoryType == s.getStoryType())
                .filter(s -> inLiftMode == s.getQcLiftMode())
                .collect(Collectors.toList());
        addRow(inQc, inStoryType, inLiftMode, filtered);
    }

    protected void addRow(String inQc, StoryType inStoryType, LiftMode inLiftMode, List<IMoveStory> inStories) {
        // Skipping empty groups leaves out rows with a zero story count and keeps the percentage
        // below from dividing by zero.
        if (inStories.isEmpty()) {
            return;
        }

        int storiesWithDelay = (int) inStories.stream().filter(IMoveStory::hasQcDelay).count();
        // Only delayed stories contribute to the total, the same set that storiesWithDelay counts.
        long totalDelayMs = inStories.stream()
                .filter(IMoveStory::hasQcDelay)
                .mapToLong(IMoveStory::getQcDelaysTotalMillis)
                .sum();

        rowStart();

        if (_showQcColumn) {
            createLinkForQc(inQc);
        }

        addStringCell(inStoryType.pretty());
        addStringCell(inLiftMode.pretty());

        addNumberCellInt(inStories.size());
        addNumberCellInt(storiesWithDelay);
        // Multiplying by 100.0 first forces floating-point division: 3 delayed stories out of 8
        // gives 37.5, shown as 37.5%.
        addNumberCellWithFormat(100.0 * storiesWithDelay / inStories.size(), "%.1f%%");
        // Integer division truncates to whole seconds, so 12,999 ms is shown as 12.
        addNumberCellInt((int) (totalDelayMs / 1000L));
        if (storiesWithDelay > 0) {
            // The average is over delayed stories only: 12,999 ms across 3 delayed stories gives
            // 4,333 ms, shown as 4. The else branch avoids dividing by zero when no story in the
            // group is delayed.
            addNumberCellInt((int) (totalDelayMs / storiesWithDelay / 1000L));
        } else {
            addNumberCellInt(0);
        }

        rowEnd();
    }

    /**
     * Writes the QC cell by hand into the inherited builder as a single-quoted string holding an
     * anchor to the QC's own .html page, with the QC name as link text, then calls nextCell to
     * finish the cell.
     */
    protected void createLinkForQc(String inQc) {
        _stringBuilder.append('\'');
        _stringBuilder.append("<a href=");
        _stringBuilder.append(inQc);
        _stringBuilder.append(".html>");
        _stringBuilder.append(inQc);
        _stringBuilder.append("</a>'");
        nextCell();
    }
}
