/*
 * Builds pie chart rows that count move stories by crane lift mode, each mode split into stories
 * with and without a QC delay, plus one row for unknown lift mode. setStories must be called
 * first, or addData fails its null check. Each row appends its color and adds its count to a
 * running total. After the base table is written, write fills the template's "<key>.colors" and
 * "<key>.total" entries. Nothing in the shown code resets the colors or the total between writes.
 */
package com.talbero.control.timelines.report;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.model.LiftMode;
import com.talbero.control.timelines.story.IMoveStory;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoryCountsPieChart extends AbstractGoogleTableWriter {

    private static final String SINGLE_NO_DELAYS = "single no delays";
    private static final String SINGLE_WITH_DELAYS = "single with delays";
    private static final String TWIN_NO_DELAYS = "twin no delays";
    private static final String TWIN_WITH_DELAYS = "twin with delays";
    private static final String TANDEM_NO_DELAYS = "tandem no delays";
    private static final String TANDEM_WITH_DELAYS = "tandem with delays";
    private static final String QUAD_NO_DELAYS = "quad no delays";
    private static final String QUAD_WITH_DELAYS = "quad with delays";
    private static final String UNKNOWN = "unknown lift mode";

    /**
     * NO_DELAY is the complement of HAS_DELAY, so each story lands in exactly one of a mode's two
     * counts.
     */
    private static final Predicate<IMoveStory> HAS_DELAY = IMoveStory::hasQcDelay;
    private static final Predicate<IMoveStory> NO_DELAY = Predicates.not(HAS_DELAY);

    private final TimelineController _controller;
    private final List<Color> _colors = new ArrayList<>();
    private List<IMoveStory> _stories;
    private int _totalCount;
    private String _templateKey;

    /**
     * Filled once in the static block and keyed by row label; a label missing from it would yield
     * a null color.
     */
    private static final Map<String, Color> COLOR_MAP = new HashMap<>();

    static {
        // Each lift mode has a lighter shade for rows without delays and a darker one for rows
        // with delays.
        COLOR_MAP.put(SINGLE_NO_DELAYS, Color.decode("#4343ff"));
        COLOR_MAP.put(SINGLE_WITH_DELAYS, Color.decode("#2929a3"));
        COLOR_MAP.put(TWIN_NO_DELAYS, Color.decode("#ffa300"));
        COLOR_MAP.put(TWIN_WITH_DELAYS, Color.decode("#e67300"));
        COLOR_MAP.put(TANDEM_NO_DELAYS, Color.decode("#009900"));
        COLOR_MAP.put(TANDEM_WITH_DELAYS, Color.decode("#006600"));
        COLOR_MAP.put(QUAD_NO_DELAYS, Color.decode("#991f00"));
        COLOR_MAP.put(QUAD_WITH_DELAYS, Color.decode("#661400"));
        COLOR_MAP.put(UNKNOWN, Color.gray);
    }

    public StoryCountsPieChart(TimelineController inController) {
        _controller = inController;
    }

    public void setStories(List<IMoveStory> inStories) {
        this._stories = inStories;
    }

    @Override
    public String getTemplateKey() {
        return _templateKey;
    }

    public void setTemplateKey(String inInTemplateKey) {
        _templateKey = inInTemplateKey;
    }

    @Override
    public void write(IStringTemplate inTemplate) {
        // The base table is written first, and then the extra color and total entries are filled.
        super.write(inTemplate);
        inTemplate.replace(_templateKey + ".colors", getColors());
        inTemplate.replace(_templateKey + ".total", Integer.toString(_totalCount));
    }

    @Override
    protected void addColumns() {
        addStringColumn("category");
        addNumberColumn("counts");
    }

    @Override
    protected void addData() {
        Preconditions.checkNotNull(_stories, "must provide stories");

        // Each lift mode filters the full story list again; FluentIterable filtering is lazy, so
        // the counts are taken in filterToRow.
        filterToRow(SINGLE_NO_DELAYS, SINGLE_WITH_DELAYS,
                FluentIterable.from(_stories).filter(s -> s.getQcLiftMode() == LiftMode.SINGLE));

        filterToRow(TWIN_NO_DELAYS, TWIN_WITH_DELAYS,
                FluentIterable.from(_stories).filter(s -> s.getQcLiftMode() == LiftMode.TWIN));

        filterToRow(TANDEM_NO_DELAYS, TANDEM_WITH_DELAYS,
                FluentIterable.from(_stories).filter(s -> s.getQcLiftMode() == LiftMode.TANDEM));

        filterToRow(QUAD_NO_DELAYS, QUAD_WITH_DELAYS,
                FluentIterable.from(_stories).filter(s -> s.getQcLiftMode() == LiftMode.QUAD));

        int unknownCounts = FluentIterable.from(_stories).filter(s -> s.getQcLiftMode() == LiftMode.UNKNOWN).size();
        // Unknown lift mode gets a single row, not split by delay, and only when its count is
        // nonzero.
        if (unknownCounts != 0) addRow(UNKNOWN, unknownCounts);

    }

    /**
     * A mode with no stories writes no rows. Otherwise both rows are written, even when one count
     * is zero. For example, three twin stories that all have delays give "twin no delays" 0 and
     * "twin with delays" 3.
     */
    protected void filterToRow(String inNoDelayLabel, String inHasDelayLabel, Iterable<IMoveStory> inStories) {

        int noDelayCount = FluentIterable.from(inStories).filter(NO_DELAY).size();
        int hasDelayCount = FluentIterable.from(inStories).filter(HAS_DELAY).size();
        if (noDelayCount + hasDelayCount > 0) {
            addRow(inNoDelayLabel, noDelayCount);
            addRow(inHasDelayLabel, hasDelayCount);
        }

    }

    protected void addRow(String inCategory, int inCount) {
        // The total and the color list are updated in the same call that writes the row, so the
        // nth color belongs to the nth row.
        _totalCount += inCount;
        rowStart();
        addStringCell(inCategory);
        addNumberCellInt(inCount);
        _colors.add(COLOR_MAP.get(inCategory));
        rowEnd();
    }

    /**
     * Renders the colors in row order as "[c1,c2,...]" through colorToString. With no rows the
     * result is "[]".
     */
    protected String getColors() {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        Joiner.on(',').appendTo(sb, Iterables.transform(_colors, AbstractGoogleTableWriter::colorToString));
        sb.append(']');
        return sb.toString();
    }

}
