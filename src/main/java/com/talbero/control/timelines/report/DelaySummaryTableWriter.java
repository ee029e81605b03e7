/*
 * Builds a Google table of QC delays for one story type. It has one row per delay cause, one count
 * column per QC, a total count column, a total delay column in seconds, and a final bold totals
 * row. addColumns first runs scanData, which fills the per-QC and total multisets from the story
 * manager. Both the columns and the rows written by addData come from those maps, so scanData has
 * to run before addData. dataEnd then styles the two total columns and the totals row.
 */
package com.talbero.control.timelines.report;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;
import com.google.common.collect.TreeMultiset;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.model.IDelay;
import com.talbero.control.timelines.story.IMoveStory;
import com.talbero.control.timelines.story.NoteType;
import com.talbero.control.timelines.story.StoryManager;
import com.talbero.control.timelines.story.StoryType;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class DelaySummaryTableWriter extends AbstractGoogleTableWriter {

    private final static String BOLD_INT_FORMAT = "<b>%d</b>";

    private final TimelineController _controller;
    private final StoryType _storyType;

    /**
     * The TreeMap keeps QC names sorted, so the column order from keySet in addColumns matches the
     * cell order from values in addData.
     */
    private final Map<String, Multiset<NoteType>> _qcCounts;
    private final Multiset<NoteType> _totalCount;
    /**
     * Used as a sum, not a count: each delay adds its duration in seconds as occurrences, so
     * count(k) is the total seconds for cause k and size() is the grand total.
     */
    private final Multiset<NoteType> _totalDelay;

    public DelaySummaryTableWriter(TimelineController inController, StoryType inStoryType) {
        _controller = inController;
        _storyType = inStoryType;
        _qcCounts = new TreeMap<>();
        _totalCount = TreeMultiset.create();
        _totalDelay = TreeMultiset.create();
    }

    @Override
    protected void addColumns() {
        // scan data and collect counts
        scanData();

        addStringColumn("most likely cause");
        addStringColumn("details");

        for (String qc : _qcCounts.keySet()) {
            addNumberColumn(qc);
        }
        addNumberColumn("delay count");
        addNumberColumn("total delay (s)");
    }

    @Override
    protected String getTemplateKey() {
        // For example, "$DelaySummaryTableWriter" followed by the story type's enum name.
        return '$' + DelaySummaryTableWriter.class.getSimpleName() + _storyType.name();
    }

    @Override
    protected void addData() {
        // Causes are sorted by default message, then UNCATEGORIZED_DELAY is moved to the end. When
        // that cause had no delays, remove does nothing but add still appends it, so its row
        // always appears, with zeros.
        final List<NoteType> rowKeys = Lists.newArrayList(_totalCount.elementSet());
        rowKeys.sort(Comparator.comparing(NoteType::getDefaultMessage));

        rowKeys.remove(NoteType.UNCATEGORIZED_DELAY);
        rowKeys.add(NoteType.UNCATEGORIZED_DELAY);

        for (NoteType k : rowKeys) {
            rowStart();
            addStringCell(k.getDefaultMessage());
            linkToDelayPage(k);

            for (Multiset<NoteType> counts : _qcCounts.values()) {
                addNumberCellInt(counts.count(k));
            }
            addNumberCellWithFormat(_totalCount.count(k), BOLD_INT_FORMAT);
            addNumberCellWithFormat(_totalDelay.count(k), BOLD_INT_FORMAT);

            rowEnd();
        }
        rowStart();
        addStringCell("<b>total (all " + _storyType.pretty() + ")</b>");
        addEmptyStringCell();
        for (Multiset<NoteType> counts : _qcCounts.values()) {
            // A multiset's size is the number of delays for that QC across all causes.
            addNumberCellWithFormat(counts.size(), BOLD_INT_FORMAT);
        }
        addNumberCellWithFormat(_totalCount.size(), BOLD_INT_FORMAT);
        addNumberCellWithFormat(_totalDelay.size(), BOLD_INT_FORMAT);
        rowEnd();
    }

    @Override
    protected void dataEnd() {
        super.dataEnd();
        final String style = "font-weight:bold;background-color:#cce5ff;";
        // One row per distinct cause plus the totals row, and one more when UNCATEGORIZED_DELAY
        // had no delays, because addData still writes that row; for example, only causes A and B
        // give 2 + 1 + 1 = 4 rows.
        int rowCount = _totalCount.elementSet().size() + 1;
        if (_totalCount.count(NoteType.UNCATEGORIZED_DELAY) == 0) {
            rowCount += 1;
        }
        // Two string columns, one column per QC and the two total columns; with 3 QCs that is 7
        // columns, and the total columns are at indexes 5 and 6.
        final int colCount = _qcCounts.size() + 4;

        // Every row except the last gets its two total cells styled; the last row, the totals row,
        // is styled across all columns.
        for (int i = 0; i < rowCount - 1; i++) {
            setStyle(i, colCount - 1, style);
            setStyle(i, colCount - 2, style);
        }
        for (int j = 0; j < colCount; j++) {
            setStyle(rowCount - 1, j, style);
        }
    }

    protected void linkToDelayPage(final NoteType inNoteType) {
        // Writes the details cell straight into the shared builder as a single-quoted HTML link to
        // qcdelays/<cause name>.html, then nextCell closes the cell.
        _stringBuilder.append('\'');
        _stringBuilder.append("<a href=\"qcdelays/");
        _stringBuilder.append(inNoteType.name());
        _stringBuilder.append(".html\">");
        _stringBuilder.append("link");
        _stringBuilder.append("</a>'");
        nextCell();
    }

    protected void scanData() {
        final Collection<IMoveStory> stories = _controller.getInstance(StoryManager.class).getAllStories();
        for (IMoveStory story : stories) {
            // Stories of other types and stories with no QC are skipped, so they add neither
            // columns nor counts.
            if (_storyType != story.getStoryType()) continue;
            String qc = story.getQc();
            if (qc == null) continue;
            Multiset<NoteType> counts = _qcCounts.get(qc);
            // A QC gets a column as soon as it has a matching story, even when that story has no
            // delays.
            if (counts == null) {
                _qcCounts.put(qc, counts = HashMultiset.create());
            }

            for (IDelay delay : story.getQcDelays()) {
                final NoteType noteType = delay.getCause().getType();
                counts.add(noteType);
                _totalCount.add(noteType);
                // toSeconds truncates each delay before it is added; for example, 1500 ms and 2999
                // ms contribute 1 and 2 seconds, a total of 3.
                _totalDelay.add(noteType, (int) TimeUnit.MILLISECONDS.toSeconds(delay.getDurationMillis()));
            }
        }
    }
}
