/*
 * Builds the data table for a Google tree map of the objective hierarchy: one row per node, naming
 * the node and its parent, with weight and performance values only for scaling nodes. The
 * constructor resolves the shell's single objective and its ObjectiveHierarchy resource. It also
 * keeps the search result, whose best score getPerformance reads for each scaling node.
 */
package com.talbero.control.rise.aht.visualization;

import com.google.common.collect.Iterables;
import com.talbero.control.timelines.report.AbstractGoogleTableWriter;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.objective.Objective;
import com.talbero.optimization.rise.objective.ObjectiveScore;
import com.talbero.optimization.rise.objective.measure.Measure;
import com.talbero.optimization.rise.objective.measure.Scaling;
import com.talbero.optimization.rise.objective.multi.ObjectiveHierarchy;
import com.talbero.optimization.rise.objective.multi.ObjectiveHierarchy.Node;
import com.talbero.optimization.rise.search.future.SearchResult;
import com.talbero.optimization.rise.util.typedkey.ResourceFinder;
import com.talbero.optimization.rise.util.typedkey.TypedKey;

public class TreeMapWriter extends AbstractGoogleTableWriter {
    public TreeMapWriter(RiseTestShell inShell, SearchResult inResults) {
        _shell = inShell;
        _results = inResults;
        String objName = Iterables.getOnlyElement(_shell.getObjectiveService().getObjectives());
        _objective = _shell.getObjective(objName);
        _hierarchy = ((ResourceFinder) _objective).findResource(TypedKey.forClass(ObjectiveHierarchy.class));
    }

    final RiseTestShell _shell;
    final SearchResult _results;
    final Objective _objective;
    final ObjectiveHierarchy _hierarchy;

    @Override
    protected void addColumns() {
        addStringColumn("category");
        addStringColumn("parent");
        addNumberColumn("node weight");
        addNumberColumn("performance");
    }

    /**
     * Adds all objective (sub)categories
     */
    @Override
    protected void addData() {
        // Every node returned by getAllNodes gets one row. Non-scaling nodes get 0 in both number
        // columns, while scaling nodes get their cumulative weight and performance printed to five
        // decimals.
        for (Node n : _hierarchy.getAllNodes()) {
            rowStart();
            String category = n.getName();
            n.getParent();
            addStringCell(category);
            addParentCell(n);

            if (n.isScaling()) {
                double cumulativeWeight = n.getCumulativeWeight();
                addNumberCellWithFormat(cumulativeWeight, "%.5f");
                addNumberCellWithFormat(getPerformance(n), "%.5f");
            } else {
                addNumberCellInt(0);
                addNumberCellInt(0);
            }
            rowEnd();
        }
    }

    /**
     * Writes a bare null instead of a string cell when the node has no parent
     */
    protected void addParentCell(Node inNode) {
        final Node parent = inNode.getParent();
        // The root's parent cell is written straight into the buffer as a bare null followed by a
        // comma and space, instead of going through addStringCell.
        if (parent == null) {
            _stringBuilder.append("null, ");
        } else {
            addStringCell(parent.getName());
        }
    }

    /**
     * Leaf performance gets the raw measure, it gets scaled, then it's divided by the cumulative weight of this node
     */
    protected double getPerformance(Node inNode) {
        final ObjectiveScore score = _results.getBestScore();
        final Scaling s = inNode.getScaling();
        final Measure m = s.getMeasure();
        // The scaling's measure key selects the raw value from the objective's fields for the best
        // score, and that value must be a Number. For example, a scaled value of 0.4 on a node
        // with cumulative weight 0.2 gives a performance of 2.0. A zero cumulative weight gives
        // Infinity or NaN rather than an exception.
        final Number number = (Number) _objective.getFields().getFieldValue(m.getKey(), score);
        double scaled = s.applyAsDouble(number.doubleValue());
        return scaled / (inNode.getCumulativeWeight());
    }

}
