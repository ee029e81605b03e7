/*
 * Builds the data for a Google tree chart of the objective hierarchy. A depth-first walk from the
 * root writes one row per node with its HTML label, its parent's name and a cumulative-weight
 * tooltip. Measure nodes are the leaves and are skipped unless setLeafNodesVisible(true) is called
 * first. A counter tracks each written row's index so that, after the data ends, a light gray
 * background statement is appended for every visible leaf row.
 */
package com.talbero.control.rise.visualization;

import com.talbero.control.timelines.report.AbstractGoogleTableWriter;
import com.talbero.framework.util.typedkey.ResourceFinder;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.objective.Objective;
import com.talbero.optimization.rise.objective.multi.ObjectiveHierarchy;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import org.apache.log4j.Logger;

/**
 * Build a text blob for a GoogleTreeChart
 */
public class ObjectiveHierarchyChartWriter extends AbstractGoogleTableWriter {
    private static final Logger LOGGER = Logger.getLogger(ObjectiveHierarchyChartWriter.class);

    final Objective _objective;

    final ObjectiveHierarchy _hierarchy;

    /**
     * Zero-based indices of written leaf rows; stays empty while leaves are hidden.
     */
    final Set<Integer> _leafNodeRows = new HashSet<>();

    /**
     * Counts only rows actually written, so it matches the table row index even when leaves are
     * skipped.
     */
    int _rowCounter = 0;

    boolean _leafNodesVisible;

    public ObjectiveHierarchyChartWriter(Objective inObjective) {
        _objective = inObjective;
        _hierarchy = ((ResourceFinder) _objective).findResource(TypedKey.forClass(ObjectiveHierarchy.class));

        // By default leaf nodes are invisible
        _leafNodesVisible = false;
    }

    /**
     * Returns this for chaining after the constructor; it only has effect if called before the
     * data is written.
     */
    public ObjectiveHierarchyChartWriter setLeafNodesVisible(boolean inVisible) {
        _leafNodesVisible = inVisible;
        return this;
    }


    @Override
    protected void addColumns() {
        addStringColumn("name");
        addStringColumn("parent");
        addStringColumn("tooltip");
    }

    @Override
    protected void addData() {
        addNodeRecursive(_hierarchy.getRootNode());
    }

    @Override
    protected void dataEnd() {
        // Row-style statements go after the parent's end-of-data output, since they refer to rows
        // by index.
        super.dataEnd();
        addFormatForLeafNodes();
    }

    private void addFormatForLeafNodes() {
        for (Integer row:_leafNodeRows) {
            _stringBuilder.append('\n');
            _stringBuilder.append("data.setRowProperty(");
            _stringBuilder.append(row);
            _stringBuilder.append(", 'style', 'background:lightgray');");
        }
    }

    protected void addNodeRecursive(ObjectiveHierarchy.Node inNode) {
        addNode(inNode);
        // Children are visited heaviest normalized weight first, ties by name: weights 0.5 for b,
        // 0.5 for a and 0.2 for c give a, b, c. A node's row always precedes its descendants'
        // rows.
        inNode.getChildren().stream().sorted(Comparator.comparingDouble(ObjectiveHierarchy.Node::getNormalizedWeight).reversed()
                .thenComparing((Function<ObjectiveHierarchy.Node, String>) ObjectiveHierarchy.Node::getName))
                .forEachOrdered(this::addNodeRecursive);
    }

    protected void addNode(ObjectiveHierarchy.Node inNode) {
        if (isLeafNode(inNode) && !_leafNodesVisible) {
            return;
        }

        ObjectiveHierarchy.Node parent = inNode.getParent();

        rowStart();
        addStringCellWithFormat(inNode.getName(), formatNode(inNode));
        // The parent is referenced by name, matching the v value written for the parent's own row;
        // the root gets an empty parent.
        addStringCell(parent == null ? "" : parent.getName());
        addStringCell(getTooltip(inNode));
        rowEnd();

        if (isLeafNode(inNode)) {
            _leafNodeRows.add(_rowCounter);
        }

        _rowCounter++;
    }

    boolean isLeafNode(ObjectiveHierarchy.Node inNode) {
        return inNode.isMeasure();
    }

    protected String formatNode(ObjectiveHierarchy.Node inNode) {
        if (inNode.getParent() == null) {
            return inNode.getDisplayString();
        }

        StringBuilder sb = new StringBuilder();
        if (inNode.isMeasure()) {
            // Measure nodes get a bold maximize or minimize header above their label.
            sb.append("<div><b>").append(minOrMax(inNode)).append("</b></div>");
        }
        sb.append(inNode.getDisplayString());
        sb.append("<div style=\"font-style:italic\">w<sub>r</sub>=");
        sb.append((float) inNode.getRelativeWeight());
        sb.append("<br>w<sub>n</sub>=");
        sb.append((float) inNode.getNormalizedWeight());
        sb.append("</div>");

        return sb.toString();
    }

    protected String minOrMax(ObjectiveHierarchy.Node inNode) {
        if (inNode.isMeasure()) {
            // The direction comes from the scaling's class simple name: a name containing aximize
            // counts as maximize, anything else as minimize.
            if (inNode.getNormalizedScaling().getClass().getSimpleName().contains("aximize")) {
                return "maximize"; // TODO improve how we perform this determination
            }
            return "minimize"; // TODO improve how we perform this determination.
        }
        return null;
    }

    final String getTooltip(ObjectiveHierarchy.Node inNode) {
        return "cumulative weight=" + (float) inNode.getCumulativeWeight();
    }

    protected void addStringCellWithFormat(String inString, String inFormat) {
        // Writes a cell object whose v is the raw node name and whose f is the HTML label shown in
        // the chart.
        _stringBuilder.append("{v:'");
        _stringBuilder.append(inString);
        _stringBuilder.append("', f:'");
        _stringBuilder.append(inFormat);
        _stringBuilder.append("'}");
        nextCell();
    }
}
