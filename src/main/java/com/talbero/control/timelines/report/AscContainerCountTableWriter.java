/*
 * Builds a table of containers that have more than five ASC moves, sorted by move count with the
 * largest first. Each row has one column per move kind, an UNKNOWN column and a total, and the
 * container ID links to a page under redirect/. The per-container counts are fetched from the
 * calculator once, in the constructor.
 */
package com.talbero.control.timelines.report;

import com.google.common.collect.Multiset;
import com.talbero.control.timelines.analysis.AscMoveCountCalculator;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.model.IntervalType;

import java.util.Comparator;
import java.util.Map;

public class AscContainerCountTableWriter extends AbstractGoogleTableWriter {

    private final TimelineController _controller;
    private final AscMoveCountCalculator _calculator;
    private final Map<String, Multiset<IntervalType>> _containerCount;

    public AscContainerCountTableWriter(TimelineController inController) {
        _controller = inController;
        _calculator = _controller.getInstance(AscMoveCountCalculator.class);
        _containerCount = _calculator.getContainerCount();
    }

    @Override
    protected void addColumns() {
        addStringColumn("Container ID");

        addNumberColumn("HOUSEKEEPING");
        addNumberColumn("TRANSFER_IN");
        addNumberColumn("TRANSFER_OUT");
        addNumberColumn("REHANDLE");
        addNumberColumn("PREPOSITION");
        addNumberColumn("INTRASTACK");
        addNumberColumn("LADEN_REDIRECT");
        addNumberColumn("SPLIT_INTRASTACK");
        addNumberColumn("ABORTED/INCOMPLETE");
        addNumberColumn("Total");
    }

    @Override
    protected void addData() {
        // size() counts every occurrence in the multiset, so a container with 6 moves is listed
        // and one with 5 is not. The comparator is reversed to put the busiest containers first.
        _containerCount.entrySet().stream().filter(e -> e.getValue().size() > 5)
                .sorted(Comparator.comparingInt((Map.Entry<String, Multiset<IntervalType>> e) -> e.getValue().size()).reversed())
                .forEachOrdered(e -> addRow(e.getKey(), e.getValue()));
    }

    private void addRow(String inContainer, Multiset<IntervalType> inCounts) {
        rowStart();
        linkToContainer(inContainer);
        addNumberCellInt(inCounts.count(IntervalType.ASC_HOUSEKEEPING));
        addNumberCellInt(inCounts.count(IntervalType.ASC_TRANSFER_IN));
        addNumberCellInt(inCounts.count(IntervalType.ASC_TRANSFER_OUT));
        addNumberCellInt(inCounts.count(IntervalType.ASC_REHANDLE));
        addNumberCellInt(inCounts.count(IntervalType.ASC_PREPOSITION));
        addNumberCellInt(inCounts.count(IntervalType.ASC_INTRASTACK));
        addNumberCellInt(inCounts.count(IntervalType.ASC_LADEN_REDIRECT));
        addNumberCellInt(inCounts.count(IntervalType.ASC_SPLIT_INTRASTACK));
        // UNKNOWN moves appear under the ABORTED/INCOMPLETE column.
        addNumberCellInt(inCounts.count(IntervalType.UNKNOWN));
        // The total is the full multiset size, so it also includes interval types with no column
        // here and can exceed the sum of the shown cells.
        addNumberCellInt(inCounts.size());
        rowEnd();
    }

    private void linkToContainer(String inContainer) {
        // The cell is written straight into the base builder as a single-quoted HTML link, and
        // nextCell then ends it in place of a typed add method.
        _stringBuilder.append('\'');
        _stringBuilder.append("<a href=\"redirect/");
        _stringBuilder.append(inContainer);
        _stringBuilder.append(".html\">");
        _stringBuilder.append(inContainer);
        _stringBuilder.append("</a>'");
        nextCell();
    }

    @Override
    public void write(IStringTemplate inTemplate) {
        // Places the table content under this fixed key without calling the base write.
        inTemplate.replace("$AscContainerCountTableWriter", getTableContent());
    }
}
